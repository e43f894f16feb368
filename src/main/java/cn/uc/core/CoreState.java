package cn.uc.core;

import unnamed.Static;

/**
 * Registered class 0 of the browser; no other member of it is used, so it holds no
 * static state of its own.
 */
public final class CoreState {

	static {
		// cinitclone runs once, from here; it has no static state to set.
		Static.regClass(0);
		cinitclone();
	}

	/**
	 * Empty: the class keeps no static state to set or clear.
	 */
	public static void cinitclone() {
	}

	public static void clears() {
	}
}

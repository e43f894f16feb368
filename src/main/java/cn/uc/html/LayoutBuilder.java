package cn.uc.html;

import unnamed.Static;

/**
 * Layout target handed to the tag handlers with the page. None of its own members is used by
 * the handlers: they build through the Document.
 */
public final class LayoutBuilder {
	static {
		Static.regClass(32);
		cinitclone();
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

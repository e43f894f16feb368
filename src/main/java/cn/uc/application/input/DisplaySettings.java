package cn.uc.application.input;

/** Display preferences read while painting pages (cn.uc.html.LayoutNode). */
public final class DisplaySettings {
	private static DisplaySettings instance;

	/** Plain mode: focused controls are drawn without the translucent shade. */
	public boolean plainMode = false;

	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static DisplaySettings getInstance() {
		if (instance == null) {
			instance = new DisplaySettings();
		}
		return instance;
	}

	public boolean isPlainMode() {
		return plainMode;
	}
}

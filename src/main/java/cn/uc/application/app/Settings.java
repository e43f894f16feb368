package cn.uc.application.app;

/** Page display settings read by cn.uc.html.Document. */
public final class Settings {
	/** Page display mode; with 1 a page that needs no rescale is still laid out again (Document.shouldRelayout). */
	public static int displayMode = 0;
}

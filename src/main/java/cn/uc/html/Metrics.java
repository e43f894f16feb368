package cn.uc.html;

import cn.uc.storage.StorageState;

/** Length keywords and font metrics used by the layout. */
public final class Metrics {
	/**
	 * Pixels of a length given as a keyword (unit 16). The only length keyword the style parser
	 * keeps is auto (1), which takes no room of its own; centring by margin auto is done by the
	 * layout itself.
	 */
	public static int toPixels(int keyword) {
		// Every keyword gives 0 pixels, since auto is the only one kept and it takes no room.
		return 0;
	}

	/** Line height of a font id. */
	public static int lineHeight(int font) {
		return StorageState.fontHeight(font);
	}
}

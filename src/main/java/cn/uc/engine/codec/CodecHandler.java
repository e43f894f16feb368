package cn.uc.engine.codec;

import unnamed.Static;

/**
 * Find/selection/encoding singleton of the page view: the text element and char range of the
 * current find hit, the selected text, the page encoding choice, and its background queue.
 */
public class CodecHandler {

	private static CodecHandler instance;

	/** Text element record of the current find hit (null: nothing highlighted). */
	private byte[] highlightElement;
	/** {start, end} char indexes of the hit in {@link #highlightElement}. */
	private int[] highlightRange;

	static {
		Static.regClass(24);
		cinitclone();
	}

	private CodecHandler() {
	}

	public static CodecHandler getInstance() {
		if (instance == null)
			instance = new CodecHandler();
		return instance;
	}

	public boolean isHighlighted(byte[] element) {
		return element != null && element == this.highlightElement;
	}

	public int[] getHighlightRange(byte[] element) {
		return element == this.highlightElement ? this.highlightRange : null;
	}

	public String getSelection() {
		throw new RuntimeException("not written yet");
	}

	public boolean isEnabled() {
		throw new RuntimeException("not written yet");
	}

	public String getEncoding() {
		throw new RuntimeException("not written yet");
	}

	public void processQueue() {
		throw new RuntimeException("not written yet");
	}

	public static void cinitclone() {
		instance = null;
	}

	public static void clears() {
		instance = null;
	}
}

package cn.uc.engine.codec;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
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

	/** Text of the current find hit in the current window's page; null when nothing is highlighted. */
	public String getSelection() {
		Document doc = currentDocument();
		if (this.highlightElement == null || doc == null)
			return null;
		char[] text = LayoutNode.getTextChars(this.highlightElement, doc);
		if (text == null)
			return null;
		return new String(text, this.highlightRange[0], this.highlightRange[1] - this.highlightRange[0]);
	}

	/** True while a find hit is highlighted. */
	public boolean isEnabled() {
		return this.highlightElement != null;
	}

	/**
	 * Charset of the current window's page: the one of the request it was loaded with
	 * (Document.attributes, laid out as ResourceResolver.buildPost: [3] charset); null when unknown.
	 */
	public String getEncoding() {
		Document doc = currentDocument();
		return doc == null || doc.attributes == null ? null : (String) doc.attributes[3];
	}

	private static Document currentDocument() {
		ItemPainter window = AppContext.getInstance().currentWindow();
		return window == null ? null : window.getDocument();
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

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
		// By identity: only the very record of the hit matches, and null never does.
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
		// The range is {start, end}, e.g. {4, 9} gives the 5 chars from index 4.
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

	/** The text to find in the page (find in page), kept for the next search. */
	public String query;

	/** Finds text in the current window's page on the handler's thread (TaskThread 19). */
	public void find(String text) {
		this.query = text;
		new cn.uc.application.app.TaskThread(19, null).start();
	}

	/**
	 * TaskThread 19: the next hit of the query in the current page after the one highlighted
	 * (from the top again at the end) is highlighted and scrolled into view; a link that holds it
	 * takes the focus (Document.containsText); with no hit the message says so.
	 */
	public void processQueue() {
		Document doc = currentDocument();
		String text = this.query;
		if (doc == null || doc.rootNode == null || text == null || text.length() == 0)
			return;
		byte[] first = null;
		byte[] next = null;
		LayoutNode firstNode = null;
		LayoutNode nextNode = null;
		// With nothing highlighted the first hit is taken; otherwise only hits after the
		// highlighted element.
		boolean passed = this.highlightElement == null;
		LayoutNode[] node = { doc.rootNode };
		int[] index = { -1 };
		while (next == null && doc.nodeCache.findNext(doc.rootNode, 1L, null, node, index, 1) != null) {
			byte[] data = Document.nodeBytesAt(node[0], index[0]);
			char[] chars = LayoutNode.getTextChars(data, doc);
			if (chars != null && new String(chars).indexOf(text) != -1) {
				if (first == null) {
					first = data;
					firstNode = node[0];
				}
				if (passed) {
					next = data;
					nextNode = node[0];
				}
			}
			// Set after the match test, so the highlighted element itself is not taken again.
			if (data == this.highlightElement)
				passed = true;
		}
		// No hit after the current one: start again from the first hit of the page.
		if (next == null) {
			next = first;
			nextNode = firstNode;
		}
		if (next == null) {
			this.highlightElement = null;
			AppContext.getInstance().showMessage(cn.uc.application.app.StringTable.getString(573));
			return;
		}
		// The first occurrence in the element, even when it holds several.
		int start = new String(LayoutNode.getTextChars(next, doc)).indexOf(text);
		this.highlightRange = new int[] { start, start + text.length() };
		this.highlightElement = next;
		doc.containsText(text);
		int[] at = new int[2];
		doc.offsetOf(nextNode, next, at);
		// Puts the hit a third of the way down the view, e.g. at[1] 900, viewY 600, viewHeight 300
		// scrolls by 200.
		doc.scrollBy(0, at[1] - doc.viewY - doc.viewHeight / 3);
		AppContext.getInstance().repaintAll();
	}

	/**
	 * getInstance builds a new instance on next use.
	 */
	public static void cinitclone() {
		instance = null;
	}

	public static void clears() {
		instance = null;
	}
}

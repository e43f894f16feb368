package cn.uc.engine.codec;

import java.util.Vector;

import cn.uc.application.app.TreeNode;
import cn.uc.application.input.AppContext;
import cn.uc.html.Document;
import unnamed.Static;

/**
 * Source of the bookmarks ("favourites") page: builds the bookmark list into a Document and is
 * attached to it, so the page's menus can reach the current entry.
 */
public class CodecTimer {

	/**
	 * The bookmarks: TreeNodes with key = title, label = url, state = flags. One name for the
	 * bookmark list (UiTimer wrote it as entries; QuickLinkStore as bookmarks).
	 */
	public static Vector bookmarks;

	/** Page this source is attached to (Document.setPageView). */
	public Document document;

	private AppContext host;
	private Object source;
	private int mode;

	static {
		Static.regClass(23);
		cinitclone();
	}

	public CodecTimer(AppContext host, Object source, int mode) {
		this.host = host;
		this.source = source;
		this.mode = mode;
	}

	public void render(Document doc) {
		throw new RuntimeException("not written yet");
	}

	public void prepare() {
		throw new RuntimeException("not written yet");
	}

	public void renderTo(Document doc) {
		throw new RuntimeException("not written yet");
	}

	/** The bookmark entry under focus (UiTimer wrote it as lastEntry()). */
	public TreeNode getCurrentNode() {
		throw new RuntimeException("not written yet");
	}

	public static TreeNode findEntry(TreeNode entry, int direction) {
		throw new RuntimeException("not written yet");
	}

	public static void cinitclone() {
		bookmarks = new Vector();
	}

	public static void clears() {
		bookmarks = null;
	}
}

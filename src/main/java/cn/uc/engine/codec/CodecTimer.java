package cn.uc.engine.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TreeNode;
import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.storage.StorageState;
import unnamed.Static;

/**
 * Source of the bookmarks ("favourites") page: builds the bookmark list into a Document and is
 * attached to it, so the page's menus can reach the current entry.
 */
public class CodecTimer {

	/**
	 * The bookmarks: TreeNodes with key = title, label = url, state = flags.
	 */
	public static Vector bookmarks;

	/** Page this source is attached to (Document.setPageView). */
	public Document document;

	/** The folder the bookmarks page shows (null: the top), and its page of rows. */
	public static TreeNode folder;
	public static int page;
	/** Rows a page of the bookmarks page. */
	private static final int PAGE_SIZE = 10;
	/**
	 * Reset by cinitclone, so the stored list is read once per class set-up.
	 */
	private static boolean loaded;
	/** Places in bookmarks of the rows of the page being built. */
	private Vector rows;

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
		prepare();
		doc.setText(StringTable.getString(6));
		doc.openAuto();
		if (folder != null) {
			doc.appendChars(("[" + folder.key + "]").toCharArray());
			doc.appendEndMark();
		}
		renderTo(doc);
		doc.closeAuto();
	}

	/** Reads the stored bookmarks once and starts a new list of rows. */
	public void prepare() {
		if (!loaded) {
			loaded = true;
			load(AppResources.loadBookmarks());
		}
		// A new list per build, so rows of an earlier page are not kept.
		rows = new Vector();
	}

	/**
	 * One row (a quick-link picker row of kind 1) per bookmark of the open folder, PAGE_SIZE rows
	 * a page, with the pager below when there is more than one page; a text when there is none.
	 */
	public void renderTo(Document doc) {
		for (int i = 0; i < bookmarks.size(); i++) {
			// By reference; with folder null the rows are the top-level entries.
			if (((TreeNode) bookmarks.elementAt(i)).parent == folder) {
				rows.addElement(new Integer(i));
			}
		}
		if (rows.size() == 0) {
			doc.appendChars(StringTable.getString(604).toCharArray());
			doc.appendEndMark();
			return;
		}
		// Rounds up, e.g. 23 rows give 3 pages.
		int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		// Keeps the page in range after entries are removed, e.g. page 3 with 2 pages becomes 1.
		page = Math.min(page, pages - 1);
		// The rows are the only children of the list, so the focus index is the row's place in it.
		doc.openList();
		int height = StorageState.fontHeight(doc.font) + 6;
		for (int i = page * PAGE_SIZE; i < rows.size() && i < (page + 1) * PAGE_SIZE; i++) {
			// row[1] is the place in bookmarks that getCurrentNode and focusEntry read back.
			ItemPainter.addControl(doc, 53, AppContext.screenWidth, height, new Object[] { new Integer(1), rows.elementAt(i) });
		}
		doc.closeBlock();
		if (pages > 1) {
			NaviManager.addPager(doc, page + 1, pages);
		}
	}

	/** The bookmark under focus. */
	public TreeNode getCurrentNode() {
		byte[] focused = document == null ? null : document.getFocusedBytes();
		// Only the kind-53 rows added by renderTo carry a bookmark.
		if (focused == null || focused[0] != 53) {
			return null;
		}
		Object[] row = (Object[]) document.events.elementAt(LayoutNode.findFieldOffset(focused, ItemPainter.slotAttr, 0));
		return (TreeNode) bookmarks.elementAt(((Integer) row[1]).intValue());
	}

	/** Focuses the row of entry on this page; without one the focus stays where it is. */
	public void focusEntry(TreeNode entry) {
		LayoutNode[] node = { document.rootNode };
		int[] index = { -1 };
		int place = bookmarks.indexOf(entry);
		// The mask 1L << 53 walks the kind-53 rows of the page.
		while (document.nodeCache.findNext(document.rootNode, 1L << 53, null, node, index, 1) != null) {
			Object[] row = (Object[]) document.events.elementAt(LayoutNode.findFieldOffset(Document.nodeBytesAt(node[0], index[0]), ItemPainter.slotAttr, 0));
			if (((Integer) row[1]).intValue() == place) {
				document.setFocus(node[0], index[0], 2);
				return;
			}
		}
	}

	/** The bookmark before (direction -1) or after (1) entry in its folder, null at an end. */
	public static TreeNode findEntry(TreeNode entry, int direction) {
		// Entries of other folders are skipped; the neighbour is the next one with the same
		// parent.
		for (int i = bookmarks.indexOf(entry) + direction; i >= 0 && i < bookmarks.size(); i += direction) {
			TreeNode node = (TreeNode) bookmarks.elementAt(i);
			if (node.parent == entry.parent) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Adds a page (or, with a null url, a folder) at the end of the open folder and stores the
	 * list; false when the page is a bookmark there already.
	 */
	public static boolean add(String title, String url, byte connectType) {
		// Duplicates are checked only in the open folder; a folder (null url) is never a
		// duplicate.
		for (int i = 0; url != null && i < bookmarks.size(); i++) {
			TreeNode node = (TreeNode) bookmarks.elementAt(i);
			if (url.equals(node.label) && node.parent == folder) {
				return false;
			}
		}
		TreeNode node = new TreeNode();
		node.key = StorageState.isEmpty(title) ? url : title;
		node.label = url;
		// Flag 1 marks a folder (load drops its url), 16 a page of connect type 1.
		node.state = (byte) (url == null ? 1 : connectType == 1 ? 16 : 0);
		node.parent = folder;
		bookmarks.addElement(node);
		return save();
	}

	/** Swaps entry with its neighbour in the direction (move up -1, down 1); false at an end. */
	public static boolean move(TreeNode entry, int direction) {
		TreeNode other = findEntry(entry, direction);
		if (other == null) {
			return false;
		}
		int entryIndex = bookmarks.indexOf(entry);
		int otherIndex = bookmarks.indexOf(other);
		// A swap of places only; parent links stay, so both entries keep their folders.
		bookmarks.setElementAt(other, entryIndex);
		bookmarks.setElementAt(entry, otherIndex);
		return save();
	}

	/** Deletes entry, and a folder's bookmarks with it. */
	public static boolean remove(TreeNode entry) {
		// Backwards, so a removal does not shift the entries still to be checked. Only direct
		// children of a folder go with it.
		for (int i = bookmarks.size() - 1; i >= 0; i--) {
			TreeNode node = (TreeNode) bookmarks.elementAt(i);
			if (node == entry || node.parent == entry) {
				bookmarks.removeElementAt(i);
			}
		}
		// The open folder was deleted: show its parent instead.
		if (folder == entry) {
			folder = entry.parent;
		}
		return save();
	}

	/**
	 * Stores the list in its record: a count, then per bookmark its title, url ("" for a folder),
	 * flags and the place of its folder in the list (-1 at the top).
	 */
	public static boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(bookmarks.size());
			for (int i = 0; i < bookmarks.size(); i++) {
				TreeNode node = (TreeNode) bookmarks.elementAt(i);
				out.writeUTF(node.key);
				out.writeUTF(node.label == null ? "" : node.label);
				out.writeByte(node.state);
				// indexOf(null) gives -1 for top-level entries; the place is in this same list.
				out.writeInt(bookmarks.indexOf(node.parent));
			}
			out.close();
			return AppResources.saveBookmarks(bytes.toByteArray());
		} catch (IOException e) {
			return false;
		}
	}

	/** Reads the list save wrote; a missing or broken record leaves what was read of it. */
	static void load(byte[] data) {
		bookmarks.removeAllElements();
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			// Parents are linked in a second pass because a folder can be stored after its
			// entries.
			int[] parents = new int[count];
			for (int i = 0; i < count; i++) {
				TreeNode node = new TreeNode();
				node.key = in.readUTF();
				node.label = in.readUTF();
				node.state = in.readByte();
				// Folders were stored with "" as url; they keep null as when added.
				if (StorageState.hasFlag(node.state, 1)) {
					node.label = null;
				}
				parents[i] = in.readInt();
				bookmarks.addElement(node);
			}
			// A broken record never reaches this pass, so what was read stays at the top level.
			for (int i = 0; i < count; i++) {
				if (parents[i] >= 0) {
					((TreeNode) bookmarks.elementAt(i)).parent = (TreeNode) bookmarks.elementAt(parents[i]);
				}
			}
		} catch (IOException e) {
		}
	}

	public static void cinitclone() {
		bookmarks = new Vector();
		loaded = false;
		folder = null;
		page = 0;
	}

	public static void clears() {
		// Until cinitclone runs again, every list operation needs bookmarks set.
		bookmarks = null;
		folder = null;
	}
}

package cn.uc.html;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import cn.uc.application.app.TreeNode;
import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.engine.render.RenderHandler;
import cn.uc.net.NetTimer;
import cn.uc.storage.StorageState;
import unnamed.Static;

/**
 * Source of a page. As an instance it is the charset reader of the markup the tag handlers
 * parse, and the reader of a navigation data stream; its statics encode and decode the
 * TreeNode trees (TLV) of the navigation data.
 */
public final class StreamSource {
	/** Charset named by the transport, null while unknown. */
	public String charset;
	/** Raw byte stream of the page. */
	public InputStream in;
	/** Loader of the navigation data read by readInto. */
	public RenderHandler handler;
	/** Navigation data reader: the client, the page built and the stream it is read from. */
	private AppContext host;
	private Document page;
	private DataInputStream data;
	/** Named resources of the page (setRoot): a list of {1 name, 2 bytes, 3 width, 4 height}. */
	private TreeNode resources;

	/*
	 * Wire layout of the TLV trees (the tree fixes the schemas, not the bytes): a root is an int
	 * length and then its fields; a field is a byte row, a byte type (1 int, 12 string, 13 bytes,
	 * 14 struct) and its payload: an int, or an int length followed by UTF-8 text, the bytes, or
	 * the fields of the struct. The items of a repeated field are fields of the same row.
	 */

	static {
		Static.regClass(28);
		cinitclone();
	}

	/** Navigation data reader: builds pages of window from the stream (mode 2: a navi page). */
	public StreamSource(AppContext host, ItemPainter window, Document doc, DataInputStream dis, NetTimer counter, int mode) {
		this.host = host;
		this.page = doc;
		this.data = dis;
	}

	public StreamSource(AppContext host, ItemPainter window, Document doc, DataInputStream dis, NetTimer counter) {
		this(host, window, doc, dis, counter, 0);
	}

	/** Character reader of a page body; charset is the one the transport named, or null. */
	public StreamSource(InputStream in, String charset) {
		this.in = in;
		this.charset = charset;
	}

	/** Switches the reader to another charset from the next character on. */
	public final void setEncoding(InputStream in, String charset) throws UnsupportedEncodingException {
		// Decoding one byte throws for an unknown charset before any field changes, so the old
		// reader stays in use.
		new String(new byte[] { 65 }, charset);
		this.in = in;
		this.charset = charset;
	}

	/** Charset of the page, or UTF-8 when none is known. */
	public final String defaultCharset() {
		return charset == null || charset.length() == 0 ? "UTF-8" : charset;
	}

	/**
	 * Next character of the page, -1 at the end. UTF-8 (the default) and ISO-8859-1 are decoded
	 * here; another charset is read as single bytes below 0x80 and byte pairs from a lead byte of
	 * 0x81 up (GB2312, GBK, Big5).
	 */
	public final int read() throws IOException {
		int b = in.read();
		// End of stream (-1) and ASCII bytes are returned as they are in every charset.
		if (b < 0x80) {
			return b;
		}
		String cs = defaultCharset().toUpperCase();
		if (cs.equals("UTF-8") || cs.equals("UTF8")) {
			// E4 B8 AD gives 4, then 4 << 6 | 0x38 = 0x138, then 0x138 << 6 | 0x2D = 0x4E2D. A
			// stray continuation byte as lead gives U+FFFD.
			int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
			int c = extra == 3 ? b & 0x07 : extra == 2 ? b & 0x0F : b & 0x1F;
			if (extra == 0) {
				return 0xFFFD;
			}
			for (int i = 0; i < extra; i++) {
				int next = in.read();
				// A sequence cut off by the end of the stream ends the reading.
				if (next < 0) {
					return -1;
				}
				c = c << 6 | next & 0x3F;
			}
			// A code point above 0xFFFF does not fit one char and becomes U+FFFD.
			return c > 0xFFFF ? 0xFFFD : c;
		}
		if (cs.equals("ISO-8859-1") || cs.equals("US-ASCII") || cs.equals("ISO8859_1")) {
			return b;
		}
		byte[] pair = { (byte) b, 0 };
		int len = 1;
		// Lead bytes from 0x81 take the next byte as trail; 0x80 is decoded alone.
		if (b >= 0x81) {
			int next = in.read();
			if (next < 0) {
				return -1;
			}
			pair[1] = (byte) next;
			len = 2;
		}
		// A null charset takes the UTF-8 branch, so charset is set here.
		String decoded = new String(pair, 0, len, charset);
		return decoded.length() > 0 ? decoded.charAt(0) : 0xFFFD;
	}

	/** Keeps the page's named resources (images), handed to the page when it is finished. */
	public final void setRoot(TreeNode root, Object arg) {
		this.resources = root;
	}

	/**
	 * Reads the page description, {1* {1 int kind, 2 string text}}, and builds the page from it:
	 * kind 1 is markup (HTML) laid into the page where it stands, kind 2 the name of a widget of
	 * the client (NaviManager.renderWidget, "history", "favoinfo", an ad slot "sl_ad_<n>").
	 */
	public final void build() {
		// Depth 3 makes row 1 repeated, so the parts come as a lastChild chain.
		TreeNode kind = newField(1, 2, 1);
		TreeNode text = newField(2, 2, 12);
		TreeNode body = new TreeNode();
		body.state = 14;
		body.value = new Object[] { newStruct(1, 3, new Object[] { kind, text }) };
		try {
			read(this.data, body);
		} catch (IOException e) {
			return;
		}
		Document doc = this.page;
		// The markup parts are parsed into the open page, which keeps what was built before.
		doc.setBit(7);
		doc.openAuto();
		for (TreeNode part = child(body, 0); part != null; part = part.lastChild) {
			TreeNode kindField = child(part, 0);
			TreeNode textField = child(part, 1);
			if (kindField == null || textField == null || !(textField.value instanceof String)) {
				continue;
			}
			String value = (String) textField.value;
			if (((Integer) kindField.value).intValue() == 1) {
				InputStream in = new java.io.ByteArrayInputStream(StorageState.getBytes(value, "UTF-8"));
				// The text came from UTF-8 in the stream, so each markup part is reread with a
				// UTF-8 reader of its own.
				new HtmlTagHandler(doc, this.handler, new LayoutBuilder(), new StreamSource(in, "UTF-8")).parse(in, doc.url);
			} else if (value.startsWith("sl_ad_")) {
				this.host.getNaviManager().showAd(doc, value);
			} else if ("history".equals(value)) {
				NaviManager.renderHistoryItems(doc, AppContext.historyList);
			} else if ("favoinfo".equals(value)) {
				NaviManager.renderFavoInfo(doc, value);
			} else {
				NaviManager.renderWidget(doc, value);
			}
		}
	}

	/** Gives the page its named images and closes it (laid out). */
	public final void finish() {
		Document doc = this.page;
		// The images are set before closeAuto lays the page out. A name matches a whole key or its
		// last path segment, and every matching slot is filled.
		for (TreeNode r = this.resources; r != null; r = r.lastChild) {
			TreeNode name = child(r, 0);
			TreeNode bytes = child(r, 1);
			if (name == null || bytes == null) {
				continue;
			}
			for (int i = 0; i < doc.resources.size(); i++) {
				byte[] key = (byte[]) doc.resources.elementAt(i);
				String k = key == null ? "" : StorageState.bytesToString(key);
				if (k.equals(name.value) || k.endsWith("/" + name.value)) {
					doc.resourceData.setElementAt(bytes.value, i);
				}
			}
		}
		doc.closeAuto();
		doc.clearBit(7);
	}

	/**
	 * Reads a navi answer into table: a 16-byte header (tag, byte, "encoded" flag, byte, 12
	 * reserved), then {1* {1 name, 2 key, 3 label, 4 url?, 5 int hits, 6 int state?, 7 bytes
	 * value?}}. Each entry is new (row -1) and fetched now; its update URL defaults to the
	 * loader's base URL.
	 */
	public final void readInto(Hashtable table) {
		// Any failure ends the reading silently; the entries already put stay in the table.
		try {
			DataInputStream dis = this.data;
			dis.readByte();
			dis.readByte();
			boolean encoded = dis.readByte() == 1;
			dis.readByte();
			dis.skipBytes(12);
			byte[] body = StorageState.readAll(dis, -1, 512);
			if (encoded) {
				StorageState.decodeBytes(body);
			}
			TreeNode root = new TreeNode();
			root.state = 14;
			root.value = new Object[] { newStruct(1, 3, new Object[] { newField(1, 2, 12), newField(2, 2, 12),
					newField(3, 2, 12), newField(4, 1, 12), newField(5, 2, 1), newField(6, 1, 1), newField(7, 1, 13) }) };
			read(new DataInputStream(new java.io.ByteArrayInputStream(body)), root);
			long now = System.currentTimeMillis();
			for (TreeNode item = child(root, 0); item != null; item = item.lastChild) {
				TreeNode entry = new TreeNode();
				// Fields 1, 2, 3 and 5 are read without a null check; a missing one ends the
				// reading.
				entry.key = (String) child(item, 1).value;
				entry.label = (String) child(item, 2).value;
				TreeNode url = child(item, 3);
				// children holds the update URL, then the fetch time.
				entry.children = new Object[] { url != null ? url.value : this.handler == null ? null : this.handler.baseUrl,
						new Long(now) };
				entry.hits = ((Integer) child(item, 4).value).intValue();
				TreeNode state = child(item, 5);
				entry.state = state == null ? 0 : ((Integer) state.value).byteValue();
				TreeNode value = child(item, 6);
				entry.value = value == null ? null : value.value;
				entry.row = -1;
				// Keyed by name; a repeated name replaces the earlier entry.
				table.put(child(item, 0).value, entry);
			}
		} catch (Exception e) {
		}
	}

	private static TreeNode newField(int row, int depth, int state) {
		TreeNode t = new TreeNode();
		t.row = (short) row;
		t.depth = (byte) depth;
		t.state = (byte) state;
		return t;
	}

	private static TreeNode newStruct(int row, int depth, Object[] fields) {
		TreeNode t = newField(row, depth, 14);
		t.value = fields;
		return t;
	}

	/** The idx-th field of a struct node, null when absent. */
	public static TreeNode child(TreeNode node, int idx) {
		if (node == null || !(node.value instanceof Object[])) {
			return null;
		}
		Object[] fields = (Object[]) node.value;
		return idx < fields.length ? (TreeNode) fields[idx] : null;
	}

	/** Writes the tree rooted at node (a struct, whatever its state says). */
	public static void write(DataOutputStream dos, TreeNode node) throws IOException {
		byte[] fields = writeFields((Object[]) node.value);
		dos.writeInt(fields.length);
		dos.write(fields);
	}

	/**
	 * The fields of a struct: each slot's node and the nodes chained after it; empty slots, hidden
	 * placeholders (visible false) and rowless list heads are left out, the chain after them is not.
	 */
	private static byte[] writeFields(Object[] fields) throws IOException {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (int i = 0; i < fields.length; i++) {
			for (TreeNode n = (TreeNode) fields[i]; n != null; n = n.lastChild) {
				Object v = n.value;
				// A skipped node still leads on to the rest of its chain through lastChild.
				if (!n.visible || n.row < 0 || v == null) {
					continue;
				}
				// The row is written as one byte, and read back as a signed one.
				out.writeByte(n.row);
				if (v instanceof Integer) {
					out.writeByte(1);
					out.writeInt(((Integer) v).intValue());
					continue;
				}
				byte[] payload;
				if (v instanceof String) {
					out.writeByte(12);
					payload = ((String) v).getBytes("UTF-8");
				} else if (v instanceof byte[]) {
					out.writeByte(13);
					payload = (byte[]) v;
				} else {
					out.writeByte(14);
					// Any other value is taken as the Object[] fields of a struct.
					payload = writeFields((Object[]) v);
				}
				out.writeInt(payload.length);
				out.write(payload);
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Reads one root into schema: its value, the field schemas, is replaced by the fields read
	 * (new nodes with the schema's row, depth and state; an absent field stays null, a repeated
	 * one is the head of a lastChild chain; rows the schema lacks are skipped).
	 */
	public static void read(DataInputStream dis, TreeNode schema) throws IOException {
		// The length prefix lets read stop at the end of its root, so several roots can follow one
		// another.
		byte[] body = new byte[dis.readInt()];
		dis.readFully(body);
		schema.value = readFields(body, (Object[]) schema.value);
	}

	private static Object[] readFields(byte[] body, Object[] fields) throws IOException {
		Object[] result = new Object[fields.length];
		TreeNode[] tails = new TreeNode[fields.length];
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		while (in.available() > 0) {
			int row = in.readByte();
			int type = in.readByte();
			Object v;
			byte[] payload = null;
			if (type == 1) {
				v = new Integer(in.readInt());
			} else {
				payload = new byte[in.readInt()];
				in.readFully(payload);
				v = type == 12 ? new String(payload, "UTF-8") : (Object) payload;
			}
			int i = 0;
			// A field goes to the first schema slot with its row; unknown rows are skipped.
			while (i < fields.length && (fields[i] == null || ((TreeNode) fields[i]).row != row)) {
				i++;
			}
			if (i == fields.length) {
				continue;
			}
			TreeNode f = (TreeNode) fields[i];
			// A struct is read against the slot's own field schemas; a struct row whose slot has
			// none is dropped.
			if (type == 14) {
				if (!(f.value instanceof Object[])) {
					continue;
				}
				v = readFields(payload, (Object[]) f.value);
			}
			TreeNode r = newField(f.row, f.depth, f.state);
			r.value = v;
			// Only depth 3 chains repeats; at other depths a later occurrence replaces the earlier
			// one.
			if (f.depth == 3 && tails[i] != null) {
				tails[i].lastChild = r;
			} else {
				result[i] = r;
			}
			tails[i] = r;
		}
		return result;
	}

	/**
	 * The roots held in the value of the table's entry key, each read with schema; null when the
	 * entry or its bytes are missing or hold no root.
	 */
	public static Vector parse(Hashtable table, String key, TreeNode schema) {
		if (table == null || key == null) {
			return null;
		}
		TreeNode entry = (TreeNode) table.get(key);
		if (entry == null || !(entry.value instanceof byte[])) {
			return null;
		}
		Vector roots = new Vector();
		DataInputStream dis = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) entry.value));
		try {
			// A length needs 4 bytes; a truncated root ends the loop and keeps the roots read
			// before it.
			while (dis.available() >= 4) {
				TreeNode root = new TreeNode();
				root.state = 14;
				// read replaces root.value, so the shared schema array is not changed.
				root.value = schema.value;
				read(dis, root);
				roots.addElement(root);
			}
		} catch (IOException e) {
		}
		return roots.isEmpty() ? null : roots;
	}

	public static TreeNode parseFirst(Hashtable table, String key, TreeNode schema) {
		Vector roots = parse(table, key, schema);
		// parse returns null rather than an empty Vector, so element 0 exists here.
		return roots == null ? null : (TreeNode) roots.elementAt(0);
	}

	/** The entry key of the stored navi table read with schema; null when the table has no such entry. */
	public static Vector parseCached(Hashtable table, String key, TreeNode schema, AppContext context) {
		if (table == null || key == null || table.get(key) == null) {
			return null;
		}
		return parse(table, key, schema);
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

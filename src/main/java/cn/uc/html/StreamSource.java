package cn.uc.html;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import cn.uc.application.app.TreeNode;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.engine.render.RenderHandler;
import cn.uc.net.NetTimer;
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

	static {
		Static.regClass(28);
		cinitclone();
	}

	/** Navigation data reader: builds pages of window from the stream (mode 2: a navi page). */
	public StreamSource(AppContext host, ItemPainter window, Document doc, DataInputStream dis, NetTimer counter, int mode) {
		throw new RuntimeException("not written yet");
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
		if (b < 0x80) {
			return b;
		}
		String cs = defaultCharset().toUpperCase();
		if (cs.equals("UTF-8") || cs.equals("UTF8")) {
			int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
			int c = extra == 3 ? b & 0x07 : extra == 2 ? b & 0x0F : b & 0x1F;
			if (extra == 0) {
				return 0xFFFD;
			}
			for (int i = 0; i < extra; i++) {
				int next = in.read();
				if (next < 0) {
					return -1;
				}
				c = c << 6 | next & 0x3F;
			}
			return c > 0xFFFF ? 0xFFFD : c;
		}
		if (cs.equals("ISO-8859-1") || cs.equals("US-ASCII") || cs.equals("ISO8859_1")) {
			return b;
		}
		byte[] pair = { (byte) b, 0 };
		int len = 1;
		if (b >= 0x81) {
			int next = in.read();
			if (next < 0) {
				return -1;
			}
			pair[1] = (byte) next;
			len = 2;
		}
		String decoded = new String(pair, 0, len, charset);
		return decoded.length() > 0 ? decoded.charAt(0) : 0xFFFD;
	}

	public final void setRoot(TreeNode root, Object arg) {
		throw new RuntimeException("not written yet");
	}

	public final void build() {
		throw new RuntimeException("not written yet");
	}

	public final void finish() {
		throw new RuntimeException("not written yet");
	}

	public final void readInto(Hashtable table) {
		throw new RuntimeException("not written yet");
	}

	/** The idx-th field of a struct node, null when absent. */
	public static TreeNode child(TreeNode node, int idx) {
		if (node == null || !(node.value instanceof Object[])) {
			return null;
		}
		Object[] fields = (Object[]) node.value;
		return idx < fields.length ? (TreeNode) fields[idx] : null;
	}

	public static void write(DataOutputStream dos, TreeNode node) throws IOException {
		throw new RuntimeException("not written yet");
	}

	public static void read(DataInputStream dis, TreeNode schema) throws IOException {
		throw new RuntimeException("not written yet");
	}

	public static Vector parse(Hashtable table, String key, TreeNode schema) {
		throw new RuntimeException("not written yet");
	}

	public static TreeNode parseFirst(Hashtable table, String key, TreeNode schema) {
		throw new RuntimeException("not written yet");
	}

	public static Vector parseCached(Hashtable table, String key, TreeNode schema, AppContext context) {
		throw new RuntimeException("not written yet");
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

package cn.uc.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import cn.uc.application.app.TreeNode;
import cn.uc.application.input.AppContext;
import unnamed.Static;

/**
 * The browser's static utilities (registered id 4): strings, bytes, font ids, images, streams,
 * URLs and bits. A font id is a byte: the javax Font style bits (0..7) or'ed with the size
 * (Font.SIZE_MEDIUM 0, SIZE_SMALL 8, SIZE_LARGE 16), face system.
 */
public final class StorageState {

    static { Static.regClass(4); cinitclone(); }

    /** The fonts by font id (32 slots; built on first use). */
    static Font[] fonts;
    /** Ascent of each font id (Font.getBaselinePosition). */
    public static int[] ascents;
    /** Stands for an image that is not loaded yet. */
    public static Image placeholderImage;

    public static void cinitclone() {
        // The fields above have no initializers, so these arrays, made in the static block, are
        // not reset afterwards. After clears(), getFont throws NullPointerException until this
        // runs again.
        fonts = new Font[32];
        ascents = new int[32];
        placeholderImage = null;
    }

    public static void clears() {
        fonts = null;
        ascents = null;
        placeholderImage = null;
    }

    private StorageState() {
    }

    // ---------------------------------------------------------------- lifecycle

    /** Builds the font/metric tables before the first paint. */
    public static void prepare() {
        // Fills all 32 slots so every font and its ascent are ready before the first paint.
        for (int id = 0; id < 32; id++) {
            getFont(id);
        }
        if (placeholderImage == null) {
            // A 1x1 image, made once and kept across later calls.
            placeholderImage = Image.createImage(1, 1);
        }
    }

    /** Builds the font tables ahead of the first page. */
    public static void preloadPrimary() {
        prepare();
    }

    public static void preloadSecondary() {
        throw new RuntimeException("not written yet");
    }

    /** Drops the font tables (with the settings reset); they are built again on use. */
    public static void resetStorage() {
        // A fresh font array empties the cache. Ascents are written again by getFont as each slot
        // is rebuilt.
        fonts = new Font[32];
        prepare();
    }

    // ---------------------------------------------------------------- strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String concat(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String concat(String a, String b, String c, String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // When one side is null the other array itself is returned, not a copy; both null gives
        // null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static String joinPath(String a, String b) {
        return concat(a, b);
    }

    /** Splits s at each sep; null gives an empty array. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int from = 0;
        int at;
        // An empty sep never splits, so the whole string comes back as one element. Empty pieces
        // are kept: "a,,b" split at "," gives {"a", "", "b"}, and a trailing separator adds a
        // final "".
        while (sep.length() > 0 && (at = s.indexOf(sep, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    public static boolean contains(String text, String sub) {
        return text != null && sub != null && text.indexOf(sub) != -1;
    }

    public static int indexOf(String text, String sub, int from) {
        return text == null || sub == null ? -1 : text.indexOf(sub, from);
    }

    /** Position of token in a list of tokens ("jpg,png,..."), case-insensitive, or -1. */
    public static int indexOfToken(String list, String token, int from) {
        if (list == null || token == null) {
            return -1;
        }
        // Both sides are lowered, so the boundary test below only has to look for lower-case
        // letters and digits.
        String l = list.toLowerCase();
        String t = token.toLowerCase();
        int at = from;
        while ((at = l.indexOf(t, at)) != -1) {
            int end = at + t.length();
            // A match counts only when the characters on both sides are neither letters nor
            // digits. For example, "png" is found in "jpg,png" but not in "apng".
            if ((at == 0 || !Character.isLowerCase(l.charAt(at - 1)) && !Character.isDigit(l.charAt(at - 1)))
                    && (end == l.length() || !Character.isLowerCase(l.charAt(end)) && !Character.isDigit(l.charAt(end)))) {
                return at;
            }
            // Steps on by one character, so overlapping candidates are still tried.
            at++;
        }
        return -1;
    }

    public static boolean textEquals(String a, String b) {
        return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
    }

    // ---------------------------------------------------------------- parsing / formatting

    /** The decimal number s holds (spaces around it allowed), or -1 when it is not one. */
    public static int parseInt(String s) {
        // Bad input and the text "-1" both give -1.
        return parseIntOr(s, -1);
    }

    public static int parseIntOr(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Only ASCII digits count, so a sign or a space gives false, unlike parseInt.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public static int parseLevel(String s) {
        return parseInt(s);
    }

    /** {mime type, charset or null} of a Content-Type value. */
    public static String[] parseContentType(String value) {
        String[] r = new String[2];
        if (value == null) {
            return r;
        }
        String[] parts = split(value, ";");
        // split always yields at least one piece, and the first is taken as the type, lower-cased.
        r[0] = parts[0].trim().toLowerCase();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toLowerCase().startsWith("charset=")) {
                String cs = p.substring(8).trim();
                // Surrounding quotes are dropped: charset="utf-8" gives utf-8.
                if (cs.length() > 1 && (cs.charAt(0) == '"' || cs.charAt(0) == '\'')) {
                    cs = cs.substring(1, cs.length() - 1);
                }
                r[1] = cs;
            }
        }
        return r;
    }

    public static boolean isSupportedEncoding(String encoding) {
        if (isEmpty(encoding)) {
            return false;
        }
        try {
            // Decoding one byte makes the runtime look up the encoding.
            new String(new byte[] { 'a' }, encoding);
            return true;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    public static String fromChars(char[] c) {
        return c == null ? null : new String(c);
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            // Tenths are computed in whole numbers and cut, not rounded. For example, 1536 bytes
            // give 15 tenths, shown as "1.5K", while 1023 bytes stay "1023B".
            return oneDecimal(bytes * 10 / 1024) + "K";
        }
        return oneDecimal(bytes * 10 / (1024 * 1024)) + "M";
    }

    private static String oneDecimal(long tenths) {
        return (tenths / 10) + "." + (tenths % 10);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    // ---------------------------------------------------------------- bytes and chars

    /** UTF-8 bytes of s; null gives null. */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding.
            return s.getBytes();
        }
    }

    public static byte[] getBytes(String s, String encoding) {
        if (s == null) {
            return null;
        }
        if (encoding != null) {
            try {
                return s.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        // Reached for a null or unsupported encoding, which both end as UTF-8.
        return toBytes(s);
    }

    public static byte[] charsToBytes(char[] c) {
        return c == null ? null : toBytes(new String(c));
    }

    /** The string of UTF-8 bytes; null gives null. */
    public static String bytesToString(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) {
            // The same array, or both null, counts as equal.
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static void putInt(byte[] b, int off, int v) {
        // Big-endian: 0x01020304 is written as 01 02 03 04. The caller must leave 4 bytes from
        // off.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static void writeInt(byte[] b, int off, int v) {
        putInt(b, off, v);
    }

    public static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /** Writes a 2-byte length, then the bytes (null: length 0). */
    public static void writeBytes(byte[] dst, int off, byte[] src) {
        int len = src == null ? 0 : src.length;
        // The length comes first so that readLength or readFieldString can find the end. dst needs
        // 2 + len bytes from off.
        writeShort(dst, off, (short) len);
        if (len > 0) {
            System.arraycopy(src, 0, dst, off + 2, len);
        }
    }

    public static int readIntAt(byte[] b, int off) {
        // Each byte is masked to 0..255 before shifting; otherwise a negative byte would spread
        // its sign over the higher bytes.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static short readShortAt(byte[] b, int off) {
        // Signed: the bytes FF FF give -1, where readLength gives 65535.
        return (short) ((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
    }

    public static int readLength(byte[] b, int off) {
        // Unsigned, in the range 0..65535.
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    /** A string written by DataOutputStream.writeUTF at off (2-byte length, modified UTF-8). */
    public static String readStringAt(byte[] b, int off) {
        try {
            // A length or body that runs past the array, or malformed UTF, gives null.
            return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public static void putLong(byte[] b, long v) {
        // Big-endian into the first 8 bytes of b; getLong reads the same layout back.
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >> (56 - 8 * i));
        }
    }

    public static long getLong(byte[] b) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = v << 8 | b[i] & 0xff;
        }
        return v;
    }

    public static int packPair(int hi, int lo) {
        // lo is masked so a negative lo cannot spill into hi. For example, packPair(3, 5) is
        // 0x00030005.
        return hi << 16 | lo & 0xffff;
    }

    // ---------------------------------------------------------------- streams

    /** Reads len bytes (-1: to the end) in chunks of chunk bytes. */
    public static byte[] readAll(InputStream in, int len, int chunk) throws IOException {
        if (chunk <= 0) {
            // A zero or negative chunk size falls back to 2048 bytes.
            chunk = 2048;
        }
        if (len >= 0) {
            // With a known length the array is sized up front, and a stream that ends early raises
            // IOException instead of returning fewer bytes.
            byte[] r = new byte[len];
            int got = 0;
            while (got < len) {
                int n = in.read(r, got, Math.min(chunk, len - got));
                if (n < 0) {
                    throw new IOException("EOF");
                }
                got += n;
            }
            return r;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[chunk];
        int n;
        // With an unknown length it reads until the stream gives no more bytes.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void closeInput(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /** The bytes of a bundled resource, or null. */
    public static byte[] loadResource(String path, Class from) {
        InputStream in = null;
        try {
            in = from.getResourceAsStream(path);
            if (in == null) {
                // A system class (Object.class) finds no application resource outside a MIDlet
                // class loader: look beside this class.
                in = StorageState.class.getResourceAsStream(path);
            }
            return in == null ? null : readAll(in, -1, 2048);
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including a failed read.
            closeInput(in);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---------------------------------------------------------------- payload cipher, hashing

    /**
     * Obfuscates an upload payload: here the bytes pass through unchanged, a copy of the same
     * length.
     */
    public static byte[] encodeBytes(byte[] data) {
        // The result is always a new array, so callers may change it without touching data.
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    /**
     * Reverses encodeBytes in place (so the length stays): here the bytes are left as they are.
     */
    public static void decodeBytes(byte[] data) {
    }

    // ---------------------------------------------------------------- bits

    public static boolean hasFlag(int flags, int mask) {
        // True when any bit of mask is set, not only when all of them are.
        return (flags & mask) != 0;
    }

    public static int setFlag(int flags, int mask) {
        return flags | mask;
    }

    public static int clearBit(int flags, int mask) {
        return flags & ~mask;
    }

    // ---------------------------------------------------------------- fonts

    public static byte getFontId(int style, int size) {
        // style keeps bits 0..2 and size keeps bits 3..4. For example, bold (1) at Font.SIZE_LARGE
        // (16) gives id 17.
        return (byte) (style & 7 | size & 24);
    }

    /** The font id the user chose for pages. */
    public static byte defaultFont() {
        return AppContext.defaultFont;
    }

    public static Font getFont(int id) {
        // Masking maps any int onto one of the 32 slots, so no id can index past the array.
        id &= 31;
        Font f = fonts[id];
        if (f == null) {
            int size = id & 24;
            // Id bits 3 and 4 both set make 24, which is no javax size, so it is drawn large.
            if (size == 24) {
                size = Font.SIZE_LARGE;
            }
            // Each slot is built once and its ascent is stored beside it; later calls reuse the
            // cached Font.
            f = Font.getFont(Font.FACE_SYSTEM, id & 7, size);
            fonts[id] = f;
            ascents[id] = f.getBaselinePosition();
        }
        return f;
    }

    public static int fontId(Font f) {
        // The face is not part of the id, so a non-system font maps to the system font of the same
        // style and size.
        return getFontId(f.getStyle(), f.getSize());
    }

    public static int fontHeight(int id) {
        return getFont(id).getHeight();
    }

    public static int fontAscent(int id) {
        return getFont(id).getBaselinePosition();
    }

    public static int charWidth(int id, char c) {
        return getFont(id).charWidth(c);
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : getFont(id).stringWidth(s);
    }

    public static int charsWidth(int id, char[] c) {
        return c == null ? 0 : getFont(id).charsWidth(c, 0, c.length);
    }

    public static int substringWidth(int id, char[] c, int off, int len) {
        // A null array or a length of zero or less measures 0.
        return c == null || len <= 0 ? 0 : getFont(id).charsWidth(c, off, len);
    }

    public static int averageCharWidth(int id) {
        return getFont(id).charWidth('a');
    }

    public static int minTextWidth(int id) {
        return getFont(id).charWidth('W');
    }

    // ---------------------------------------------------------------- images

    public static Image createImage(byte[] data, int len) {
        try {
            final Image image = Image.createImage(data, 0, len);
            // MicroEmulator has decoded the bytes by now; those that do not decode (a PNG with a bad
            // header) leave no size, and getHeight would wait for good: asked aside, then refused.
            final int[] size = new int[1];
            // The array carries the height back from the thread. It stays 0 when getHeight does
            // not return within the 1 s join.
            Thread ask = new Thread() {
                public void run() {
                    size[0] = image.getHeight();
                }
            };
            ask.start();
            ask.join(1000);
            // The thread is interrupted once the wait is over, whether or not it has finished.
            ask.interrupt();
            // A height still at 0 means the bytes gave no size in time, so the image is refused.
            return size[0] > 0 ? image : null;
        } catch (Throwable e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- navi tree

    /** Unlinks a parsed tree (its field nodes and the list it heads) so it can be collected. */
    public static void releaseNode(TreeNode node) {
        while (node != null) {
            // Field nodes are released depth first, before the node itself is cleared.
            if (node.value instanceof Object[]) {
                Object[] fields = (Object[]) node.value;
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i] instanceof TreeNode) {
                        releaseNode((TreeNode) fields[i]);
                    }
                }
            }
            node.value = null;
            // The next node is read before lastChild is cleared, or the rest of the chain would be
            // lost. The chain is walked in a loop, so a long list does not deepen the stack.
            TreeNode next = node.lastChild;
            node.lastChild = null;
            node = next;
        }
    }

    /**
     * Frees what a navi entry holds beyond its stored form once the table is saved: a parsed tree
     * left in its value is released. The raw bytes stay, since each save writes the whole table
     * from memory again (an entry without them would be stored empty).
     */
    public static void trimNode(TreeNode node) {
        // Raw byte[] values are kept as described above, and null values need nothing.
        if (node != null && node.value != null && !(node.value instanceof byte[])) {
            if (node.value instanceof TreeNode) {
                releaseNode((TreeNode) node.value);
            }
            node.value = null;
        }
    }
    // ---------------------------------------------------------------- more helpers

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Half-open: a point on the right or bottom edge (x + w, y + h) is outside.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** A title for a menu row: null gives "", otherwise the title trimmed. */
    public static String formatTitle(String s) {
        return s == null ? "" : s.trim();
    }

    /** "yyyy-MM-dd HH:mm" of a time (style -1, the only one used). */
    public static String formatDate(int style, long time) {
        // Uses the default time zone; style is not read.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(new java.util.Date(time));
        StringBuffer b = new StringBuffer();
        b.append(c.get(java.util.Calendar.YEAR)).append('-');
        // Calendar months count from 0, so January gives 1.
        twoDigits(b, c.get(java.util.Calendar.MONTH) + 1).append('-');
        twoDigits(b, c.get(java.util.Calendar.DAY_OF_MONTH)).append(' ');
        twoDigits(b, c.get(java.util.Calendar.HOUR_OF_DAY)).append(':');
        twoDigits(b, c.get(java.util.Calendar.MINUTE));
        return b.toString();
    }

    private static StringBuffer twoDigits(StringBuffer b, int v) {
        // Pads 0..9 to two digits: 5 gives "05".
        if (v < 10) {
            b.append('0');
        }
        return b.append(v);
    }

    /** s cut to fit width pixels in the font, with ellipsis added when it was cut. */
    public static String truncate(String s, int width, int font, String ellipsis) {
        if (s == null || stringWidth(font, s) <= width) {
            return s;
        }
        Font f = getFont(font);
        // This is the room left once the ellipsis is placed. When the ellipsis alone is wider than
        // width, no character fits and only the ellipsis comes back.
        int room = width - f.stringWidth(ellipsis);
        int n = 0;
        int w = 0;
        // Characters are added while they fit, giving the longest prefix the widths allow.
        while (n < s.length() && w + f.charWidth(s.charAt(n)) <= room) {
            w += f.charWidth(s.charAt(n++));
        }
        return s.substring(0, n) + ellipsis;
    }

    /** The notice shown when no message waits: the application's name. */
    public static String defaultTitle() {
        cn.uc.application.app.WebClient client = cn.uc.application.app.WebClient.instance;
        // Empty when the client does not exist yet or has no MIDlet-Name property.
        String name = client == null ? null : client.getAppProperty("MIDlet-Name");
        return name == null ? "" : name;
    }

    /** Undoes JavaScript-style escaping: %XX and %uXXXX become the characters they code. */
    public static String unescape(String s) {
        // Without a '%' the same string comes back, with no copy.
        if (s == null || s.indexOf('%') == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%') {
                // The %uXXXX form is tried first: "%u0041" gives "A".
                if (i + 1 < s.length() && (s.charAt(i + 1) == 'u' || s.charAt(i + 1) == 'U')) {
                    int v = hexValue(s, i + 2, 4);
                    if (v >= 0) {
                        b.append((char) v);
                        i += 6;
                        continue;
                    }
                }
                // The two-digit form needs two more characters, so "%41" gives "A". A short or bad
                // escape such as "%4" or "%zz" is kept as written.
                if (i + 2 < s.length()) {
                    int v = hexValue(s, i + 1, 2);
                    if (v >= 0) {
                        b.append((char) v);
                        i += 3;
                        continue;
                    }
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    private static int hexValue(String s, int off, int n) {
        // Running out of range or meeting a non-hex digit gives -1, so the caller keeps the '%' as
        // text.
        if (off + n > s.length()) {
            return -1;
        }
        int v = 0;
        for (int i = off; i < off + n; i++) {
            int d = Character.digit(s.charAt(i), 16);
            if (d < 0) {
                return -1;
            }
            v = v << 4 | d;
        }
        return v;
    }

    /** Text for one list row: control characters (line breaks, tabs) become spaces. */
    public static String toDisplayText(String s) {
        if (s == null) {
            return "";
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Everything below a space, line breaks and tabs included, becomes a space, and the
            // length stays the same.
            if (c[i] < ' ') {
                c[i] = ' ';
            }
        }
        return new String(c);
    }

    /** Width of a keypad key's digit in the font. */
    public static int keyWidth(int font) {
        return getFont(font).charWidth('0');
    }

    /**
     * Asks text with OK and Cancel over the screen back. Its one question (the editor's list of
     * saved texts) is whether to delete them all: OK empties AppContext.entries and the list back,
     * then shows next when it is a screen, else back; Cancel shows back. a and b (0 there) choose
     * nothing else.
     */
    public static void showDialog(final lib.Display display, String text, final javax.microedition.lcdui.Displayable back, int a, int b, final Object next) {
        final javax.microedition.lcdui.Command ok = new javax.microedition.lcdui.Command(
                cn.uc.application.app.StringTable.getString(145), javax.microedition.lcdui.Command.OK, 1);
        lib.Alert alert = new lib.Alert(null, text, null, javax.microedition.lcdui.AlertType.CONFIRMATION);
        // FOREVER keeps the alert up until a command is chosen.
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        alert.addCommand(ok);
        alert.addCommand(new javax.microedition.lcdui.Command(cn.uc.application.app.StringTable.getString(146),
                javax.microedition.lcdui.Command.CANCEL, 1));
        alert.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                // Only the OK command is matched, by identity; any other command acts as Cancel.
                if (c == ok) {
                    // The saved entries are cleared before the screen changes, and the list on
                    // back is emptied to match.
                    AppContext.entries.removeAllElements();
                    if (back instanceof javax.microedition.lcdui.List) {
                        ((javax.microedition.lcdui.List) back).deleteAll();
                    }
                }
                // On OK, next is shown only when it is a Displayable. Otherwise, and on Cancel,
                // back is shown.
                display.setCurrent(c == ok && next instanceof javax.microedition.lcdui.Displayable
                        ? (javax.microedition.lcdui.Displayable) next : back);
            }
        });
        display.setCurrent(alert);
    }

    /** Standard base64 (RFC 4648 alphabet); characters outside it are skipped. */
    public static byte[] decodeBase64(char[] data) {
        // Four characters carry three bytes, which sets the starting size; the buffer grows when
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+') {
                v = 62;
            } else if (c == '/') {
                v = 63;
            } else if (c == '=') {
                // Padding ends the data, so anything after the first '=' is ignored.
                break;
            } else {
                // Line breaks and other characters outside the alphabet are skipped without using
                // bits.
                continue;
            }
            acc = acc << 6 | v;
            bits += 6;
            // Each time 8 bits have gathered, the top 8 are written and the rest stay in acc, so
            // "TWFu" gives the bytes of "Man". Bits that shift out of the top of acc were already
            // written, so the overflow does no harm.
            if (bits >= 8) {
                bits -= 8;
                out.write(acc >> bits & 0xff);
            }
        }
        return out.toByteArray();
    }

    /** Appends the string of len UTF-8 bytes at off to out. */
    public static void readString(byte[] b, int off, int len, StringBuffer out) {
        // null or a length of zero or less appends nothing.
        if (b == null || len <= 0) {
            return;
        }
        try {
            out.append(new String(b, off, len, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding.
            out.append(new String(b, off, len));
        }
    }

    /** The string of a variable-length node field at fieldOffset (2-byte length, bytes); null when the offset is -1. */
    public static String readFieldString(byte[] node, int fieldOffset) {
        if (node == null || fieldOffset < 0) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        // The 2-byte length at fieldOffset counts the bytes that follow it.
        readString(node, fieldOffset + 2, readLength(node, fieldOffset), b);
        return b.toString();
    }

    /** {width, height} from a PNG, GIF, BMP or JPEG header; {0, 0} when unknown. */
    public static int[] readSize(byte[] d) {
        int[] r = new int[2];
        // Ten bytes cover the GIF fields; shorter data gives {0, 0}.
        if (d == null || d.length < 10) {
            return r;
        }
        if ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G' && d.length >= 24) {
            // For PNG, width and height are the big-endian ints of the IHDR chunk at 16 and 20.
            r[0] = readIntAt(d, 16);
            r[1] = readIntAt(d, 20);
        } else if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            // For GIF, the logical screen size is little-endian at 6 and 8.
            r[0] = (d[6] & 0xff) | (d[7] & 0xff) << 8;
            r[1] = (d[8] & 0xff) | (d[9] & 0xff) << 8;
        } else if (d[0] == 'B' && d[1] == 'M' && d.length >= 26) {
            r[0] = littleInt(d, 18);
            // For BMP, a negative height marks a top-down bitmap, so the absolute value is the
            // size.
            r[1] = Math.abs(littleInt(d, 22));
        } else if ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            int i = 2;
            // For JPEG, markers are walked until a start of frame. The bound keeps i + 8 inside
            // the data for the width read.
            while (i + 9 < d.length) {
                if ((d[i] & 0xff) != 0xff) {
                    i++;
                    continue;
                }
                int m = d[i + 1] & 0xff;
                // The range C0..CF holds the frame markers that carry the size, except C4, C8 and
                // CC, which are other segments.
                if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
                    // After the marker and the 2-byte length come 1 byte of precision, then the
                    // height and the width.
                    r[1] = readLength(d, i + 5);
                    r[0] = readLength(d, i + 7);
                    break;
                }
                // These markers and fill bytes stand alone, with no length to skip.
                if (m == 0xd8 || m == 0x01 || m >= 0xd0 && m <= 0xd7 || m == 0xff) {
                    i += m == 0xff ? 1 : 2;
                    continue;
                }
                // Any other segment is skipped by its length, which includes its own 2 bytes.
                i += 2 + readLength(d, i + 2);
            }
        }
        return r;
    }

    private static int littleInt(byte[] d, int off) {
        // Little-endian, as BMP stores its fields.
        return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8 | (d[off + 2] & 0xff) << 16 | (d[off + 3] & 0xff) << 24;
    }

    /** Key of an image in the shared image cache: its bytes' hash and the shown size. */
    public static Long cacheKey(byte[] data, int off, int w, int h) {
        int hash = 0;
        for (int i = 0; i < data.length; i++) {
            // Bytes are added as signed values.
            hash = 31 * hash + data[i];
        }
        // The hash goes in the top 32 bits and width and height in 16 bits each. For example, a
        // 100x50 image gives a low word of 0x00640032.
        return new Long((long) hash << 32 | (w & 0xffff) << 16 | h & 0xffff);
    }

    /** The leading UTF fields of a stored entry record: {store name, key, label, children}. */
    public static Object[] decodeFields(byte[] data) {
        Object[] r = new Object[4];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < r.length; i++) {
                // Fields are read in order; from the first one that fails, the rest stay null.
                r[i] = in.readUTF();
            }
        } catch (IOException e) {
        }
        return r;
    }

    /** Chained string hash: seed, then h = 31 * h + c for each char. */
    public static int hash(String s, int seed) {
        int h = seed;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // hash("ab", 0) is 31 * 97 + 98 = 3105, the same as "ab".hashCode().
                h = 31 * h + s.charAt(i);
            }
        }
        return h;
    }

    /** Lines of text wrapped to width pixels (font, or the font id when font is null); '\n' breaks a line. */
    public static char[][] wrapText(String text, int width, Font font, int fontId) {
        // An explicit font takes precedence over the font id.
        Font f = font != null ? font : getFont(fontId);
        Vector lines = new Vector();
        char[] t = text == null ? new char[0] : text.toCharArray();
        int pos = 0;
        while (pos < t.length) {
            int end = pos;
            int w = 0;
            int lastBreak = -1;
            while (end < t.length && t[end] != '\n') {
                int cw = f.charWidth(t[end]);
                // A character is cut only after at least one is on the line. A line is therefore
                // empty only at a '\n', and the loop always moves on.
                if (w + cw > width && end > pos) {
                    break;
                }
                w += cw;
                // A space, or any character from U+2E80 on, allows a break after it.
                if (t[end] == ' ' || t[end] >= 0x2e80) {
                    lastBreak = end + 1;
                }
                end++;
            }
            // A line that overflows is cut back to its last break. A line with no break is cut
            // where the width ran out.
            if (end < t.length && t[end] != '\n' && lastBreak > pos) {
                end = lastBreak;
            }
            char[] line = new char[end - pos];
            System.arraycopy(t, pos, line, 0, line.length);
            lines.addElement(line);
            // The '\n' ending a line is consumed, not copied, and a final '\n' adds no empty line
            // after it.
            pos = end < t.length && t[end] == '\n' ? end + 1 : end;
        }
        char[][] r = new char[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    /**
     * Cuts the next piece of text from pos that fits in remaining pixels, breaking after a space
     * or around a CJK character where it can. Returns the index after the piece, -1 when pos is
     * at the end, or pos when nothing fits on a line that is not empty. state[2] holds the full
     * line width on entry and the width of the piece on return; on an empty line (remaining ==
     * full width) at least one character is cut, so layout always makes progress.
     */
    public static int wrapText(char[] text, int pos, int remaining, int font, int[] state) {
        if (text == null || pos >= text.length) {
            state[2] = 0;
            return -1;
        }
        Font f = getFont(font);
        // The line counts as empty when the whole width is still free.
        boolean emptyLine = remaining >= state[2];
        int w = 0;
        int end = pos;
        int lastBreak = -1;
        int breakWidth = 0;
        while (end < text.length) {
            int cw = f.charWidth(text[end]);
            if (w + cw > remaining) {
                break;
            }
            // A CJK character may also start the next piece, so a break is allowed before it.
            if (text[end] >= 0x2e80 && end > pos) {
                lastBreak = end;
                breakWidth = w;
            }
            w += cw;
            end++;
            // A break after a space, line break or CJK character keeps that character on this
            // piece.
            if (text[end - 1] == ' ' || text[end - 1] == '\n' || text[end - 1] >= 0x2e80) {
                lastBreak = end;
                breakWidth = w;
            }
        }
        // When the text ran out, the whole rest fits and no break is needed.
        if (end < text.length) {
            if (lastBreak > pos) {
                end = lastBreak;
                w = breakWidth;
            } else if (!emptyLine) {
                // Nothing fits before a break on a partly filled line, so the caller starts a new
                // line and tries again.
                state[2] = 0;
                return pos;
            } else if (end == pos) {
                // Even one character is too wide for an empty line, so it is taken anyway with its
                // full width.
                w = f.charWidth(text[pos]);
                end = pos + 1;
            }
        }
        state[2] = w;
        return end;
    }

    /** A bundled icon: the resource "/" + name + ".png", or null when missing. */
    public static Image loadImage(String name) {
        try {
            // Names are looked up from the root of the bundled resources.
            return Image.createImage("/" + name + ".png");
        } catch (Throwable e) {
            return null;
        }
    }

    /** A copy of image with every pixel's alpha set to alpha (0-255). */
    public static Image toAlpha(int alpha, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // RGB is kept and alpha replaced: alpha 128 turns 0xFF123456 into 0x80123456.
            rgb[i] = (alpha & 0xff) << 24 | rgb[i] & 0xffffff;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The host of url in lower case, without scheme, port, path or query. */
    public static String lowerHost(String url) {
        if (url == null) {
            return "";
        }
        String s = url;
        // The scheme is stripped only when "://" is present; a bare "Example.com/x" gives
        // "example.com".
        int at = s.indexOf("://");
        if (at != -1) {
            s = s.substring(at + 3);
        }
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The host ends at the first path, query, fragment or port character.
            if (c == '/' || c == '?' || c == '#' || c == ':') {
                end = i;
                break;
            }
        }
        return s.substring(0, end).toLowerCase();
    }

    /**
     * "." + the registered domain of url's host (the last two labels, or three when the second
     * last is a generic level under a two-letter country, as in "sina.com.cn"); an address made of
     * numbers is kept whole; "" without a host.
     */
    public static String extractHost(String url) {
        String host = lowerHost(url);
        if (host.length() == 0) {
            return "";
        }
        if (isNumericHost(host)) {
            return "." + host;
        }
        String[] labels = split(host, ".");
        int n = labels.length;
        int keep = 2;
        if (n >= 3 && labels[n - 1].length() == 2 && ".com.net.org.gov.edu.ac.co.".indexOf("." + labels[n - 2] + ".") != -1) {
            keep = 3;
        }
        StringBuffer b = new StringBuffer();
        // A host with fewer labels than kept is returned whole, so "localhost" gives ".localhost".
        for (int i = Math.max(0, n - keep); i < n; i++) {
            b.append('.').append(labels[i]);
        }
        return b.toString();
    }

    /** Whether host is an address made of numbers and dots, as "127.0.0.1". */
    private static boolean isNumericHost(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    /** The host of a page URL in lower case, for domain matching. */
    public static String normalizeUrl(String url) {
        // Only the host is kept, so pages on the same host compare equal whatever their paths.
        return lowerHost(url);
    }
}

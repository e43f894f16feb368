package cn.uc.util;

/**
 * URL helpers: form encoding of a value and the kind of a page address.
 */
public final class UrlUtil {

	private UrlUtil() {
	}

	/**
	 * Encodes a value for a URL query (UTF-8 bytes, letters, digits and "-_.*" kept, space as
	 * "+", others as %XX). A null value gives null.
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Falls back to the platform's default charset if UTF-8 is unavailable.
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length + 16);
		for (int i = 0; i < bytes.length; i++) {
			// Masks the signed byte: "é" gives the bytes C3 A9, and so "%C3%A9".
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '*') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(c >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 0xF));
			}
		}
		return sb.toString();
	}

	/** True for the client's own pages: internal "ext:" pages and local files. */
	public static boolean isClientPage(String url) {
		if (url == null)
			return false;
		String lower = url.toLowerCase();
		return lower.startsWith("ext:") || lower.startsWith("file://") || lower.startsWith("mdisk://");
	}

	/** True for a web page address that can be passed on to others (http or https). */
	public static boolean isSharable(String url) {
		if (url == null)
			return false;
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}

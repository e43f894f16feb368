package cn.uc.storage;

import unnamed.Static;

/**
 * A parsed URL (scheme, host, port, path, query) and the browser's static URL helpers (registered
 * id 5).
 */
public final class StorageTimer {

    static { Static.regClass(5); cinitclone(); }

    public static void cinitclone() {
    }

    public static void clears() {
    }

    /** Scheme in lower case ("http", "ext"), or null for a relative reference. */
    public String scheme;
    /** Host with the port if one was given ("example.com:8080"), or "". */
    public String host;
    /** Path up to the query ("/a/b.html"; "/" for an empty path after a host). */
    public String path;

    public StorageTimer(String url) {
        String s = url == null ? "" : url.trim();
        int colon = schemeEnd(s);
        // A ':' at index 0 is not a scheme, so ":x" stays in the path.
        if (colon > 0) {
            this.scheme = s.substring(0, colon).toLowerCase();
            s = s.substring(colon + 1);
        }
        this.host = "";
        if (s.startsWith("//")) {
            s = s.substring(2);
            int end = firstOf(s, "/?#");
            this.host = s.substring(0, end);
            s = s.substring(end);
            if (s.length() == 0 || s.charAt(0) != '/') {
                s = "/" + s;
            }
        }
        this.path = s.substring(0, firstOf(s, "?#"));
    }

    /** Index of the ':' ending a scheme at the start of url, or -1. */
    private static int schemeEnd(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':') {
                return i;
            }
            // A scheme starts with a letter, and digits, '+', '-' and '.' may follow. Any other
            // character before the ':' means there is none, so "a/b:c" has no scheme.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Index of the first character of s that is in chars, or s.length(), so substring(0, result)
     * takes all of s.
     */
    private static int firstOf(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return s.length();
    }

    /** True when url has no scheme (a path, query or fragment to resolve against a page). */
    public static boolean isRelative(String url) {
        // Also true for a leading ':' (schemeEnd gives 0). False for null.
        return url != null && schemeEnd(url) <= 0;
    }

    /** rel resolved against the URL base (a page URL, or scheme://host). */
    public static String resolve(String base, String rel) {
        if (base == null) {
            return rel;
        }
        return resolve(new StorageTimer(base), rel);
    }

    /** The WML handler's name for resolve(StorageTimer, String). */
    public static String resolvePath(StorageTimer base, String rel) {
        return resolve(base, rel);
    }

    /** rel resolved against the parsed page URL (RFC 3986 reference resolution, dot segments removed). */
    public static String resolve(StorageTimer base, String rel) {
        // A base without a scheme gives nothing to resolve against, so rel comes back untrimmed as
        // given.
        if (rel == null || base == null || base.scheme == null) {
            return rel;
        }
        rel = rel.trim();
        if (!isRelative(rel)) {
            return rel;
        }
        if (rel.startsWith("//")) {
            return base.scheme + ":" + rel;
        }
        String prefix = base.scheme + (base.host.length() > 0 || base.path.startsWith("/") ? "://" + base.host : ":");
        if (rel.length() == 0 || rel.charAt(0) == '#' || rel.charAt(0) == '?') {
            return prefix + base.path + rel;
        }
        String path;
        int q = firstOf(rel, "?#");
        if (rel.charAt(0) == '/') {
            path = rel.substring(0, q);
        } else {
            // Merges with the base directory: "/a/b.html" and "c/d" give "/a/c/d". A base path
            // without a '/' contributes nothing.
            path = base.path.substring(0, base.path.lastIndexOf('/') + 1) + rel.substring(0, q);
        }
        // rel.substring(q) carries rel's own query and fragment through unchanged.
        return prefix + removeDots(path) + rel.substring(q);
    }

    private static String removeDots(String path) {
        // Only paths that can hold a "." or ".." segment are split. "./" also matches "../".
        if (path.indexOf("./") == -1 && !path.endsWith("/.") && !path.endsWith("/..")) {
            return path;
        }
        java.util.Vector out = new java.util.Vector();
        String[] parts = StorageState.split(path, "/");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if (p.equals(".")) {
                // A trailing "." or ".." adds an empty last part, so the joined path ends in '/'.
                if (last) {
                    out.addElement("");
                }
            } else if (p.equals("..")) {
                // Never removes the first kept part, so ".." cannot climb above it.
                if (out.size() > 1) {
                    out.removeElementAt(out.size() - 1);
                }
                if (last) {
                    out.addElement("");
                }
            } else {
                out.addElement(p);
            }
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                b.append('/');
            }
            b.append(out.elementAt(i));
        }
        return b.toString();
    }

    /**
     * A link as the page stores it: href resolved against the page, then shortened to a path
     * when it is on the page's own scheme://host (Document resolves stored relative values
     * against its baseUrl again).
     */
    public static String resolveLink(StorageTimer page, String baseUrl, String href) {
        return toCacheKey(baseUrl, resolve(page, href));
    }

    /** url without its leading baseUrl (scheme://host) when it is on that host; else url unchanged. */
    public static String toCacheKey(String baseUrl, String url) {
        // An empty baseUrl, or a url with another prefix, leaves url as it is.
        if (url == null || StorageState.isEmpty(baseUrl) || !url.startsWith(baseUrl)) {
            return url;
        }
        String rest = url.substring(baseUrl.length());
        if (rest.length() == 0) {
            // A url equal to baseUrl maps to the root "/".
            return "/";
        }
        char c = rest.charAt(0);
        return c == '/' || c == '?' || c == '#' ? rest : url;
    }

    /**
     * True for a URL the quick-link form opens with connect type 1 (straight, not through the
     * server): a secure page, or a host given as an address or without a dot (an intranet name).
     */
    public static boolean isDirectUrl(String url) {
        if (StorageState.isEmpty(url)) {
            return false;
        }
        StorageTimer u = new StorageTimer(url.indexOf("://") == -1 ? "http://" + url.trim() : url);
        if ("https".equals(u.scheme)) {
            return true;
        }
        String host = u.host;
        // Drops the port after the last ':'.
        int port = host.lastIndexOf(':');
        if (port != -1) {
            host = host.substring(0, port);
        }
        // A dotless name counts as direct. An empty host does not.
        if (host.indexOf('.') == -1) {
            return host.length() > 0;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    /** True for a URL that is no web page: the client's own pages, files and device calls. */
    public static boolean isSpecialUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = new StorageTimer(url).scheme;
        // A relative URL has no scheme and counts as not special.
        return scheme != null && !"http".equals(scheme) && !"https".equals(scheme);
    }

    /** A page of the client itself ("ext:..."). */
    public static boolean isInternalUrl(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        // "ext:..." pages, and the theme manager's "ext_manager_page".
        return lower.startsWith("ext:") || lower.startsWith("ext_");
    }

    /** Text that can be opened as a URL: no spaces, and a scheme with a host or a dotted host name. */
    public static boolean isValidUrl(String url) {
        if (StorageState.isEmpty(url) || url.trim().indexOf(' ') != -1) {
            return false;
        }
        StorageTimer u = new StorageTimer(url);
        // With a scheme, a host is required, so "mailto:x" is not valid. Without a scheme, any dot
        // past the first character is enough.
        if (u.scheme != null) {
            return u.host.length() > 0;
        }
        return url.indexOf('.') > 0;
    }
}

package cn.uc.html;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import cn.uc.application.app.AppResources;
import cn.uc.engine.render.RenderHandler;
import cn.uc.storage.StorageState;

/**
 * Shared part of the HTML and WML tag handlers: reads the markup, keeps the attributes of the
 * current tag, works out the style of each element from the style sheets and calls the subclass
 * for every start tag, end tag, text run and comment. Tag names reach the callbacks in lower case
 * with their String.hashCode().
 */
public abstract class BaseTagHandler {
	/** The page being built. The HTML handler calls it builder, the WML handler document. */
	protected Document builder;
	protected Document document;
	/** Page loader; HTML name loader, WML name handler. */
	protected RenderHandler loader;
	protected RenderHandler handler;
	/** Charset reader of the page; HTML name reader, WML name charsetSource. */
	protected StreamSource reader;
	protected StreamSource charsetSource;
	protected LayoutBuilder layoutBuilder;
	/** Style of the current element; HTML name currentStyle, WML name elementStyle. */
	protected SizeTable currentStyle;
	protected SizeTable elementStyle;
	/** The page whose flags the parse reads. */
	protected Document pageInfo;
	/** Block-level tags: starting one closes an open "p". */
	protected int[] blockTagHashes;
	protected boolean cssEnabled = true;
	/** Rules of this page: the default sheet, then the page's own in source order. */
	protected StyleSheet styleRules;
	/** Source order of the next style text. */
	protected int ruleCount = 0;
	protected boolean needsRelayout = false;

	/** Tags that get no style of their own and are not kept open (head, script, br, ...). */
	private int[] skipTagHashes;
	private final Vector attrNames = new Vector();
	private final Vector attrValues = new Vector();
	/** Open elements: names, hashes and styles. */
	private final Vector openNames = new Vector();
	private final Vector openStyles = new Vector();

	private static final String[] VOID_TAGS = { "br", "img", "input", "hr", "meta", "link", "area", "base", "param",
			"col", "embed", "wbr", "frame", "postfield", "setvar", "timer", "go", "prev", "noop", "refresh" };
	private static final String[] RAW_TAGS = { "script", "style" };
	/** Tags closed by a following sibling of the same name. */
	private static final String[] SIBLING_TAGS = { "li", "option", "tr", "td", "th", "dt", "dd", "p" };
	/** Entities known by name, with their characters. */
	private static final String[] ENTITIES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot",
			"laquo", "raquo", "hellip", "mdash", "ndash", "times", "yen", "shy", "lsquo", "rsquo", "ldquo", "rdquo",
			"bull", "deg", "trade" };
	private static final String ENTITY_CHARS = "&<>\"' \u00A9\u00AE\u00B7\u00AB\u00BB\u2026\u2014\u2013\u00D7\u00A5\u00AD\u2018\u2019\u201C\u201D\u2022\u00B0\u2122";

	protected BaseTagHandler(Document doc, RenderHandler loader, LayoutBuilder layoutBuilder, StreamSource source) {
		// Each pair of fields holds the same object under the HTML and WML names. Every assignment
		// in this class sets both, so that either subclass sees the change.
		this.builder = this.document = this.pageInfo = doc;
		this.loader = this.handler = loader;
		this.layoutBuilder = layoutBuilder;
		this.reader = this.charsetSource = source;
		this.currentStyle = this.elementStyle = new SizeTable();
	}

	public abstract void onStartTag(String name, int hash);

	public abstract void onEndTag(String name, int hash);

	public abstract void handleText(String text);

	public abstract void handleComment(String text);

	/** Value of an attribute of the current tag, null when it has none. */
	public String getAttribute(String name) {
		int i = attrNames.indexOf(name.toLowerCase());
		return i == -1 ? null : (String) attrValues.elementAt(i);
	}

	/** The WML handler's name for getAttribute. */
	public final String attribute(String name) {
		return getAttribute(name);
	}

	public boolean hasAttribute(String name) {
		return getAttribute(name) != null;
	}

	public int attributeCount() {
		return attrNames.size();
	}

	/** The image setting; images are shown when it is above 0. */
	public int getImageMode() {
		return AppResources.imageMode;
	}

	/** Prepares a parse: the rules of base, the extra style text, and the tags that get no style. */
	public void setup(StyleSheet base, int[] skipTagHashes, String extraCss) {
		this.skipTagHashes = skipTagHashes;
		this.styleRules = new StyleSheet();
		this.styleRules.addAll(base);
		// The extra style text gets order 1, so style text read later from the page gets 2 and up.
		this.ruleCount = 1;
		if (extraCss != null) {
			this.styleRules.parse(null, extraCss, this.ruleCount++);
		}
	}

	/**
	 * Reads the whole page and calls the subclass for its parts. The page is opened for building
	 * here unless the caller has opened it, and then closed again.
	 */
	public void parseStream(InputStream in) {
		if (this.reader == null) {
			this.reader = this.charsetSource = new StreamSource(in, null);
		} else {
			// A reused reader keeps its charset state and only takes the new stream.
			this.reader.in = in;
		}
		boolean opened = false;
		// With flag 0x20 already set, the page is neither opened nor closed here.
		if (!StorageState.hasFlag(this.builder.flags, 0x20)) {
			this.builder.openAuto();
			opened = true;
		}
		StringBuffer text = new StringBuffer();
		try {
			int c = this.reader.read();
			while (c != -1) {
				if (c == '<') {
					int next = this.reader.read();
					// Any other character after '<' makes the '<' plain text. That character is
					// read again as c, so in "<&lt;" the entity still decodes.
					if (next == '/' || next == '!' || next == '?' || isNameChar(next)) {
						flushText(text);
						if (next == '/') {
							readEndTag();
						} else if (next == '!') {
							readDeclaration();
						} else if (next == '?') {
							skipTo('>');
						} else {
							String raw = readStartTag((char) next);
							if (raw != null) {
								// A script or style body goes out as one text run, with no entity
								// decoding and no blank collapsing.
								String body = readRaw(raw);
								if (body.length() > 0) {
									handleText(body);
								}
								endElement(raw);
							}
						}
						c = this.reader.read();
						continue;
					}
					text.append('<');
					c = next;
					continue;
				}
				if (c == '&') {
					c = readEntity(text);
					continue;
				}
				// U+FEFF (a byte order mark) is dropped wherever it appears.
				if (c != 0xFEFF) {
					text.append((char) c);
				}
				c = this.reader.read();
			}
		} catch (IOException e) {
		}
		flushText(text);
		// Every element still open gets its end callback, innermost first.
		while (!this.openNames.isEmpty()) {
			endElement((String) this.openNames.lastElement());
		}
		if (opened) {
			this.builder.closeAuto();
		}
	}

	/** Clears the state of the last parse. */
	public void reset() {
		this.attrNames.removeAllElements();
		this.attrValues.removeAllElements();
		this.openNames.removeAllElements();
		this.openStyles.removeAllElements();
		this.currentStyle = this.elementStyle = new SizeTable();
		this.styleRules = null;
		this.ruleCount = 0;
		this.needsRelayout = false;
	}

	private static boolean isNameChar(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == ':' || c == '_';
	}

	private static boolean contains(String[] list, String name) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(int[] list, int hash) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i] == hash) {
					return true;
				}
			}
		}
		return false;
	}

	/** Passes the text gathered so far, with its blank runs collapsed to one space. */
	private void flushText(StringBuffer text) {
		if (text.length() == 0) {
			return;
		}
		StringBuffer out = new StringBuffer(text.length());
		boolean blank = false;
		boolean content = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
				if (!blank) {
					out.append(' ');
				}
				blank = true;
			} else {
				out.append(ch == '\u00A0' ? ' ' : ch);
				blank = false;
				content = true;
			}
		}
		text.setLength(0);
		// A run made only of blanks is dropped.
		if (content) {
			handleText(out.toString());
		}
	}

	/** Reads an entity after '&' into text and returns the character after it. */
	private int readEntity(StringBuffer text) throws IOException {
		StringBuffer name = new StringBuffer();
		int c = this.reader.read();
		// The name stops at 10 characters or at the first character that can't be part of it. That
		// character is returned and handled again by the caller.
		while (c != -1 && c != ';' && name.length() < 10 && (isNameChar(c) || c == '#')) {
			name.append((char) c);
			c = this.reader.read();
		}
		String n = name.toString();
		int ch = decodeEntity(n);
		if (ch == -1) {
			// An unknown entity stays literal: "&foo<b>" gives the text "&foo" and then the tag.
			text.append('&').append(n);
			return c;
		}
		text.append((char) ch);
		// The semicolon is optional here: "&amp x" gives "& x".
		return c == ';' ? this.reader.read() : c;
	}

	private static int decodeEntity(String name) {
		try {
			if (name.startsWith("#x") || name.startsWith("#X")) {
				return Integer.parseInt(name.substring(2), 16);
			}
			if (name.startsWith("#")) {
				return Integer.parseInt(name.substring(1));
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		for (int i = 0; i < ENTITIES.length; i++) {
			if (ENTITIES[i].equals(name)) {
				return ENTITY_CHARS.charAt(i);
			}
		}
		return -1;
	}

	/** Entities of an attribute value decoded. */
	private static String decodeEntities(String v) {
		int amp = v.indexOf('&');
		if (amp == -1) {
			return v;
		}
		StringBuffer out = new StringBuffer();
		int pos = 0;
		while (amp != -1) {
			out.append(v.substring(pos, amp));
			int semi = v.indexOf(';', amp);
			// In attribute values the ';' is required and must come within 10 characters, so
			// "a&b=c" stays unchanged.
			int ch = semi == -1 || semi - amp > 10 ? -1 : decodeEntity(v.substring(amp + 1, semi));
			if (ch == -1) {
				out.append('&');
				// Parsing resumes just after an unmatched '&', so the rest is copied literally.
				pos = amp + 1;
			} else {
				out.append((char) ch);
				pos = semi + 1;
			}
			amp = v.indexOf('&', pos);
		}
		out.append(v.substring(pos));
		return out.toString();
	}

	private void skipTo(char end) throws IOException {
		int c;
		while ((c = this.reader.read()) != -1 && c != end) {
		}
	}

	/** After "<!": a comment, CDATA text or a declaration such as DOCTYPE. */
	private void readDeclaration() throws IOException {
		StringBuffer head = new StringBuffer();
		int c;
		// At most 7 characters are read, the length of "[CDATA[". Once the head can no longer
		// start "--" or "[CDATA[", everything up to '>' is skipped.
		while (head.length() < 7 && (c = this.reader.read()) != -1) {
			head.append((char) c);
			String h = head.toString();
			if (h.equals("--")) {
				handleComment(readUntil("-->"));
				return;
			}
			if (h.equals("[CDATA[")) {
				String body = readUntil("]]>");
				if (body.length() > 0) {
					handleText(body);
				}
				return;
			}
			if (c == '>') {
				return;
			}
			if (!"--".startsWith(h) && !"[CDATA[".startsWith(h)) {
				break;
			}
		}
		skipTo('>');
	}

	/** Everything up to the end marker (matched in any case), which is consumed. */
	private String readUntil(String end) throws IOException {
		StringBuffer out = new StringBuffer();
		// The tail is compared only when the last marker character shows up. With no marker at
		// all, the rest of the stream is returned.
		int last = Character.toLowerCase(end.charAt(end.length() - 1));
		int c;
		while ((c = this.reader.read()) != -1) {
			out.append((char) c);
			if (Character.toLowerCase((char) c) == last && out.length() >= end.length()
					&& out.toString().substring(out.length() - end.length()).equalsIgnoreCase(end)) {
				out.setLength(out.length() - end.length());
				break;
			}
		}
		return out.toString();
	}

	/** The body of a script or style element, up to its end tag (consumed). */
	private String readRaw(String name) throws IOException {
		// Consumes the rest of the end tag; parseStream then calls endElement for it.
		String body = readUntil("</" + name);
		skipTo('>');
		return body;
	}

	/**
	 * Reads a start tag whose name begins with first, and starts the element. Returns the name of
	 * a script or style element, whose body must be read raw, else null.
	 */
	private String readStartTag(char first) throws IOException {
		StringBuffer name = new StringBuffer();
		name.append(first);
		int c = this.reader.read();
		while (isNameChar(c)) {
			name.append((char) c);
			c = this.reader.read();
		}
		this.attrNames.removeAllElements();
		this.attrValues.removeAllElements();
		boolean selfClosing = false;
		while (c != -1 && c != '>') {
			if (c == '/') {
				selfClosing = true;
				c = this.reader.read();
				continue;
			}
			if (c <= ' ') {
				c = this.reader.read();
				continue;
			}
			// A '/' marks the tag self-closing only when nothing but blanks follows it before '>'.
			selfClosing = false;
			StringBuffer attr = new StringBuffer();
			while (c != -1 && c > ' ' && c != '=' && c != '>' && c != '/') {
				attr.append((char) c);
				c = this.reader.read();
			}
			while (c != -1 && c <= ' ') {
				c = this.reader.read();
			}
			String attrName = attr.toString().toLowerCase();
			// An attribute without a value takes its name as value: "checked" gives
			// checked="checked".
			String value = attrName;
			if (c == '=') {
				c = this.reader.read();
				while (c != -1 && c <= ' ') {
					c = this.reader.read();
				}
				StringBuffer v = new StringBuffer();
				if (c == '"' || c == '\'') {
					int quote = c;
					while ((c = this.reader.read()) != -1 && c != quote) {
						v.append((char) c);
					}
					// This read passes the closing quote; an unclosed quote consumes the rest of
					// the stream.
					c = this.reader.read();
				} else {
					while (c != -1 && c > ' ' && c != '>') {
						v.append((char) c);
						c = this.reader.read();
					}
				}
				value = decodeEntities(v.toString());
			}
			// The first occurrence of an attribute wins, and empty names (as in "=x") are dropped.
			if (attrName.length() > 0 && !this.attrNames.contains(attrName)) {
				this.attrNames.addElement(attrName);
				this.attrValues.addElement(value);
			}
		}
		String tag = name.toString().toLowerCase();
		startElement(tag, selfClosing);
		if (!selfClosing && contains(RAW_TAGS, tag) && this.openNames.contains(tag)) {
			return tag;
		}
		return null;
	}

	private void startElement(String tag, boolean selfClosing) {
		int hash = tag.hashCode();
		// implied ends: a block closes an open p, a list item or cell closes its open sibling
		if (!this.openNames.isEmpty()) {
			String top = (String) this.openNames.lastElement();
			if ("p".equals(top) && contains(this.blockTagHashes, hash)
					|| top.equals(tag) && contains(SIBLING_TAGS, tag)
					|| "tr".equals(tag) && ("td".equals(top) || "th".equals(top))) {
				endElement(top);
			}
		}
		// Script and style stay open even when listed in skipTagHashes, so that their body can be
		// read raw.
		boolean keep = !selfClosing && !contains(VOID_TAGS, tag) && !contains(this.skipTagHashes, hash)
				|| contains(RAW_TAGS, tag) && !selfClosing;
		SizeTable parent = this.openStyles.isEmpty() ? null : (SizeTable) this.openStyles.lastElement();
		if (keep) {
			SizeTable style = styleOf(tag, parent);
			this.openNames.addElement(tag);
			this.openStyles.addElement(style);
			this.currentStyle = this.elementStyle = style;
		} else if (!contains(this.skipTagHashes, hash)) {
			this.currentStyle = this.elementStyle = styleOf(tag, parent);
		}
		onStartTag(tag, hash);
		if (selfClosing) {
			onEndTag(tag, hash);
		}
		if (!keep) {
			// Restores the parent style, so that the text after a void tag does not carry that
			// tag's style.
			this.currentStyle = this.elementStyle = parent != null ? parent : new SizeTable();
		}
	}

	private void readEndTag() throws IOException {
		StringBuffer name = new StringBuffer();
		int c;
		while ((c = this.reader.read()) != -1 && c != '>') {
			if (c > ' ') {
				name.append((char) c);
			}
		}
		String tag = name.toString().toLowerCase();
		if (tag.length() > 0) {
			endElement(tag);
		}
	}

	/**
	 * Ends an element, and the elements left open inside it. An end tag with no open element is
	 * passed on only for the tags that are never kept open (br, title, ...), so that a stray end
	 * tag cannot close a block it did not open.
	 */
	private void endElement(String tag) {
		// The innermost element of that name is closed: "<b><i></b>" ends i, then b.
		int at = this.openNames.lastIndexOf(tag);
		if (at == -1) {
			if (contains(VOID_TAGS, tag) || contains(this.skipTagHashes, tag.hashCode())) {
				onEndTag(tag, tag.hashCode());
			}
			return;
		}
		while (this.openNames.size() > at) {
			String name = (String) this.openNames.lastElement();
			this.openNames.removeElementAt(this.openNames.size() - 1);
			// The callback runs before the pop, so currentStyle is still the style of the element
			// being ended.
			onEndTag(name, name.hashCode());
			this.openStyles.removeElementAt(this.openStyles.size() - 1);
			this.currentStyle = this.elementStyle = this.openStyles.isEmpty() ? new SizeTable()
					: (SizeTable) this.openStyles.lastElement();
		}
	}

	/** The inherited properties: colour, font, line-height, text-align and text-decoration. */
	private static final int[] INHERITED = { 4, 7, 8, 9, 12, 16, 17 };

	/** The style of an element: inherited values, then the matching rules, then its own hints and style attribute. */
	private SizeTable styleOf(String tag, SizeTable parent) {
		SizeTable style = new SizeTable();
		if (parent != null) {
			for (int i = 0; i < INHERITED.length; i++) {
				int prop = INHERITED[i];
				if (parent.types[prop] > 0) {
					style.put(prop, parent.values[prop], parent.types[prop]);
				}
			}
		}
		if (this.styleRules != null) {
			// Order matters: inherited values, then sheet rules, then align/valign/bgcolor/color
			// hints, then the style attribute last.
			this.styleRules.apply(style, tag, this);
		}
		String v;
		// On img, align is not turned into text-align.
		if ((v = getAttribute("align")) != null && !"img".equals(tag)) {
			style.parse(null, "text-align:" + v);
		}
		if ((v = getAttribute("valign")) != null) {
			style.parse(null, "vertical-align:" + v);
		}
		if ((v = getAttribute("bgcolor")) != null) {
			style.parse(null, "background-color:" + v);
		}
		if ("font".equals(tag) && (v = getAttribute("color")) != null) {
			style.parse(null, "color:" + v);
		}
		if (this.cssEnabled && (v = getAttribute("style")) != null) {
			style.parse(null, v);
		}
		// An explicit inherit is resolved here, after every source has been applied. It takes the
		// parent's value, or is cleared to 0 when the parent has none.
		for (int prop = 0; prop < SizeTable.PROPERTIES; prop++) {
			if (style.types[prop] == SizeTable.INHERIT) {
				if (parent != null && parent.types[prop] > 0) {
					style.put(prop, parent.values[prop], parent.types[prop]);
				} else {
					style.put(prop, 0, (byte) 0);
				}
			}
		}
		return style;
	}
}

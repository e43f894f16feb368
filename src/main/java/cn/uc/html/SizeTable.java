/*
 * Parses inline CSS declaration text into a per-element table of property values and units, and
 * answers lookups that fall back through a chain of owner tables. parse cuts the text into
 * declarations, declare routes each one by property name to helpers that read colours, keywords,
 * lengths, four-side shorthands and font settings, and every write lands in the two parallel
 * arrays through put. Numbers are fixed point times 1000, and a unit of 0 marks a property as
 * unset, so getValue, getType and isEmpty pass over such entries and continue with the owner.
 * Lookups see a parent's values only after setOwner links the parent table.
 */
package cn.uc.html;

import unnamed.Static;

/**
 * One element's style: property id -> (value, unit). Units: 1 percent x1000, 9 pixels x1000,
 * 16 keyword, 17 colour; INHERIT marks a value to be copied from the parent element. A property
 * not set here is read from the owner when one is set.
 * Properties: 0 background colour, 4 colour, 5 display, 7 font id, 8 font size (internal),
 * 9 font style bits (internal), 12 line-height, 16 text-align, 17 text-decoration, 22-25 margin
 * top/right/bottom/left, 26-29 border colour, 30-33 border width, 34-37 border style,
 * 38-41 padding, 42 width, 43 height, 48/49 background position, 50 background-repeat,
 * 60 vertical-align.
 * Keywords: 1 auto; display 37 inline, 38 block, 41 inline-block, 50 table-cell; text-align
 * 59 left, 8 centre, 57 right; vertical-align 111 baseline, 114 sub, 115 middle, 116 super,
 * 56 top, 58 bottom; text-decoration 105 underline, 106 line-through; background-repeat 21
 * repeat-x, 22 repeat-y, 23 no-repeat; border style 29 solid, 30 dotted, 31 dashed.
 */
public final class SizeTable {
	/** Number of property ids. */
	public static final int PROPERTIES = 64;
	/** Unit of a value taken from the parent element ("inherit"). */
	static final byte INHERIT = -1;

	/**
	 * Parallel to types and indexed by property id; an entry means something only while its unit
	 * in types is not 0.
	 */
	int[] values;
	byte[] types;
	/**
	 * Next table in the lookup chain; null ends the chain, and nothing here checks that the chain
	 * is free of cycles.
	 */
	SizeTable owner;

	static {
		Static.regClass(29);
		cinitclone();
	}

	public SizeTable() {
		values = new int[PROPERTIES];
		types = new byte[PROPERTIES];
	}

	/**
	 * Overwrites both slots with no range check, so prop must lie below PROPERTIES or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public final void put(int prop, int value, byte type) {
		values[prop] = value;
		types[prop] = type;
	}

	/** HtmlTagHandler's name for put. */
	public final void set(int prop, int value, byte type) {
		put(prop, value, type);
	}

	/** Value of a property, -1 when it is not set here or in an owner. */
	public final int getValue(int prop) {
		// The first table in the chain with a non-zero unit wins, including an INHERIT entry,
		// whose stored value is 0.
		for (SizeTable t = this; t != null; t = t.owner) {
			if (t.types[prop] != 0) {
				return t.values[prop];
			}
		}
		return -1;
	}

	/** Unit of a property, 0 when it is not set. */
	public final int getType(int prop) {
		// An INHERIT entry is returned here as -1, so callers that test for a unit above 0 treat
		// it as not set.
		for (SizeTable t = this; t != null; t = t.owner) {
			if (t.types[prop] != 0) {
				return t.types[prop];
			}
		}
		return 0;
	}

	public final void setOwner(Object parentStyle) {
		this.owner = (SizeTable) parentStyle;
	}

	public final boolean isEmpty() {
		// Looks through the owner tables as well, so a table with no entries of its own is not
		// empty while any owner has one.
		for (SizeTable t = this; t != null; t = t.owner) {
			for (int i = 0; i < PROPERTIES; i++) {
				if (t.types[i] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/** Copies every value set in src (or its owners) over this table's own values. */
	final void merge(SizeTable src) {
		for (int i = 0; i < PROPERTIES; i++) {
			// getType and getValue walk src's owners too, so values src only inherits are copied
			// in as this table's own; this table's owner is left unchanged.
			int type = src.getType(i);
			if (type != 0) {
				put(i, src.getValue(i), (byte) type);
			}
		}
	}

	/** Reads a declaration list ("prop:value;...") into this table. */
	public final void parse(String label, String css) {
		if (css == null) {
			return;
		}
		int pos = 0;
		int len = css.length();
		while (pos < len) {
			// A declaration runs to the next ';' or to the end of the text; a segment with no ':'
			// before its end, such as an empty one from ";;", is skipped.
			int end = css.indexOf(';', pos);
			if (end == -1) {
				end = len;
			}
			int colon = css.indexOf(':', pos);
			if (colon != -1 && colon < end) {
				// Only the name is lowercased here; declare lowercases the value itself.
				String name = css.substring(pos, colon).trim().toLowerCase();
				String value = css.substring(colon + 1, end).trim();
				if (value.endsWith("!important")) {
					// Ten is the length of "!important", so "red !important" becomes "red".
					value = value.substring(0, value.length() - 10).trim();
				}
				declare(name, value);
			}
			pos = end + 1;
		}
	}

	private void declare(String name, String value) {
		String v = value.toLowerCase();
		// "inherit" stores unit INHERIT with value 0; besides the names propertyOf knows,
		// "background" marks the background colour and "font" marks both font size and font style
		// bits.
		if ("inherit".equals(v)) {
			int prop = propertyOf(name);
			if (prop >= 0) {
				put(prop, 0, INHERIT);
			} else if ("background".equals(name)) {
				put(0, 0, INHERIT);
			} else if ("font".equals(name)) {
				put(8, 0, INHERIT);
				put(9, 0, INHERIT);
			}
			return;
		}
		if ("background".equals(name) || "background-color".equals(name)) {
			String[] parts = split(v);
			// Each word is tried as a colour first, then as a repeat keyword (ids 21 to 23); any
			// other word is ignored.
			for (int i = 0; i < parts.length; i++) {
				int c = parseColor(parts[i]);
				if (c != -1) {
					put(0, c, (byte) 17);
				} else if (keyword(parts[i]) >= 21 && keyword(parts[i]) <= 23) {
					put(50, keyword(parts[i]), (byte) 16);
				}
			}
		} else if ("color".equals(name)) {
			putColor(4, v);
		} else if ("display".equals(name)) {
			putKeyword(5, v);
		} else if ("font-size".equals(name)) {
			putFontSize(v);
		} else if ("font-weight".equals(name)) {
			// parseNumber gives a weight times 1000, so "600" reads as 600000 and sets the bold
			// bit, while "400" clears it.
			putFontBits(1, "bold".equals(v) || "bolder".equals(v) || (isNumber(v) && parseNumber(v) >= 600000));
		} else if ("font-style".equals(name)) {
			putFontBits(2, "italic".equals(v) || "oblique".equals(v));
		} else if ("font".equals(name)) {
			String[] parts = split(v);
			for (int i = 0; i < parts.length; i++) {
				if ("bold".equals(parts[i]) || "bolder".equals(parts[i])) {
					putFontBits(1, true);
				} else if ("italic".equals(parts[i]) || "oblique".equals(parts[i])) {
					putFontBits(2, true);
				} else {
					// Every word that is not a weight or style is offered as a size; putFontSize
					// ignores words it cannot read, such as family names.
					putFontSize(parts[i]);
				}
			}
		} else if ("line-height".equals(name)) {
			if (isNumber(v)) {
				// A bare number is a multiple of the font size, turned into a percentage times
				// 1000: "1.5" gives 1500 * 100 = 150000, that is 150 percent.
				put(12, parseNumber(v) * 100, (byte) 1);
			} else {
				putLength(12, v);
			}
		} else if ("text-align".equals(name)) {
			putKeyword(16, v);
		} else if ("text-decoration".equals(name)) {
			putKeyword(17, v);
		} else if ("vertical-align".equals(name)) {
			putKeyword(60, v);
		} else if ("background-repeat".equals(name)) {
			putKeyword(50, v);
		} else if ("background-position".equals(name)) {
			String[] parts = split(v);
			// At most two words are read, the first into property 48 and the second into 49; a
			// word with a keyword id is stored as a keyword, anything else as a length.
			for (int i = 0; i < parts.length && i < 2; i++) {
				int k = keyword(parts[i]);
				if (k > 0) {
					put(48 + i, k, (byte) 16);
				} else {
					putLength(48 + i, parts[i]);
				}
			}
		} else if ("margin".equals(name)) {
			putBox(22, v);
		} else if ("padding".equals(name)) {
			putBox(38, v);
		} else if ("border".equals(name) || name.startsWith("border-") && sideOf(name.substring(7)) >= 0) {
			// border, border-top ...: width, style and colour in any order
			int side = "border".equals(name) ? -1 : sideOf(name.substring(7));
			String[] parts = split(v);
			for (int i = 0; i < parts.length; i++) {
				int c = parseColor(parts[i]);
				int k = keyword(parts[i]);
				// The colour test comes first, then the style keyword ids 29 to 35, then a length;
				// "medium" is no keyword here, so it reads as a width of 2000.
				if (c != -1) {
					putSides(26, side, c, (byte) 17);
				} else if (k >= 29 && k <= 35) {
					putSides(34, side, k, (byte) 16);
				} else if (parseLength(parts[i]) != Integer.MIN_VALUE) {
					putSides(30, side, parseLength(parts[i]), (byte) 9);
				}
			}
		} else if ("border-color".equals(name) || "border-width".equals(name) || "border-style".equals(name)) {
			putBox("border-color".equals(name) ? 26 : "border-width".equals(name) ? 30 : 34, v);
		} else if (name.startsWith("border-") && name.endsWith("-color")) {
			// The side word between "border-" and "-color" picks an offset from the base property
			// through sideOf.
			putColor(26 + sideOf(name.substring(7, name.length() - 6)), v);
		} else if (name.startsWith("border-") && name.endsWith("-width")) {
			putLength(30 + sideOf(name.substring(7, name.length() - 6)), v);
		} else if (name.startsWith("border-") && name.endsWith("-style")) {
			putKeyword(34 + sideOf(name.substring(7, name.length() - 6)), v);
		} else {
			// The other names propertyOf knows (color, background-color, text-align, line-height)
			// are taken by earlier branches, so only margin-*, padding-*, width and height reach
			// here and are read as lengths.
			int prop = propertyOf(name);
			if (prop >= 0) {
				putLength(prop, v);
			}
		}
	}

	/** Length properties with one name: margin-*, padding-*, width, height. */
	private static int propertyOf(String name) {
		if (name.startsWith("margin-") && sideOf(name.substring(7)) >= 0) {
			return 22 + sideOf(name.substring(7));
		}
		if (name.startsWith("padding-") && sideOf(name.substring(8)) >= 0) {
			return 38 + sideOf(name.substring(8));
		}
		if ("width".equals(name)) {
			return 42;
		}
		if ("height".equals(name)) {
			return 43;
		}
		if ("color".equals(name)) {
			return 4;
		}
		if ("background-color".equals(name)) {
			return 0;
		}
		if ("text-align".equals(name)) {
			return 16;
		}
		if ("line-height".equals(name)) {
			return 12;
		}
		return -1;
	}

	private static int sideOf(String side) {
		return "top".equals(side) ? 0 : "right".equals(side) ? 1 : "bottom".equals(side) ? 2 : "left".equals(side) ? 3 : -1;
	}

	/** A 1 to 4 value shorthand (top right bottom left) for the four properties from base. */
	private void putBox(int base, String v) {
		String[] parts = split(v);
		if (parts.length == 0) {
			return;
		}
		// order maps each side to a word index: with three words, "1px 2px 3px" gives top 1px,
		// right 2px, bottom 3px and left 2px again.
		int[] order = parts.length == 1 ? new int[] { 0, 0, 0, 0 } : parts.length == 2 ? new int[] { 0, 1, 0, 1 }
				: parts.length == 3 ? new int[] { 0, 1, 2, 1 } : new int[] { 0, 1, 2, 3 };
		for (int side = 0; side < 4; side++) {
			String part = parts[order[side]];
			// Base 26 holds border colours and base 34 border styles; any other base (margins,
			// border widths, paddings) takes lengths.
			if (base == 26) {
				putColor(base + side, part);
			} else if (base == 34) {
				putKeyword(base + side, part);
			} else {
				putLength(base + side, part);
			}
		}
	}

	private void putSides(int base, int side, int value, byte type) {
		for (int i = 0; i < 4; i++) {
			if (side == -1 || side == i) {
				put(base + i, value, type);
			}
		}
	}

	private void putColor(int prop, String v) {
		int c = parseColor(v);
		if (c != -1) {
			put(prop, c, (byte) 17);
		}
	}

	private void putKeyword(int prop, String v) {
		int k = keyword(v);
		if (k > 0) {
			put(prop, k, (byte) 16);
		}
	}

	private void putLength(int prop, String v) {
		if ("auto".equals(v)) {
			// "auto" is stored as keyword id 1 rather than a length.
			put(prop, 1, (byte) 16);
			return;
		}
		if (v.endsWith("%")) {
			// A percentage keeps the times-1000 form: "50%" becomes 50000 with unit 1.
			int n = parseNumber(v.substring(0, v.length() - 1));
			if (n != Integer.MIN_VALUE) {
				put(prop, n, (byte) 1);
			}
			return;
		}
		int n = parseLength(v);
		if (n != Integer.MIN_VALUE) {
			put(prop, n, (byte) 9);
		}
	}

	private void putFontSize(String v) {
		int size = -1;
		if ("large".equals(v) || "larger".equals(v) || "x-large".equals(v) || "xx-large".equals(v)) {
			size = 16;
		} else if ("medium".equals(v)) {
			size = 0;
		} else if ("small".equals(v) || "smaller".equals(v) || "x-small".equals(v) || "xx-small".equals(v)) {
			size = 8;
		} else {
			int px = parseLength(v);
			if (px != Integer.MIN_VALUE) {
				// Pixel sizes fall into three bands: under 13px gives 8, under 17px gives 0,
				// larger gives 16; "14px" (14000) gives 0.
				size = px < 13000 ? 8 : px < 17000 ? 0 : 16;
			}
		}
		if (size != -1) {
			put(8, size, (byte) 16);
		}
	}

	private void putFontBits(int bit, boolean on) {
		// Only this table's own bits are the start, so bits set in an owner are not combined, and
		// an INHERIT entry (unit -1) starts again from 0.
		int bits = types[9] > 0 ? values[9] : 0;
		put(9, on ? bits | bit : bits & ~bit, (byte) 16);
	}

	/** Keyword id of a CSS keyword, 0 when it has none. */
	static int keyword(String v) {
		// Looked up in the parallel arrays KEYWORDS and KEYWORD_IDS, so both must keep the same
		// length and order; several names share an id, as "justify" does with "left".
		String[] names = KEYWORDS;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(v)) {
				return KEYWORD_IDS[i];
			}
		}
		return 0;
	}

	private static final String[] KEYWORDS = { "auto", "inline", "block", "list-item", "inline-block", "table-cell",
			"left", "center", "right", "justify", "baseline", "sub", "middle", "super", "top", "text-top", "bottom",
			"text-bottom", "underline", "line-through", "repeat-x", "repeat-y", "no-repeat", "solid", "dotted", "dashed",
			"double", "groove", "ridge", "inset", "outset" };
	private static final int[] KEYWORD_IDS = { 1, 37, 38, 38, 41, 50, 59, 8, 57, 59, 111, 114, 115, 116, 56, 56, 58,
			58, 105, 106, 21, 22, 23, 29, 30, 31, 29, 29, 29, 29, 29 };

	/** A length in pixels x1000 (px, pt or a bare number), Integer.MIN_VALUE when it is none. */
	static int parseLength(String v) {
		if ("thin".equals(v)) {
			return 1000;
		}
		if ("medium".equals(v)) {
			return 2000;
		}
		if ("thick".equals(v)) {
			return 4000;
		}
		String num = v;
		int mul = 1;
		// A value without px, pt or em is taken as a bare number of pixels.
		if (v.endsWith("px")) {
			num = v.substring(0, v.length() - 2);
		} else if (v.endsWith("pt")) {
			num = v.substring(0, v.length() - 2);
			mul = 4;
		} else if (v.endsWith("em")) {
			num = v.substring(0, v.length() - 2);
			mul = 16;
		}
		int n = parseNumber(num);
		if (n == Integer.MIN_VALUE) {
			return n;
		}
		// Points are converted as 4/3 of a pixel: "12pt" gives 12000 * 4 / 3 = 16000; em
		// multiplies by 16, so "2em" gives 32000.
		return mul == 4 ? n * 4 / 3 : n * mul;
	}

	/** A decimal number x1000, Integer.MIN_VALUE when it is none. */
	static int parseNumber(String v) {
		v = v.trim();
		if (v.length() == 0) {
			return Integer.MIN_VALUE;
		}
		boolean negative = v.charAt(0) == '-';
		int i = negative || v.charAt(0) == '+' ? 1 : 0;
		int whole = 0;
		int frac = 0;
		int scale = 1000;
		boolean digits = false;
		// One leading sign is allowed; the whole part is gathered digit by digit.
		for (; i < v.length() && Character.isDigit(v.charAt(i)); i++) {
			whole = whole * 10 + v.charAt(i) - '0';
			digits = true;
		}
		if (i < v.length() && v.charAt(i) == '.') {
			for (i++; i < v.length() && Character.isDigit(v.charAt(i)); i++) {
				// At most three fraction digits count and later ones are read but dropped:
				// "1.2345" gives 1234.
				if (scale > 1) {
					scale /= 10;
					frac += (v.charAt(i) - '0') * scale;
				}
				digits = true;
			}
		}
		// At least one digit is needed and the whole string must be used: "5." gives 5000, while
		// "." and "5px" give Integer.MIN_VALUE.
		if (!digits || i != v.length()) {
			return Integer.MIN_VALUE;
		}
		int n = whole * 1000 + frac;
		return negative ? -n : n;
	}

	private static boolean isNumber(String v) {
		return parseNumber(v) != Integer.MIN_VALUE;
	}

	/** An RGB colour (#rgb, #rrggbb, rgb(r,g,b) or a basic colour name), -1 when it is none. */
	static int parseColor(String v) {
		try {
			if (v.startsWith("#")) {
				String hex = v.substring(1);
				if (hex.length() == 3) {
					// A three-digit form doubles each digit, so "#abc" is read as "aabbcc".
					hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
							.append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
				}
				return hex.length() == 6 ? Integer.parseInt(hex, 16) : -1;
			}
			if (v.startsWith("rgb(") && v.endsWith(")")) {
				// Commas become blanks so that "rgb(1, 2, 3)" and "rgb(1 2 3)" split alike; each
				// part is masked to its low eight bits before shifting into place.
				String[] parts = split(v.substring(4, v.length() - 1).replace(',', ' '));
				if (parts.length == 3) {
					return (Integer.parseInt(parts[0]) & 255) << 16 | (Integer.parseInt(parts[1]) & 255) << 8
							| Integer.parseInt(parts[2]) & 255;
				}
				return -1;
			}
		} catch (NumberFormatException e) {
			// A hex or rgb() part that is not a number gives -1 instead of an exception.
			return -1;
		}
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			// Names match exactly, so callers must pass lowercase text; declare lowercases values
			// before they get here.
			if (COLOR_NAMES[i].equals(v)) {
				return COLOR_VALUES[i];
			}
		}
		return -1;
	}

	private static final String[] COLOR_NAMES = { "black", "white", "red", "green", "blue", "yellow", "gray", "grey",
			"silver", "maroon", "navy", "purple", "teal", "olive", "lime", "aqua", "fuchsia", "orange" };
	/**
	 * Parallel to COLOR_NAMES, so "gray" and "grey" share a value.
	 */
	private static final int[] COLOR_VALUES = { 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080,
			0x808080, 0xC0C0C0, 0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500 };

	/** The blank-separated words of v. */
	static String[] split(String v) {
		java.util.Vector words = new java.util.Vector();
		int i = 0;
		int len = v.length();
		while (i < len) {
			// Every character up to and including the space, tabs and line breaks among them,
			// separates words; an empty or blank string gives an empty array.
			while (i < len && v.charAt(i) <= ' ') {
				i++;
			}
			int start = i;
			while (i < len && v.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				words.addElement(v.substring(start, i));
			}
		}
		String[] out = new String[words.size()];
		words.copyInto(out);
		return out;
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

package cn.uc.html;

import java.util.Vector;

/**
 * Style rules in source order, the cascade of the tag handlers. A selector is matched by its
 * last simple part: a tag name or *, with an optional .class, #id or [attr="value"]; of the
 * matching rules, the more specific and then the later one wins.
 */
public final class StyleSheet {
	/** Rules: Object[] { String tag or null, String class, String id, String attr, String value, int[] {specificity, order}, SizeTable }. */
	private final Vector rules = new Vector();

	public StyleSheet() {
	}

	/** Adds the rules of base ahead of this sheet's own. */
	final void addAll(StyleSheet base) {
		// Base rules are appended as they are, without re-sorting; later addRule calls place new
		// rules among them by their {specificity, order} keys.
		if (base != null) {
			for (int i = 0; i < base.rules.size(); i++) {
				rules.addElement(base.rules.elementAt(i));
			}
		}
	}

	/** Adds the rules of a CSS text; order is the source order of the text. */
	public final void parse(String label, String css, int order) {
		if (css == null) {
			return;
		}
		css = stripComments(css);
		int pos = 0;
		int len = css.length();
		int index = 0;
		while (pos < len) {
			int open = css.indexOf('{', pos);
			if (open == -1) {
				break;
			}
			String selectors = css.substring(pos, open).trim();
			if (selectors.startsWith("@")) {
				// at-rules (@media, @import, @font-face) are skipped with their block
				int depth = 0;
				int i = open;
				for (; i < len; i++) {
					char c = css.charAt(i);
					if (c == '{') {
						depth++;
					} else if (c == '}' && --depth == 0) {
						break;
					}
				}
				pos = i + 1;
				continue;
			}
			// A block without '}' takes the rest of the text.
			int close = css.indexOf('}', open);
			if (close == -1) {
				close = len;
			}
			// One declaration table is shared by every selector of a comma group.
			SizeTable decls = new SizeTable();
			decls.parse(label, css.substring(open + 1, close));
			int start = 0;
			// Using <= lets the piece after the last comma be added. A trailing comma gives an
			// empty piece, which addRule drops.
			while (start <= selectors.length()) {
				int comma = selectors.indexOf(',', start);
				if (comma == -1) {
					comma = selectors.length();
				}
				// Example: text order 2, third selector → 20002. Later texts sort after earlier
				// ones while a text has fewer than 10000 selectors.
				addRule(selectors.substring(start, comma).trim(), decls, order * 10000 + index++);
				start = comma + 1;
			}
			pos = close + 1;
		}
	}

	private void addRule(String selector, SizeTable decls, int order) {
		if (selector.length() == 0) {
			return;
		}
		// only the last simple selector of a descendant or child chain is matched
		int cut = Math.max(selector.lastIndexOf(' '), selector.lastIndexOf('>'));
		if (cut != -1) {
			selector = selector.substring(cut + 1).trim();
		}
		String attr = null;
		String value = null;
		int bracket = selector.indexOf('[');
		if (bracket != -1) {
			String cond = selector.substring(bracket + 1, selector.endsWith("]") ? selector.length() - 1 : selector.length());
			selector = selector.substring(0, bracket);
			int eq = cond.indexOf('=');
			if (eq == -1) {
				attr = cond.trim().toLowerCase();
			} else {
				attr = cond.substring(0, eq).trim().toLowerCase();
				value = cond.substring(eq + 1).trim();
				// A quoted value loses its first and last character.
				if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
					value = value.substring(1, value.length() - 1);
				}
			}
		}
		String id = null;
		int hash = selector.indexOf('#');
		if (hash != -1) {
			id = selector.substring(hash + 1);
			selector = selector.substring(0, hash);
		}
		String cls = null;
		int dot = selector.indexOf('.');
		if (dot != -1) {
			cls = selector.substring(dot + 1);
			selector = selector.substring(0, dot);
		}
		selector = selector.trim().toLowerCase();
		String tag = selector.length() == 0 || "*".equals(selector) ? null : selector;
		// Example: "p.note" → 11, "#top" → 100, "*" → 0.
		int specificity = (id != null ? 100 : 0) + (cls != null || attr != null ? 10 : 0) + (tag != null ? 1 : 0);
		Object[] rule = new Object[] { tag, cls, id, attr, value, new int[] { specificity, order }, decls };
		// kept sorted by specificity, then order, so that applying them in turn cascades
		int i = rules.size();
		// Rules with an equal key stay in the order they were added, so the later one is applied
		// last and wins.
		while (i > 0 && compare((int[]) ((Object[]) rules.elementAt(i - 1))[5], (int[]) rule[5]) > 0) {
			i--;
		}
		rules.insertElementAt(rule, i);
	}

	private static int compare(int[] a, int[] b) {
		return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
	}

	/** Applies the rules matching the element to style, weakest first. */
	final void apply(SizeTable style, String tag, BaseTagHandler element) {
		for (int i = 0; i < rules.size(); i++) {
			Object[] rule = (Object[]) rules.elementAt(i);
			// Rule tags are lower case, so tag matches only when passed in lower case.
			if (rule[0] != null && !rule[0].equals(tag)) {
				continue;
			}
			if (rule[1] != null && !hasWord(element.getAttribute("class"), (String) rule[1])) {
				continue;
			}
			if (rule[2] != null && !rule[2].equals(element.getAttribute("id"))) {
				continue;
			}
			if (rule[3] != null) {
				String v = element.getAttribute((String) rule[3]);
				// [attr] without a value matches any element that has the attribute.
				if (v == null || rule[4] != null && !rule[4].equals(v)) {
					continue;
				}
			}
			style.merge((SizeTable) rule[6]);
		}
	}

	private static boolean hasWord(String list, String word) {
		if (list == null) {
			return false;
		}
		String[] words = SizeTable.split(list);
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals(word)) {
				return true;
			}
		}
		return false;
	}

	private static String stripComments(String css) {
		int start = css.indexOf("/*");
		if (start == -1) {
			return css;
		}
		StringBuffer out = new StringBuffer();
		int pos = 0;
		while (start != -1) {
			out.append(css.substring(pos, start));
			int end = css.indexOf("*/", start + 2);
			// An unclosed comment removes the rest of the text.
			pos = end == -1 ? css.length() : end + 2;
			start = css.indexOf("/*", pos);
		}
		out.append(css.substring(pos));
		return out.toString();
	}
}

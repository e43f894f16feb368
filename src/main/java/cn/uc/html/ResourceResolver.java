package cn.uc.html;

import java.util.Hashtable;
import java.util.Vector;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.storage.StorageState;
import cn.uc.storage.StorageTimer;
import unnamed.Static;

/**
 * Index of one page (Document.nodeCache): its resources, form groups and control values, the
 * searches over its node tree, and the request builders of the loader.
 */
public final class ResourceResolver {
	Document doc;
	/** Kind of the last form action URL. */
	public int urlType = 0;
	/** Hash of the page URL, key of the saved input values. */
	public int seed = 0;
	/** Saved input values by "seed:name". */
	private static Hashtable savedValues;

	static {
		Static.regClass(34);
		cinitclone();
	}

	public ResourceResolver(Document doc) {
		this.doc = doc;
	}

	/**
	 * Finds the |step|-th record after (parent[0], index[0]) in document order (backwards when
	 * step is negative) whose type bit is in typeMask and, when rect is given, that shows inside
	 * rect (x, y, w, h). The search stays inside root. On success parent[0]/index[0] are moved to
	 * the record and its child object (LayoutNode or byte[]) is returned; else null, positions
	 * unchanged.
	 */
	public final Object findNext(LayoutNode root, long typeMask, int[] rect, LayoutNode[] parent, int[] index, int step) {
		LayoutNode p = parent[0];
		int i = index[0];
		// The size of step counts the matches to pass over; its sign only picks the direction.
		int left = step < 0 ? -step : step;
		// With no start node or a zero step nothing is searched and the positions stay as they
		// are.
		if (p == null || left == 0) {
			return null;
		}
		while (true) {
			if (step > 0) {
				// An index outside the children counts as no child, so a start index of -1 makes
				// child 0 the first position tested.
				Object cur = i >= 0 && i < p.childCount ? p.children[i] : null;
				// A child node with children is entered, and its first child is tested next, not
				// the node's own position.
				if (cur instanceof LayoutNode && ((LayoutNode) cur).childCount > 0) {
					p = (LayoutNode) cur;
					i = 0;
				} else {
					i++;
					// Climbs out of finished nodes, stopping at root so the search never leaves
					// it.
					while (i >= p.childCount) {
						if (p == root || p.parent == null) {
							return null;
						}
						// Resumes just after the node that was left.
						i = p.parent.indexOf(p) + 1;
						p = p.parent;
					}
				}
			} else {
				// A negative index starts past the last child, so the first step back lands on the
				// last child.
				if (i < 0) {
					i = p.childCount;
				}
				i--;
				// Before the first child the walk goes up to the node's own position in its
				// parent, and that position is tested.
				if (i < 0) {
					if (p == root || p.parent == null) {
						return null;
					}
					i = p.parent.indexOf(p);
					p = p.parent;
				} else {
					// Goes down to the deepest last descendant, so the backward order mirrors the
					// forward one.
					while (p.children[i] instanceof LayoutNode && ((LayoutNode) p.children[i]).childCount > 0) {
						p = (LayoutNode) p.children[i];
						i = p.childCount - 1;
					}
				}
			}
			byte[] rec = Document.nodeBytesAt(p, i);
			// Types outside 0..63 are skipped because a long shift uses only the low six bits, so
			// type 64 would test bit 0. left only drops for a record that passes the type and
			// visibility tests.
			if (rec != null && rec[0] >= 0 && rec[0] < 64 && ((1L << rec[0]) & typeMask) != 0
					&& (rect == null || this.doc.isVisible(p, i, rect[0], rect[1], rect[2], rect[3], 0)) && --left == 0) {
				parent[0] = p;
				index[0] = i;
				return p.children[i];
			}
		}
	}

	/** The next record after (parent[0], index[0]) inside root whose type bit is in typeMask. */
	public final byte[] nextMatch(LayoutNode root, long typeMask, LayoutNode[] parent, int[] index) {
		// On a miss findNext leaves the positions unchanged, and null is returned without reading
		// them.
		return findNext(root, typeMask, null, parent, index, 1) == null ? null : Document.nodeBytesAt(parent[0], index[0]);
	}

	/** UiTimer's name for nextMatch. */
	public final byte[] findAttribute(LayoutNode root, long typeMask, LayoutNode[] parent, int[] index) {
		return nextMatch(root, typeMask, parent, index);
	}

	/** Current text of a control. */
	public final String textOf(byte[] rec) {
		char[] c = resolveChars(this.doc.keyList, rec);
		return c == null ? null : new String(c);
	}

	/** Moves the focus to a record. */
	public final void select(LayoutNode node, int index, int mode) {
		this.doc.focusNode = node;
		this.doc.focusIndex = index;
	}

	/** Sets the object told when the selection of the page changes (FileTaskPage). */
	public final void setListener(Object listener) {
		this.listener = listener;
	}

	/** The upload helper (a FileTaskPage) that sends this page's files to the upload server, or null. */
	private Object listener;

	/** Adds a resource (an image URL and its data, when known) and returns its index; a known URL keeps its index. */
	public final int register(byte[] key, byte[] attrs) {
		Vector keys = this.doc.resources;
		// A null key is never compared, so every null key gets a new index.
		if (key != null) {
			for (int i = 0; i < keys.size(); i++) {
				if (StorageState.bytesEqual(key, (byte[]) keys.elementAt(i))) {
					// A null attrs keeps the data already stored for the URL.
					if (attrs != null) {
						this.doc.resourceData.setElementAt(attrs, i);
					}
					return i;
				}
			}
		}
		// keys and resourceData always grow together, so index i names the same resource in both.
		keys.addElement(key);
		this.doc.resourceData.addElement(attrs);
		return keys.size() - 1;
	}

	/** A form group: its form record (or null for group 0), then its controls. */
	public final Vector getGroup(int index) {
		return (Vector) this.doc.nodeTable.elementAt(index);
	}

	/** The same as getGroup. */
	public final Vector getFieldList(int group) {
		return getGroup(group);
	}

	/** Sets the chosen option indexes of a select: mode 0 the page's own choice, 1 the user's. */
	public final void setSelection(int keyIndex, char[] selected, int mode) {
		((char[][]) this.doc.keyList.elementAt(keyIndex))[mode == 0 ? 0 : 1] = selected;
	}

	public final boolean matchesKey(int nodeType, int keyIndex) {
		throw new RuntimeException("not written yet");
	}

	public final void rewind() {
		throw new RuntimeException("not written yet");
	}

	public final boolean matchesKeyData(int left, int right) {
		throw new RuntimeException("not written yet");
	}

	public final boolean containsKeyData(int keyIndex, int dataIndex) {
		throw new RuntimeException("not written yet");
	}

	public final int find(int left, int right, int[] out) {
		throw new RuntimeException("not written yet");
	}

	public final int size() {
		throw new RuntimeException("not written yet");
	}

	public final int findData(int dataIndex, int limit, int[] out) {
		throw new RuntimeException("not written yet");
	}

	public final boolean isValid(int index) {
		throw new RuntimeException("not written yet");
	}

	public final int findInRange(int left, int right, int a, int b, int[] out) {
		throw new RuntimeException("not written yet");
	}

	/** Sets the current value of a control (null: back to the page's value). */
	public final void setChars(int keyIndex, char[] value) {
		((char[][]) this.doc.keyList.elementAt(keyIndex))[1] = value;
	}

	/** Index of the form group holding the record, -1 when none. */
	public final int groupIndexOf(byte[] rec) {
		Vector groups = this.doc.nodeTable;
		for (int g = 0; g < groups.size(); g++) {
			// indexIn compares by identity, so a copy with equal bytes is not found.
			if (indexIn((Vector) groups.elementAt(g), rec) != -1) {
				return g;
			}
		}
		return -1;
	}

	/** Label or value text of a control, null when it has none. */
	public final String getText(Vector keyList, byte[] rec) {
		char[] c = resolveChars(keyList, rec);
		return c == null ? null : new String(c);
	}

	/** The option records of a select. */
	public final Vector getOptions(byte[] selectRec) {
		Vector options = new Vector();
		int g = groupIndexOf(selectRec);
		if (g == -1) {
			return options;
		}
		Vector group = getGroup(g);
		// A select record ends in two shorts: the group index of its first option and the option
		// count. With first 3 and count 2, items 3 and 4 are returned.
		int first = Document.readShort(selectRec, selectRec.length - 4);
		int count = Document.readShort(selectRec, selectRec.length - 2);
		// The group size bounds the loop even when the count runs past it.
		for (int i = first; i < first + count && i < group.size(); i++) {
			options.addElement(group.elementAt(i));
		}
		return options;
	}

	/** Text shown in a select box: the chosen options' texts, separated by commas. */
	public final String getSelectedText(Vector keyList, Vector options, byte[] rec) {
		char[] chosen = resolveChars(keyList, rec);
		if (chosen == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < chosen.length; i++) {
			// Chosen chars are option indexes, and an index past the options is skipped. With {1,
			// 3} and three options, only option 1's text is shown.
			if (chosen[i] < options.size()) {
				if (out.length() > 0) {
					out.append(',');
				}
				out.append(LayoutNode.readString((byte[]) options.elementAt(chosen[i]), Document.attrBytes, 0));
			}
		}
		return out.toString();
	}

	/**
	 * The values a checkbox or radio (when on) or a select (its chosen options) sends; false for
	 * the other fields, whose value is their text.
	 */
	private boolean addChosen(byte[] rec, String name, char[] c, Vector names, Vector values) {
		if (rec[0] == 4 || rec[0] == 5) {
			// Checked means a value whose first char is '1'.
			if (c != null && c.length > 0 && c[0] == '1') {
				names.addElement(name);
				values.addElement(LayoutNode.readString(rec, Document.checkKeyBytes, 0));
			}
			return true;
		}
		if (rec[0] != 9) {
			return false;
		}
		Vector options = getOptions(rec);
		for (int k = 0; c != null && k < c.length; k++) {
			if (c[k] < options.size()) {
				byte[] option = (byte[]) options.elementAt(c[k]);
				String value = LayoutNode.readString(option, Document.attrBytes, 1);
				names.addElement(name);
				// An option with an empty value attribute sends its text instead.
				values.addElement(StorageState.isEmpty(value) ? LayoutNode.readString(option, Document.attrBytes, 0) : value);
			}
		}
		return true;
	}

	/**
	 * Names and values of the page's named controls, in form order: {names, values}. Checkboxes
	 * and radio buttons count when checked, a select gives one pair per chosen option.
	 */
	public final String[][] readValues() {
		Vector names = new Vector();
		Vector values = new Vector();
		Vector groups = this.doc.nodeTable;
		for (int g = 0; g < groups.size(); g++) {
			Vector group = (Vector) groups.elementAt(g);
			for (int i = 0; i < group.size(); i++) {
				byte[] rec = (byte[]) group.elementAt(i);
				// Records under 11 bytes and types 16, 10, 13 and 17 never send a value; 13 and 17
				// are buttons, sent only by submit.
				if (rec == null || rec.length < 11 || rec[0] == 16 || rec[0] == 10 || rec[0] == 13 || rec[0] == 17) {
					continue;
				}
				int at = LayoutNode.findAttribute(rec, 20);
				// A control without a name attribute (20) is not sent.
				if (at < 0) {
					continue;
				}
				String name = StorageState.readFieldString(rec, at);
				char[] c = resolveChars(this.doc.keyList, rec);
				if (!addChosen(rec, name, c, names, values)) {
					names.addElement(name);
					// A control with no value sends an empty string.
					values.addElement(c == null ? "" : new String(c));
				}
			}
		}
		String[][] out = new String[2][names.size()];
		names.copyInto(out[0]);
		values.copyInto(out[1]);
		return out;
	}

	/** Sets the value of the control named name among fields. */
	public final void setValue(Vector fields, String name, String value) {
		for (int i = 0; i < fields.size(); i++) {
			byte[] rec = (byte[]) fields.elementAt(i);
			// Every control with the name is set, not only the first; a null value brings back the
			// page's value.
			int at = rec == null || rec.length < 11 ? -1 : LayoutNode.findAttribute(rec, 20);
			if (at >= 0 && name.equals(StorageState.readFieldString(rec, at))) {
				setChars(readIndex(rec), value == null ? null : value.toCharArray());
			}
		}
	}

	/** The inputs and selects of a WML card set their variables to what they hold (the card is left). */
	public final void setVariables() {
		for (int k = 0; k < this.doc.nodeTable.size(); k++) {
			Vector fields = getGroup(k);
			for (int i = 0; i < fields.size(); i++) {
				byte[] rec = (byte[]) fields.elementAt(i);
				int at = rec == null || rec[0] != 7 && rec[0] != 9 ? -1 : LayoutNode.findAttribute(rec, 20);
				char[] c = at < 0 ? null : resolveChars(this.doc.keyList, rec);
				if (c != null && rec[0] == 9) {
					Vector options = getOptions(rec);
					// A select gives the value of its first chosen option, and one with nothing
					// chosen sets nothing.
					byte[] option = c.length > 0 && c[0] < options.size() ? (byte[]) options.elementAt(c[0]) : null;
					c = option == null ? null : LayoutNode.readString(option, Document.attrBytes, 1).toCharArray();
				}
				if (c != null) {
					Document.cache.put(StorageState.readFieldString(rec, at), new String(c));
				}
			}
		}
	}

	/**
	 * Sends a form through host and shows the answer as a new page of window: data is the form
	 * record or the control that sends it (a submit button, which goes with its own name and
	 * value; "wml:" buttons of a WML do or anchor, whose postfields then take the current
	 * variables). Only the values of that form's own group are sent: GET in the query string in
	 * the form's charset, POST urlencoded or multipart. With the server's upload setting, the
	 * files of a multipart form go in chunks to the upload server and the form names them.
	 */
	public final void submit(byte[] data, AppContext host, final ItemPainter window) {
		int g = data == null ? -1 : groupIndexOf(data);
		Vector group = g <= 0 ? null : getGroup(g);
		byte[] form = group == null ? null : (byte[]) group.elementAt(0);
		// Group 0 has no form record, so a record outside any form, or unknown, sends nothing.
		if (form == null) {
			return;
		}
		String action = LayoutNode.readString(form, Document.attrBytes, 0);
		String charset = LayoutNode.readString(form, Document.attrBytes, 1);
		charset = StorageState.isEmpty(charset) ? "UTF-8" : charset;
		// The form record ends in its enctype byte (1 multipart) and then its method byte (0 GET).
		int enctype = form[form.length - 2];
		int method = form[form.length - 1];
		int at = data[0] == 13 || data[0] == 17 ? LayoutNode.findAttribute(data, 20) : -1;
		String button = at < 0 ? null : StorageState.readFieldString(data, at);
		boolean wml = button != null && button.startsWith("wml:");
		// This action only goes back; nothing is sent.
		if ("ext:back".equals(action)) {
			host.handleCommand((byte) 8);
			return;
		}
		if (wml) {
			// The inputs and selects of the card set their variables, which the postfields name.
			setVariables();
		}
		Object uploader = null;
		if (enctype == 1 && StorageState.notEmpty(cn.uc.core.net.HttpTask.uploadConfig)) {
			// The upload page registers itself through setListener.
			new cn.uc.application.app.FileTaskPage(host, this.doc);
			// Read only after the constructor, which sets the listener.
			uploader = this.listener;
		}
		Vector names = new Vector();
		Vector values = new Vector();
		for (int i = 1; i < group.size(); i++) {
			byte[] rec = (byte[]) group.elementAt(i);
			// Of the buttons, only the one that sent the form goes with it.
			if (rec == null || rec.length < 11 || rec[0] == 10 || (rec[0] == 13 || rec[0] == 17) && rec != data) {
				continue;
			}
			at = LayoutNode.findAttribute(rec, 20);
			String name = at < 0 ? null : StorageState.readFieldString(rec, at);
			if (StorageState.isEmpty(name) || wml && rec == data) {
				continue;
			}
			char[] c = resolveChars(this.doc.keyList, rec);
			if (wml && rec[0] == 26) {
				// A setvar of the go sets its variable for the next card; it is not sent.
				Document.cache.put(name, c == null ? "" : new String(c));
				continue;
			}
			if (!addChosen(rec, name, c, names, values)) {
				String value = c == null ? "" : new String(c);
				if (wml) {
					// Mode 1 replaces the postfield's variable references with their values now.
					value = decode(value, 1, 0);
				} else if (rec[0] == 6 && uploader != null && value.startsWith("/") && !value.endsWith("/")) {
					value = ((cn.uc.application.app.FileTaskPage) uploader).prepareUpload(value);
				} else if (rec[0] == 7 && this.seed != 0 && LayoutNode.findFieldOffset(rec, Document.inputKeyBytes, 2) != 3
						&& ((char[][]) this.doc.keyList.elementAt(readIndex(rec)))[1] != null) {
					// A typed value (not a password) fills the field again on the next visit.
					savedValues.put(this.seed + ":" + name, value);
				}
				names.addElement(name);
				values.addElement(value);
			}
		}
		String[] fieldNames = new String[names.size()];
		String[] fieldValues = new String[values.size()];
		names.copyInto(fieldNames);
		values.copyInto(fieldValues);
		if (StorageState.isEmpty(action)) {
			// An empty action sends the form back to the page's own URL.
			action = this.doc.url;
		} else if (StorageTimer.isRelative(action)) {
			action = StorageTimer.resolve(this.doc.baseUrl != null ? this.doc.baseUrl : this.doc.url, action);
		}
		// Worked example: action "p.wml#c2" with query "a=1" becomes "p.wml?a=1#c2" for a WML
		// button and "p.wml?a=1" otherwise. It becomes "p.wml?x=2&a=1" when the action was
		// "p.wml?x=2".
		if (method == 0) {
			String query = encodeQuery(fieldNames, fieldValues, charset);
			int hash = action.indexOf('#');
			// A WML go to a card ("#card2") keeps the card after the query.
			String card = hash != -1 && wml ? action.substring(hash) : "";
			if (hash != -1) {
				action = action.substring(0, hash);
			}
			if (query.length() > 0) {
				action = action + (action.indexOf('?') == -1 ? '?' : '&') + query;
			}
			action += card;
			// A GET sends its fields only in the URL.
			fieldNames = null;
			fieldValues = null;
		}
		// Any method other than 0 is sent as POST, and any enctype other than 1 as urlencoded.
		final Object[] request = buildPost(action, method == 0 ? 0 : 1, enctype == 1 ? 1 : 0, charset, this.doc, 0, 0, fieldNames, fieldValues, null, null, null);
		final Object[] target = buildSimpleTarget(window, 0, createDocument(0));
		final AppContext context = host;
		final cn.uc.application.app.FileTaskPage up = (cn.uc.application.app.FileTaskPage) uploader;
		// Without uploads the request starts at once. Otherwise a thread sends the chunks first,
		// so the form names files the server already has.
		if (up == null || !up.hasUploads()) {
			host.startRequest(request, target);
			return;
		}
		final Document page = this.doc;
		new Thread() {
			public void run() {
				// The chunks go first, the form that names them after.
				up.sendUploads(new cn.uc.core.net.HttpTask(context, window, up, null) {
					public boolean isRunning() {
						// The upload task is never told to stop.
						return true;
					}

					public void setStatus(String status) {
						context.showMessage(status);
					}
				}, page);
				context.startRequest(request, target);
			}
		}.start();
	}

	/** name=value pairs of a query string, the values' bytes in charset, %XX-encoded. */
	private static String encodeQuery(String[] names, String[] values, String charset) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				out.append('&');
			}
			encodeInto(out, names[i], charset);
			out.append('=');
			encodeInto(out, values[i], charset);
		}
		return out.toString();
	}

	private static void encodeInto(StringBuffer out, String s, String charset) {
		byte[] b = StorageState.getBytes(s == null ? "" : s, charset);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			// Letters, digits and - _ . * stay as they are, a space becomes '+', and every other
			// byte becomes %XX. For example, "a b&c" becomes "a+b%26c", and "é" in UTF-8 becomes
			// "%C3%A9".
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
				out.append((char) c);
			} else if (c == ' ') {
				out.append('+');
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xF));
			}
		}
	}

	/** Control flags of a record (attribute 22: b0 disabled, b3 multiple, b5 selected), -1 when none. */
	public static int readFlags(byte[] rec) {
		return LayoutNode.findAttribute(rec, 22);
	}

	/** Index of the record's value in Document.keyList (attribute 24), -1 when none. */
	public static int readIndex(byte[] rec) {
		return LayoutNode.findAttribute(rec, 24);
	}

	/** Kind of a form action URL: -1 none, 1 a page of the client ("ext:"), 2 https, 0 any other. */
	public static int classifyUrl(String url) {
		if (StorageState.isEmpty(url)) {
			return -1;
		}
		String u = url.toLowerCase();
		if (u.startsWith("ext:")) {
			return 1;
		}
		return u.startsWith("https://") ? 2 : 0;
	}

	public static int indexIn(Vector group, byte[] rec) {
		if (group != null) {
			for (int i = 0; i < group.size(); i++) {
				if (group.elementAt(i) == rec) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Current value of a control: the user's value, else the page's; null when it has none. */
	public static char[] resolveChars(Vector keyList, byte[] rec) {
		int k = readIndex(rec);
		if (k < 0 || keyList == null || k >= keyList.size()) {
			return null;
		}
		char[][] entry = (char[][]) keyList.elementAt(k);
		// The user's value (slot 1) wins over the page's (slot 0).
		return entry[1] != null ? entry[1] : entry[0];
	}

	/** A value saved for the input name of the page whose URL hash is seed, null when none. */
	public static String lookup(int seed, String name) {
		return name == null ? null : (String) savedValues.get(seed + ":" + name);
	}

	/**
	 * WML variable references in s replaced by their values in Document.cache: $name, $(name)
	 * and $(name:conversion); "$$" is a dollar sign. An unset variable is empty.
	 */
	public static String decode(String s, int mode, int n) {
		// Mode 2 (a postfield) keeps its references: they take the variables when sent (submit).
		if (s == null || mode == 2 || s.indexOf('$') == -1) {
			return s;
		}
		StringBuffer out = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// A '$' at the end of the string is kept as it is.
			if (c != '$' || i + 1 >= len) {
				out.append(c);
				continue;
			}
			char next = s.charAt(i + 1);
			if (next == '$') {
				out.append('$');
				i++;
				continue;
			}
			String name;
			if (next == '(') {
				int close = s.indexOf(')', i + 2);
				// A "$(" with no ')' keeps the '$', and the rest is copied as plain text.
				if (close == -1) {
					out.append(c);
					continue;
				}
				name = s.substring(i + 2, close);
				int colon = name.indexOf(':');
				if (colon != -1) {
					// The conversion after the colon is dropped, so "$(n:escape)" gives the plain
					// value of n.
					name = name.substring(0, colon);
				}
				i = close;
			} else {
				int end = i + 1;
				// A bare name runs over letters, digits and '_'.
				while (end < len && (Character.isLowerCase(s.charAt(end)) || Character.isUpperCase(s.charAt(end))
						|| Character.isDigit(s.charAt(end)) || s.charAt(end) == '_')) {
					end++;
				}
				// A '$' not followed by a name char is kept.
				if (end == i + 1) {
					out.append(c);
					continue;
				}
				name = s.substring(i + 1, end);
				i = end - 1;
			}
			// With n set to "x", "a$n.$$" gives "ax.$".
			Object value = Document.cache == null ? null : Document.cache.get(name.trim());
			if (value != null) {
				out.append(value);
			}
		}
		return out.toString();
	}

	public static int hashOf(String s) {
		// A null URL hashes to 0, and submit saves no values for seed 0.
		return s == null ? 0 : s.hashCode();
	}

	/**
	 * What a record names, resolved against baseUrl: mode 2 the value of a file field, else the
	 * href of a link; null when the record names nothing.
	 */
	public static Object resolve(String baseUrl, byte[] rec, int mode) {
		if (rec == null) {
			return null;
		}
		String value = null;
		if (mode == 2) {
			if (rec[0] == 6) {
				// The file field's value is attribute 21.
				value = StorageState.readFieldString(rec, LayoutNode.findAttribute(rec, 21));
			}
		} else if (rec[0] == 14) {
			value = LayoutNode.readString(rec, Document.anchorKeyBytes, 0);
			// Only a relative href is resolved against baseUrl.
			if (StorageTimer.isRelative(value)) {
				value = StorageTimer.resolve(baseUrl, value);
			}
		}
		return StorageState.isEmpty(value) ? null : value;
	}

	/**
	 * The navi update request to host (given without "http://"): a POST of the client report,
	 * of type (61 cached navi, 62 not) tried attempts times.
	 */
	public static Object[] buildRequest(String host, int type, int attempts) {
		byte[] body = AppContext.getInstance().getNaviManager().buildReport();
		// A POST whose body bytes replace the fields; type and attempts go into slots 5 and 6.
		return buildPost("http://" + host, 1, 0, null, null, type, attempts, null, null, null, body, null);
	}

	/** A new page for the answer of a request of the given type. */
	public static Document createDocument(int type) {
		return Document.createWithMode(type);
	}

	/**
	 * Where the answer of a request goes: {window, arg, Integer mode, doc}. Modes: 0 a page shown
	 * in window as a new page of its history, 1 the same page loaded again, 2 data loaded in the
	 * background, 3 an answer page shown in window outside its history.
	 */
	public static Object[] buildTarget(ItemPainter window, Object arg, int mode, Document doc) {
		return new Object[] { window, arg, new Integer(mode), doc };
	}

	/**
	 * A request, Object[12]: [0] url, [1] Integer method (0 GET, 1 POST), [2] Integer enctype
	 * (0 urlencoded, 1 multipart, -1 other), [3] charset, [4] the Document it comes from (the
	 * referer, and the source of multipart files), [5] Integer type (61/62 navi update; else a
	 * page, the number telling where it was opened from), [6] Integer attempts (0 the default),
	 * [7] field names, [8] field values, [9] int[] page state (Document.attributes[9]), [10] body
	 * bytes sent instead of the fields, [11] Byte connect type.
	 */
	public static Object[] buildPost(String url, int method, int enctype, String charset, Object source, int type, int attempts, String[] names, String[] values, Object state, Object body, Object connectType) {
		return new Object[] { url, new Integer(method), new Integer(enctype), charset, source, new Integer(type), new Integer(attempts), names, values,
				state == null ? new int[1] : state, body, connectType };
	}

	public static Object[] buildSimpleTarget(ItemPainter window, int mode, Document doc) {
		return buildTarget(window, null, mode, doc);
	}

	public static String findValue(String[] names, String[] values, String name) {
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				// The first pair with the name wins.
				if (name.equals(names[i])) {
					return values[i];
				}
			}
		}
		return null;
	}

	public static void cinitclone() {
		// Called from the static block, so the saved values exist before the first lookup; clears
		// drops them.
		savedValues = new Hashtable();
	}

	public static void clears() {
		savedValues = null;
	}
}

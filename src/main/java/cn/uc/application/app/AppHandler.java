package cn.uc.application.app;

import unnamed.Static;

/**
 * The shortcut-key table of the main menu commands. Each entry is an Object[] whose [1] is a
 * short[] {command id, assigned key (-1 none), default key}; the assigned keys (short[1]) are saved
 * with the settings by AppResources.
 */
public final class AppHandler {
	public static Object[] entries;

	static {
		Static.regClass(12);
		cinitclone();
	}

	private AppHandler() {
	}

	/**
	 * Builds the table. The default command-to-key table is not in the tree, so it starts empty and
	 * no menu item shows a shortcut.
	 */
	public static void initEntries() {
		entries = new Object[0];
	}

	/** Gives every entry its default key back. */
	public static void resetEntries() {
		// A missing table is built first, so the loop always has an array to walk.
		if (entries == null) {
			initEntries();
		}
		for (int i = 0; i < entries.length; i++) {
			short[] keys = (short[]) ((Object[]) entries[i])[1];
			// Only the assigned key changes; the command id and the default key stay as they are.
			keys[1] = keys[2];
		}
	}

	/** The key shown beside a menu command (one box per char), or null when it has none. */
	public static char[] getShortcut(short commandId) {
		if (entries == null) {
			return null;
		}
		for (int i = 0; i < entries.length; i++) {
			short[] keys = (short[]) ((Object[]) entries[i])[1];
			// An assigned key of -1 means none, so that entry is passed over and the search goes
			// on.
			if (keys[0] == commandId && keys[1] >= 0) {
				// One char per digit: key 5 gives {'5'}, key 12 gives {'1','2'}.
				return String.valueOf(keys[1]).toCharArray();
			}
		}
		return null;
	}

	/** The command id of entry index of the table, or -1 when there is no such entry. */
	public static int commandType(int index) {
		// No table or an index out of range gives -1 instead of an exception.
		if (entries == null || index < 0 || index >= entries.length) {
			return -1;
		}
		return ((short[]) ((Object[]) entries[index])[1])[0];
	}

	public static void cinitclone() {
	}

	public static void clears() {
		// After clears, getShortcut and commandType give their empty results until initEntries or
		// resetEntries builds a table.
		entries = null;
	}
}

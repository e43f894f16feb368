package cn.uc.html;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import cn.uc.storage.StorageState;
import unnamed.Static;

/**
 * Style store of a page: each distinct SizeTable is kept once, flattened, with its pixel lengths
 * scaled and its font properties folded into a font id (property 7); the records refer to a
 * style by its index (attribute 0).
 */
public final class SizeConverter {
	/** Styles: Object[] { int[] values, byte[] types }. */
	private Vector styles = new Vector();

	static {
		Static.regClass(30);
		cinitclone();
	}

	public SizeConverter() {
	}

	/** Index of the flattened style (added when new); pixel lengths are scaled by scaleBase/256. */
	public final int encode(SizeTable table, int scaleBase) {
		int n = SizeTable.PROPERTIES;
		int[] values = new int[n];
		byte[] types = new byte[n];
		for (int prop = 0; prop < n; prop++) {
			int type = table.getType(prop);
			if (type <= 0) {
				continue;
			}
			int value = table.getValue(prop);
			// Pixel lengths are stored x1000, so 12000 (12px) with scaleBase 320 becomes 12000 *
			// 320 / 256000 = 15.
			if (type == 9) {
				// pixels x1000 -> scaled pixels
				value = value * scaleBase / 256000;
			}
			values[prop] = value;
			types[prop] = (byte) type;
		}
		// A font id set directly wins. Otherwise size (8) or style bits (9) are folded into one,
		// with the size taken from the default font's bits 24 when only a style is set.
		if (types[7] == 0 && (types[8] > 0 || types[9] > 0)) {
			int size = types[8] > 0 ? values[8] : StorageState.defaultFont() & 24;
			int style = types[9] > 0 ? values[9] : 0;
			values[7] = StorageState.getFontId(style, size);
			types[7] = 16;
		}
		// Equal flattened styles share one index, so an index stays valid until clear or readFrom.
		for (int i = 0; i < styles.size(); i++) {
			Object[] s = (Object[]) styles.elementAt(i);
			if (same((int[]) s[0], values) && same((byte[]) s[1], types)) {
				return i;
			}
		}
		styles.addElement(new Object[] { values, types });
		return styles.size() - 1;
	}

	/**
	 * Compares a.length entries; both arrays here are PROPERTIES long.
	 */
	private static boolean same(int[] a, int[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Value of a property of a style. When it is not set: 0 for colours, border styles and
	 * text-decoration (which the painter reads as "none"), 59 (left) for text-align, 111
	 * (baseline) for vertical-align and -1 for the rest.
	 */
	public final int getValue(int styleIndex, int prop) {
		Object[] s = style(styleIndex);
		if (s != null && ((byte[]) s[1])[prop] > 0) {
			return ((int[]) s[0])[prop];
		}
		switch (prop) {
		case 0:
		case 4:
		case 17:
			return 0;
		case 16:
			return 59;
		case 60:
			return 111;
		default:
			// Border colours (26-29) and border styles (34-37) default to 0 like the other
			// colours.
			return prop >= 26 && prop <= 29 || prop >= 34 && prop <= 37 ? 0 : -1;
		}
	}

	/** Unit of a property of a style (1 percent, 9 pixels, 16 keyword, 17 colour), 0 when not set. */
	public final int getType(int styleIndex, int prop) {
		Object[] s = style(styleIndex);
		return s == null ? 0 : ((byte[]) s[1])[prop];
	}

	/** A length property in pixels: percentages of base, keywords through Metrics.toPixels; -1 when not set. */
	public final int resolveValue(int styleIndex, int prop, int base) {
		Object[] s = style(styleIndex);
		if (s == null) {
			return -1;
		}
		int value = ((int[]) s[0])[prop];
		switch (((byte[]) s[1])[prop]) {
		case 1:
			// Percent is x1000: 50% is 50000, and with base 200, 50000 / 10 * 200 / 10000 = 100.
			// Dividing by 10 first keeps the product smaller.
			return value / 10 * base / 10000;
		case 9:
			return value;
		case 16:
			return Metrics.toPixels(value);
		case 0:
			return -1;
		default:
			return value;
		}
	}

	private Object[] style(int styleIndex) {
		return styleIndex >= 0 && styleIndex < styles.size() ? (Object[]) styles.elementAt(styleIndex) : null;
	}

	public final void clear() {
		styles.removeAllElements();
	}

	/** int count; per style: per property byte unit, then int value when the unit is not 0. */
	public final void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(styles.size());
		for (int i = 0; i < styles.size(); i++) {
			Object[] s = (Object[]) styles.elementAt(i);
			int[] values = (int[]) s[0];
			byte[] types = (byte[]) s[1];
			// The property count is written so a reader with fewer properties can drop the extra
			// ones.
			dos.writeByte(types.length);
			for (int p = 0; p < types.length; p++) {
				dos.writeByte(types[p]);
				if (types[p] != 0) {
					dos.writeInt(values[p]);
				}
			}
		}
	}

	public final void readFrom(DataInputStream dis) throws IOException {
		styles.removeAllElements();
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			// readByte is signed; more entries than PROPERTIES are read and dropped, and fewer
			// leave the rest unset.
			int n = dis.readByte();
			int[] values = new int[SizeTable.PROPERTIES];
			byte[] types = new byte[SizeTable.PROPERTIES];
			for (int p = 0; p < n; p++) {
				byte type = dis.readByte();
				int value = type != 0 ? dis.readInt() : 0;
				if (p < types.length) {
					types[p] = type;
					values[p] = value;
				}
			}
			styles.addElement(new Object[] { values, types });
		}
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

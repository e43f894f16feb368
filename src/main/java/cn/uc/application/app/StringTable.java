/*
 * Loads a packed string table from a stream and serves entries by index, cutting each from one
 * shared text and caching it; getString needs a successful load first.
 */
package cn.uc.application.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Static;

public class StringTable {

	private static int[] offsets;
	private static String text;
	private static String[] cache;
	static Class loadedClass;

	public static boolean load(InputStream in) {
		if (in != null) {
			DataInputStream dis = new DataInputStream(in);
			try {
				int count;
				// Layout: an int count, a format byte (0 means a UTF string follows, otherwise an
				// int length and that many chars), then count shorts giving each entry's length.
				if ((count = dis.readInt()) <= 0) {
					return false;
				}
				if( dis.readByte() == 0 )
				{
					text = dis.readUTF();
				}else{
					char[] temp;
					int len;
					temp = new char[len = dis.readInt()];
					for (int i = 0; i < len; i++) {
						temp[i] = dis.readChar();
					}
					text = new String(temp);
				}
				offsets = new int[count + 1];
				// Running sums give the boundaries: lengths 3 and 5 yield offsets 0, 3, 8, so
				// entry 1 is text[3..8).
				for (int i = 0, offset = 0; i < count; offsets[++i] = offset += dis
						.readShort());
				cache = new String[count];
				return true;
			} catch (IOException ioe) {
				return false;
			} finally {
				try {
					dis.close();
					in.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}
		return false;
	}

	public static String getString(int id) {
		if (cache[id] == null) {
			cache[id] = text.substring(offsets[id], offsets[id + 1]);
		}
		return cache[id];
	}
	
	static Class classForName( String name )
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

public static void cinitclone() {
}

public static void clears() {
	offsets = null;
	text = null;
	cache = null;
	loadedClass = null;
}

static {
Static.regClass(14);
cinitclone();
}}

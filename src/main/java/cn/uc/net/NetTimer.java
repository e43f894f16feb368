package cn.uc.net;

import java.io.IOException;
import java.io.InputStream;

import unnamed.Static;

/**
 * Input stream wrapper handed to the navi/page parser beside the DataInputStream that reads it;
 * it passes the bytes of the wrapped stream through unchanged.
 */
public class NetTimer extends InputStream {

	private InputStream in;

	static {
		Static.regClass(3);
		cinitclone();
	}

	public NetTimer(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		return this.in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return this.in.read(b, off, len);
	}

	/**
	 * Passed on rather than left to InputStream's default, which reads and discards bytes through
	 * read().
	 */
	public long skip(long n) throws IOException {
		return this.in.skip(n);
	}

	public int available() throws IOException {
		return this.in.available();
	}

	public void close() throws IOException {
		this.in.close();
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

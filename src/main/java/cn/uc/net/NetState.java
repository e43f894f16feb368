package cn.uc.net;

import java.io.IOException;
import java.io.InputStream;

import unnamed.Static;

/**
 * Input stream wrapper that reads at most {@link #limit} more bytes of the wrapped stream; the
 * theme reader lifts the limit to read to the end of the data.
 */
public class NetState extends InputStream {

	/** Bytes that may still be read; 0 or less reads as the end of the stream. */
	public int limit;
	private InputStream in;

	static {
		Static.regClass(2);
		cinitclone();
	}

	public NetState(InputStream in) {
		this.in = in;
		// Starts unlimited; the theme reader sets limit itself.
		this.limit = Integer.MAX_VALUE;
	}

	public int read() throws IOException {
		if (this.limit <= 0)
			return -1;
		int c = this.in.read();
		if (c >= 0)
			--this.limit;
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (this.limit <= 0)
			return -1;
		// The request is cut to the limit, so a bulk read never returns bytes past it.
		if (len > this.limit)
			len = this.limit;
		int n = this.in.read(b, off, len);
		// End of stream (-1) leaves the limit unchanged.
		if (n > 0)
			this.limit -= n;
		return n;
	}

	public int available() throws IOException {
		int n = this.in.available();
		return n < this.limit ? n : this.limit;
	}

	public void close() throws IOException {
		this.in.close();
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}

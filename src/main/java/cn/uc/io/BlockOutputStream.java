package cn.uc.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers writes into blocks before passing them to the wrapped stream; finish() writes what is
 * left.
 */
public class BlockOutputStream extends OutputStream {
	private OutputStream out;

	private byte[] block = new byte[4096];

	private int count;

	public BlockOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		// A full block is written only at the next write or at finish.
		if (count == block.length) {
			flushBlock();
		}
		block[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == block.length) {
				flushBlock();
			}
			// Example: count 4000, len 500 → 96 bytes fill the block, it is written, and the next
			// pass copies 404.
			int n = Math.min(len, block.length - count);
			System.arraycopy(b, off, block, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	private void flushBlock() throws IOException {
		if (count > 0) {
			out.write(block, 0, count);
			count = 0;
		}
	}

	/** Writes the buffered bytes and flushes the wrapped stream. */
	public void finish() throws IOException {
		flushBlock();
		out.flush();
	}

	/** Writes what is left and closes the wrapped stream; a second call does nothing. */
	public void close() throws IOException {
		if (out == null) {
			return;
		}
		// The wrapped stream is closed and dropped even when finish throws, so a second close
		// returns at once.
		try {
			finish();
		} finally {
			out.close();
			out = null;
		}
	}
}

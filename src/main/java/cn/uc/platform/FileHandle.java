package cn.uc.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import cn.uc.application.app.ItemInfo;

/**
 * One file or folder of the device's file system (JSR-75 FileConnection). Paths are given without
 * the "file://" scheme, e.g. "/E:/dir/name.txt".
 */
public class FileHandle {
	private FileConnection conn;

	private boolean closed;

	private FileHandle(FileConnection conn) {
		this.conn = conn;
	}

	/**
	 * Opens a path with a javax.microedition.io.Connector mode (3 = READ_WRITE); a null path gives a
	 * handle that only lists the file-system roots. Like create and close, it passes an
	 * IOException on undeclared, as the download manager's callers expect.
	 */
	public static FileHandle open(String path, int mode) {
		if (path == null) {
			return new FileHandle(null);
		}
		// Paths are taken with or without the scheme.
		String url = path.startsWith("file://") ? path : "file://" + path;
		try {
			return new FileHandle((FileConnection) lib.Connector.open(url, mode));
		} catch (IOException e) {
			// T is inferred as RuntimeException, so the IOException leaves undeclared. rethrow
			// always throws, so this throw never runs.
			throw FileHandle.<RuntimeException>rethrow(e);
		}
	}

	/** The extension of a file name with its dot, or "" when it has none. */
	public static String getExtension(String name) {
		// Only the last dot counts: "a.tar.gz" → ".gz", and ".profile" → ".profile".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/** The extension of a file name with its dot, lower case. */
	public static String extension(String name) {
		return getExtension(name).toLowerCase();
	}

	/**
	 * A file name for name in folder dir that no file there has yet: "name(1).ext", "name(2).ext"
	 * ... when taken, or "unknow_file_" plus the time when name is empty or holds a folder
	 * separator. With create, the file is opened and, when item is given, left in item.file with
	 * item.directory set to dir. The fourth flag (set when renaming) changes nothing here.
	 */
	public static String uniqueName(String dir, String name, boolean create, boolean rename,
			ItemInfo item) {
		// This name is returned unchecked, and no file is opened for it even with create.
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
			return "unknow_file_" + System.currentTimeMillis();
		}
		String base = name;
		String ext = getExtension(name);
		if (ext.length() > 0) {
			base = name.substring(0, name.length() - ext.length());
		}
		String candidate = name;
		// Numbers are added to base, never to the last candidate. Example: "a.txt" and "a(1).txt"
		// taken → "a(2).txt". Each probe opens and closes a connection.
		for (int n = 1; exists(dir + candidate); n++) {
			candidate = base + "(" + n + ")" + ext;
		}
		if (create && item != null) {
			try {
				item.file = open(dir + candidate, 3);
				item.directory = dir;
			} catch (Exception e) {
				item.file = null;
			}
		}
		return candidate;
	}

	private static boolean exists(String path) {
		FileHandle f = null;
		try {
			f = open(path, 1);
			return f.exists();
		} catch (Exception e) {
			// Any failure to open or query counts as absent.
			return false;
		} finally {
			try {
				if (f != null) {
					f.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Deletes a file; false when it cannot be opened or deleted. */
	public static boolean delete(String path) {
		FileHandle f = null;
		try {
			f = open(path, 3);
			f.delete();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (f != null) {
					f.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public String[] list() throws IOException {
		Vector names = new Vector();
		for (Enumeration e = conn.list(); e.hasMoreElements();) {
			names.addElement(e.nextElement());
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * Does not use conn, so it works on the handle open(null, ...) returns.
	 */
	public String[] listRoots() {
		Vector names = new Vector();
		for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
			names.addElement(e.nextElement());
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	public boolean isDirectory() {
		return conn.isDirectory();
	}

	public boolean exists() {
		return conn.exists();
	}

	public void create() {
		try {
			conn.create();
		} catch (IOException e) {
			throw FileHandle.<RuntimeException>rethrow(e);
		}
	}

	public void delete() throws IOException {
		conn.delete();
	}

	/** Renames the file or folder; the handle then stands for it under the new name. */
	public void rename(String newName) throws IOException {
		// getPath is the folder of the file, ending in '/', so dir + newName names the renamed
		// file.
		String dir = conn.getPath();
		// A taken name is refused (JSR-75), also where the host would replace that file.
		if (exists(dir + newName)) {
			throw new IOException("exists: " + newName);
		}
		conn.rename(newName);
		// Some hosts (MicroEmulator) keep writing to the old name: open it again under the new one.
		conn.close();
		// The old connection is closed first; the new one is READ_WRITE.
		conn = (FileConnection) lib.Connector.open("file://" + dir + newName, 3);
	}

	public long directorySize() throws IOException {
		// true counts the files of subfolders too.
		return conn.directorySize(true);
	}

	public long length() throws IOException {
		return conn.fileSize();
	}

	public long lastModified() {
		return conn.lastModified();
	}

	public boolean canRead() {
		return conn.canRead();
	}

	public boolean canWrite() {
		return conn.canWrite();
	}

	public boolean isHidden() {
		return conn.isHidden();
	}

	public InputStream openInputStream() throws IOException {
		return conn.openInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return conn.openOutputStream();
	}

	/** A stream that writes from the given byte of the file on (to resume a download). */
	public OutputStream openOutputStream(long offset) throws IOException {
		return conn.openOutputStream(offset);
	}

	/** Cuts the file to its first length bytes. */
	public void truncate(long length) throws IOException {
		conn.truncate(length);
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		// The handle is marked closed even when closing fails. The roots-only handle has no
		// connection to close.
		closed = true;
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				throw FileHandle.<RuntimeException>rethrow(e);
			}
		}
	}

	// lets a checked exception pass through undeclared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

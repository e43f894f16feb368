package cn.uc.core.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

import cn.uc.application.app.FileTaskPage;
import cn.uc.application.app.ItemInfo;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.storage.StorageState;

/**
 * Connection thread of one download task: an HTTP GET (or POST when the item has flag 8) that
 * resumes at the bytes already downloaded, writes into the item's file through the download
 * manager's copyStream, and reports the end state back to the manager.
 */
public class HttpTask implements Runnable {
	/** Upload server setting, "x|sn|host,port,path". */
	public static String uploadConfig;

	/** Bit 1: delete the file when the task ends (set when a running task is deleted). */
	public int flags;

	private FileTaskPage manager;

	private ItemInfo item;

	private volatile boolean running;

	private HttpConnection connection;

	private String status;

	/** host and page are the screen and window of the download manager that starts the task. */
	public HttpTask(AppContext host, ItemPainter page, FileTaskPage manager, ItemInfo item) {
		this.manager = manager;
		this.item = item;
	}

	/** Opens an HTTP connection to scheme + hostPort + pathQuery, e.g. "http://" "host:80" "/up". */
	public static HttpConnection openConnection(String scheme, String hostPort, String pathQuery)
			throws IOException {
		return (HttpConnection) lib.Connector.open(scheme + hostPort + pathQuery, 3);
	}

	/** Closes the connection of the item's task, if it still has one. */
	public static void release(ItemInfo item) {
		if (item != null && item.task instanceof HttpTask) {
			((HttpTask) item.task).closeConnection();
		}
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public boolean isRunning() {
		return running;
	}

	/** The progress text of the transfer, e.g. "Upload [1/2] 40KB/120KB". */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Stops the transfer; the task marks its item stopped (state 1). */
	public void cancel() {
		running = false;
		closeConnection();
	}

	private synchronized void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;
		try {
			item.startTime = System.currentTimeMillis();
			item.sessionBytes = 0;
			manager.setState(item, (byte) 0);
			HttpConnection conn = (HttpConnection) lib.Connector.open(item.url, 3);
			synchronized (this) {
				connection = conn;
			}
			if (StorageState.notEmpty(item.referer)) {
				conn.setRequestProperty("Referer", item.referer);
			}
			if (item.downloaded > 0) {
				conn.setRequestProperty("Range", "bytes=" + item.downloaded + "-");
			}
			if (StorageState.hasFlag(item.flags, 8) && item.postData != null) {
				conn.setRequestMethod(HttpConnection.POST);
				if (StorageState.notEmpty(item.contentType)) {
					conn.setRequestProperty("Content-Type", item.contentType);
				}
				OutputStream body = conn.openOutputStream();
				body.write(item.postData);
				body.close();
			}
			int code = conn.getResponseCode();
			long total;
			if (code == HttpConnection.HTTP_PARTIAL) {
				total = FileTaskPage.parseTotalSize(conn.getHeaderField("Content-Range"));
			} else if (code == HttpConnection.HTTP_OK) {
				// The server sends the whole file: start it again from the first byte.
				item.downloaded = 0;
				total = conn.getLength();
			} else {
				throw new IOException("HTTP " + code);
			}
			item.totalSize = (int) total;
			String name = FileTaskPage.parseAttachmentName(conn.getHeaderField("Content-Disposition"));
			if (StorageState.notEmpty(name)) {
				FileTaskPage.renameItem(item, name);
			}
			in = conn.openInputStream();
			out = item.file.openOutputStream(item.downloaded);
			manager.copyStream(in, out, item, this);
			if (!running) {
				manager.setState(item, (byte) 1);
			} else if (item.totalSize > 0 && item.downloaded < item.totalSize) {
				manager.setState(item, (byte) 3);
			} else {
				manager.setState(item, (byte) 2);
			}
		} catch (Exception e) {
			manager.setState(item, running ? (byte) 3 : (byte) 1);
		} finally {
			running = false;
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			closeConnection();
			manager.finishItem(item);
		}
	}
}

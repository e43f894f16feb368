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
import cn.uc.storage.StorageTimer;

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

	/**
	 * Written by cancel on another thread and read by the transfer thread, hence volatile.
	 */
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
		// Running from now on, so the queue does not start the item a second time before run().
		item.state = 0;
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

	/**
	 * Synchronized with the assignment in run, so cancel from another thread closes either the
	 * connection just opened or none. Closing it ends the transfer through the exception path,
	 * where running is false and the end state is 1.
	 */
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
		// 3 unless the run reaches an end below: 1 after cancel, 2 when the transfer completes.
		byte end = 3;
		try {
			item.startTime = System.currentTimeMillis();
			item.sessionBytes = 0;
			manager.setState(item, (byte) 0);
			HttpConnection conn;
			int code;
			String url = item.url;
			boolean post = StorageState.hasFlag(item.flags, 8) && item.postData != null;
			// A redirect (at most five) moves the request to its Location, a POST turning into a GET.
			for (int redirects = 0;; redirects++) {
				conn = (HttpConnection) lib.Connector.open(url, 3);
				synchronized (this) {
					connection = conn;
				}
				if (StorageState.notEmpty(item.referer)) {
					conn.setRequestProperty("Referer", item.referer);
				}
				// Resumes after the bytes already written, e.g. 1000 downloaded sends
				// "bytes=1000-".
				if (item.downloaded > 0) {
					conn.setRequestProperty("Range", "bytes=" + item.downloaded + "-");
				}
				if (post) {
					conn.setRequestMethod(HttpConnection.POST);
					if (StorageState.notEmpty(item.contentType)) {
						conn.setRequestProperty("Content-Type", item.contentType);
					}
					OutputStream body = conn.openOutputStream();
					body.write(item.postData);
					body.close();
				}
				code = conn.getResponseCode();
				String location = code >= 300 && code < 400 ? conn.getHeaderField("Location") : null;
				// After five redirects a further 3xx answer is kept and fails the status check
				// below with "HTTP 3xx".
				if (location == null || redirects >= 5) {
					break;
				}
				closeConnection();
				url = StorageTimer.resolve(url, location);
				// Later hops are GETs and send no body.
				post = false;
			}
			long total;
			if (code == HttpConnection.HTTP_PARTIAL) {
				total = FileTaskPage.parseTotalSize(conn.getHeaderField("Content-Range"));
			} else if (code == HttpConnection.HTTP_OK) {
				// The server sends the whole file: start it again from the first byte, dropping
				// what an earlier run wrote.
				item.downloaded = 0;
				item.file.truncate(0);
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
			// A cancel counts as stopped even when every byte has arrived.
			if (!running) {
				end = 1;
			} else if (item.totalSize > 0 && item.downloaded < item.totalSize) {
				end = 3;
			} else {
				end = 2;
			}
		} catch (Exception e) {
			end = running ? (byte) 3 : (byte) 1;
		} finally {
			// Cleared before the manager hears the end state, so isRunning is already false when
			// finishItem runs.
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
			// The end state shows only with the task cleared away, so a resume chosen on it cannot
			// start before finishItem has closed this run's file.
			synchronized (manager) {
				manager.setState(item, end);
				manager.finishItem(item);
			}
		}
	}
}

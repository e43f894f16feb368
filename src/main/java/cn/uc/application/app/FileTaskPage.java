/*
 * Keeps the browser's download task list and its upload flow. A static vector of ItemInfo records
 * is shared by every instance; loadItems and saveItems persist it through AppResources, and
 * setState, addItem and removeItem change it. buildPage turns the list into a document with two
 * collapsible section headers (mode 1 for unfinished tasks, mode 2 for finished ones) and one row
 * per task, which drawItem paints. scheduleItem lets at most two tasks run at once by starting
 * HttpTask transfers; copyStream moves the bytes and finishItem wraps up a task and starts the
 * next. For uploads, prepareUpload queues a path and returns a reference string, and sendUploads
 * later posts each queued file in small chunks framed by boundary bytes.
 */
package cn.uc.application.app;

import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.UiTimer;
import cn.uc.application.input.ItemPainter;
import cn.uc.html.Document;
import cn.uc.html.SizeTable;
import cn.uc.html.LayoutNode;
import cn.uc.html.ResourceResolver;
import cn.uc.core.net.HttpTask;
import cn.uc.engine.page.BasePage;
import cn.uc.io.BlockOutputStream;
import cn.uc.platform.FileHandle;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.ZUCContentHandler;
import cn.uc.util.UrlUtil;
import cn.uc.storage.StorageState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Form;
import lib.List;
import lib.TextBox;

import unnamed.Static;

public final class FileTaskPage extends BasePage implements CommandListener {
	/**
	 * Shared task list, created by cinitclone and set to null by clears. setState moves a task to
	 * the end when it finishes, so finished tasks sit in the order they completed.
	 */
	public static Vector items;

	/**
	 * Each element is a String[] of {session, path}. prepareUpload appends to it and sendUploads
	 * reads it; the path may be null, and sendUploads skips those entries.
	 */
	private Vector uploadFiles = new Vector();

	/**
	 * Document handed to the upload constructor. Its node cache gets this page as listener when
	 * the document has loaded.
	 */
	private Document formPage = null;

	private HttpTask uploadTask = null;

	/**
	 * Set to 1 by prepareUpload once it gets a non-empty path; hasUploads reports it.
	 */
	private byte uploadPending = 0;

	/**
	 * CRLF, marker, CRLF built by buildBoundary when sendUploads starts, and cleared when it
	 * returns.
	 */
	private byte[] boundaryBytes = null;

	/**
	 * Byte budget for one POST body. The boundary, and on the first chunk the filename header,
	 * come out of it (1000 after cinitclone).
	 */
	public static int uploadChunkSize;

	/**
	 * Row menus: index 0 for tasks not yet finished, index 1 for finished tasks (state 2), chosen
	 * in openItem.
	 */
	private UiTimer[] itemMenus = null;

	/**
	 * Object[] of {item, new name, old full path}, set by commandAction before the rename thread
	 * starts and read by fileRenameCallBack.
	 */
	private Object renameArgs = null;

	/**
	 * Which section is expanded: 1 for unfinished, 2 for finished, 0 for neither. It is static, so
	 * it drives buildPage, buildMenu and the header icons of every instance.
	 */
	private static byte currentMode;

	/**
	 * Section that was expanded before the last selectMode. buildPage uses it to put the cursor
	 * back on that header when both are collapsed.
	 */
	private byte previousMode = 0;

	/**
	 * Number of state 2 tasks as of the last countFinished call; the header titles read it.
	 */
	private static short finishedCount;

	/**
	 * The three commands share a label and type and are told apart only by identity in
	 * commandAction.
	 */
	private final Command deleteCommand = new Command(StringTable.getString(145), Command.OK, 1);

	private final Command deleteAllCommand = new Command(StringTable.getString(145), Command.OK, 1);

	private final Command renameCommand = new Command(StringTable.getString(145), Command.OK, 1);

	// read buffer level; negated at the start of a transfer so a new buffer is chosen
	public byte bufferLevel = 0;

	/**
	 * sn value from the upload config, sent in every chunk URL and in prepareUpload's reference.
	 */
	private static String uploadSn;

	/**
	 * Path part of the upload address, used as the start of each chunk URL.
	 */
	private static String uploadPath;

	/**
	 * "host:port" from the upload config, passed to HttpTask.openConnection.
	 */
	private static String uploadHost;

	/**
	 * Last id handed out. addItem pre-increments it, and it is stored in the header of the saved
	 * list, so ids stay unique across restarts.
	 */
	private static int lastItemId;

	/**
	 * Default folders, "/" after cinitclone and null after clears.
	 */
	public static String downloadFolder;

	public static String savedPageFolder;

	static {
		// Registers the class, then sets every static field to its start value through cinitclone.
		Static.regClass(10);
		cinitclone();
	}

	/**
	 * Upload constructor. The config is split on "|": field 1 is the sn and field 2 is
	 * "host,port,path". For "x|42|h,80,/up" it gives uploadSn "42", uploadHost "h:80" and
	 * uploadPath "/up", while field 0 is not read. The config needs at least three "|" fields and
	 * three comma parts.
	 */
	public FileTaskPage(AppContext context, Document page) {
		super(context, null);
		if (HttpTask.uploadConfig != null && HttpTask.uploadConfig.length() != 0) {
			String[] config = StorageState.split(HttpTask.uploadConfig, "|");
			uploadSn = config[1];
			String[] address = StorageState.split(config[2], ",");
			String host = address[0];
			String port = address[1];
			uploadPath = address[2];
			uploadHost = host + ":" + port;
		}
		this.formPage = page;
		// Only a document that has loaded without failing gets this page as its node cache
		// listener, and only when the focused node's type byte is not 14.
		if ((this.formPage != null) && (!this.formPage.isLoading()) && (!this.formPage.isFailed())) {
			int focus = this.formPage.focusIndex;
			byte[] focusBytes = Document.nodeBytesAt(this.formPage.focusNode, focus);
			if ((focusBytes != null) && (focusBytes[0] != 14)) {
				this.formPage.nodeCache.setListener(this);
			}
		}
	}

	/**
	 * True once prepareUpload has queued a non-empty path.
	 */
	public final boolean hasUploads() {
		if (this.uploadPending == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Posts every queued file to the upload host. A photo source is read from page.photos and any
	 * other path from a file. Each file goes out as a series of POSTs of at most uploadChunkSize
	 * bytes. The first body starts with boundary plus a filename header, and the last body ends
	 * with the boundary again and carries end=1. A chunk that fails three posts, or any exception,
	 * abandons that file and moves on to the next. The loops check uploadTask.isRunning()
	 * throughout, so cancelling the task stops sending between steps.
	 */
	public final void sendUploads(HttpTask task, Document page) {
		this.uploadTask = task;
		if (!this.uploadTask.isRunning()) {
			return;
		}
		// The count is taken once, so files queued while sending are not posted in this call,
		// though the status line's total does count them.
		int fileCount = this.uploadFiles.size();
		this.boundaryBytes = buildBoundary();
		for (int fileIndex = 0; fileIndex < fileCount && this.uploadTask.isRunning(); fileIndex++) {
			String session = ((String[]) this.uploadFiles.elementAt(fileIndex))[0];
			String source = ((String[]) this.uploadFiles.elementAt(fileIndex))[1];
			// prepareUpload stores null paths too; such entries have nothing to send.
			if (source == null) {
				continue;
			}
			boolean lastChunk = false;
			int sent = 0;
			int seq = 0;
			boolean headerSent = false;
			FileHandle file = null;
			InputStream inputstream = null;
			ByteArrayInputStream bytearrayinputstream = null;
			byte photo[] = null;
			String path = source;
			StringBuffer stringbuffer = new StringBuffer(StringTable.getString(95));
			long statusTime = 0L;
			boolean isPhoto = source.startsWith("photo://UC_Photo_");
			try {
				while (!lastChunk && this.uploadTask.isRunning()) {
					// Room for file bytes in this request after one boundary. With a 1000-byte
					// chunk size and the 20-byte boundary (CRLF, 16-character marker, CRLF) this
					// is 980.
					int budget = uploadChunkSize - this.boundaryBytes.length;
					byte head[] = null;
					try {
						if (isPhoto) {
							if (inputstream == null) {
								path = source.substring(8);
								if (page != null && page.photos != null) {
									int photoIndex = Integer.parseInt(source.substring(
											"photo://UC_Photo_".length(), source
													.indexOf(".png")));
									photo = (byte[]) page.photos.elementAt(photoIndex);
								}
								if (photo != null) {
									bytearrayinputstream = new ByteArrayInputStream(
											photo);
									inputstream = new DataInputStream(
											bytearrayinputstream);
								}
							}
						} else {
							if (file == null) {
								// The file and its stream are opened once, on the first pass, and
								// reused for every later chunk of the same file.
								file = FileHandle.open(path, 3);
							}
							if (inputstream == null) {
								inputstream = file.openInputStream();
							}
						}
						// The first request carries a filename record: byte 1, UTF "filename", UTF
						// name, prefixed by a short equal to the record length plus 2. For "a.txt"
						// the record is 1+10+7 = 18 bytes, the prefix holds 20 and the header is
						// 20 bytes long.
						if (!headerSent) {
							// 第一次运行
							String fileName = path.substring(path.lastIndexOf('/') + 1, path
									.length());
							ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream = new DataOutputStream(
									bytearrayoutputstream);
							dataoutputstream.writeByte(1);
							dataoutputstream.writeUTF("filename");
							dataoutputstream.writeUTF(fileName);
							byte fields[] = bytearrayoutputstream.toByteArray();
							dataoutputstream.close();
							bytearrayoutputstream.close();
							bytearrayoutputstream = new ByteArrayOutputStream();
							dataoutputstream = new DataOutputStream(
									bytearrayoutputstream);
							dataoutputstream.writeShort(fields.length + 2);
							dataoutputstream.write(fields);
							byte header[] = bytearrayoutputstream.toByteArray();
							dataoutputstream.close();
							bytearrayoutputstream.close();
							// The first chunk also gives up header.length and a second boundary,
							// so with 1000 and a 20-byte header 940 file bytes fit. That leaves
							// room for a closing boundary when the file fits in one request.
							budget -= header.length + this.boundaryBytes.length;
							head = StorageState.concat(this.boundaryBytes, header);
							headerSent = true;
						}
						if (!this.uploadTask.isRunning()) {
							break;
						}
						// Returns head (when set) followed by up to budget bytes from the stream.
						byte chunk[] = readChunk(head, inputstream, budget);
						if (chunk != null) {
							// Only file bytes count toward sent; the head bytes are subtracted
							// back out.
							sent += chunk.length - (head != null ? head.length : 0);
							// More remains while sent is below the photo's array length or the
							// file's length. Otherwise this is the last chunk, and it gets the
							// closing boundary appended.
							if (isPhoto
									&& (photo != null ? true : false)
									& (sent < photo.length)
									|| (file != null) && (sent < file.length())) {
								lastChunk = false;
							} else {
								lastChunk = true;
								chunk = StorageState.concat(chunk, this.boundaryBytes);
							}
						}
						StringBuffer urlbuffer = new StringBuffer(40);
						urlbuffer.append(uploadPath).append('?');
						urlbuffer.append("sn=").append(uploadSn).append('&');
						urlbuffer.append("session=").append(session).append('&');
						urlbuffer.append("boundary=").append(
								"-----Ajzlizbchdz").append('&');
						// seq restarts at 0 for each file and goes up by one per request, so the
						// server can order chunks within a session.
						urlbuffer.append("seq=").append(seq++).append('&');
						if (lastChunk) {
							urlbuffer.append("end=1");
						} else {
							urlbuffer.append("end=0");
						}
						String url = urlbuffer.toString();
						if (!this.uploadTask.isRunning()) {
							break;
						}
						// up to three attempts per chunk
						boolean posted = postChunk(url, chunk);
						if ((!posted) && this.uploadTask.isRunning()) {
							posted = postChunk(url, chunk);
						}
						if ((!posted) && this.uploadTask.isRunning()) {
							posted = postChunk(url, chunk);
						}
						// A chunk still unaccepted after three posts, or a stopped task, ends this
						// file; the finally block closes its streams.
						if ((!posted) && this.uploadTask.isRunning() || !this.uploadTask.isRunning()) {
							break;
						}
						int queued = uploadFiles.size();
						// The status text changes at most once per second. A "[n/total] " prefix
						// appears only when more than one file is queued, followed by the sent and
						// total sizes.
						if (System.currentTimeMillis() - statusTime > 1000L) {
							stringbuffer
									.setLength(StringTable.getString(95).length());
							if (queued > 1) {
								stringbuffer.append('[').append(fileIndex + 1).append('/').append(queued).append("] ");
							}
							stringbuffer
									.append(StorageState.formatSize(sent)).append('/');
							stringbuffer
									.append(StorageState.formatSize(isPhoto ? photo.length : file.length()));
							String status = stringbuffer.toString();

							this.uploadTask.setStatus(status);
							statusTime = System.currentTimeMillis();
						}
					} catch (Exception _ex) {
						break;
					}
					// Yields to the platform between chunks.
					Platform.pause();
				}
			} finally {
				// Runs for every file, whether it ended normally, by break, or by exception, so no
				// stream or file handle stays open.
				if (inputstream != null) {
					try {
						inputstream.close();
					} catch (IOException e) {
					}
				}
				if (bytearrayinputstream != null) {
					try {
						bytearrayinputstream.close();
					} catch (IOException e) {
					}
				}
				if (file != null && !file.isClosed()) {
					try {
						file.close();
					} catch (Exception e) {
					}
				}
			}
		}

		this.boundaryBytes = null;
		Platform.pause();
	}

	/**
	 * Sends one chunk as a POST and reports whether the reply header upload_rst equals "0". It
	 * returns false when no connection could be opened, when the task stopped after the body was
	 * written, or when any Throwable was thrown, because the catch swallows everything.
	 */
	private final boolean postChunk(String url, byte body[]) {
		boolean accepted = false;
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		boolean sendAgain = true;
		boolean resent = false;
		// The loop runs a second time only when the first reply was a WML page. resent caps that at
		// one extra send.
		while (sendAgain && !accepted) {
			try {
				sendAgain = false;
				// A new connection is opened for each send; the finally block below closes it and
				// the output stream every pass.
				httpconnection = HttpTask.openConnection("http://", uploadHost, url);
				if (httpconnection == null) {
					return accepted;
				}
				httpconnection.setRequestMethod("POST");
				outputstream = httpconnection.openOutputStream();
				outputstream.write(body);
				// Returns before the reply is read when the task was cancelled during the write.
				if (!this.uploadTask.isRunning()) {
					return accepted;
				}
				outputstream.close();
				String contentType = httpconnection.getHeaderField("Content-Type");
				if (contentType != null) {
					contentType = contentType.toLowerCase();
					// a WAP gateway page answers the first attempt; send once more
					if (!resent && contentType.indexOf("text/vnd.wap.wml") >= 0) {
						sendAgain = true;
						resent = true;
					}
				}
				// Read even after a WML reply, so a "0" in that reply ends the loop without the
				// extra send.
				accepted = "0".equals(httpconnection.getHeaderField("upload_rst"));
			} catch (Throwable _ex) {
			} finally {
				try {
					if (httpconnection != null) {
						httpconnection.close();
					}
					httpconnection = null;
				} catch (Exception e) {
					httpconnection = null;
				}
				try {
					if (outputstream != null) {
						outputstream.close();
					}
				} catch (Exception e) {
				} finally {
					outputstream = null;
				}
			}
		}
		return accepted;
	}

	/**
	 * Builds CRLF, the 16-character marker, CRLF (20 bytes). The marker matches the boundary
	 * parameter that sendUploads puts in each URL.
	 */
	private static byte[] buildBoundary() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		bytearrayoutputstream.write(13);
		bytearrayoutputstream.write(10);
		try {
			bytearrayoutputstream.write("-----Ajzlizbchdz".getBytes());
		} catch (IOException e) {
		}
		bytearrayoutputstream.write(13);
		bytearrayoutputstream.write(10);
		byte boundary[] = bytearrayoutputstream.toByteArray();
		try {
			bytearrayoutputstream.close();
		} catch (IOException e) {
		}
		return boundary;
	}

	/**
	 * Writes head and then reads at most limit bytes from the stream into one array. Read errors
	 * are swallowed, so the bytes gathered so far are returned.
	 */
	private static byte[] readChunk(byte[] head, InputStream stream, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (head != null) {
			out.write(head);
		}
		byte[] buffer = new byte[1024];
		int total = 0;
		// Limits under 1024 get a buffer of exactly limit bytes.
		if (1024 > limit) {
			buffer = new byte[limit];
		}
		try {
			int read;
			// The buffer shrinks so total never passes limit. For limit 2500: reads of 1024 and
			// 1024 reach 2048, the buffer becomes 452, the next read brings the total to 2500, and
			// a zero-length read then ends the loop because total is no longer below limit.
			while (-1 != (read = stream.read(buffer)) && total < limit) {
				total += read;
				out.write(buffer, 0, read);
				if (total + buffer.length > limit) {
					buffer = new byte[limit - total];
				}
			}
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	/**
	 * Download-list constructor. Sets up the soft keys and the options menu for currentMode, then
	 * the two row menus whose action codes are handled by handleAction, and loads the saved list
	 * into the shared vector.
	 */
	public FileTaskPage(AppContext ui, ItemPainter _uis) {
		super(ui, _uis);
		leftCommand = new ActionCommand(StringTable.getString(3), (short) -1);
		rightCommand = new ActionCommand(StringTable.getString(523), (short) -1);
		buildMenu();
		itemMenus = new UiTimer[2];
		itemMenus[0] = new UiTimer(10, -122, view);
		itemMenus[1] = new UiTimer(10, -122, view);
		// Row menu for unfinished tasks.
		itemMenus[0].addItem(StringTable.getString(525), (byte) 10, null);
		itemMenus[0].addItem(StringTable.getString(526), (byte) 11, null);
		itemMenus[0].addItem(StringTable.getString(527), (byte) 12, null);
		itemMenus[0].addItem(StringTable.getString(528), (byte) 13, null);
		// Row menu for finished tasks; its first entry's label depends on whether a content
		// handler exists.
		itemMenus[1].addItem(Platform.hasContentHandler() ? StringTable.getString(548) : StringTable.getString(117), (byte) 34, null);
		itemMenus[1].addItem(StringTable.getString(481), (byte) 3, null);
		itemMenus[1].addItem(StringTable.getString(534), (byte) 1, null);
		itemMenus[1].addItem(StringTable.getString(528), (byte) 13, null);
		_uis.setSoftKeys(leftCommand, rightCommand);
		loadItems(items);
	}

	/**
	 * Bare constructor with no menus and no list loading.
	 */
	public FileTaskPage(AppContext context) {
		super(context, null);
	}

	/**
	 * Reads the saved list: a count byte, lastItemId as a short, then each task's fields in a
	 * fixed order, then a second pass that holds each task's post data. The format must match
	 * saveItems field for field. The vector is cleared only when stored data exists, and an
	 * exception leaves whatever was read so far.
	 */
	private static void loadItems(Vector vector) {
		ByteArrayInputStream bytearrayinputstream = null;
		DataInputStream datainputstream = null;
		try {
			byte data[] = AppResources.loadDownloads();
			if (data != null) {
				bytearrayinputstream = new ByteArrayInputStream(data);
				datainputstream = new DataInputStream(bytearrayinputstream);
				vector.removeAllElements();
				int count = datainputstream.readByte();
				lastItemId = datainputstream.readShort();
				for (int i = 0; i < count; i++) {
					ItemInfo item = new ItemInfo();
					item.url = datainputstream.readUTF();
					item.referer = datainputstream.readUTF();
					item.extra = datainputstream.readUTF();
					item.nameHint = datainputstream.readUTF();
					item.id = datainputstream.readShort();
					item.flags = datainputstream.readByte();
					item.state = datainputstream.readByte();
					item.fileName = datainputstream.readUTF();
					item.directory = datainputstream.readUTF();
					item.downloaded = datainputstream.readInt();
					item.totalSize = datainputstream.readInt();
					vector.addElement(item);
				}
				// Post data follows all the fixed records. A length of 0 means no body and no
				// content type follow.
				for (int i = 0; i < count; i++) {
					ItemInfo item = (ItemInfo) vector.elementAt(i);
					int length = datainputstream.readInt();
					if (length > 0) {
						item.postData = new byte[length];
						datainputstream.read(item.postData);
						item.contentType = datainputstream.readUTF();
					}
				}
			}
		} catch (Exception _ex) {
		} finally {
			try {
				if (datainputstream != null) {
					datainputstream.close();
				}
				if (bytearrayinputstream != null) {
					bytearrayinputstream.close();
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Writes the list in the format loadItems reads and hands it to AppResources.saveDownloads. A
	 * null vector writes nothing, and any exception drops the save.
	 */
	public static final void saveItems(Vector vector, boolean overwrite) {
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		try {
			if (vector == null) {
				return;
			}
			bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeByte(vector.size());
			dataoutputstream.writeShort(lastItemId);
			for (int i = 0; i < vector.size(); i++) {
				ItemInfo item = (ItemInfo) vector.elementAt(i);
				dataoutputstream.writeUTF(StorageState.nullToEmpty(item.url));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(item.referer));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(item.extra));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(item.nameHint));
				dataoutputstream.writeShort(item.id);
				dataoutputstream.writeByte(item.flags);
				// A state of 0 or below is saved as 1, so running or queued tasks come back from
				// storage in state 1 and need a retry to restart.
				dataoutputstream.writeByte(item.state <= 0 ? 1 : item.state);
				dataoutputstream.writeUTF(StorageState.nullToEmpty(item.fileName));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(item.directory));
				dataoutputstream.writeInt(item.downloaded);
				dataoutputstream.writeInt(item.totalSize);
			}

			for (int i = 0; i < vector.size(); i++) {
				ItemInfo item = (ItemInfo) vector.elementAt(i);
				// Bodies over 2048 bytes are saved as length 0 and lost. A zero-length body writes
				// only the length, matching the length > 0 check in loadItems.
				dataoutputstream
						.writeInt((item.postData != null) && (item.postData.length <= 2048) ? item.postData.length
								: 0);
				if ((item.postData != null) && (item.postData.length > 0)
						&& (item.postData.length <= 2048)) {
					dataoutputstream.write(item.postData);
					dataoutputstream.writeUTF(StorageState.nullToEmpty(item.contentType));
				}
			}
			byte data[] = bytearrayoutputstream.toByteArray();
			AppResources.saveDownloads(data, overwrite);
		} catch (Exception _ex) {
		} finally {
			try {
				dataoutputstream.close();
				bytearrayoutputstream.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Rebuilds the given document with the unfinished section expanded.
	 */
	public final void reload(Document page) {
		buildPage(page, 1);
	}

	/**
	 * An open menu or dialog takes every key first. Otherwise keys -8, -7 and -6 map to
	 * back/delete and the two soft keys. Keys 53 and 8 act on the focused node by its type byte,
	 * and anything not handled goes on to pageView.handleKey.
	 */
	public final void onKeyEvent(int keyCode, int state[]) {
		if ((this.pageView.menuBox != null) && (this.pageView.menuBox.active == 1)) {
			this.pageView.menuBox.handleKey(keyCode);
			return;
		}
		if ((this.pageView.dialogBox != null) && (this.pageView.dialogBox.active == 1)) {
			this.pageView.dialogBox.handleKey(keyCode);
			return;
		}
		switch (keyCode) {
		// With no task row focused this goes back; on a task row it opens the delete prompt
		// (action 13).
		case -8:
			if (!hasSelection()) {
				this.view.goBack();
				return;
			}
			handleAction((byte) 13);
			return;

		case -7:
			onCommand(this.pageView.getRightSoftKey());
			return;

		case -6:
			onCommand(this.pageView.getLeftSoftKey());
			return;

		case 53:
		case 8:
			boolean handled = false;
			Document page = this.pageView.getDocument();
			byte[] bytes = this.selectedPageBytes();
			if (bytes != null) {
				// 55 is a task row, 56 a section header and 60 a node passed to NaviManager; the
				// 60 case is not marked handled, so the key also reaches pageView.
				switch (bytes[0]) {
				case 55:
					openItem();
					handled = true;
					break;

				case 56:
					// A header's data is the byte[] holding its mode, as given to addControl in
					// buildPage.
					selectMode(((byte[]) resolveObject(selectedPageBytes()))[0]);
					handled = true;
					break;

				case 60:
					Object data = resolveObject(bytes);
					AppContext.getInstance().getNaviManager().onWrite(page, bytes, data);
					break;

				default:
					break;
				}
			}
			if (handled) {
				return;
			}
			break;

		case 49:
			openItem();
			return;

		case 51:
			this.view.showPage((byte) 21);
			return;

		default:
			break;
		}
		this.pageView.handleKey(keyCode, state);
	}

	/**
	 * Returns the focused node's bytes; element 0 is the node type that drawItem and onKeyEvent
	 * switch on.
	 */
	private byte[] selectedPageBytes() {
		Document page = this.pageView.getDocument();
		return Document.nodeBytesAt(page.focusNode, page.focusIndex);
	}

	/**
	 * Looks up the slot stored in the node bytes and returns that entry of the page's events
	 * vector. That entry is int[]{id} for task rows and byte[]{mode} for headers.
	 */
	private Object resolveObject(byte[] bytes) {
		Document page = this.pageView.getDocument();
		int slot = LayoutNode.findFieldOffset(bytes,
				ItemPainter.slotAttr, 0);
		return page.events.elementAt(slot);
	}

	/**
	 * Shows the row menu that fits the focused task: index 1 when it has finished, index 0
	 * otherwise.
	 */
	public final void openItem() {
		ItemInfo item = this.selectedItem();
		if (item == null) {
			return;
		}
		Document page = this.pageView.getDocument();
		if (item.state == 2) {
			this.pageView.showMenu(page, -1, -1, this.itemMenus[1]);
		} else {
			this.pageView.showMenu(page, -1, -1, this.itemMenus[0]);
		}
		this.notifyChanged();
		return;
	}

	/**
	 * Recounts state 2 tasks into finishedCount. buildPage and setState call it, and the header
	 * titles read the result.
	 */
	private static short countFinished() {
		finishedCount = 0;
		for (int i = 0; i < items.size(); i++) {
			ItemInfo item = (ItemInfo) items.elementAt(i);
			if (item.state == 2) {
				finishedCount++;
			}
		}
		return finishedCount;
	}

	/**
	 * Lays out the list document. Each of modes 1 and 2 gets a header control, and the expanded
	 * one is followed by a row control for each matching task. The method then chooses where the
	 * cursor lands. Any exception abandons the layout silently.
	 */
	private final void buildPage(Document page, int mode) {
		try {
			countFinished();
			currentMode = (byte) mode;
			page.setUrl("ext:dws");
			page.setBit(11);
			page.setBit(9);
			page.setBit(15);
			// The url "ext:dws" set here is what handleAction checks before it allows a delete.
			page.flags |= 8;
			page.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
			page.setViewSize(AppContext.screenWidth, AppContext.screenAreaHeight);
			page.setPageSize(AppContext.screenWidth, -1);
			page.layoutMode = 1;
			page.openAuto();
			LayoutNode root = page.currentNode;
			int cursor = -1;
			int width = AppContext.screenWidth - (page.margin << 1);
			// The header is one and a half font heights tall: 24 pixels for a 16-pixel font.
			int headerHeight = StorageState.fontHeight(AppContext.defaultFont) + (StorageState.fontHeight(AppContext.defaultFont) >> 1);
			byte[] modelData = { 1, 2 };
			for (int i = 0; i < modelData.length; i++) {
				SizeTable sizes = new SizeTable();
				sizes.put(60, 115, (byte) 16);
				page.applySizes(sizes);
				ItemPainter.addControl(page, 56, width, headerHeight, new byte[] { modelData[i] });

				// Without a saved focus, the cursor goes to the expanded section's header. When
				// both are collapsed it goes to the header that was expanded before.
				if ((savedFocus == -1) && ((mode == modelData[i]) || ((mode == 0) && (previousMode == modelData[i])))
						&& (cursor == -1)) {
					cursor = page.currentNode.childCount - 1;
				}
				if (mode == modelData[i] && items != null) {
					byte listMode = modelData[i];
					int count = items.size();
					int itemWidth = AppContext.screenWidth - (page.margin << 1);
					int taskcount = 0;
					for (int j = 0; j < count; j++) {
						ItemInfo item = (ItemInfo) items.elementAt(j);
						if (item == null)
							continue;
						// Mode 1 lists every task not in state 2, and mode 2 lists those in state
						// 2.
						if ((listMode == 1) && (item.state != 2)
								|| ((listMode == 2) && (item.state == 2))) {
							// Finished rows are (3f+1)>>1 high and others 2f+4, so a 16-pixel font
							// gives 24 and 36 pixels.
							int rowHeight = item.state == 2 ? (StorageState.fontHeight(AppContext.defaultFont) * 3 + 1) >> 1
									: (StorageState.fontHeight(AppContext.defaultFont) << 1) + 4;
							page
									.applyStyle("vertical-align:middle; border-bottom: 1px solid #"
											+ Integer.toHexString(AppResources.valueTable[215]));
							ItemPainter.addControl(page, 55, itemWidth, rowHeight, new int[] { item.id });
							taskcount++;
						}
						// Restores the focus index that removeItem saved, once the row count
						// reaches it.
						if (savedFocus != -1 && savedFocus == page.currentNode.childCount - 1) {
							cursor = savedFocus;
							savedFocus = -1;
						}
					}

					// When the saved index was beyond the new list (for example, the last row was
					// removed), the cursor goes to the last row.
					if ((savedFocus != -1) && (cursor == -1) && taskcount > 0)
						cursor = page.currentNode.childCount - 1;
				}
			}

			// Falls back to node 0 when no cursor was chosen, when it is past the end, or when
			// that node cannot take focus.
			if ((cursor == -1) || (cursor >= page.currentNode.childCount)
					|| (!Document.isFocusableType(Document
							.nodeBytesAt(page.currentNode, cursor)[0]))) {
				cursor = 0;
			}

			savedFocus = -1;
			view.getNaviManager().renderCached(page, "lp_download", view);

			page.closeAuto();
			page.setText(StringTable.getString(344));
			page.nodeCache.select(root, cursor, 0);

		} catch (Exception e) {
		}
		return;
	}

	/**
	 * Paints one list control from its node bytes. Position and size are packed into the bytes at
	 * offsets 1 and 5. Type 55 draws a task row with a progress fill, icon, status, name and
	 * sizes; type 56 draws a section header with its task count; type 60 is passed to NaviManager.
	 * Exceptions are swallowed, and the graphics state is restored.
	 */
	public static final void drawItem(GraphicsContext g, Document page,
			byte[] bytes, Object data) {
		byte type = bytes[0];
		switch (type) {
		case 55: // '7'
			g.save();
			try {
				int x = LayoutNode.getHigh12(bytes, 1);
				int y = LayoutNode.getLow20(bytes, 1);
				int w = LayoutNode.getHigh12(bytes, 5);
				int h = LayoutNode.getLow20(bytes, 5) - 1;
				int textY = y + 2;
				int lineH = h - 4;
				int halfH = lineH >> 1;
				ItemInfo item = findItemById(((int[]) data)[0]);
				if (item != null) {
					int[] colors = AppResources.valueTable;
					boolean finished = item.state == 2;
					String[] texts = new String[4];
					String status;
					switch (item.state) {
					case -1:
						status = StringTable.getString(529);
						break;
					case 0:
						// copyStream measures speed in bytes per millisecond, which is close to
						// kilobytes per second.
						status = new StringBuffer().append(item.speed).append("K/S").toString();
						break;
					case 1:
						status = StringTable.getString(148);
						break;
					case 2:
						status = StorageState.formatSize(item.totalSize);
						break;
					default:
						status = StringTable.getString(103);
						break;
					}
					texts[0] = status;
					// Unfinished rows show "downloaded/total". The total is left out while the
					// size is unknown (0 or below).
					texts[1] = item.state != 2
							? new StringBuffer().append(StorageState.formatSize(item.downloaded))
									.append(item.totalSize > 0 ? "/" : "")
									.append(item.totalSize > 0 ? StorageState.formatSize(item.totalSize) : "")
									.append(' ').toString()
							: null;
					int remaining = item.remainingSeconds;
					// Time left as h:m:s without zero padding: 3725 seconds gives "1:2:5". It
					// shows only for running tasks with a known size on screens at least 240
					// pixels wide.
					texts[2] = item.state == 0 && AppContext.screenWidth >= 240 && item.totalSize > 0
							? new StringBuffer().append(remaining / 3600).append(':')
									.append(remaining / 60 % 60).append(':')
									.append(remaining % 3600 % 60).toString()
							: null;
					texts[3] = item.fileName;
					long progress = 0L;
					// Progress width in pixels. Both sizes are shifted right by 2 first, and a
					// total that becomes 0 is forced to 1: width 200, 500 of 1000 bytes gives
					// 125*200/250 = 100.
					if (!finished && item.totalSize > 0) {
						int done = item.downloaded >> 2;
						int total = item.totalSize >> 2;
						if (total == 0) {
							total = 1;
						}
						progress = (long) w * done / total;
					}
					int background = colors[213];
					if (!finished) {
						g.setColor(colors[217]);
						g.fillRect(x, y, (int) progress, h);
					}
					g.setColor(background);
					g.fillRect(x + (int) progress, y, w - (int) progress, h);
					// The icon index is state+1, so states -1 through 3 map to icons 0 through 4.
					Image image = AppResources.iconImage(item.state + 1);
					if (image != null) {
						int iconWidth = image.getWidth() + 2;
						g.drawImage(image, x + 2, image.getHeight() > h ? y : y + (h - image.getHeight() >> 1), 20);
						x += iconWidth;
						w -= iconWidth;
					}
					// The status text's width plus 12 is kept free at the right, so the name does
					// not run over it.
					int statusWidth = StorageState.stringWidth(StorageState.fontId(g.getFont()), texts[0]);
					statusWidth += 12;
					g.setColor(colors[219]);
					g.drawText(texts[0], x, textY, w - 12, finished ? lineH : halfH, 3, 2);
					g.setColor(colors[219]);
					if (texts[3] != null) {
						String name = texts[3];
						int nameWidth = w - statusWidth - 4;
						String tail = "";
						// Names longer than 5 characters pass "..." plus their last 5 characters
						// to drawText as the tail.
						if (name.length() > 5) {
							tail = StorageState.concat("...", name.substring(name.length() - 5));
						}
						g.drawText(name, x + 4, textY, nameWidth, finished ? lineH : halfH, 1, 2, tail, true, 0);
					}
					if (item.state != 2) {
						g.drawText(texts[1], x + 4, y, w - 4, h, 1, 3);
						if (StorageState.notEmpty(texts[2])) {
							int sizeWidth = StorageState.stringWidth(StorageState.fontId(g.getFont()), texts[1]);
							g.drawText(texts[2], x + 4 + sizeWidth + 4, textY, w - sizeWidth - 11, lineH, 3, 3);
						}
					}
				}
			} catch (Exception _ex) {
			} finally {
				g.restore();
			}
			break;
		case 56: // '8'
			g.save();
			try {
				int x = LayoutNode.getHigh12(bytes, 1);
				int y = LayoutNode.getLow20(bytes, 1);
				int w = LayoutNode.getHigh12(bytes, 5);
				int h = LayoutNode.getLow20(bytes, 5);
				byte mode = ((byte[]) data)[0];
				int colors[] = AppResources.valueTable;
				g.setColor(colors[197]);
				g.drawLine(x, y, (x + w) - 1, y);
				g.fillGradient(colors, x, y + 1, w, h - 3, true, 198, 4);
				g.setColor(colors[202]);
				g.drawLine(x, (y + h) - 2, (x + w) - 1, (y + h) - 2);
				g.setColor(colors[203]);
				g.drawLine(x, (y + h) - 1, (x + w) - 1, (y + h) - 1);
				// Only modes 1 and 2 index these tables; any other value throws, and the catch
				// skips painting.
				Image image = AppResources.iconImage((new int[] { 5, 6 })[mode - 1]);
				int iconY = image.getHeight() > h ? y : y + (h - image
						.getHeight() >> 1);
				int textX = x + 4;
				g.drawImage(image, textX, iconY, 20);
				String title = StringTable.getString((new int[] { 541, 536 })[mode - 1]);
				// The counts come from finishedCount, which countFinished sets. They are accurate
				// only after a rebuild or a setState.
				int counts[] = new int[] { items.size() - finishedCount, finishedCount };
				// The unfinished header shows items.size() minus finishedCount and the finished
				// header shows finishedCount.
				title = title + "[" + counts[mode - 1] + "]";
				textX += image.getWidth() + 4;
				g.setColor(colors[196]);
				g.drawText(title, textX, y, w - (textX - x), h, 1, 2);
				// The arrow icon shows whether this header's section is the expanded one.
				g.drawImage(AppResources.iconImage(currentMode != mode ? 36 : 34), (x + w) - 4, y + (h >> 1), 10);
			} catch (Exception _ex) {
			} finally {
				g.restore();
			}
			break;
		case 60: // '<'
			AppContext.getInstance().getNaviManager().paintAd(g, page, bytes, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search of the shared list by id; returns null when no task has that id.
	 */
	private static final ItemInfo findItemById(int id) {
		int len = items.size();
		for (int i = 0; i < len; i++) {
			ItemInfo item = (ItemInfo) items.elementAt(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Choosing the expanded header collapses it (mode 0); choosing the other header expands that
	 * one. The list is then refreshed on a TaskThread.
	 */
	private void selectMode(int mode) {
		previousMode = currentMode;
		currentMode = (byte) (currentMode == mode ? 0 : mode);
		startTaskThread();
	}

	/**
	 * Event 2 expands the unfinished section.
	 */
	public final void onEvent(int event) {
		switch (event) {
		case 2: // '\002'
			selectMode(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps up a transfer. It releases the task, deletes the file when the task's flag 1 is set
	 * (removeItem sets this on running tasks), fills in an unknown size from the file once
	 * finished, and closes the file. A finished task is then opened (.uct), offered in dialog 74,
	 * or reported with its path in an alert. The finally block always saves the list and lets
	 * scheduleItem start the next queued tasks.
	 */
	public final synchronized void finishItem(ItemInfo item) {
		try {
			HttpTask.release(item);
			if ((item != null) && (item.task != null) && (StorageState.hasFlag(((HttpTask) item.task).flags, 1))) {
				FileBrowser.deleteFile(item.directory
						+ item.fileName);
			}
			if (item.task != null)
				item.task = null;
			// A size still negative at the end, that is, unknown from the server, is taken from
			// the finished file.
			if ((item != null) && (item.totalSize < 0) && (item.state == 2) && (item.file != null)) {
				item.totalSize = (int) item.file.length();
			}
			if (item.file != null) {
				item.file.close();
				item.file = null;
			}
			if (item.state == 2) {
				if (isUctFile(item)) {
					this.openFileItem(item);
				} else if ((Platform.hasContentHandler()) && ((AppResources.openMode == 2) || (AppResources.openMode == 0)
						&& (FileHandle.extension(item.fileName)).equals(".jar"))) {
					this.view.openDialog((byte) 74, (byte) 2, item);
				} else {
					super.view.showAlert(StringTable.getString(630) + "\n" + StringTable.getString(495) + " " + item.directory + item.fileName);
				}
			}
		} catch (Exception _ex) {
		} finally {
			saveItems(items, true);
			scheduleItem(null);
		}

		// After a finished task the view is marked done and the list is rebuilt on a TaskThread.
		if (item.state == 2) {
			this.view.setDownloadDone(true);
			startTaskThread();
		}
	}

	/**
	 * Rebuilds immediately with the unfinished section expanded.
	 */
	public final void requestRefresh() {
		refreshNow(1);
	}

	private final void startTaskThread() {
		new TaskThread(3, this).start();
	}

	/**
	 * Yields the thread, then rebuilds for the current section.
	 */
	public final void yieldRefresh() {
		Thread.yield();
		refreshNow(currentMode);
	}

	private final synchronized void refreshNow(int mode) {
		rebuild(mode);
	}

	/**
	 * Builds a fresh document each time, saves the list, rebuilds the menu for currentMode and
	 * swaps the document into the view.
	 */
	private final synchronized void rebuild(int mode) {
		Document doc = Document.createDocument();
		doc.setType(1);
		buildPage(doc, mode);
		saveItems(items, true);
		buildMenu();
		pageView.setDocument(doc);
		pageView.repaint();
	}

	/**
	 * The left soft key opens the options menu and the right one shows page 21; any other command
	 * goes to pageView.
	 */
	public final void onCommand(ActionCommand uis) {
		if (uis == this.leftCommand) {
			this.pageView.menuBox.open(this.pageView);
			this.pageView.repaint();
			return;
		}
		if (uis == this.rightCommand) {
			this.view.showPage((byte) 21);
			return;
		}
		this.pageView.dispatch(uis);
	}

	/**
	 * True only when something is focused and it is a task row whose id is still in the list.
	 */
	private boolean hasSelection() {
		Document page = this.pageView.getDocument();
		if (page.focusIndex == -1)
			return false;
		if (this.selectedItem() == null)
			return false;
		return true;
	}

	/**
	 * Returns the task under the cursor, or null when nothing is focused, the node is not a task
	 * row, or the id is no longer in the list.
	 */
	public final ItemInfo selectedItem() {
		Document page = this.pageView.getDocument();
		if (page.focusIndex == -1) {
			return null;
		}
		byte[] bytes = selectedPageBytes();
		if (!this.isTaskRowFocused()) {
			return null;
		}
		int itemid = ((int[]) resolveObject(bytes))[0];
		return findItemById(itemid);

	}

	/**
	 * Runs the action codes used by buildMenu and the row menus. Most cases first confirm that a
	 * task row is selected, since selectedItem returns null otherwise.
	 */
	public final void handleAction(byte action) {
		ItemInfo item;
		switch (action) {
		// Renaming is offered only for finished tasks. The box is titled with the directory and
		// allows at least 2048 characters; its rename command comes back through commandAction.
		case 3: // '\003'

			item = this.hasSelection() ? this.selectedItem() : null;
			if (item == null)
				break;

			if (item.state == 2) {
				String fileName = StorageState.nullToEmpty(item.fileName);
				int length = fileName.length();
				TextBox box = new TextBox(StorageState.nullToEmpty(item.directory), fileName, length > 2048 ? length : 2048, 0);
				box.addCommand(this.renameCommand);
				box.addCommand(this.view.optionCommand);
				box.addCommand(this.view.backCommand);
				box.setCommandListener(this);
				this.view.display.setCurrent(box);
			}
			break;

		// A read-only details form; URL and referer fields are left out when empty or starting
		// with "ext:".
		case 1: // '\001'
			if (this.selectedItem() == null) {
				break;
			}
			item = this.selectedItem();
			if (item != null) {
				Form form = new Form(StringTable.getString(534));
				if ((item.url != null) && (!item.url.startsWith("ext:"))) {
					form.append(new TextField("URL", item.url, item.url.length() > 1024 ? item.url
							.length()
							: 1024, 0));
				}
				if ((item.referer != null) && (!item.referer.startsWith("ext:"))) {
					form.append(new TextField("REF", item.referer, item.referer.length() > 1024 ? item.referer
							.length()
							: 1024, 0));
				}
				form.append(new TextField(StringTable.getString(495), item.directory
						+ item.fileName, 1024, 0));
				form.append(new TextField(StringTable.getString(535), StorageState
						.formatSize(item.totalSize), 1024, 0));
				form.append(new TextField(StringTable.getString(536), StorageState
						.formatSize(item.downloaded), 1024, 0));
				form.append(new TextField(StringTable.getString(538), StorageState
						.hasFlag(item.flags, 1) ? StringTable.getString(145)
						: StringTable.getString(146), 1024, 0));
				form.addCommand(this.view.backCommand);
				this.view.display.setCurrent(form);
				form.setCommandListener(this);
			}
			break;
		case 2: // '\002'
			view.showPage((byte) 44);
			break;
		case 10:
			if (hasSelection()) {
				item = this.selectedItem();
				// A confirmation is asked only for a running or queued task that has a transfer
				// object and lacks flag 1. Otherwise the cancel happens at once; when showConfirm
				// returns true, nothing is cancelled here.
				boolean confirm = (item.state == 0) || (item.state == -1) ? (item.task != null) : false;
				confirm &= !StorageState.hasFlag(item.flags, 1);
				if (confirm) {
					confirm &= (this.pageView.showConfirm((byte) -122, (byte) 10, null));
				}
				if (!confirm) {
					cancelSelected();
				}
			}
			break;
		case 11:
			if (!hasSelection()) {
				break;
			}
			try {
				item = this.selectedItem();
				// Precedence makes this (item != null && state 1) || state 3.
				if ((item != null) && (item.state == 1) || item.state == 3) {
					// Marks the task as queued; scheduleItem starts it only if fewer than two
					// tasks are running.
					this.setState(item, (byte) -1);
					this.scheduleItem(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 13:
			// Deletion works only on the list document built by buildPage, recognised by its
			// "ext:dws" url.
			if ("ext:dws".equals(this.pageView.getDocument().url) && hasSelection()) {
				if (this.selectedItem() != null) {
					showList(deleteCommand);
				}
			}
			break;
		// Prompts to delete all finished tasks.
		case 14:
			showList(deleteAllCommand);
			break;
		case 16:
			view.showPage((byte) 106);
			break;
		case 17:
			this.retryAll();
			break;
		case 18:
			this.cancelAll();
			break;
		case 32:
			if (hasSelection()) {
				this.retryItem();
			}
			break;
		case 33:
			if (!hasSelection()) {
				break;
			}
			item = this.selectedItem();
			if (item == null) {
				break;
			}
			// Running and queued tasks cannot be reopened in the browser.
			if (item.state == 0 || item.state == -1) {
				break;
			}
			if (!StorageState.isEmpty(item.url)) {
				super.view.openUrl(item.url);
			}
			break;
		case 34:
			openFileItem(selectedItem());
			break;
		case 50:
			pageView.openPanel(8);
			break;
		case 61:
			selectMode(2);
			break;
		case 62:
			selectMode(1);
			break;
		case 63:
			try {
				item = selectedItem();

				String[] names = new String[] { "resource_title",
						"resource_url", "x_back" };
				String[] values = new String[] { item.fileName, item.url, "" };

				// Posts the task's file name and URL as form fields to
				// NaviManager.safeServerUrls[3] and shows the reply in a new page window. A
				// missing selection throws, and the catch ignores it.
				Object[] attr = ResourceResolver.buildPost(
						NaviManager.safeServerUrls[3], 1, 0,
						"UTF-8", null, 0, 0, names, values,
						null, null, null);
				Document doc = ResourceResolver.createDocument(0);
				view.openPage((byte) 3, doc, (byte) 4);
				Object[] request = ResourceResolver.buildSimpleTarget(
						view.currentWindow(), 3, doc);

				view.startRequest(attr, request);
			} catch (Exception e) {
			}
			break;
		case 99:
			view.goBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the lcdui screens this page opens. Back returns to the main view; both delete
	 * commands read the single checkbox of showList's list to decide whether files are deleted
	 * too; rename checks the new name and runs the file rename on a TaskThread. Any other command
	 * goes to the view.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.view.backCommand) {
			this.view.display.setCurrent(this.view);
			this.view.resume();
			return;
		}
		if (command == this.deleteCommand) {
			List list = (List) displayable;
			boolean selection[] = new boolean[1];
			list.getSelectedFlags(selection);
			this.view.display.setCurrent(this.view);
			this.view.resume();
			// The list has one option; when it is checked the file on disk is deleted along with
			// the task.
			boolean deleteFile = selection[0];
			removeItem(this.selectedItem(), deleteFile);
			this.startTaskThread();
			return;
		}
		if (command == this.deleteAllCommand) {
			List list = (List) displayable;
			boolean selection[] = new boolean[1];
			list.getSelectedFlags(selection);
			this.view.display.setCurrent(this.view);
			this.view.resume();
			boolean deleteFiles = selection[0];
			// Walks backwards, so removing an element does not shift the indexes still to be
			// visited.
			for (int i = items.size() - 1; i >= 0; i--) {
				ItemInfo item = (ItemInfo) items.elementAt(i);
				if (item.state == 2) {
					removeItem(item, deleteFiles);
				}
			}
			// Clears the store under AppResources.keys[4] after the finished tasks are gone.
			AppResources.clearStore(AppResources.keys[4]);
			startTaskThread();
			return;
		}
		if (command == this.renameCommand) {
			String fileName = ((TextBox) displayable).getString();
			// An empty name shows the failure message and leaves the text box on screen.
			if (StorageState.isEmpty(fileName)) {
				this.view.showFailure();
				return;
			}
			this.view.resume();
			ItemInfo item = this.selectedItem();
			String oldPath = item.directory
					+ item.fileName;
			// The old path is captured now, before fileRenameCallBack runs on the other thread.
			this.renameArgs = new Object[] { item, fileName, oldPath };
			new TaskThread(4, this).start();
			this.view.display.setCurrent(this.view);
			return;
		}
		this.view.commandAction(command, displayable);
	}

	/**
	 * Runs on the thread started by commandAction. It renames the file from the saved old path and
	 * updates the task only when FileBrowser reports success.
	 */
	public final void fileRenameCallBack() {
		ItemInfo item = (ItemInfo) ((Object[]) this.renameArgs)[0];
		String fileName = (String) ((Object[]) this.renameArgs)[1];
		if (FileBrowser.renameFile((String) ((Object[]) this.renameArgs)[2], fileName)) {
			item.fileName = fileName;
			startTaskThread();
			return;
		}
		this.view.showFailure();
	}

	/**
	 * Shows a list with one option whose checked state commandAction reads when the given command
	 * comes back.
	 */
	private void showList(Command command) {
		List list = new List(StringTable.getString(69), 2);
		list.append(StringTable.getString(531), null);
		list.addCommand(command);
		list.addCommand(this.view.backCommand);
		list.setCommandListener(this);
		this.view.display.setCurrent(list);
	}

	// removes the task; when deleteFile is set its file is deleted as well
	private void removeItem(ItemInfo item, boolean deleteFile) {
		// Null tasks are ignored, which covers the case where the selection is gone.
		if (item == null)
			return;
		if (deleteFile) {
			// A running task's file cannot be deleted yet. Setting task flag 1 makes finishItem
			// delete it once the transfer releases; other tasks have their file deleted right
			// away.
			if (item.state == 0) {
				((HttpTask) item.task).flags = 1;
			} else {
				FileBrowser.deleteFile(item.directory + item.fileName);
			}
		}
		// Saves the focus index so the next buildPage puts the cursor back at the same position.
		savedFocus = this.pageView.getDocument().focusIndex;
		// Running tasks are cancelled first, through the current selection.
		if (item.state == 0) {
			cancelSelected();
		}
		items.removeElement(item);
		this.pageView.getDocument().nodeCache.select(
				this.pageView.getDocument().currentNode, -1, 2);
	}

	/**
	 * Restarts the selected task from zero. Running or queued tasks are left alone. A task in
	 * state 1, 2 or 3 is set to queued and handed to scheduleItem; a finished one is also moved to
	 * the end of the list and the list is rebuilt. Other states are checked again up to five
	 * times, 200 ms apart.
	 */
	private void retryItem() {
		try {
			ItemInfo item = this.selectedItem();
			if (item == null || item.state == 0 || item.state == -1) {
				return;
			}
			for (int i = 0; i++ < 5;) {
				if (item != null) {
					int state = item.state;
					if ((state == 1)
							|| (state == 2) || (state == 3)) {
						item.downloaded = 0;
						if (state == 2) {
							setState(item, (byte) -1);
							items.removeElement(item);
							items.addElement(item);
							this.refreshNow(1);
						} else {
							setState(item, (byte) -1);
						}
						this.scheduleItem(item);
						this.notifyChanged();
						return;
					}
				}
				StorageState.sleep(200L);
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Cancels whichever task is selected.
	 */
	private void cancelSelected() {
		this.cancelItem(this.selectedItem());
	}

	/**
	 * A running task has its file closed and its transfer cancelled. A queued task is set back to
	 * state 1, so scheduleItem will not start it.
	 */
	private void cancelItem(ItemInfo item) {
		if (item != null) {
			if (item.state == 0) {
				try {
					if ((item.file != null) && (!item.file.isClosed())) {
						item.file.close();
						item.file = null;
					}
					if (item.task != null)
						((HttpTask) item.task).cancel();
				} catch (Exception _ex) {
				}
			}
			if (item.state == -1) {
				setState(item, (byte) 1);
			}
		}
	}

	/**
	 * Cancels every task with cancelItem, then repaints once.
	 */
	private void cancelAll() {
		for (int i = 0; i < items.size(); i++) {
			this.cancelItem((ItemInfo) items.elementAt(i));
		}
		this.notifyChanged();
	}

	/**
	 * Queues every task in state 1 or 3 and tries to start each one, pausing 200 ms between them;
	 * scheduleItem still allows at most two running.
	 */
	private void retryAll() {
		for (int i = 0; i < items.size(); i++) {
			ItemInfo item = (ItemInfo) items.elementAt(i);
			if (item.state == 1 || item.state == 3) {
				item.state = -1;
				this.scheduleItem(item);
				StorageState.sleep(200L);
			}
		}
		this.notifyChanged();
	}

	/**
	 * Adds a new queued-by-default task (state as set by ItemInfo) from a request array. Positions
	 * 0 to 3 are url, referer, extra and name hint; 4 is searched for ":lnk"; 5, 6 and 7 are
	 * method, body and headers. The target file is created if missing. The list is neither saved
	 * nor scheduled here; startQueued does that.
	 */
	public static void addItem(String request[], String directory, Object source) {
		ItemInfo item = new ItemInfo();
		// Pre-increment, so ids start at 1 after a reset.
		item.id = ++lastItemId;
		item.url = StorageState.nullToEmpty(
				request[0]);
		item.referer = StorageState.nullToEmpty(
				request[1]);
		item.extra = StorageState.nullToEmpty(
				request[2]);
		item.nameHint = StorageState.nullToEmpty(
				request[3]);
		// uniqueName gets the item and may set item.file and item.directory. directory is overwritten
		// with directory just below.
		item.fileName = FileHandle.uniqueName(directory, item.nameHint,
				true, false, item);
		// uniqueName may already have opened the file; otherwise it is opened from directory and
		// name.
		if (item.file == null) {
			item.file = FileHandle.open(item.directory
					+ item.fileName, 3);
		}
		// A fresh file starts the download count at zero; an existing file keeps it.
		if (!item.file.exists()) {
			item.file.create();
			item.downloaded = 0;
		}
		item.file.close();
		item.file = null;
		item.directory = StorageState
				.nullToEmpty(directory);
		// Flags 2, 4 and 8 mark a ":lnk" request, an ExternalLink source and a POST body.
		if (request[4] != null && request[4].indexOf(":lnk") != -1) {
			item.flags = (byte) StorageState.setFlag(item.flags, 2);
		}
		if (source instanceof ExternalLink) {
			item.flags = (byte) StorageState.setFlag(item.flags, 4);
		}
		if ((StorageState.notEmpty(request[5])) && (StorageState.textEquals(request[5], "post"))
				&& (StorageState.notEmpty(request[6]))) {
			item.flags = (byte) StorageState.setFlag(item.flags, 8);
			item.postData = StorageState.charsToBytes(request[6].toCharArray());
			String header = request[7];
			if (StorageState.notEmpty(header)) {
				// Takes the content type from the raw headers: "Content-Type: text/plain\r\nX: y"
				// gives "text/plain", and with no CRLF after it the rest of the string is used.
				String key = "content-type:";
				int start = header.toLowerCase().indexOf(key);
				if (start != -1) {
					start += key.length();
					int end = header.toLowerCase().indexOf("\r\n", start);
					item.contentType = header.substring(start,
							end > start ? end : header.length()).trim();
				}
			}
		}
		items.addElement(item);
	}

	/**
	 * Saves the list, starts queued tasks up to the limit and rebuilds the unfinished section; it
	 * is meant to run after addItem.
	 */
	public final void startQueued() {
		saveItems(items, true);
		scheduleItem(null);
		refreshNow(1);
	}

	/**
	 * Starts one transfer unless the task is already running. The file is created when missing,
	 * which also resets the count, and an HttpTask bound to this page and the task is started.
	 */
	private void startDownload(ItemInfo item) {
		if (item.state == 0) {
			return;
		}
		if (item.file == null) {
			item.file = FileHandle.open(item.directory + item.fileName, 3);
		}
		if (!item.file.exists()) {
			item.file.create();
			item.downloaded = 0;
		}
		HttpTask task = new HttpTask(
				view, this.pageView, this, item);
		item.task = task;
		task.start();
	}

	/**
	 * Copies a response body into the task's file, updating downloaded and sessionBytes for each
	 * read. The buffer size adapts to the speed measured on the first read, and speed and time
	 * left are recalculated about every 300 ms. Any Throwable is rethrown unchanged through
	 * rethrow.
	 */
	public final void copyStream(InputStream inputstream,
			OutputStream outputstream, ItemInfo item,
			HttpTask task) {
		try {
			byte buffer[] = null;
			long readStart = 0L;
			// Negation keeps 0 at 0 and turns a positive level negative, so the loop below picks a
			// new buffer for this transfer.
			bufferLevel = (byte) (-bufferLevel);
			long windowStart = System.currentTimeMillis();
			int chunk = 0;
			long now = 0L;
			boolean isAdvSpeed = true;
			while (true) {
				// pick the buffer size from the speed measured on the first read
				// (a transfer whose shared level another one turned positive has no buffer yet)
				if (bufferLevel <= 0 || buffer == null) {
					try {
						// Level 0 or -2 gets 64 KB and level -3 gets 128 KB; after negation the
						// level is positive, so no further allocation happens.
						if (bufferLevel != -2 && bufferLevel != 0) {
							if (bufferLevel == -3) {
								buffer = new byte[131072];
								bufferLevel = (byte) (-bufferLevel);
							}
						} else {
							buffer = new byte[65536];
							bufferLevel = (byte) (-bufferLevel);
						}
					} catch (Throwable t) {
					}
					// A failed allocation or level -1 falls back to 4 KB with level 1.
					if ((buffer == null) || (bufferLevel == -1)) {
						buffer = new byte[4096];
						bufferLevel = 1;
					}
					readStart = System.currentTimeMillis();
				}
				int read;
				if ((read = inputstream.read(buffer)) == -1 || !task.isRunning()) {
					break;
				}
				// Only the first read at level 0 measures speed. For example, 65536 bytes in 1000
				// ms gives 65, so level -3 and a 128 KB buffer from the next loop on.
				if (bufferLevel == 0) {
					readStart = Math.max(System.currentTimeMillis() - readStart, 1L);
					int speed = (int) (read / readStart);
					if (speed < 33) {
						bufferLevel = -1;
					} else if (speed < 65) {
						bufferLevel = -2;
					} else {
						bufferLevel = -3;
					}
				}
				outputstream.write(buffer, 0, read);
				item.downloaded += read;
				item.sessionBytes += read;
				chunk += read;
				now = System.currentTimeMillis();
				long elapse;
				// Each window longer than 300 ms sets speed to bytes per millisecond in that
				// window.
				if ((elapse = now - windowStart) > 300L) {
					item.speed = chunk / (int) elapse;
					windowStart += elapse;
					chunk = 0;
					if ((item.totalSize > 0) && (item.downloaded > 0) && (item.speed > 0)) {
						// Seconds left = bytes left / (speed*1000): 2,000,000 bytes at speed 50 is
						// 40 seconds.
						item.remainingSeconds = (item.totalSize - item.downloaded) / (item.speed * 1000);
					}
					int average = (int) (item.sessionBytes / (now - item.startTime));
					// A window speed below the session average, or more than average plus twice
					// the buffer size in KB above it (128 for 64 KB), is replaced by the average.
					if ((item.speed < average) || (item.speed > average + ((buffer.length << 1) >> 10))) {
						item.speed = average;
					}
					notifyChanged();
					isAdvSpeed = false;
				}
			}
			// When no window completed, the speed is set once from the whole session.
			if (isAdvSpeed) {
				item.speed = (int) (item.sessionBytes / (now - item.startTime));
				notifyChanged();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final void notifyChanged() {
		// Repaints only while the view's screenState is 0; the changeCount bump marks the document
		// as changed before the synchronous repaint.
		if (this.view.screenState == 0 && this.pageView != null) {
			this.pageView.getDocument().changeCount++;
			this.pageView.repaint();
			this.pageView.serviceRepaints();
		}
	}

	/**
	 * Refills the options menu for currentMode. Each entry's byte is a handleAction code, and
	 * TreeNode results group sub-entries. Every mode ends with code 99, which goes back.
	 */
	private final void buildMenu() {
		if (menu == null) {
			menu = new UiTimer(10, -122, this.view);
		} else {
			menu.dispose();
		}
		switch (currentMode) {
		case 0:
			menu.addItem(StringTable.getString(4), (byte) 50, null);
			menu.addItem(StringTable.getString(540), (byte) 16, null);
			menu.addItem(StringTable.getString(342), (byte) 2, null);
			break;
		case 1:
			TreeNode downloads = menu.addItem(StringTable.getString(344), (byte) 0, null);
			menu.addItem(StringTable.getString(525), (byte) 10, downloads);
			menu.addItem(StringTable.getString(526), (byte) 11, downloads);
			TreeNode more = menu.addItem(StringTable.getString(527), (byte) 0, downloads);
			menu.addItem(StringTable.getString(544), (byte) 32, more);
			menu.addItem(StringTable.getString(237), (byte) 33, more);
			menu.addItem(StringTable.getString(540), (byte) 16, downloads);
			menu.addItem(StringTable.getString(542), (byte) 17, downloads);
			menu.addItem(StringTable.getString(543), (byte) 18, downloads);
			menu.addItem(StringTable.getString(528), (byte) 13, null);
			menu.addItem(StringTable.getString(342), (byte) 2, null);
			menu.addItem(StringTable.getString(534), (byte) 1, null);
			break;
		case 2:
			if (Platform.hasContentHandler()) {
				menu.addItem(StringTable.getString(548), (byte) 34, null);
			} else {
				menu.addItem(StringTable.getString(117), (byte) 34, null);
			}
			menu.addItem(StringTable.getString(481), (byte) 3, null);
			menu.addItem(StringTable.getString(528), (byte) 13, null);
			TreeNode finishedMore = menu.addItem(StringTable.getString(527), (byte) 0, null);
			menu.addItem(StringTable.getString(544), (byte) 32, finishedMore);
			menu.addItem(StringTable.getString(237), (byte) 33, finishedMore);
			menu.addItem(StringTable.getString(534), (byte) 1, null);
			menu.addItem(StringTable.getString(342), (byte) 2, null);
			menu.addItem(StringTable.getString(19), (byte) 14, null);
			break;
		default:
			break;
		}
		menu.addItem(StringTable.getString(524), (byte) 99, null);
	}

	/**
	 * Reads the total after "/": "bytes 0-99/1000" gives 1000. Null gives 0, while a missing or
	 * trailing slash or a non-number such as "*" gives -1.
	 */
	public static long parseTotalSize(String range) {
		if (range == null) {
			return 0L;
		}
		long total;
		try {
			int slash = range.indexOf('/');
			total = (slash != -1) && (slash != range.length() - 1) ? Long.parseLong(range.substring(slash + 1,
							range.length()))
					: -1L;
		} catch (Exception _ex) {
			total = -1L;
		}
		return total;
	}

	/**
	 * Returns the filename of an attachment header with one pair of surrounding quotes removed:
	 * attachment; filename="a.zip" gives a.zip. It returns "" for an empty header and null when
	 * "attachment" or "filename=" is absent; text after the name, such as further parameters, is
	 * kept.
	 */
	public static String parseAttachmentName(String header) {
		if (StorageState.isEmpty(header)) {
			return "";
		}
		String name = null;
		String lower = header.toLowerCase();
		int index = -1;
		if (lower.indexOf("attachment") != -1) {
			if ((index = lower.indexOf("filename=")) != -1) {
				String value = header.substring(index + 9, header.length());
				StringBuffer buffer = new StringBuffer(value.trim());
				if (buffer.charAt(0) == '"' || buffer.charAt(0) == '\'') {
					buffer.deleteCharAt(0);
				}
				if (buffer.charAt(buffer.length() - 1) == '"'
						|| buffer.charAt(buffer.length() - 1) == '\'') {
					buffer.deleteCharAt(buffer.length() - 1);
				}
				name = buffer.toString();
				buffer.setLength(0);
			}
		}
		return name;
	}

	public static void renameItem(ItemInfo item, String newName) {
		if (item == null || (item.fileName.equals(newName))) {
			return;
		}
		int attempt = 0;
		// Two attempts; after a failure the code deletes newName before trying again.
		while (++attempt <= 2) {
			try {
				String name;
				// A generated name starting with "unknow_file_" abandons the rename and leaves the
				// task unchanged.
				if ((name = FileHandle
						.uniqueName(item.directory, newName, false, true, null)).startsWith("unknow_file_")) {
					return;
				}
				if (item.file != null) {
					item.file.rename(name);
				}
				item.fileName = name;

				if (!item.file.exists()) {
					item.file.create();
				}
				return;
			} catch (Exception e) {
				FileHandle.delete(newName);
			}
		}
	}

	/**
	 * True when any task is in state 0, the state scheduleItem counts as running.
	 */
	public static boolean hasRunning() {
		for (int index = 0; index < items.size(); index++) {
			if (((ItemInfo) items.elementAt(index)).state == 0) {
				return true;
			}
		}
		return false;
	}

	public final String prepareUpload(String path) {
		if ((path != null) && (path.length() > 0)) {
			this.uploadPending = 1;
		}
		String session = Long.toString(System.currentTimeMillis())
				+ this.uploadFiles.size();
		this.uploadFiles.addElement(new String[] { session, path });
		StringBuffer stringbuffer = new StringBuffer(20);
		stringbuffer.append("file|upload://");
		stringbuffer.append(uploadSn).append(':');
		stringbuffer.append(session).append(':');
		stringbuffer.append('0');
		return stringbuffer.toString();
	}

	public final void saveData(String path, String filename, byte[] data) {
		FileHandle fc = null;
		OutputStream os = null;
		try {
			String full = path + filename;
			fc = FileHandle.open(full, 3);
			// Writes only to a file that does not yet exist; an existing name gets message 499 and
			// is left as is.
			if (!fc.exists()) {
				fc.create();
				os = fc.openOutputStream();
				os.write(data);
				os.close();
				fc.close();
				super.view.showMessage(StringTable.getString(82));
				super.view.refresh();
			} else {
				super.view.showMessage(StringTable.getString(499));
			}
		} catch (Exception e) {
			super.view.showSaveError();
		} finally {
			StorageState.closeOutput(os);
			try {
				if (fc != null && !fc.isClosed())
					fc.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves a document with Document.save into a new file through a BlockOutputStream. The name is
	 * trimmed first, an existing file is not overwritten, and every stream and the file are closed
	 * in reverse order.
	 */
	public final void saveStream(String path, String filename, Document source) {
		FileHandle file = null;
		OutputStream os = null;
		DataOutputStream dos = null;
		BlockOutputStream bos = null;

		try {
			String full = path + filename.trim();
			file = FileHandle.open(full, 3);
			if (!file.exists()) {
				file.create();
				super.view.refresh();
				os = file.openOutputStream();
				bos = new BlockOutputStream(os);
				dos = new DataOutputStream(bos);
				source.save(dos);// 写入
				// finish is called before the streams are closed, in the finally block.
				bos.finish();
				super.view.showMessage(StringTable.getString(521));
			} else {
				super.view.showMessage(StringTable.getString(499));
			}
		} catch (Exception e) {
			super.view.showSaveError();
		} finally {
			try {
				if (dos != null)
					dos.close();
			} catch (IOException e) {
			}
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
			}
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
			try {
				if (file != null)
					file.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets a task's state and repaints. A task that finishes moves to the end of the list, and the
	 * oldest finished tasks (those nearest the front) are removed until at most 50 remain.
	 */
	public final void setState(ItemInfo item, byte state) {
		item.state = state;
		if (item.state == 2) {
			items.removeElement(item);
			items.addElement(item);
			// keep at most 50 finished tasks
			int count = countFinished();
			// index-- after a removal rechecks the element that shifted into the same position;
			// with 51 finished tasks, only the first one in the list is dropped.
			for (int index = 0; count > 50 && index < items.size(); index++) {
				if (((ItemInfo) items.elementAt(index)).state == 2) {
					items.removeElementAt(index);
					count--;
					index--;
				}
			}
		}
		this.notifyChanged();
	}

	/**
	 * Allows at most two running (state 0) tasks. The scan counts running tasks and records the
	 * indexes of up to two queued (state -1) tasks, returning as soon as two running are seen. A
	 * given task is started only if it is queued. With null, free slots are filled from the
	 * recorded indexes, and a start that throws marks the task state 3.
	 */
	private synchronized void scheduleItem(ItemInfo currentItem) {
		int runningCount = 0;
		int[] max = new int[2];
		for (int i = 0; i < 2; i++) {
			max[i] = -1;
		}

		int maxIndex = 0;
		ItemInfo currentTask = null;
		for (int index = 0; index < items.size(); index++) {
			currentTask = (ItemInfo) items.elementAt(index);
			if (currentTask.state == 0) {
				runningCount++;
			} else if (currentTask.state == -1 && maxIndex < 2) {
				max[maxIndex++] = index;
			}
			if (runningCount >= 2) {
				return;
			}
		}
		if (currentItem != null) {
			if (currentItem.state == -1) {
				try {
					startDownload(currentItem);
				} catch (Exception _ex) {
					currentItem.state = 3;
				}
				return;
			}
		} else {
			// With one task running and queued tasks at indexes 4 and 7, only index 4 is started,
			// since 2-1 = 1 slot is free.
			for (int i = 0; i < 2 - runningCount; i++) {
				try {
					if (max[i] >= 0 && (currentTask = (ItemInfo) items.elementAt(max[i])).state == -1) {
						startDownload((ItemInfo) items.elementAt(max[i]));
					}
				} catch (Exception ex) {
					currentTask.state = 3;
				}
				currentTask = null;
			}
		}
	}

	/**
	 * Empty string for null, otherwise the task's file name.
	 */
	public final static String nameOf(ItemInfo fileItem) {
		if (fileItem == null) {
			return "";
		}
		return fileItem.fileName;
	}

	/**
	 * File name of the selected task, or "" when none is selected.
	 */
	public final String currentName() {
		ItemInfo currentItem = this.selectedItem();
		if (currentItem == null) {
			return "";
		}
		return currentItem.fileName;
	}

	/**
	 * Falls back to the selection when given null; false when neither exists.
	 */
	public final boolean isUctFile(ItemInfo fileItem) {
		if (fileItem == null) {
			fileItem = selectedItem();
		}

		if (fileItem == null) {
			return false;
		}

		return isUct(fileItem.fileName);

	}

	/**
	 * @return true if the name ends with the .uct extension
	 */
	private static boolean isUct(String s) {
		// Compares the extension without regard to case, so ".UCT" also matches.
		if (s == null) {
			return false;
		}

		String fileNamePostfix = FileHandle.extension(s);
		if (StorageState.notEmpty(fileNamePostfix)
				&& fileNamePostfix.toLowerCase().equals(".uct")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a whole file into an array, returning null when opening or reading fails.
	 */
	public static byte[] readFileBytes(String src) {
		FileHandle file = null;
		InputStream is = null;
		byte[] data = null;
		try {
			file = FileHandle.open(src, 3);
			is = file.openInputStream();
			data = StorageState.readAll(is, -1, 2048);
		} catch (Exception e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	/**
	 * Opens a task's file by its full path.
	 */
	public final void openFileItem(final ItemInfo item) {
		if (item == null) {
			return;
		}
		openContent((item.directory + item.fileName), null);
	}

	/**
	 * Opens a local file by its extension. A .uct file is added as a theme and opened as a stored
	 * page when addTheme returns an id of 0 or more. A .uhtml file opens in the browser. Anything
	 * else goes to the content handler, externally when the platform prefers that. The
	 * FileBrowser, when given, remembers its path before the browser takes over.
	 */
	public final void openContent(String path, FileBrowser fb) {

		if (StorageState.isEmpty(path)) {
			return;
		}
		if (isUct(path)) {
			int pageId;
			if (path != null && (pageId = AppResources.addTheme(readFileBytes(path), path)) >= 0) {
				// The file manager closes, as for a saved page, so the theme page shows in a page window.
				if (fb != null) {
					fb.rememberPath();
				}
				super.view.openStoredPage(pageId);
			}
			return;
		}
		// The .uhtml check is case-sensitive, unlike the .uct check.
		if (FileHandle.extension(path).equals(".uhtml")) {
			if (fb != null) {
				fb.rememberPath();
			}
			view.openLocalFile(path);
			return;
		}
		if (Platform.hasContentHandler()) {
			if (Platform.prefersExternalOpen()) {
				ZUCContentHandler.openExternally(path);
				return;
			}
			if (Platform.canPlatformOpen()) {
				ZUCContentHandler.open(path);
			}
		}
	}

	/**
	 * True when the focused node's type byte is 55, the task row type.
	 */
	public final boolean isTaskRowFocused() {
		byte[] bytes = selectedPageBytes();
		return (bytes != null) ? (bytes[0] == 55) : false;
	}

	public static boolean hasItemOfType(int type) {
		for (int i = 0; i < items.size(); i++) {
			ItemInfo item;
			// Type 1 asks about unfinished tasks and type 2 about finished ones; any other type
			// returns false.
			if ((item = (ItemInfo) items.elementAt(i)) != null && type == 1 && item.state != 2
					|| type == 2 && item.state == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Start values for every static field; the static initialiser calls it, and it must run again
	 * after clears before the list is used.
	 */
	public static void cinitclone() {
		items = new Vector();
		uploadChunkSize = 1000;
		currentMode = 1;
		finishedCount = 0;
		uploadSn = null;
		uploadPath = null;
		uploadHost = null;
		lastItemId = 0;
		downloadFolder = "/";
		savedPageFolder = "/";
	}

	/**
	 * Resets every static field to null or zero; items is null afterwards, so the list methods
	 * fail until cinitclone runs.
	 */
	public static void clears() {
		items = null;
		uploadChunkSize = 0;
		currentMode = 0;
		finishedCount = 0;
		uploadSn = null;
		uploadPath = null;
		uploadHost = null;
		lastItemId = 0;
		downloadFolder = null;
		savedPageFolder = null;
	}

	// lets checked exceptions from the stream pass through undeclared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets the original Throwable go out unchanged, and the
		// RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}

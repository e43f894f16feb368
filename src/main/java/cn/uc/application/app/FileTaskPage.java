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
	public static Vector items;

	private Vector uploadFiles = new Vector();

	private Document inode = null;

	private HttpTask orequest = null;

	private byte uploadPending = 0;

	private byte[] boundaryBytes = null;

	public static int uploadChunkSize;

	private UiTimer[] itemMenus = null;

	private Object renameArgs = null;

	private static byte currentMode;

	private byte previousMode = 0;

	private static short finishedCount;

	private final Command deleteCommand = new Command(StringTable.getString(145), Command.OK, 1);

	private final Command deleteAllCommand = new Command(StringTable.getString(145), Command.OK, 1);

	private final Command renameCommand = new Command(StringTable.getString(145), Command.OK, 1);

	// read buffer level; negated at the start of a transfer so a new buffer is chosen
	public byte bufferLevel = 0;

	private static String uploadSn;

	private static String uploadPath;

	private static String uploadHost;

	private static int lastItemId;

	public static String pathSeparator;

	public static String fileSeparator;

	static {
		Static.regClass(10);
		cinitclone();
	}

	public FileTaskPage(AppContext d1, Document k_) {
		super(d1, null);
		if (HttpTask.uploadConfig != null && HttpTask.uploadConfig.length() != 0) {
			// The config is split on '|'. Field 1 is the sn, and field 2 is "host,port,path".
			// Fewer fields throw here.
			String[] as = StorageState.split(HttpTask.uploadConfig, "|");
			uploadSn = as[1];
			String[] as1 = StorageState.split(as[2], ",");
			String host = as1[0];
			String port = as1[1];
			uploadPath = as1[2];
			uploadHost = host + ":" + port;
		}
		this.inode = k_;
		if ((this.inode != null) && (!this.inode.isLoading()) && (!this.inode.isFailed())) {
			int j1 = this.inode.focusIndex;
			byte[] abyte0 = Document.nodeBytesAt(this.inode.focusNode, j1);
			// The listener is attached only when the focused element's data exists and its type is
			// not 14.
			if ((abyte0 != null) && (abyte0[0] != 14)) {
				this.inode.nodeCache.setListener(this);
			}
		}
	}

	public final boolean java() {
		// The value is true only after prepareUpload got a non-empty path.
		if (this.uploadPending == 1) {
			return true;
		}
		return false;
	}

	public final void nativecall(HttpTask c_2, Document k_) {
		this.orequest = c_2;
		if (!this.orequest.isRunning()) {
			return;
		}
		int i1 = this.uploadFiles.size();
		this.boundaryBytes = buildBoundary();
		// Each entry of uploadFiles is {session id, path}. Entries with a null path are skipped.
		for (int j1 = 0; j1 < i1 && this.orequest.isRunning(); j1++) {
			String s = ((String[]) this.uploadFiles.elementAt(j1))[0];
			String s1 = ((String[]) this.uploadFiles.elementAt(j1))[1];
			if (s1 == null) {
				continue;
			}
			boolean flag = false;
			int sent = 0;
			int seq = 0;
			boolean flag2 = false;
			FileHandle f2 = null;
			InputStream inputstream = null;
			ByteArrayInputStream bytearrayinputstream = null;
			byte abyte0[] = null;
			String path = s1;
			StringBuffer stringbuffer = new StringBuffer(StringTable.getString(95));
			long o2 = 0L;
			boolean flag3 = s1.startsWith("photo://UC_Photo_");
			try {
				while (!flag && this.orequest.isRunning()) {
					// The chunk budget excludes one boundary, because every chunk starts with, or
					// is followed by, a boundary.
					int j3 = uploadChunkSize - this.boundaryBytes.length;
					byte abyte1[] = null;
					try {
						if (flag3) {
							if (inputstream == null) {
								path = s1.substring(8);
								if (k_ != null && k_.photos != null) {
									// The photo number between the prefix and ".png" indexes the
									// page's image list. A name without ".png" throws here and the
									// file is abandoned through the catch below.
									int j4 = Integer.parseInt(s1.substring(
											"photo://UC_Photo_".length(), s1
													.indexOf(".png")));
									abyte0 = (byte[]) k_.photos.elementAt(j4);
								}
								if (abyte0 != null) {
									bytearrayinputstream = new ByteArrayInputStream(
											abyte0);
									inputstream = new DataInputStream(
											bytearrayinputstream);
								}
							}
						} else {
							if (f2 == null) {
								f2 = FileHandle.open(path, 3);
							}
							if (inputstream == null) {
								inputstream = f2.openInputStream();
							}
						}
						if (!flag2) {
							// 第一次运行
							String s3 = path.substring(path.lastIndexOf('/') + 1, path
									.length());
							ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream = new DataOutputStream(
									bytearrayoutputstream);
							dataoutputstream.writeByte(1);
							dataoutputstream.writeUTF("filename");
							dataoutputstream.writeUTF(s3);
							byte abyte2[] = bytearrayoutputstream.toByteArray();
							dataoutputstream.close();
							bytearrayoutputstream.close();
							byte abyte3[] = abyte2;
							bytearrayoutputstream = new ByteArrayOutputStream();
							dataoutputstream = new DataOutputStream(
									bytearrayoutputstream);
							// The length prefix counts its own two bytes. The header block is
							// [len][type byte 1]["filename"][name] in DataOutputStream UTF form.
							dataoutputstream.writeShort(abyte3.length + 2);
							dataoutputstream.write(abyte3);
							byte abyte4[] = bytearrayoutputstream.toByteArray();
							dataoutputstream.close();
							bytearrayoutputstream.close();
							byte abyte5[] = abyte4;
							// On the first chunk the payload budget shrinks by the header block
							// and one more boundary. Example: chunk size 1000, boundary 20, header
							// 14 gives 1000-20-34 = 946 file bytes.
							j3 -= abyte5.length + this.boundaryBytes.length;
							abyte1 = StorageState.concat(this.boundaryBytes, abyte5);
							flag2 = true;
						}
						if (!this.orequest.isRunning()) {
							break;
						}
						byte abyte6[] = readChunk(abyte1, inputstream, j3);
						if (abyte6 != null) {
							sent += abyte6.length - (abyte1 != null ? abyte1.length : 0);
							// Because of operator precedence this reads (photo && nonNull & sent <
							// length) || (file && sent < size). The file still has bytes left
							// while that holds, otherwise this is the last chunk.
							if (flag3
									&& (abyte0 != null ? true : false)
									& (sent < abyte0.length)
									|| (f2 != null) && (sent < f2.length())) {
								flag = false;
							} else {
								flag = true;
								// The last chunk is closed by a trailing boundary, so the request
								// with end=1 carries the terminator.
								abyte6 = StorageState.concat(abyte6, this.boundaryBytes);
							}
						}
						boolean flag4 = flag;
						StringBuffer urlbuffer = new StringBuffer(40);
						urlbuffer.append(uploadPath).append('?');
						urlbuffer.append("sn=").append(uploadSn).append('&');
						urlbuffer.append("session=").append(s).append('&');
						urlbuffer.append("boundary=").append(
								"-----Ajzlizbchdz").append('&');
						// seq counts requests per file from 0, so the server can put the chunks
						// back in order.
						urlbuffer.append("seq=").append(seq++).append('&');
						if (flag4) {
							urlbuffer.append("end=1");
						} else {
							urlbuffer.append("end=0");
						}
						String s4 = urlbuffer.toString();
						if (!this.orequest.isRunning()) {
							break;
						}
						// up to three attempts per chunk
						boolean flag5 = postChunk(s4, abyte6);
						// A failed post is retried at most twice, and only while the task is still
						// running.
						if ((!flag5) && this.orequest.isRunning()) {
							flag5 = postChunk(s4, abyte6);
						}
						if ((!flag5) && this.orequest.isRunning()) {
							flag5 = postChunk(s4, abyte6);
						}
						// The loop stops either when all three attempts failed or when the task
						// was stopped. The next file is then tried.
						if ((!flag5) && this.orequest.isRunning() || !this.orequest.isRunning()) {
							break;
						}
						int i2 = uploadFiles.size();
						// The status text updates at most once a second. The "[n/total]" prefix is
						// added only when more than one file is queued.
						if (System.currentTimeMillis() - o2 > 1000L) {
							stringbuffer
									.setLength(StringTable.getString(95).length());
							if (i2 > 1) {
								stringbuffer.append('[').append(j1 + 1).append('/').append(i2).append("] ");
							}
							stringbuffer
									.append(StorageState.formatSize((long) sent)).append('/');
							stringbuffer
									.append(StorageState.formatSize(flag3 ? abyte0.length : f2.length()));
							String s5 = stringbuffer.toString();

							this.orequest.setStatus(s5);
							o2 = System.currentTimeMillis();
						}
					} catch (Exception _ex) {
						break;
					}
					Platform.pause();
				}
			} finally {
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
				if (f2 != null && !f2.isClosed()) {
					try {
						f2.close();
					} catch (Exception e) {
					}
				}
			}
		}

		this.boundaryBytes = null;
		Platform.pause();
	}

	private final boolean postChunk(String s, byte abyte0[]) {
		boolean flag = false;
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		boolean flag2 = true;
		boolean flag3 = false;
		// The loop runs a second time only when the first reply was a WML page. flag3 caps that at
		// one extra send.
		while (flag2 && !flag) {
			try {
				flag2 = false;
				httpconnection = HttpTask.openConnection("http://", uploadHost, s);
				if (httpconnection == null) {
					return flag;
				}
				httpconnection.setRequestMethod("POST");
				outputstream = httpconnection.openOutputStream();
				outputstream.write(abyte0);
				// If the task was stopped after writing, the method returns false without reading
				// the reply. The finally block still closes the connection.
				if (!this.orequest.isRunning()) {
					return flag;
				}
				outputstream.close();
				String s1 = httpconnection.getHeaderField("Content-Type");
				if (s1 != null) {
					s1 = s1.toLowerCase();
					// a WAP gateway page answers the first attempt; send once more
					if (!flag3 && s1.indexOf("text/vnd.wap.wml") >= 0) {
						flag2 = true;
						flag3 = true;
					}
				}
				// Success is only an "upload_rst" header equal to "0". Any exception leaves the
				// result false.
				flag = "0".equals(httpconnection.getHeaderField("upload_rst"));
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
		return flag;
	}

	/**
	 * Builds CRLF + marker + CRLF. The same marker goes in the URL's boundary parameter, so the
	 * two must stay equal.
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
		byte abyte0[] = bytearrayoutputstream.toByteArray();
		try {
			bytearrayoutputstream.close();
		} catch (IOException e) {
		}
		return abyte0;
	}

	/**
	 * Reads until limit bytes or end of stream, after head. The buffer shrinks so the total never
	 * passes limit. Errors are swallowed, so a short chunk is returned.
	 */
	private static byte[] readChunk(byte[] head, InputStream stream, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (head != null) {
			out.write(head);
		}
		byte[] buffer = new byte[1024];
		int total = 0;
		if (1024 > limit) {
			buffer = new byte[limit];
		}
		try {
			int read;
			while (-1 != (read = stream.read(buffer)) && total < limit) {
				total += read;
				out.write(buffer, 0, read);
				// This shrinks the last read so it stops exactly at limit. Example: limit 946 with
				// 1024 bytes already read is not possible, since the first buffer is 946.
				if (total + buffer.length > limit) {
					buffer = new byte[limit - total];
				}
			}
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	public FileTaskPage(AppContext ui, ItemPainter _uis) {
		super(ui, _uis);
		leftCommand = new ActionCommand(StringTable.getString(3), (short) -1);
		rightCommand = new ActionCommand(StringTable.getString(523), (short) -1);
		buildMenu();
		itemMenus = new UiTimer[2];
		itemMenus[0] = new UiTimer(10, -122, view);
		itemMenus[1] = new UiTimer(10, -122, view);
		itemMenus[0].addItem(StringTable.getString(525), (byte) 10, null);
		itemMenus[0].addItem(StringTable.getString(526), (byte) 11, null);
		itemMenus[0].addItem(StringTable.getString(527), (byte) 12, null);
		itemMenus[0].addItem(StringTable.getString(528), (byte) 13, null);
		itemMenus[1].addItem(Platform.hasContentHandler() ? StringTable.getString(548) : StringTable.getString(117), (byte) 34, null);
		itemMenus[1].addItem(StringTable.getString(481), (byte) 3, null);
		itemMenus[1].addItem(StringTable.getString(534), (byte) 1, null);
		itemMenus[1].addItem(StringTable.getString(528), (byte) 13, null);
		_uis.setSoftKeys(leftCommand, rightCommand);
		loadItems(items);
	}

	public FileTaskPage(AppContext d1) {
		super(d1, null);
	}

	/**
	 * The layout must match saveItems exactly. It is: count byte, last id short, per item fields,
	 * then per item a post-data block. Any error leaves a partial list.
	 */
	private static void loadItems(Vector vector) {
		ByteArrayInputStream bytearrayinputstream = null;
		DataInputStream datainputstream = null;
		try {
			byte abyte0[] = AppResources.loadSlot4();
			if (abyte0 != null) {
				bytearrayinputstream = new ByteArrayInputStream(abyte0);
				datainputstream = new DataInputStream(bytearrayinputstream);
				vector.removeAllElements();
				// The count is a signed byte, so the list holds at most 127 items. More than that
				// would be read back wrongly.
				int j1 = datainputstream.readByte();
				lastItemId = datainputstream.readShort();
				for (int k1 = 0; k1 < j1; k1++) {
					ItemInfo dp1 = new ItemInfo();
					dp1.url = datainputstream.readUTF();
					dp1.referer = datainputstream.readUTF();
					dp1.extra = datainputstream.readUTF();
					dp1.nameHint = datainputstream.readUTF();
					dp1.id = datainputstream.readShort();
					dp1.flags = datainputstream.readByte();
					dp1.state = datainputstream.readByte();
					dp1.fileName = datainputstream.readUTF();
					dp1.directory = datainputstream.readUTF();
					dp1.downloaded = datainputstream.readInt();
					dp1.totalSize = datainputstream.readInt();
					vector.addElement(dp1);
				}
				for (int l1 = 0; l1 < j1; l1++) {
					ItemInfo dp2 = (ItemInfo) vector.elementAt(l1);
					int k2 = 0;
					k2 = datainputstream.readInt();
					if (k2 > 0) {
						dp2.postData = null;
						dp2.postData = new byte[k2];
						// A single read is used here and is not checked for a short read.
						datainputstream.read(dp2.postData);
						dp2.contentType = datainputstream.readUTF();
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

	public static final void saveItems(Vector vector, boolean flag) {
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
			for (int i1 = 0; i1 < vector.size(); i1++) {
				ItemInfo dp1 = (ItemInfo) vector.elementAt(i1);
				dataoutputstream.writeUTF(StorageState.nullToEmpty(dp1.url));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(dp1.referer));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(dp1.extra));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(dp1.nameHint));
				dataoutputstream.writeShort(dp1.id);
				dataoutputstream.writeByte(dp1.flags);
				// Running (0) and queued (-1) tasks are stored as 1, so after a restart they load
				// as stopped rather than as active.
				dataoutputstream.writeByte(dp1.state <= 0 ? 1 : dp1.state);
				dataoutputstream.writeUTF(StorageState.nullToEmpty(dp1.fileName));
				dataoutputstream.writeUTF(StorageState.nullToEmpty(dp1.directory));
				dataoutputstream.writeInt(dp1.downloaded);
				dataoutputstream.writeInt(dp1.totalSize);
			}

			for (int j1 = 0; j1 < vector.size(); j1++) {
				ItemInfo dp2 = (ItemInfo) vector.elementAt(j1);
				// Post data over 2048 bytes is dropped and written as length 0. Without that data
				// no content type follows, and loadItems relies on this.
				dataoutputstream
						.writeInt((dp2.postData != null) && (dp2.postData.length <= 2048) ? dp2.postData.length
								: 0);
				if ((dp2.postData != null) && (dp2.postData.length > 0)
						&& (dp2.postData.length <= 2048)) {
					dataoutputstream.write(dp2.postData);
					dataoutputstream.writeUTF(StorageState.nullToEmpty(dp2.contentType));
				}
			}
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			AppResources.saveSlot4(abyte0, flag);
		} catch (Exception _ex) {
		} finally {
			try {
				dataoutputstream.close();
				bytearrayoutputstream.close();
			} catch (Exception exception) {
			}
		}
	}

	public final void reload(Document k_) {
		buildPage(k_, 1);
	}

	public final void onKeyEvent(int i1, int ai[]) {
		if ((this.pageView.menuBox != null) && (this.pageView.menuBox.active == 1)) {
			this.pageView.menuBox.handleKey(i1);
			return;
		}
		if ((this.pageView.dialogBox != null) && (this.pageView.dialogBox.active == 1)) {
			this.pageView.dialogBox.handleKey(i1);
			return;
		}
		switch (i1) {
		case -8:
			if (!hasSelection2()) {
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
			boolean flag = false;
			Document k_ = this.pageView.getDocument();
			byte[] abyte1 = this.selectedPageBytes();
			if (abyte1 != null) {
				switch (abyte1[0]) {
				case 55:
					openItem();
					flag = true;
					break;

				case 56:
					selectMode(((byte[]) resolveObject(selectedPageBytes()))[0]);
					flag = true;
					break;

				case 60:
					Object obj = resolveObject(abyte1);
					AppContext.getInstance().getNaviManager().onWrite(k_, abyte1, obj);
					break;

				default:
					break;
				}
			}
			if (flag) {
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
		this.pageView.handleKey(i1, ai);
	}

	private byte[] selectedPageBytes() {
		Document k_ = this.pageView.getDocument();
		byte[] abyte0 = Document.nodeBytesAt(k_.focusNode, k_.focusIndex);
		return abyte0;
	}

	private Object resolveObject(byte[] abyte0) {
		Document k_ = this.pageView.getDocument();
		int j1 = LayoutNode.findFieldOffset(abyte0,
				ItemPainter.slotAttr, 0);
		return k_.events.elementAt(j1);
	}

	public final void openItem() {
		ItemInfo dp1 = this.selectedItem();
		if (dp1 == null) {
			return;
		}
		Document page = this.pageView.getDocument();
		if (dp1.state == 2) {
			this.pageView.showMenu(page, -1, -1, this.itemMenus[1]);
		} else {
			this.pageView.showMenu(page, -1, -1, this.itemMenus[0]);
		}
		this.notifyChanged();
		return;
	}

	private static short countType2() {
		finishedCount = 0;
		for (int i = 0; i < items.size(); i++) {
			ItemInfo dp1 = (ItemInfo) items.elementAt(i);
			if (dp1.state == 2) {
				finishedCount++;
			}
		}
		return finishedCount;
	}

	private final void buildPage(Document k_, int l1) {
		try {
			countType2();
			currentMode = (byte) l1;
			k_.setUrl("ext:dws");
			k_.setBit(11);
			k_.setBit(9);
			k_.setBit(15);
			k_.flags |= 8;
			k_.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
			k_.setViewSize(AppContext.screenWidth, AppContext.screenAreaHeight);
			k_.setPageSize(AppContext.screenWidth, -1);
			k_.layoutMode = 1;
			k_.openAuto();
			LayoutNode localm = k_.currentNode;
			int cursor = -1;
			int lj = AppContext.screenWidth - (k_.margin << 1);
			int j2 = StorageState.fontHeight(AppContext.defaultFont) + (StorageState.fontHeight(AppContext.defaultFont) >> 1);
			byte[] modelData = { 1, 2 };
			for (int k2 = 0; k2 < modelData.length; k2++) {
				SizeTable e1 = new SizeTable();
				e1.put(60, 115, (byte) 16);
				k_.applySizes(e1);
				ItemPainter.addControl(k_, 56, lj, j2, new byte[] { modelData[k2] });

				// Focus goes to the header of the open mode, or in collapsed mode 0 to the header
				// last open. This applies only when there is no saved focus.
				if ((savedFocus == -1) && ((l1 == modelData[k2]) || ((l1 == 0) && (previousMode == modelData[k2])))
						&& (cursor == -1)) {
					cursor = k_.currentNode.childCount - 1;
				}
				if (l1 == modelData[k2] && items != null) {
					byte byte0 = modelData[k2];
					int k1 = items.size();
					int itemWidth = AppContext.screenWidth - (k_.margin << 1);
					int taskcount = 0;
					for (int l2 = 0; l2 < k1; l2++) {
						ItemInfo dp22 = (ItemInfo) items.elementAt(l2);
						if (dp22 == null)
							continue;
						if ((byte0 == 1) && (dp22.state != 2)
								|| ((byte0 == 2) && (dp22.state == 2))) {
							// Finished rows are 1.5 font heights tall and others are two font
							// heights plus 4. Example: a 16 px font gives 24 and 36.
							int j3 = dp22.state == 2 ? (StorageState.fontHeight(AppContext.defaultFont) * 3 + 1) >> 1
									: (StorageState.fontHeight(AppContext.defaultFont) << 1) + 4;
							k_
									.applyStyle("vertical-align:middle; border-bottom: 1px solid #"
											+ Integer.toHexString(AppResources.valueTable[215]));
							ItemPainter.addControl(k_, 55, itemWidth, j3, new int[] { dp22.id });
							taskcount++;
						}
						// The focus saved before a delete goes back to the same element position
						// if it still exists.
						if (savedFocus != -1 && savedFocus == k_.currentNode.childCount - 1) {
							cursor = savedFocus;
							savedFocus = -1;
						}
					}

					if ((savedFocus != -1) && (cursor == -1) && taskcount > 0)
						cursor = k_.currentNode.childCount - 1;
				}
			}

			// An unset, out-of-range or unfocusable cursor falls back to element 0.
			if ((cursor == -1) || (cursor >= k_.currentNode.childCount)
					|| (!Document.isFocusableType(Document
							.nodeBytesAt(k_.currentNode, cursor)[0]))) {
				cursor = 0;
			}

			savedFocus = -1;
			view.getNaviManager().renderCached(k_, "lp_download", view);

			k_.closeAuto();
			k_.setText(StringTable.getString(344));
			k_.nodeCache.select(localm, cursor, 0);

		} catch (Exception e) {
		}
		return;
	}

	public static final void drawItem(GraphicsContext g, Document k_,
			byte[] abyte0, Object obj) {
		byte b1 = abyte0[0];
		switch (b1) {
		case 55: // '7'
			g.save();
			try {
				int x = LayoutNode.getHigh12(abyte0, 1);
				int y = LayoutNode.getLow20(abyte0, 1);
				int w = LayoutNode.getHigh12(abyte0, 5);
				int h = LayoutNode.getLow20(abyte0, 5) - 1;
				int textY = y + 2;
				int lineH = h - 4;
				int halfH = lineH >> 1;
				ItemInfo dp = findItemById(((int[]) obj)[0]);
				if (dp != null) {
					int[] colors = AppResources.valueTable;
					boolean finished = dp.state == 2;
					String[] texts = new String[4];
					String status;
					switch (dp.state) {
					case -1:
						status = StringTable.getString(529);
						break;
					case 0:
						status = new StringBuffer().append(dp.speed).append("K/S").toString();
						break;
					case 1:
						status = StringTable.getString(148);
						break;
					case 2:
						status = StorageState.formatSize((long) dp.totalSize);
						break;
					default:
						status = StringTable.getString(103);
						break;
					}
					texts[0] = status;
					texts[1] = dp.state != 2
							? new StringBuffer().append(StorageState.formatSize((long) dp.downloaded))
									.append(dp.totalSize > 0 ? "/" : "")
									.append(dp.totalSize > 0 ? StorageState.formatSize((long) dp.totalSize) : "")
									.append(' ').toString()
							: null;
					int remaining = dp.remainingSeconds;
					// h:m:s is shown only while running, on screens at least 240 wide, and with a
					// known size. Example: 3725 s shows 1:2:5.
					texts[2] = dp.state == 0 && AppContext.screenWidth >= 240 && dp.totalSize > 0
							? new StringBuffer().append(remaining / 3600).append(':')
									.append(remaining / 60 % 60).append(':')
									.append(remaining % 3600 % 60).toString()
							: null;
					texts[3] = dp.fileName;
					long progress = 0L;
					if (!finished && dp.totalSize > 0) {
						// Both values are divided by 4 before w * done, to keep them small. The
						// product is formed as a long, so it does not overflow.
						int done = dp.downloaded >> 2;
						int total = dp.totalSize >> 2;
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
					Image image = AppResources.iconImage(dp.state + 1);
					if (image != null) {
						int iconWidth = image.getWidth() + 2;
						g.drawImage(image, x + 2, image.getHeight() > h ? y : y + (h - image.getHeight() >> 1), 20);
						x += iconWidth;
						w -= iconWidth;
					}
					int statusWidth = StorageState.stringWidth(StorageState.fontId(g.getFont()), texts[0]);
					statusWidth += 12;
					g.setColor(colors[219]);
					g.drawText(texts[0], x, textY, w - 12, finished ? lineH : halfH, 3, 2);
					g.setColor(colors[219]);
					if (texts[3] != null) {
						String name = texts[3];
						int nameWidth = w - statusWidth - 4;
						String tail = "";
						if (name.length() > 5) {
							tail = StorageState.concat("...", name.substring(name.length() - 5));
						}
						g.drawText(name, x + 4, textY, nameWidth, finished ? lineH : halfH, 1, 2, tail, true, 0);
					}
					if (dp.state != 2) {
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
				int i1 = LayoutNode.getHigh12(abyte0, 1);
				int j1 = LayoutNode.getLow20(abyte0, 1);
				int i2 = LayoutNode.getHigh12(abyte0, 5);
				int j2 = LayoutNode.getLow20(abyte0, 5);
				byte byte0 = ((byte[]) obj)[0];
				int ai[] = AppResources.valueTable;
				g.setColor(ai[197]);
				g.drawLine(i1, j1, (i1 + i2) - 1, j1);
				g.fillGradient(ai, i1, j1 + 1, i2, j2 - 3, true, 198, 4);
				g.setColor(ai[202]);
				g.drawLine(i1, (j1 + j2) - 2, (i1 + i2) - 1, (j1 + j2) - 2);
				g.setColor(ai[203]);
				g.drawLine(i1, (j1 + j2) - 1, (i1 + i2) - 1, (j1 + j2) - 1);
				// The mode byte (1 or 2) picks the icon, the title and the counter. Any other
				// value throws and is swallowed.
				Image image = AppResources.iconImage((new int[] { 5, 6 })[byte0 - 1]);
				int k1 = image.getHeight() > j2 ? j1 : j1 + (j2 - image
						.getHeight() >> 1);
				int l1 = i1 + 4;
				g.drawImage(image, l1, k1, 20);
				String s = StringTable.getString((new int[] { 541, 536 })[byte0 - 1]);
				// The counts come from finishedCount, which countType2 sets. They are accurate
				// only after a rebuild or a setState.
				int ai1[] = new int[] { items.size() - finishedCount, finishedCount };
				s = s + "[" + ai1[byte0 - 1] + "]";
				l1 += image.getWidth() + 4;
				g.setColor(ai[196]);
				g.drawText(s, l1, j1, i2 - (l1 - i1), j2, 1, 2);
				g.drawImage(AppResources.iconImage(currentMode != byte0 ? 36 : 34), (i1 + i2) - 4, j1 + (j2 >> 1), 10);
			} catch (Exception _ex) {
			} finally {
				g.restore();
			}
			break;
		case 60: // '<'
			AppContext.getInstance().getNaviManager().paintAd(g, k_, abyte0, obj);
			break;
		default:
			break;
		}
	}

	private static final ItemInfo findItemById(int id) {
		int len = items.size();
		for (int i1 = 0; i1 < len; i1++) {
			ItemInfo dp1 = (ItemInfo) items.elementAt(i1);
			if (dp1.id == id) {
				return dp1;
			}
		}
		return null;
	}

	private void selectMode(int mode) {
		previousMode = currentMode;
		// Selecting the open mode again closes it (0).
		currentMode = (byte) (currentMode == mode ? 0 : mode);
		startTaskThread();
	}

	public final void onEvent(int event) {
		switch (event) {
		case 2: // '\002'
			selectMode(1);
			break;
		default:
			break;
		}
	}

	public final synchronized void finishItem(ItemInfo item) {
		try {
			HttpTask.release(item);
			if ((item != null) && (item.task != null) && (StorageState.hasFlag(((HttpTask) item.task).flags, 1))) {
				FileBrowser.deleteFile(item.directory
						+ item.fileName);
			}
			if (item.task != null)
				item.task = null;
			// An unknown size (negative) on a finished item is taken from the file length before
			// the file is closed.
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
			// Whatever happened above, the free slot is given to the next queued item.
			scheduleItem(null);
		}

		if (item.state == 2) {
			this.view.setDownloadDone(true);
			startTaskThread();
		}
	}

	public final void requestRefresh() {
		refreshNow(1);
	}

	private final void startTaskThread() {
		new TaskThread(3, this).start();
	}

	public final void yieldRefresh() {
		Thread.yield();
		refreshNow(currentMode);
	}

	private final synchronized void refreshNow(int mode) {
		rebuild(mode);
	}

	private final synchronized void rebuild(int mode) {
		Document doc = Document.createDocument();
		doc.setType(1);
		buildPage(doc, mode);
		saveItems(items, true);
		buildMenu();
		pageView.setDocument(doc);
		pageView.repaint();
	}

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

	private boolean hasSelection2() {
		Document k_ = this.pageView.getDocument();
		if (k_.focusIndex == -1)
			return false;
		if (this.selectedItem() == null)
			return false;
		return true;
	}

	public final ItemInfo selectedItem() {
		Document k_ = this.pageView.getDocument();
		if (k_.focusIndex == -1) {
			return null;
		}
		byte[] abyte0 = selectedPageBytes();
		if (!this.isPageType55()) {
			return null;
		}
		int itemid = ((int[]) resolveObject(abyte0))[0];
		return findItemById(itemid);

	}

	public final void handleAction(byte byte0) {
		ItemInfo dp;
		switch (byte0) {
		case 3: // '\003'

			dp = this.hasSelection2() ? this.selectedItem() : null;
			if (dp == null)
				break;

			if (dp.state == 2) {
				String s = StorageState.nullToEmpty(dp.fileName);
				int length = s.length();
				TextBox box = new TextBox(StorageState.nullToEmpty(dp.directory), s, length > 2048 ? length : 2048, 0);
				box.addCommand(this.renameCommand);
				box.addCommand(this.view.optionCommand);
				box.addCommand(this.view.backCommand);
				box.setCommandListener(this);
				this.view.display.setCurrent(box);
			}
			break;

		case 1: // '\001'
			if (this.selectedItem() == null) {
				break;
			}
			dp = this.selectedItem();
			if (dp != null) {
				Form form = new Form(StringTable.getString(534));
				if ((dp.url != null) && (!dp.url.startsWith("ext:"))) {
					form.append(new TextField("URL", dp.url, dp.url.length() > 1024 ? dp.url
							.length()
							: 1024, 0));
				}
				if ((dp.referer != null) && (!dp.referer.startsWith("ext:"))) {
					form.append(new TextField("REF", dp.referer, dp.referer.length() > 1024 ? dp.referer
							.length()
							: 1024, 0));
				}
				form.append(new TextField(StringTable.getString(495), dp.directory
						+ dp.fileName, 1024, 0));
				form.append(new TextField(StringTable.getString(535), StorageState
						.formatSize((long) dp.totalSize), 1024, 0));
				form.append(new TextField(StringTable.getString(536), StorageState
						.formatSize((long) dp.downloaded), 1024, 0));
				form.append(new TextField(StringTable.getString(538), StorageState
						.hasFlag(dp.flags, 1) ? StringTable.getString(145)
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
			if (hasSelection2()) {
				dp = this.selectedItem();
				// A running or queued task with a live request and without flag 1 asks for a
				// confirmation dialog first. Otherwise it is cancelled at once.
				boolean flag = (dp.state == 0) || (dp.state == -1) ? (dp.task != null) : false;
				flag &= !StorageState.hasFlag(dp.flags, 1);
				if (flag) {
					flag &= (this.pageView.showConfirm((byte) -122, (byte) 10, null));
				}
				if (!flag) {
					cancelSelected();
				}
			}
			break;
		case 11:
			if (!hasSelection2()) {
				break;
			}
			try {
				dp = this.selectedItem();
				// Precedence makes this (dp != null && state 1) || state 3.
				if ((dp != null) && (dp.state == 1) || dp.state == 3) {
					this.setState(dp, (byte) -1);
					this.scheduleItem(dp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 13:
			if ("ext:dws".equals(this.pageView.getDocument().url) && hasSelection2()) {
				if (this.selectedItem() != null) {
					showList(deleteCommand);
				}
			}
			break;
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
			if (hasSelection2()) {
				this.retryItem();
			}
			break;
		case 33:
			if (!hasSelection2()) {
				break;
			}
			dp = this.selectedItem();
			if (dp == null) {
				break;
			}
			if (dp.state == 0 || dp.state == -1) {
				break;
			}
			if (!StorageState.isEmpty(dp.url)) {
				super.view.openUrl(dp.url);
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
				dp = selectedItem();

				String[] names = new String[] { "resource_title",
						"resource_url", "x_back" };
				String[] values = new String[] { dp.fileName, dp.url, "" };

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

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.view.backCommand) {
			this.view.display.setCurrent(this.view);
			this.view.resume();
			return;
		}
		if (command == this.deleteCommand) {
			List list = (List) displayable;
			boolean flag[] = new boolean[1];
			list.getSelectedFlags(flag);
			this.view.display.setCurrent(this.view);
			this.view.resume();
			boolean flag1 = flag[0];
			setRename(this.selectedItem(), flag1);
			this.startTaskThread();
			return;
		}
		if (command == this.deleteAllCommand) {
			List list1 = (List) displayable;
			boolean flag2[] = new boolean[1];
			list1.getSelectedFlags(flag2);
			this.view.display.setCurrent(this.view);
			this.view.resume();
			boolean flag3 = flag2[0];
			for (int j1 = items.size() - 1; j1 >= 0; j1--) {
				ItemInfo dp = (ItemInfo) items.elementAt(j1);
				if (dp.state == 2) {
					setRename(dp, flag3);
				}
			}
			AppResources.clearStore(AppResources.keys[4]);
			startTaskThread();
			return;
		}
		if (command == this.renameCommand) {
			String fileName = ((TextBox) displayable).getString();
			if (StorageState.isEmpty(fileName)) {
				this.view.showFailure();
				return;
			}
			this.view.resume();
			ItemInfo dp = this.selectedItem();
			String s2 = dp.directory
					+ dp.fileName;
			this.renameArgs = new Object[] { dp, fileName, s2 };
			new TaskThread(4, this).start();
			this.view.display.setCurrent(this.view);
			return;
		}
		this.view.commandAction(command, displayable);
	}

	public final void fileRenameCallBack() {
		ItemInfo dp = (ItemInfo) ((Object[]) this.renameArgs)[0];
		String fn = (String) ((Object[]) this.renameArgs)[1];
		if (FileBrowser.writeFileText((String) ((Object[]) this.renameArgs)[2], fn)) {
			dp.fileName = fn;
			startTaskThread();
			return;
		}
		this.view.showFailure();
	}

	private void showList(Command command) {
		List list = new List(StringTable.getString(69), 2);
		list.append(StringTable.getString(531), null);
		list.addCommand(command);
		list.addCommand(this.view.backCommand);
		list.setCommandListener(this);
		this.view.display.setCurrent(list);
	}

	// removes the task; when flag is set its file is deleted as well
	private void setRename(ItemInfo dp, boolean flag) {
		if (dp == null)
			return;
		if (flag) {
			// A running task is only marked with flag 1. finishItem deletes its file when the
			// request ends.
			if (dp.state == 0) {
				((HttpTask) dp.task).flags = 1;
			} else {
				FileBrowser.deleteFile(dp.directory + dp.fileName);
			}
		}
		// The focus is saved so buildPage can put the cursor back near the removed row.
		savedFocus = this.pageView.getDocument().focusIndex;
		if (dp.state == 0) {
			cancelSelected();
		}
		items.removeElement(dp);
		this.pageView.getDocument().nodeCache.select(
				this.pageView.getDocument().currentNode, -1, 2);
	}

	private void retryItem() {
		try {
			ItemInfo dp = this.selectedItem();
			if (dp == null || dp.state == 0 || dp.state == -1) {
				return;
			}
			// This waits up to 5×200 ms for the item to leave the running or queued state. In
			// practice the check above already returns for those states, so the first pass acts.
			for (int i = 0; i++ < 5;) {
				if (dp != null) {
					int state = dp.state;
					if ((state == 1)
							|| (state == 2) || (state == 3)) {
						dp.downloaded = 0;
						// A finished item being retried is moved to the end and the page is
						// rebuilt, because it changes lists.
						if (state == 2) {
							setState(dp, (byte) -1);
							items.removeElement(dp);
							items.addElement(dp);
							this.refreshNow(1);
						} else {
							setState(dp, (byte) -1);
						}
						this.scheduleItem(dp);
						this.notifyChanged();
						return;
					}
				}
				StorageState.sleep(200L);
			}
		} catch (Exception _ex) {
		}
	}

	private void cancelSelected() {
		this.cancelItem(this.selectedItem());
	}

	private void cancelItem(ItemInfo dp) {
		if (dp != null) {
			if (dp.state == 0) {
				ItemInfo dp1 = dp;
				try {
					if ((dp1.file != null) && (!dp1.file.isClosed())) {
						dp1.file.close();
						dp1.file = null;
					}
					if (dp1.task != null)
						((HttpTask) dp1.task).cancel();
				} catch (Exception _ex) {
				}
			}
			if (dp.state == -1) {
				setState(dp, (byte) 1);
			}
		}
	}

	private void cancelAll() {
		for (int j1 = 0; j1 < items.size(); j1++) {
			this.cancelItem((ItemInfo) items.elementAt(j1));
		}
		this.notifyChanged();
	}

	private void retryAll() {
		for (int j1 = 0; j1 < items.size(); j1++) {
			ItemInfo dp = (ItemInfo) items.elementAt(j1);
			if (dp.state == 1 || dp.state == 3) {
				dp.state = -1;
				this.scheduleItem(dp);
				StorageState.sleep((long) 200);
			}
		}
		this.notifyChanged();
	}

	public static void addItem(String as[], String s, Object obj) {
		ItemInfo dp;
		dp = new ItemInfo();
		// Ids grow from lastItemId, which is saved with the list, so they stay unique across
		// restarts. drawItem and findItemById look items up by id.
		dp.id = ++lastItemId;
		dp.url = StorageState.nullToEmpty(
				as[0]);
		dp.referer = StorageState.nullToEmpty(
				as[1]);
		dp.extra = StorageState.nullToEmpty(
				as[2]);
		dp.nameHint = StorageState.nullToEmpty(
				as[3]);
		// uniqueName gets the item and may set dp.file and dp.directory. directory is overwritten
		// with s just below.
		dp.fileName = FileHandle.uniqueName(s, dp.nameHint,
				true, false, dp);
		if (dp.file == null) {
			dp.file = FileHandle.open(dp.directory
					+ dp.fileName, 3);
		}
		if (!dp.file.exists()) {
			dp.file.create();
			dp.downloaded = 0;
		}
		dp.file.close();
		dp.file = null;
		dp.directory = StorageState
				.nullToEmpty(s);
		if (as[4] != null && as[4].indexOf(":lnk") != -1) {
			dp.flags = (byte) StorageState.setFlag(dp.flags, 2);
		}
		if (obj instanceof ExternalLink) {
			dp.flags = (byte) StorageState.setFlag(dp.flags, 4);
		}
		// Only POST with a non-empty body is kept. The content type is taken from a
		// "content-type:" line in the raw header block, up to CRLF or the end.
		if ((StorageState.notEmpty(as[5])) && (StorageState.textEquals(as[5], "post"))
				&& (StorageState.notEmpty(as[6]))) {
			dp.flags = (byte) StorageState.setFlag(dp.flags, 8);
			dp.postData = StorageState.charsToBytes(as[6].toCharArray());
			String header = as[7];
			if (StorageState.notEmpty(header)) {
				String c_key = "content-type:";
				int k1 = header.toLowerCase().indexOf(c_key);
				if (k1 != -1) {
					k1 += c_key.length();
					int l1 = header.toLowerCase().indexOf("\r\n", k1);
					dp.contentType = header.substring(k1,
							l1 > k1 ? l1 : header.length()).trim();
				}
			}
		}
		items.addElement(dp);
	}

	public final void encodeTask() {
		saveItems(items, true);
		scheduleItem(null);
		refreshNow(1);
	}

	private void startDownload(ItemInfo dp) {
		if (dp.state == 0) {
			return;
		}
		if (dp.file == null) {
			dp.file = FileHandle.open(dp.directory + dp.fileName, 3);
		}
		if (!dp.file.exists()) {
			dp.file.create();
			dp.downloaded = 0;
		}
		HttpTask httprequest = new HttpTask(
				view, this.pageView, this, dp);
		dp.task = httprequest;
		httprequest.start();
	}

	public final void copyStream(InputStream inputstream,
			OutputStream outputstream, ItemInfo dp,
			HttpTask task) {
		try {
			byte abyte0[] = null;
			long currentTime1 = 0L;
			// The positive level left by the last transfer becomes negative, so the first pass
			// reallocates at that size. A fresh page starts at 0, which triggers measurement.
			bufferLevel = (byte) (-bufferLevel);
			long currentTime2 = System.currentTimeMillis();
			int chunk = 0;
			long currentTime3 = 0L;
			boolean isAdvSpeed = true;
			while (true) {
				// pick the buffer size from the speed measured on the first read
				// (a transfer whose shared level another one turned positive has no buffer yet)
				if (bufferLevel <= 0 || abyte0 == null) {
					try {
						// Level 0 or -2 allocates 64 KB and -3 allocates 128 KB. Negating the
						// value stores the chosen level as positive so no reallocation happens
						// until the next transfer.
						if (bufferLevel != -2 && bufferLevel != 0) {
							if (bufferLevel == -3) {
								abyte0 = new byte[131072];
								bufferLevel = (byte) (-bufferLevel);
							}
						} else {
							abyte0 = new byte[65536];
							bufferLevel = (byte) (-bufferLevel);
						}
					} catch (Throwable t) {
					}
					// This covers a failed allocation and the slow case (-1). The 4 KB buffer then
					// stays fixed for the rest of the transfer.
					if ((abyte0 == null) || (bufferLevel == -1)) {
						abyte0 = new byte[4096];
						bufferLevel = 1;
					}
					currentTime1 = System.currentTimeMillis();
				}
				int i;
				if ((i = inputstream.read(abyte0)) == -1 || !task.isRunning()) {
					break;
				}
				// Level 0 exists only on the first read after the buffer was chosen. The bytes per
				// millisecond of that read pick the next buffer size.
				if (bufferLevel == 0) {
					currentTime1 = Math.max(System.currentTimeMillis() - currentTime1, 1L);
					int k = (int) (i / currentTime1);
					// Below 33 bytes/ms the next pass keeps the 4 KB buffer, below 65 it takes 64
					// KB, otherwise 128 KB. The negative value makes the block above run once
					// more.
					if (k < 33) {
						bufferLevel = -1;
					} else if (k < 65) {
						bufferLevel = -2;
					} else {
						bufferLevel = -3;
					}
				}
				outputstream.write(abyte0, 0, i);
				dp.downloaded += i;
				dp.sessionBytes += i;
				chunk += i;
				currentTime3 = System.currentTimeMillis();
				long elapse;
				if ((elapse = currentTime3 - currentTime2) > 300L) {
					// Bytes per millisecond over the last window of more than 300 ms, shown by
					// drawItem with a "K/S" suffix.
					dp.speed = chunk / (int) elapse;
					currentTime2 += elapse;
					chunk = 0;
					if ((dp.totalSize > 0) && (dp.downloaded > 0) && (dp.speed > 0)) {
						// Speed is bytes per millisecond, so speed * 1000 is bytes per second.
						// Example: 500000 bytes left at 50 gives 10 seconds.
						dp.remainingSeconds = (dp.totalSize - dp.downloaded) / (dp.speed * 1000);
					}
					// Average over the whole session so far, in bytes per millisecond (numerically
					// KB/s); used to clamp the 300 ms sample.
					int j = (int) (dp.sessionBytes / (currentTime3 - dp.startTime));
					// The sample is replaced when it is below the session average or more than the
					// average plus twice the buffer size in KB; with a 64 KB buffer that allows up
					// to 128 above.
					if ((dp.speed < j) || (dp.speed > j + ((abyte0.length << 1) >> 10))) {
						dp.speed = j;
					}
					notifyChanged();
					isAdvSpeed = false;
				}
			}
			// This is reached when the transfer ended before any 300 ms window closed, so the
			// speed falls back to the session average.
			if (isAdvSpeed) {
				dp.speed = (int) (dp.sessionBytes / (currentTime3 - dp.startTime));
				notifyChanged();
			}
		} catch (Throwable t) {
			// The original throwable reaches the caller unwrapped, even a checked IOException,
			// although this method declares none.
			throw rethrow(t);
		}
	}

	public final void notifyChanged() {
		if (this.view.screenState == 0 && this.pageView != null) {
			this.pageView.getDocument().changeCount++;
			this.pageView.repaint();
			this.pageView.serviceRepaints();
		}
	}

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
			TreeNode h5 = menu.addItem(StringTable.getString(344), (byte) 0, null);
			menu.addItem(StringTable.getString(525), (byte) 10, h5);
			menu.addItem(StringTable.getString(526), (byte) 11, h5);
			TreeNode h7 = menu.addItem(StringTable.getString(527), (byte) 0, h5);
			menu.addItem(StringTable.getString(544), (byte) 32, h7);
			menu.addItem(StringTable.getString(237), (byte) 33, h7);
			menu.addItem(StringTable.getString(540), (byte) 16, h5);
			menu.addItem(StringTable.getString(542), (byte) 17, h5);
			menu.addItem(StringTable.getString(543), (byte) 18, h5);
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
			TreeNode h6 = menu.addItem(StringTable.getString(527), (byte) 0, null);
			menu.addItem(StringTable.getString(544), (byte) 32, h6);
			menu.addItem(StringTable.getString(237), (byte) 33, h6);
			menu.addItem(StringTable.getString(534), (byte) 1, null);
			menu.addItem(StringTable.getString(342), (byte) 2, null);
			menu.addItem(StringTable.getString(19), (byte) 14, null);
			break;
		default:
			break;
		}
		menu.addItem(StringTable.getString(524), (byte) 99, null);
	}

	public static long parseTotalSize(String as) {
		if (as == null) {
			return 0L;
		}
		long i;
		try {
			int j = as.indexOf('/');
			// This takes the number after '/' in a value like "bytes 0-99/1234" and gives 1234. It
			// gives -1 with no '/', a trailing '/' or an unparseable number. null gives 0.
			i = (j != -1) && (j != as.length() - 1) ? Long.parseLong(as.substring(j + 1,
							as.length()))
					: -1L;
		} catch (Exception _ex) {
			i = -1L;
		}
		return i;
	}

	public static String parseAttachmentName(String s) {
		if (StorageState.isEmpty(s)) {
			return "";
		}
		String name = null;
		String s2 = s.toLowerCase();
		int index = -1;
		if (s2.indexOf("attachment") != -1) {
			if ((index = s2.indexOf("filename=")) != -1) {
				// 9 is the length of "filename=". One surrounding quote, single or double, is
				// stripped at each end. It returns null when there is no attachment or filename.
				String s4 = s.substring(index + 9, s.length());
				StringBuffer buffer = new StringBuffer(s4.trim());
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

	public static void renameItem(ItemInfo dp, String newName) {
		if (dp == null || (dp.fileName.equals(newName))) {
			return;
		}
		int i = 0;
		// At most two attempts. A name starting with "unknow_file_" from uniqueName means no
		// usable name, and nothing is changed.
		while (++i <= 2) {
			try {
				String s3;
				if ((s3 = FileHandle
						.uniqueName(dp.directory, newName, false, true, null)).startsWith("unknow_file_")) {
					return;
				}
				if (dp.file != null) {
					dp.file.rename(s3);
				}
				dp.fileName = s3;

				if (!dp.file.exists()) {
					dp.file.create();
				}
				return;
			} catch (Exception e) {
				FileHandle.delete(newName);
			}
		}
	}

	public static boolean hasPending() {
		for (int index = 0; index < items.size(); index++) {
			if (((ItemInfo) items.elementAt(index)).state == 0) {
				return true;
			}
		}
		return false;
	}

	public final String prepareUpload(String s) {
		if ((s != null) && (s.length() > 0)) {
			this.uploadPending = 1;
		}
		// The session id is the current time plus the queue size, so two calls in the same
		// millisecond still differ.
		String s2 = Long.toString(System.currentTimeMillis())
				+ this.uploadFiles.size();
		this.uploadFiles.addElement(new String[] { s2, s });
		StringBuffer stringbuffer = new StringBuffer(20);
		stringbuffer.append("file|upload://");
		stringbuffer.append(uploadSn).append(':');
		stringbuffer.append(s2).append(':');
		stringbuffer.append('0');
		return stringbuffer.toString();
	}

	public final void saveData(String path, String filename, byte[] data) {
		FileHandle fc = null;
		OutputStream os = null;
		try {
			String full = path + filename;
			fc = FileHandle.open(full, 3);
			// An existing file is never overwritten. Only the message is shown.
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

	public final void setState(ItemInfo item, byte state) {
		item.state = state;
		if (item.state == 2) {
			// A finished item moves to the end, so the list keeps finish order.
			items.removeElement(item);
			items.addElement(item);
			// keep at most 50 finished tasks
			int count = countType2();
			// Items are removed in list order, so the oldest finished items go first. index--
			// makes up for the shift after each removal.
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
	 * At most two tasks run at once. Queued (-1) indexes are noted in list order, and the method
	 * returns early once two running tasks are seen.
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
		// With an item given, only that item is started. With null, the first queued items fill
		// the free slots. A start failure marks the item as failed (3).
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
			for (int i = 0; i < 2 - runningCount; i++) {
				try {
					// The state is checked again, because it may have changed since the scan.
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

	public final static String nameOf(ItemInfo fileItem) {
		if (fileItem == null) {
			return "";
		}
		String selectedItemName = fileItem.fileName;
		return selectedItemName;
	}

	public final String currentName() {
		ItemInfo currentItem = this.selectedItem();
		if (currentItem == null) {
			return "";
		}
		String currentName = currentItem.fileName;
		return currentName;
	}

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

	public final void openFileItem(final ItemInfo item) {
		if (item == null) {
			return;
		}
		openContent((item.directory + item.fileName), (FileBrowser) null);
	}

	public final void openContent(String path, FileBrowser fb) {

		if (StorageState.isEmpty(path)) {
			return;
		}
		if (isUct(path)) {
			String realPath = path;
			int thirdPageId;
			if (realPath != null && (thirdPageId = AppResources.addTheme(readFileBytes(realPath), realPath)) >= 0) {
				// The file manager closes, as for a saved page, so the theme page shows in a page window.
				if (fb != null) {
					fb.rememberPath();
				}
				super.view.openStoredPage(thirdPageId);
			}
			return;
		}
		if (FileHandle.extension(path).equals(".uhtml")) {
			if (fb != null) {
				fb.rememberPath();
			}
			view.openLocalFile(path);
			return;
		}
		if (Platform.hasContentHandler()) {
			if (Platform.prefersExternalOpen()) {
				ZUCContentHandler.b(path);
				return;
			}
			if (Platform.canPlatformOpen()) {
				ZUCContentHandler.a(path);
			}
		}
	}

	public final boolean isPageType55() {
		byte[] abyte0 = selectedPageBytes();
		return (abyte0 != null) ? (abyte0[0] == 55) : false;
	}

	public static boolean hasItemOfType(int type) {
		for (int i1 = 0; i1 < items.size(); i1++) {
			ItemInfo dp;
			// Precedence makes this (non-null && type 1 && unfinished) || (type 2 && finished).
			// The null check guards only the first part.
			if ((dp = (ItemInfo) items.elementAt(i1)) != null && type == 1 && dp.state != 2
					|| type == 2 && dp.state == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This sets the static defaults. clears() resets the same fields, but leaves items null until
	 * this runs again.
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
		pathSeparator = "/";
		fileSeparator = "/";
	}

	public static void clears() {
		items = null;
		uploadChunkSize = 0;
		currentMode = 0;
		finishedCount = 0;
		uploadSn = null;
		uploadPath = null;
		uploadHost = null;
		lastItemId = 0;
		pathSeparator = null;
		fileSeparator = null;
	}

	// lets checked exceptions from the stream pass through undeclared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

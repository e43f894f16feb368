package cn.uc.application.app;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import cn.uc.storage.StorageState;

import lib.Canvas;
import lib.Form;

import unnamed.Static;

public final class CameraCanvas extends Canvas implements Runnable,
		CommandListener {
	/**
	 * Drives both painting and the run loop; 11 is the waiting state until startCamera reports 12
	 * (running) or 13 (failed).
	 */
	private byte state = 11;
	private Player player = null;
	private VideoControl videoControl = null;
	private Command captureCommand = new Command(StringTable.getString(376),
			Command.OK, 1);
	private Command exitCommand = new Command(StringTable.getString(146), Command.CANCEL,
			1);
	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private Command retakeCommand = new Command(StringTable.getString(377),
			Command.OK, 0);
	private Command useCommand = new Command(StringTable.getString(145), Command.CANCEL, 1);
	/**
	 * Static so the bytes survive closeInstance and reach the preview form's Use command; set back
	 * to null once stored in a document.
	 */
	private static byte[] lastPhoto = null;
	private static Form previewForm = null;
	private static CameraCanvas instance = null;

	public static void open() {
		instance = new CameraCanvas();
		cn.uc.application.input.AppContext.getInstance().display.setCurrent(instance);
	}

	private static void closeInstance() {
		if (instance != null) {
			instance.releasePlayer();
			instance = null;
		}
	}

	private static void exit() {
		closeInstance();
		clearPreview();
		cn.uc.application.input.AppContext.getInstance().showMainScreen();
	}

	/**
	 * The preview form is built once and shared; its commands and listener stay those of the
	 * canvas that built it until clearPreview drops it.
	 */
	private CameraCanvas() {
		if (previewForm == null) {
			previewForm = new Form("");
			previewForm.addCommand(retakeCommand);
			previewForm.addCommand(useCommand);
			previewForm.setCommandListener(this);
		}
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// run() starts polling at once, while TaskThread 14 opens the camera apart from the thread
		// that called open().
		new Thread(this).start();
		new TaskThread(14, this).start();
		setCommandListener(this);
	}

	/**
	 * Runs on TaskThread 15 after run() saw state 21; getSnapshot(null) asks for the default image
	 * format, and the title is string 133 followed by the formatted byte count. Success sets 23 so
	 * run() shows the preview; any Throwable releases the camera and sets 24 so the error text is
	 * painted.
	 */
	public final void takeSnapshot() {
		if (this.videoControl != null) {
			if (lastPhoto != null) {
				lastPhoto = null;
			}
			try {
				byte[] photo = this.videoControl.getSnapshot(null);
				lastPhoto = photo;
				Image image = StorageState.createImage(photo, photo.length);
				previewForm.deleteAll();
				previewForm.setTitle(StringTable.getString(133)
						+ StorageState.formatSize(lastPhoto == null ? 0L
								: lastPhoto.length));
				previewForm.append(image);
				this.state = 23;
				return;
			} catch (Throwable t) {
				this.releasePlayer();
				this.state = 24;
				return;
			}
		}
	}

	/**
	 * Each step sits in one try whose errors are swallowed, and the finally nulls both fields, so
	 * a later call or takeSnapshot finds nothing to use.
	 */
	private void releasePlayer() {
		try {
			if (videoControl != null) {
				videoControl.setVisible(false);
			}
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
			}
		} catch (Throwable t) {
		} finally {
			videoControl = null;
			player = null;
		}
	}

	protected final void PAINT(Graphics g) {
		byte state = this.state;
		byte fontId = cn.uc.application.input.AppContext.defaultFont;
		Font font = StorageState.getFont(cn.uc.application.input.AppContext.defaultFont);
		g.setFont(font);
		g.setColor(0x00);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0xFFFFFF);

		String content = null;
		switch (state) {
		case 11:
			content = StringTable.getString(132);
			break;
		case 13:
			content = StringTable.getString(135);
			break;
		case 22:
			content = StringTable.getString(136);
			break;
		default:
			break;
		}
		if (state == 11 || state == 22 || state == 13) {
			// Centred: on a 240-pixel-wide canvas a 100-pixel string starts at x = (240 - 100) >>
			// 1 = 70.
			g.drawString(content, (canvasWidth - StorageState.stringWidth(fontId, content))
					>> 1, (canvasHeight - StorageState.fontHeight(fontId)) >> 1,
					Graphics.LEFT | Graphics.TOP);
		} else if (state == 24) {
			// State 24 prints strings 137 to 140 wrapped to canvasWidth - 4, each line placed the
			// font height plus 4 pixels below the previous one.
			int lineHeight = font.getHeight();
			int offsetY = 4;
			// The first line comes in red as a heading.
			int[] stringIds = { 137, 138, 139, 140 };
			for (int i = 0; i < 4; i++) {
				g.setColor(i == 0 ? 0xFF0000 : 0xFFFFFF);
				char[][] lines = StorageState.wrapText(StringTable.getString(stringIds[i]),
						canvasWidth - 4, null, fontId);
				for (int k = 0; k < lines.length; k++) {
					g.drawString(new String(lines[k]), 4, offsetY, Graphics.LEFT
							| Graphics.TOP);
					offsetY += lineHeight + 4;
				}
			}
		}
	}

	/**
	 * Capture counts only while the camera runs (state 12); Exit sets -10 for run() to tear down;
	 * Use and Retake arrive from the preview form.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == captureCommand) {
			if (state == 12) {
				state = 21;
			}
		} else if (command == exitCommand) {
			state = -10;
		} else if (command == useCommand) {
			if (lastPhoto != null) {
				cn.uc.html.Document doc = cn.uc.application.input.AppContext
						.getInstance().currentWindow().getDocument();
				byte[] value = doc.getInputValue();
				String filename = StorageState.bytesToString(value);
				int index;
				if (doc.photos == null) {
					doc.photos = new Vector();
				}
				if (StorageState.isEmpty(filename)
						|| !filename.startsWith("photo://UC_Photo_")) {
					doc
							.setFocusChars(("photo://UC_Photo_" + doc.photos
									.size() + ".png")
											.toCharArray());
					doc.photos.addElement(lastPhoto);
				} else {
					// An existing name is parsed back to its index and that slot is replaced, the
					// list first grown to it if shorter; a name without ".png" or without a number
					// throws here.
					index = Integer.parseInt(filename.substring(
							"photo://UC_Photo_"
									.length(), filename.indexOf(".png")));
					if (index >= doc.photos.size()) {
						doc.photos.setSize(index + 1);
					}
					doc.photos.setElementAt(lastPhoto, index);
				}
				lastPhoto = null;
				cn.uc.application.input.AppContext.getInstance().showMainScreen();
			}
			clearPreview();
		} else if (command == retakeCommand) {
			open();
		}
	}

	public final void leyPressed(int keyCode) {
		// 53 is the character code of '5'; that key or the FIRE game action requests a capture,
		// like the capture command.
		boolean capture = (keyCode == 53);
		if (!capture) {
			// game action FIRE
			capture = (getGameAction(keyCode) == FIRE);
		}
		if (capture) {
			if (state == 12) {
				state = 21;
			}
		}
	}

	public final void run() {
		try {
			while (true) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException ignored) {
				}
				// 23 and -10 leave the loop with return, and any Throwable leads to exit().
				switch (state) {
				case 12: {
					addCommand(captureCommand);
					break;
				}
				case 21:
					// Moving to 22 before starting the snapshot thread keeps the next tick from
					// starting a second one.
					state = 22;
					new TaskThread(15, this).start();
					break;
				case 23: {
					// -11 matches no case; closeInstance releases the camera before the preview
					// form replaces this canvas.
					state = -11;
					closeInstance();
					WebClient.instance.display
							.setCurrent(previewForm);
					return;
				}
				case 13: {
					repaint();
					break;
				}
				case 24: {
					removeCommand(captureCommand);
					repaint();
					break;
				}
				case -10: {
					exit();
					return;
				}
				}
				repaint();
			}
		} catch (Throwable t) {
			exit();
		} finally {
			closeInstance();
		}
	}

	public final void startCamera() {
		try {
			Thread.sleep(100);
		} catch (Exception ignored) {
		}
		try {
			this.player = Manager.createPlayer(cn.uc.platform.Platform.isImageCaptureSupported() ? "capture://image"
					: "capture://video");
			this.player.realize();
			this.player.prefetch();
			this.videoControl = (VideoControl) this.player
					.getControl("VideoControl");
			this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			this.videoControl.setDisplayFullScreen(true);
			this.player.start();
			this.videoControl.setVisible(true);
			this.state = 12;
		} catch (Throwable t) {
			this.state = 13;
		} finally {
			this.addCommand(this.exitCommand);
		}
	}

	/**
	 * Dropping the form makes the next constructor build a new one with that canvas as listener.
	 */
	private static void clearPreview() {
		if (previewForm != null) {
			previewForm.deleteAll();
			previewForm = null;
		}
	}
	
	/**
	 * Resets the three static fields; the static initializer calls it at class load, and clears()
	 * does the same.
	 */
	public static void cinitclone(){
	lastPhoto = null;
	previewForm = null;
	instance = null;
	}
	public static void clears(){
	lastPhoto = null;
	previewForm = null;
	instance = null;
	}

	static {
		Static.regClass(16);
		{
			cinitclone();
		}
	}}

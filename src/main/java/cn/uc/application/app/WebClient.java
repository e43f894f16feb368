package cn.uc.application.app;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.ProgressCanvas;

import lib.Display;
import lib.MIDlet;

import unnamed.Static;

/**
 * The browser's MIDlet: loads the string table, shows the start-up screen and starts the
 * background initialisation that builds the main screen.
 */
public class WebClient extends MIDlet {
	public static WebClient instance;

	/** The main screen, set once the background initialisation has built it. */
	public static AppContext mainView;

	public Display display;

	public ProgressCanvas progressView;

	public boolean progressDone;

	/** The string table resource, in the format StringTable.load reads. */
	static final String STRING_TABLE = "/strings.dat";

	static {
		Static.regClass(17);
		cinitclone();
	}

	public WebClient() {
		instance = this;
		display = Display.getDisplay(this);
	}

	/**
	 * First start: loads the string table, shows the start-up screen and starts the background
	 * initialisation (TaskThread 9), which builds the main screen and ends the start-up screen.
	 * Coming back from pauseApp: shows the main screen again and reloads it in the background
	 * (TaskThread 13).
	 */
	public void startApp() {
		// mainView set means the app ran before: it is shown again and reloaded in the background.
		if (mainView != null) {
			display.setCurrent(mainView);
			new TaskThread(13, null).start();
			return;
		}
		// Start-up is already running and hasn't set mainView yet, so a second startApp does
		// nothing.
		if (progressView != null) {
			return;
		}
		// Loaded once, before the start-up screen and TaskThread 9.
		StringTable.load(getClass().getResourceAsStream(STRING_TABLE));
		progressView = new ProgressCanvas(this, 2);
		display.setCurrent(progressView);
		progressView.addProgress(10);
		new TaskThread(9, null).start();
	}

	public void pauseApp() {
	}

	/** Stores the settings (TaskThread 10) before the MIDlet ends. */
	public void destroyApp(boolean unconditional) {
		// Nothing is saved while the main screen hasn't been built.
		if (mainView == null) {
			return;
		}
		TaskThread save = new TaskThread(10, null);
		save.start();
		try {
			// Waits for the save, so it finishes before notifyDestroyed; an interrupt ends the
			// wait early.
			save.join();
		} catch (InterruptedException e) {
		}
	}

	/** The exit command: saves and ends the MIDlet. */
	public void exit() {
		// destroyApp runs first, so the settings are saved before the MIDlet ends.
		destroyApp(true);
		notifyDestroyed();
	}

	/** Shows a message on the main screen, or as an alert while there is none. */
	public void showMessage(String text) {
		if (mainView != null) {
			mainView.showMessage(text);
		} else {
			display.setCurrent(new javax.microedition.lcdui.Alert(null, text, null,
					javax.microedition.lcdui.AlertType.INFO));
		}
	}

	public static void cinitclone() {
	}

	public static void clears() {
		instance = null;
		mainView = null;
	}
}

package cn.uc.platform;

import cn.uc.application.app.WebClient;

/**
 * Hands a downloaded file to the device so that another application opens it. Without a JSR-211
 * content handler registry on this platform, both entry points go through
 * MIDlet.platformRequest with the file's URL.
 */
public final class ZUCContentHandler {
	private ZUCContentHandler() {
	}

	/** Opens the file with the application the platform picks for it. */
	public static void open(String path) {
		request(path);
	}

	/** Opens the file outside the browser (devices that prefer external opening). */
	public static void openExternally(String path) {
		request(path);
	}

	private static void request(String path) {
		try {
			WebClient.instance.platformRequest(path.startsWith("file://") ? path : "file://" + path);
		} catch (javax.microedition.io.ConnectionNotFoundException e) {
			WebClient.instance.showMessage(e.toString());
		}
	}
}

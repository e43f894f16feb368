/*
 * Runs one activation request off the UI thread. The constructor builds and shows a form with a
 * progress gauge and a status item. run opens the URL, pauses between stages and moves the gauge
 * to 2, then 4, then full while it updates the status label. A 200 reply whose rc header equals S
 * recreates the MIDlet's record store and stores the activation value. Other replies and any
 * exception end with a failure message. Each ending adds the screen's Back command so the user can
 * leave the form.
 */
package activation;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import lib.Connector;
import lib.Form;

public final class ActivationThread
		extends Thread {

	private network midlet;
	private String url;
	private boolean done = false;   
	private Form form;
	private Gauge progress;
	private StringItem statusItem;
	/**
	 * Every final setStatus call passes this value, so the gauge is full when the run ends,
	 * whatever the outcome.
	 */
	private int gaugeMax = 6; // MAX = DONE
	private ActivationScreen listener;

	public ActivationThread(ActivationScreen owner, network midlet, String url, ActivationScreen listener) {
		statusItem = new StringItem("Initializing..", "",
				Item.PLAIN);
		this.midlet = midlet;
		this.url = url;
		this.listener = listener;

		form = new Form("Activation");
		progress = new Gauge("", false, gaugeMax, 0);

		form.append(progress);
		form.append(statusItem);
		form.setCommandListener(this.listener);
		midlet.display.setCurrent(form);
	}

	public final void run() {
		HttpConnection hc = null;
		int rc = -1;
		String hsUpdate = "The operation breaks up with an unexpected interruption: ";
		String failUpdate = "Fail to get connected with server.";
		try {

			hc = (HttpConnection) Connector.open(url);

			rc = hc.getResponseCode();

			hc.getHeaderField("rc");
			hc.getHeaderField("re");
			hc.getHeaderField(5);
			hc.getHeaderField(6);

			Thread.sleep(2000);


			// Each stage goes on only while setStatus returns false, so the done flag can stop the
			// sequence between stages.
			if (!(setStatus("Connecting to server..", 2))) {

				if (rc == HttpConnection.HTTP_OK) {

					String rcstatus = hc.getHeaderField("rc");

					if (rcstatus != null
							&& rcstatus.equals("S")) {

						Thread.sleep(2000);

						if (!(setStatus("Activating..", 4))) {

							String urlstr = midlet.url;

							// The store named by midlet.url is deleted and reopened so the value
							// is written into an empty store. If opening throws, midlet.store
							// becomes null.
							deleteRecordStore(urlstr);
							midlet.store = openRecordStore(urlstr);
							
							String activation = Integer.toString(1000);

							midlet.storeValue(activation);
							midlet.mainPanel.removeCommand(midlet.mainPanel.backCommand);

							Thread.sleep(2000);
							setStatus("Done!", gaugeMax);
							statusItem.setText(midlet.doneText);
							form.addCommand(listener.backCommand);
							ActivationScreen.setModeOne(listener, 1);
						}
					} else {

						Thread.sleep(2000);

						if (!(setStatus("Activating..", 4))) {

							Thread.sleep(2000);
							setStatus("Failed.", gaugeMax);
							statusItem.setText(midlet.failText);
							form.addCommand(listener.backCommand);
						}
					}
				} else {

					Thread.sleep(2000);

					if (!(setStatus("Retry connecting..", 4))) {

						String message;
						// The listed redirect and server-error codes report their number, and 404
						// reports a missing URL. Any other code gets the generic connection
						// message. For example, rc 502 gives "WARNING: Server error status [502]
						// ".
						switch (rc) {

							case HttpConnection.HTTP_MOVED_PERM: 
							case HttpConnection.HTTP_MOVED_TEMP: 
							case HttpConnection.HTTP_SEE_OTHER: 
							case HttpConnection.HTTP_INTERNAL_ERROR: 
							case HttpConnection.HTTP_NOT_IMPLEMENTED: 
							case HttpConnection.HTTP_BAD_GATEWAY: 
							case HttpConnection.HTTP_GATEWAY_TIMEOUT: 
							case HttpConnection.HTTP_VERSION: 
								message = "WARNING: Server error status [" + Integer.toString(rc) + "] ";
								break;

							case HttpConnection.HTTP_NOT_FOUND:
								message = "WARNING: URL NOT FOUND [" + Integer.toString(rc) + "] ";
								break;

							default:
								message = failUpdate;
								break;
						}

						Thread.sleep(2000);
						setStatus("Failed.", gaugeMax);
						statusItem.setText(message);
						form.addCommand(listener.backCommand);
					}
				}
			}
		} catch (Exception e) {
			// rc is still -1 when the failure came before a response code was read, so the message
			// then ends with "Error Code: -1".
			String message = hsUpdate + e.toString() + "Error Code: " + Integer.toString(rc);
			setStatus("Failed.", gaugeMax);
			statusItem.setText(message);
			form.addCommand(listener.backCommand);

		} finally {
			try {
				if (hc != null) {

					hc.close();
				}
			} catch (Exception e) {
				setStatus("Failed.", gaugeMax);
				statusItem.setText(failUpdate);
				form.addCommand(listener.backCommand);

			}
		}
	}

	private boolean setStatus(String status, int value) {
		progress.setValue(value);
		statusItem.setLabel(status);
		return done;
	}

	private static RecordStore openRecordStore(String url) {
		try {
			return lib.RecordStore.cpenRecordStore(url, true);
		} catch (Exception ex) {
		}
		return null;
	}

	private static void deleteRecordStore(String url) {
		try {
			lib.RecordStore.celeteRecordStore(url);
		} catch (Exception ex) {
		}
	}

  
}

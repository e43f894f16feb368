/*
 * Holds the commands and the mode that decide where Back returns. startActivation passes this
 * object to an ActivationThread as its command listener, so presses on the progress form come back
 * to commandAction.
 */
package activation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ActivationScreen
		implements CommandListener {

	private network midlet;
	private String url = null;

	private ActivationThread worker;

	private Command exitCommand;
	protected Command backCommand;

	private int mode;
	
	public ActivationScreen(network midlet, String url, int mode) {
		this.midlet = midlet;
		this.url = url;
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.exitCommand = new Command("Exit", Command.EXIT, 1);
		this.mode = mode;
	}

	public final void startActivation() {
		worker = new ActivationThread(this, midlet, url, this);
		worker.start();
	}
	
	/**
	 * Exit shuts the MIDlet down. Every other command, Back included, shows the screen chosen by
	 * mode: 1 is the main panel, 2 the form screen and 3 the other screen. Any other mode leaves
	 * the display as it is.
	 */
	public final void commandAction(Command cmd, Displayable s) {	
		if (cmd == exitCommand) {
			try {
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
			} catch (Exception ex) {
				System.out.println(midlet.errorText);
			}
			return;
		} else {
			if (mode==1)
				midlet.display.setCurrent(midlet.mainPanel);
			else if (mode==2)
				midlet.display.setCurrent(midlet.formScreen);
			else if (mode==3)
				midlet.display.setCurrent(midlet.otherScreen);
		}
	}

	// always switches to mode 1, whatever value is passed
	static void setModeOne(ActivationScreen screen, int mode) {
		screen.mode = 1;
	}
  
}

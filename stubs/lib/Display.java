/*
 * Stand-in for the clone tool's runtime class lib.Display: a wrapper over the host's
 * javax.microedition.lcdui.Display of one MIDlet (that class cannot be subclassed).
 */
package lib;

import javax.microedition.lcdui.Displayable;

public class Display {
    final javax.microedition.lcdui.Display display;

    private Display(javax.microedition.lcdui.Display display) {
        this.display = display;
    }

    public static Display getDisplay(javax.microedition.midlet.MIDlet midlet) {
        return new Display(javax.microedition.lcdui.Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public boolean vibrate(int millis) {
        return display.vibrate(millis);
    }
}

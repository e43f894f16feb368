package activation.org.pook;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import activation.Menu;
import activation.Static;
import activation.network;

/**
 * Shows the screens of the panels and ends the app, on the MIDlet that runs it.
 */
public final class AppController {

    /**
     * Set by the network constructor; every method here needs it non-null, so none works after
     * clears.
     */
    public static network midlet;

    static {
        Static.regClass(17);
        AppController.cinitclone();
    }

    public static void cinitclone() {
    }

    // the panels of this app draw no overlay
    public static Menu getOverlay() {
        return null;
    }

    public static void showScreen(Displayable screen) {
        midlet.display.setCurrent(screen);
    }

    public static void showAlert(String title, String text, Displayable next) {
        Alert alert = new lib.Alert(title, text, null, AlertType.INFO);
        // FOREVER keeps the alert until dismissed; the display then shows next.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, next);
    }

    public static void exitApp() {
        // destroyApp runs first so the MIDlet's own shutdown happens before notifyDestroyed ends
        // it.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void clears() {
        midlet = null;
    }
}

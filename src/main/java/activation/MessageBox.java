package activation;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * A message popup over the current screen; mode 1: an error that stays until it is dismissed.
 */
public final class MessageBox {

    int mode;
    private network midlet;

    MessageBox(network midlet) {
        this.midlet = midlet;
    }

    void show(String text) {
        // Mode 1 gives an error alert kept until dismissed; any other mode an info alert with the
        // default timeout.
        Alert alert = new lib.Alert(null, text, null, mode == 1 ? AlertType.ERROR : AlertType.INFO);
        if (mode == 1) {
            alert.setTimeout(Alert.FOREVER);
        }
        midlet.display.setCurrent(alert);
    }
}

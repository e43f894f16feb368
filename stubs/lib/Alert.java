/*
 * Stand-in for the clone tool's runtime class lib.Alert: the host's Alert.
 */
package lib;

import javax.microedition.lcdui.Image;

public class Alert extends javax.microedition.lcdui.Alert {
    public Alert(String title, String text, Image image, javax.microedition.lcdui.AlertType type) {
        super(title, text, image, type);
    }
}

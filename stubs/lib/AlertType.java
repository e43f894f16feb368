/*
 * Stand-in for the clone tool's runtime class lib.AlertType: the host's alert types; the sound is
 * played on the host display behind a lib.Display.
 */
package lib;

public class AlertType extends javax.microedition.lcdui.AlertType {
    public static final AlertType INFO = new AlertType(javax.microedition.lcdui.AlertType.INFO);

    private final javax.microedition.lcdui.AlertType type;

    protected AlertType(javax.microedition.lcdui.AlertType type) {
        this.type = type;
    }

    public boolean playSound(Display display) {
        return type.playSound(display.display);
    }
}

/*
 * Stand-in for the clone tool's runtime class lib.TextBox: the host's TextBox.
 */
package lib;

public class TextBox extends javax.microedition.lcdui.TextBox {
    public TextBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }
}

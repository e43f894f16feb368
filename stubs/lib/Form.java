/*
 * Stand-in for the clone tool's runtime class lib.Form: the host's Form.
 */
package lib;

public class Form extends javax.microedition.lcdui.Form {
    public Form(String title) {
        super(title);
    }
}

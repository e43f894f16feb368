/*
 * Stand-in for the clone tool's runtime class lib.List: the host's List.
 */
package lib;

public class List extends javax.microedition.lcdui.List {
    public List(String title, int listType) {
        super(title, listType);
    }
}

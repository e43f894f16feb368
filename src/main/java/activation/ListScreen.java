/*
 * Keeps the rows in step with the entries vector and with path, the folder shown. openFolder fills
 * a vector, from FileManager.listRoots for "" or from a FileConnection listing, then setEntries
 * replaces the rows. commandAction covers three cases: Back from a file screen returns here, Back
 * in the list climbs one folder or leaves for the main menu, and Select opens a folder or a file.
 * A selected index is only valid while entries holds the vector whose strings fill the rows.
 */
package activation;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import activation.org.pook.AppController;
import lib.Connector;
import lib.List;

/**
 * The storage list: the file roots, then the entries of the folder chosen; a file is opened as a
 * BookFile. Back goes up one folder, and from the roots to the main menu.
 */
public final class ListScreen extends List implements CommandListener {

    private Vector entries = new Vector();
    // folder shown, as "root/dir/"; "" for the roots
    private String path = "";
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public ListScreen() {
        super("Storage", Choice.IMPLICIT);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Each row shows the toString of its element, in order; keeping v lets getSelectedIndex map
     * back to that element.
     */
    public void setEntries(Vector v) {
        entries = v;
        deleteAll();
        for (int i = 0; i < v.size(); i++) {
            append(v.elementAt(i).toString(), null);
        }
    }

    private void openFolder(String folder) {
        Vector v = new Vector();
        if (folder.length() == 0) {
            v = FileManager.listRoots();
        } else {
            try {
                FileConnection fc = (FileConnection) Connector.open("file:///" + folder, javax.microedition.io.Connector.READ);
                Enumeration e = fc.list();
                while (e.hasMoreElements()) {
                    v.addElement(e.nextElement());
                }
                fc.close();
            } catch (Exception e) {
                Trace.log("list " + folder + ": " + e);
            }
        }
        path = folder;
        setEntries(v);
    }

    public void commandAction(Command c, Displayable d) {
        if (d != this) {
            // Back from an open file
            AppController.showScreen(this);
        } else if (c == backCommand) {
            if (path.length() == 0) {
                AppController.showScreen(AppController.midlet.mainPanel);
            } else {
                // Cuts the last segment: for path "E:/books/", lastIndexOf('/', 7) is 2, giving
                // "E:/". From "E:/" the search finds -1, giving "" and so the roots.
                openFolder(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
            }
        } else if (c == SELECT_COMMAND && getSelectedIndex() >= 0) {
            String name = entries.elementAt(getSelectedIndex()).toString();
            // A name ending in '/' is treated as a folder and opened; any other name is opened as
            // a file.
            if (name.endsWith("/")) {
                openFolder(path + name);
            } else {
                BookFile file = FileManager.openFile("file:///" + path + name);
                // The file screen shares backCommand and this listener, so its Back takes the d !=
                // this branch.
                file.addCommand(backCommand);
                file.setCommandListener(this);
                AppController.showScreen(file);
            }
        }
    }
}

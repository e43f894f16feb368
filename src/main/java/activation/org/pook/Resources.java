/*
 * Loads six images when the class loads, each through load, which logs a failure and leaves that
 * field null; code drawing them must handle null. storageLists starts empty. refreshStorage makes
 * it hold one element, the current roots list. clears drops every reference.
 */
package activation.org.pook;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import activation.FileManager;
import activation.Static;
import activation.Trace;

/**
 * The images of the icon menu and the storage lists (element 0: the file roots).
 */
public final class Resources {

    public static Image browseIcon;
    public static Image infoIcon;
    public static Image spareIcon;
    public static Image noticeIcon;
    public static Image exitIcon;
    public static Image cursorImage;
    public static Vector storageLists;

    static {
        Static.regClass(18);
        Resources.cinitclone();
    }

    public static void cinitclone() {
        browseIcon = load("/icon_browse.png");
        infoIcon = load("/icon_info.png");
        spareIcon = load("/icon_spare.png");
        noticeIcon = load("/icon_notice.png");
        exitIcon = load("/icon_exit.png");
        cursorImage = load("/icon_cursor.png");
        storageLists = new Vector();
    }

    /**
     * Image.createImage reads name as a JAR resource; any exception, such as a missing file or bad
     * image data, gives null plus a Trace line.
     */
    private static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            Trace.log("no image " + name);
            return null;
        }
    }

    /**
     * Replaces rather than appends, so after each call index 0 is the fresh roots list and the
     * only element.
     */
    public static void refreshStorage() {
        storageLists.removeAllElements();
        storageLists.addElement(FileManager.listRoots());
    }

    public static void clears() {
        browseIcon = null;
        infoIcon = null;
        spareIcon = null;
        noticeIcon = null;
        exitIcon = null;
        cursorImage = null;
        storageLists = null;
    }
}

package activation;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The elements of a panel and the listeners told when the select key is pressed on them.
 */
final class ElementList {

    private static final int SELECT_KEY = -5;

    private Vector entries = new Vector();
    private Vector listeners = new Vector();

    void addEntry(MenuEntry entry) {
        entries.addElement(entry);
    }

    void addListener(ItemListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Shifts every entry by the same offset; the next paint draws them there.
     */
    void moveBy(int dx, int dy) {
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry e = (MenuEntry) entries.elementAt(i);
            e.x += dx;
            e.y += dy;
        }
    }

    // the select key acts on the panel's entry (the panels hold one)
    void handleKey(int code) {
        // Other keys, and a panel with no entries, do nothing.
        if (code != SELECT_KEY || entries.isEmpty()) {
            return;
        }
        // Only the first entry is reported, however many were added.
        MenuEntry entry = (MenuEntry) entries.elementAt(0);
        for (int i = 0; i < listeners.size(); i++) {
            ((ItemListener) listeners.elementAt(i)).onItemSelected(entry);
        }
    }

    void paint(Graphics g) {
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry e = (MenuEntry) entries.elementAt(i);
            // x and y are the label's top-left corner.
            g.drawString(e.label, e.x, e.y, Graphics.TOP | Graphics.LEFT);
        }
    }
}

/*
 * Drives the icon main menu and the storage browser of the activation midlet. choose moves the
 * cursor with DOWN until the wanted icon is selected and then sends SELECT. The browser test walks
 * c/ and e/ into a book file and backs out level by level. IconMenu is also tested alone for
 * wrap-around, and the remaining icons are checked for an alert, no action and exit.
 */
package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import activation.org.pook.Resources;

public class MenuTest {
    /**
     * Raw key codes; the step table below shows UP and LEFT moving back and DOWN and RIGHT moving
     * forward, wrapping at both ends, while SELECT leaves the index unchanged.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /** Moves the icon cursor to index i and presses select. */
    static void choose(MainMenuScreen s, int i) {
        // Relies on DOWN wrapping, and loops forever if index i does not exist.
        while (s.background.getSelected() != i) {
            s.keyRepeated(DOWN);
        }
        s.leyPressed(SELECT);
    }

    static boolean has(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selecting the match is a side effect that pick relies on.
                list.setSelectedIndex(i, true);
                return true;
            }
        }
        return false;
    }

    static void pick(List list, String entry) throws Exception {
        // Fails with the entry's name if it is absent, otherwise sends SELECT_COMMAND to the
        // ListScreen for the selected entry.
        assertTrue(entry, has(list, entry));
        ((ListScreen) list).commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void iconMenuBrowsesStorageAndOpensAFile() throws Exception {
        network m = App.midlet();
        App.write(new File(App.fs, "e/books/tale.txt"), "Once upon a time");
        MainMenuScreen menu = m.mainPanel;
        App.show(menu);
        choose(menu, 0);
        ListScreen list = (ListScreen) App.next(menu);
        // The root lists the two folders that App created.
        assertEquals("c/", list.getString(0));
        assertEquals("e/", list.getString(1));
        pick(list, "e/");
        pick(list, "books/");
        assertEquals("tale.txt", list.getString(0));
        pick(list, "tale.txt");
        BookFile book = (BookFile) App.next(list);
        assertEquals("tale.txt", book.getTitle());
        assertEquals("Once upon a time", ((javax.microedition.lcdui.StringItem) book.get(1)).getText());
        App.press(book, "Back");
        App.waitFor(list);
        App.press(list, "Back");
        // Each Back goes up one level: first back to the books/ listing, then to the root and then
        // to the menu.
        assertTrue(has(list, "books/"));
        App.press(list, "Back");
        assertEquals("e/", list.getString(1));
        App.press(list, "Back");
        assertSame(menu, App.waitFor(menu));
    }

    @Test
    public void iconKeysWrapAround() {
        Image[] icons = {Resources.browseIcon, Resources.infoIcon, Resources.exitIcon};
        IconMenu menu = new IconMenu(icons, Resources.cursorImage);
        int[][] steps = {{UP, 2}, {UP, 1}, {DOWN, 2}, {DOWN, 0}, {LEFT, 2}, {RIGHT, 0}, {RIGHT, 1}, {SELECT, 1}};
        for (int i = 0; i < steps.length; i++) {
            menu.handleKey(steps[i][0]);
            assertEquals("step " + i, steps[i][1], menu.getSelected());
        }
    }

    @Test
    public void infoAndNoticeShowAlertsSpareDoesNothingExitEnds() throws Exception {
        network m = App.midlet();
        MainMenuScreen menu = m.mainPanel;
        App.show(menu);
        // Icons 1 and 3 show an Alert, so the menu is shown again after each.
        choose(menu, 1);
        Object shown = App.next(menu);
        assertTrue("" + shown, shown instanceof Alert);
        App.show(menu);
        choose(menu, 3);
        shown = App.next(menu);
        assertTrue("" + shown, shown instanceof Alert);
        App.show(menu);
        choose(menu, 2);
        // Icon 2 leaves the menu current.
        assertSame(menu, App.current());
        choose(menu, 4);
        // Gives the midlet time to be destroyed after the exit icon.
        App.sleep(200);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}

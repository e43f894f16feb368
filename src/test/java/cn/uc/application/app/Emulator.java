package cn.uc.application.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.application.input.ItemPainter;
import cn.uc.application.input.UiTimer;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;

/**
 * Starts the browser headless as Browser.start() does, with MicroEmulator's FileConnection on (its
 * files under home/.microemulator/filesystem/), and works the local pages with keys.
 */
final class Emulator {
    final File home;
    AppContext ctx;

    Emulator(File home) {
        this.home = home;
    }

    static File newHome() throws IOException {
        File home = File.createTempFile("files", "home");
        // createTempFile only reserves a unique name as a plain file, so it is deleted and made
        // again as a directory. Each test then gets its own empty home.
        home.delete();
        home.mkdirs();
        return home;
    }

    /** The file at path (e.g. "root1/docs/a.txt") of the emulated file system. */
    File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    void write(String path, String text) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    AppContext start() throws Exception {
        // The emulated file system is looked up under user.home, so the property is set before the
        // emulator starts.
        System.setProperty("user.home", home.getPath());
        Browser.reset();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--impl",
                "org.microemu.cldc.file.FileSystem", "cn.uc.application.app.WebClient"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits at most 3000 × 20 ms, about a minute, for the browser's canvas. If it never comes,
        // the cast below gives null, or throws when another screen is current.
        for (int i = 0; i < 3000 && !(display.getCurrent() instanceof AppContext); i++) {
            Thread.sleep(20);
        }
        ctx = (AppContext) display.getCurrent();
        return ctx;
    }

    void key(int code) throws Exception {
        Browser.key(ctx, code);
    }

    void game(int action) throws Exception {
        Browser.key(ctx, Browser.gameKey(ctx, action));
    }

    /** Picks command id in the open menu (or the current window's menu, opened first). */
    void choose(int id) throws Exception {
        ItemPainter w = ctx.currentWindow();
        // A popup menu open as the window's current task is used before the window's main menu.
        UiTimer menu = w.currentTask instanceof UiTimer && ((UiTimer) w.currentTask).active == 1
                ? (UiTimer) w.currentTask : w.menuBox;
        // The menu key is pressed only while the menu is closed.
        if (menu.active != 1) {
            key(-6);
        }
        TreeNode target = Browser.item(menu, id);
        Vector chain = new Vector();
        // Lists the items from the top level down to target, leaving out the root, so each level
        // is entered in turn.
        for (TreeNode n = target; n != null && !"root".equals(n.key); n = n.parent) {
            chain.insertElementAt(n, 0);
        }
        for (int i = 0; i < chain.size(); i++) {
            // RIGHT steps through the items of one level, at most 60 times. After that the
            // assertion reports the item that was reached.
            for (int k = 0; k < 60 && Browser.selected(menu) != chain.elementAt(i); k++) {
                game(Canvas.RIGHT);
            }
            assertSame("menu item " + ((TreeNode) chain.elementAt(i)).key + ", at " + Browser.selected(menu).key,
                    chain.elementAt(i), Browser.selected(menu));
            // FIRE on an inner item enters its submenu; on the last one it runs the command.
            game(Canvas.FIRE);
        }
    }

    /** Answers the open confirmation: yes (its first item) or no. */
    void confirm(boolean yes) throws Exception {
        UiTimer dialog = ctx.currentWindow().dialogBox;
        assertTrue("a confirmation is open: " + dialog + " " + alert() + " " + ctx.currentWindow().menuBox.active
                + " " + ctx.currentWindow().getLeftSoftKey(), dialog != null && dialog.active == 1);
        // Yes is the first item and is selected when the dialog opens, so no needs one step right
        // before FIRE.
        if (!yes) {
            game(Canvas.RIGHT);
        }
        game(Canvas.FIRE);
    }

    /** The data object of the focused control of the current window's page, or null. */
    Object focused() {
        Document doc = ctx.currentWindow().getDocument();
        byte[] rec = Document.nodeBytesAt(doc.focusNode, doc.focusIndex);
        // No focused record gives null. Otherwise the record's slot attribute is an index into
        // doc.events, where each file manager row is an Object[] with its name first.
        return rec == null ? null : doc.events.elementAt(LayoutNode.findFieldOffset(rec, ItemPainter.slotAttr, 0));
    }

    /** Moves the focus down to the file manager row named name. */
    void focusRow(String name) throws Exception {
        // Tries 20 steps down, then 20 up, so a row above the focus is found as well.
        for (int k = 0; k < 40; k++) {
            Object row = focused();
            if (row instanceof Object[] && name.equals(((Object[]) row)[0])) {
                return;
            }
            game(k < 20 ? Canvas.DOWN : Canvas.UP);
        }
        throw new AssertionError("no row " + name);
    }

    /** The names of the rows of the current file manager page. */
    Vector rows() {
        Vector names = new Vector();
        Document doc = ctx.currentWindow().getDocument();
        for (int i = 0; i < doc.events.size(); i++) {
            // Only the Object[] entries of events are rows; the names keep the order of events.
            if (doc.events.elementAt(i) instanceof Object[]) {
                names.addElement(((Object[]) doc.events.elementAt(i))[0]);
            }
        }
        return names;
    }

    /** The text of the alert on the display, null when none is shown. */
    String alert() {
        Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return current instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) current).getString() : null;
    }

    /** Waits for an alert with the text, then goes back to the browser's screen. */
    void waitAlert(String text) throws Exception {
        alertShown(text);
        // Showing the canvas again takes the alert off, so the keys that follow reach the browser.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(ctx);
    }

    /** Waits until the current screen is an alert with the text. */
    void alertShown(final String text) throws Exception {
        waitFor("alert " + text, new Condition() {
            public boolean holds() {
                return text.equals(alert());
            }

            public String toString() {
                // Shown in the failure message: the alert, the page and its rows.
                return alert() + " on " + ctx.currentWindow().getDocument().url + " " + rows();
            }
        });
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        // 500 tries of 20 ms give about 10 seconds.
        for (int i = 0; i < 500; i++) {
            if (c.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("waited for " + what + (c instanceof Object ? ", have " + c : ""));
    }

    /** Waits until the current window shows a laid-out page with url (and its rows). */
    void waitPage(final String url) throws Exception {
        waitPage(url, true);
    }

    void waitPage(final String url, final boolean focus) throws Exception {
        waitFor(url, new Condition() {
            public boolean holds() {
                Document doc = ctx.currentWindow().getDocument();
                // A page counts as shown when it has a layout tree and a null cursor, and, when
                // focus is asked for, a focused node. Pages without controls pass focus false.
                return doc != null && url.equals(doc.url) && doc.rootNode != null && doc.cursor == null
                        && (doc.focusNode != null || !focus);
            }
        });
    }
}

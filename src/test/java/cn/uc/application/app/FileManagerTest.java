/*
 * Works the file manager through the command menu on the emulated file system. Each test starts
 * from docs/a.txt, docs/b.txt and an empty docs/sub. openDocs goes from the list of roots into
 * root1/docs by focusing rows and pressing FIRE. waitRows polls until the page has finished
 * loading, has a focus and shows the expected row names. The tests copy, paste, rename, show
 * properties and delete through menu commands and check both the alerts and the files on the host.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import cn.uc.application.input.ItemPainter;

/** The file manager from the command menu, on MicroEmulator's emulated file system. */
public class FileManagerTest {
    Emulator emu;

    @Before
    public void start() throws Exception {
        emu = new Emulator(Emulator.newHome());
        emu.write("root1/docs/a.txt", "alpha");
        emu.write("root1/docs/b.txt", "beta");
        emu.file("root1/docs/sub").mkdirs();
        assertNotNull(emu.start());
    }

    /** Opens the file manager and enters root1/docs/. */
    void openDocs() throws Exception {
        emu.choose(87);
        emu.waitPage("ext:fls");
        assertTrue("the roots are listed", emu.rows().contains("root1"));
        emu.focusRow("root1");
        emu.game(Canvas.FIRE);
        emu.waitPage("ext:fls");
        emu.focusRow("docs");
        emu.game(Canvas.FIRE);
        waitRows("[..., a.txt, b.txt, sub]");
        // Unsorted, row 1 is sub, so folders are listed before files.
        assertEquals("the way up, then folders first", "sub", emu.rows().elementAt(1));
    }

    void waitRows(final String rows) throws Exception {
        Emulator.waitFor(rows, new Emulator.Condition() {
            public boolean holds() {
                java.util.Vector have = emu.rows();
                // Sorts every row but the first (the way up), e.g. [.., sub, b.txt, a.txt] becomes
                // [.., a.txt, b.txt, sub]; the min keeps an empty list from failing.
                java.util.Collections.sort(have.subList(Math.min(1, have.size()), have.size()));
                cn.uc.html.Document doc = emu.ctx.currentWindow().getDocument();
                // A page still loading or without focus does not count, even with the right names.
                return doc.cursor == null && doc.focusNode != null && rows.equals(have.toString());
            }

            public String toString() {
                return emu.rows().toString();
            }
        });
    }

    @Test
    public void browseCopyRenamePropertiesAndDelete() throws Exception {
        openDocs();
        ItemPainter files = emu.ctx.currentWindow();
        assertEquals("Options", files.getLeftSoftKey().getLabel());

        emu.focusRow("a.txt");
        emu.choose(23);
        emu.waitAlert("Copied. Open a folder and choose Paste");
        emu.focusRow("sub");
        emu.game(Canvas.FIRE);
        // The way up is the only row in the empty sub.
        waitRows("[...]");
        emu.choose(3);
        emu.waitAlert("Pasted");
        waitRows("[..., a.txt]");
        assertEquals("alpha", read("root1/docs/sub/a.txt"));

        emu.focusRow("a.txt");
        emu.choose(24);
        emu.waitPage("ext:fls-rename");
        // The new name goes into the rename page's field, and key -6 submits it.
        files.setValue("c.txt");
        emu.key(-6);
        emu.waitAlert("Done");
        waitRows("[..., c.txt]");
        assertTrue(emu.file("root1/docs/sub/c.txt").exists());

        emu.focusRow("c.txt");
        emu.choose(25);
        emu.waitPage("ext:fls-attribute", false);
        assertEquals("Properties", files.getDocument().getText());
        emu.key(-7);
        waitRows("[..., c.txt]");

        emu.focusRow("c.txt");
        emu.choose(21);
        // Answering no leaves the file; the same command answered yes then deletes it.
        emu.confirm(false);
        assertTrue("cancelled: the file stays", emu.file("root1/docs/sub/c.txt").exists());
        emu.choose(21);
        emu.confirm(true);
        emu.waitAlert("Done");
        waitRows("[...]");
        assertFalse(emu.file("root1/docs/sub/c.txt").exists());

        emu.key(-7);
        waitRows("[..., a.txt, b.txt, sub]");
    }

    @Test
    public void copyWithTheFocusedRowScrolledOutOfViewFails() throws Exception {
        // Thirty files f10 to f39, which with the way up makes the 31 rows waited for below.
        for (int i = 10; i < 40; i++) {
            emu.write("root1/docs/sub/f" + i + ".txt", "x");
        }
        openDocs();
        emu.focusRow("sub");
        emu.game(Canvas.FIRE);
        Emulator.waitFor("the files of sub", new Emulator.Condition() {
            public boolean holds() {
                return emu.rows().size() == 31;
            }
        });
        emu.waitPage("ext:fls");
        // The page scrolls on; the focus stays on the way up, out of view.
        for (int i = 0; i < 3; i++) {
            // Three RIGHT presses scroll the page while the focus stays on the way up, so the copy
            // command has no row in view and fails.
            emu.game(Canvas.RIGHT);
        }
        emu.choose(23);
        emu.waitAlert("Failed");
    }

    String read(String path) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(emu.file(path));
        byte[] b = new byte[(int) emu.file(path).length()];
        in.read(b);
        in.close();
        return new String(b, "UTF-8");
    }
}

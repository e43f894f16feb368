/*
 * Tests the junk cleaner. Files are written under App.fs, the emulated file system, and the folder
 * list is set through the static fields of GarbageClear. A clean is started on CleanerHost and
 * polled until CleanerState.state is DONE, and the static counters fileCount, savefilesize,
 * dirStatus and dirSummary are then read back. Because these fields are static, folderCases
 * restores the list in finally. A last test covers StringUtil.splitByString.
 */
package activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

import activation.cn.zqk.ui.CleanerState;
import activation.cn.zqk.ui.GarbageClear;

public class CleanerTest {

    static void clean(CleanerHost host) {
        host.clean();
        // Up to 500 polls at 20 ms, about 10 s; the assertion after it makes a hung clean fail
        // here.
        for (int i = 0; i < 500 && CleanerState.state != CleanerState.DONE; i++) {
            App.sleep(20);
        }
        assertEquals(CleanerState.DONE, CleanerState.state);
    }

    /** The file connections that the emulator holds open. */
    static int openFiles() throws Exception {
        // Reads the private openConnection list of the emulator's file implementation by
        // reflection; the field name must match the emulator's code.
        Object files = ImplFactory.getCGFImplementation("file:///");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((List) open.get(files)).size();
    }

    static void folders(String[] dirs) {
        // Both fields are set together so the count always equals the array length.
        GarbageClear.dirs = dirs;
        GarbageClear.dirCount = dirs.length;
    }

    @Test
    public void cleanerDeletesTheJunkFilesAndShowsCountAndSize() throws Exception {
        network m = App.midlet();
        // Two junk files of 5 and 3 bytes, so the clean should report 2 files and 5 + 3 = 8 bytes.
        File a = App.write(new File(App.fs, "c/junk/a.tmp"), "12345");
        File b = App.write(new File(App.fs, "c/junk/b.log"), "123");
        File kept = App.write(new File(App.fs, "c/keep.txt"), "keep");
        CleanerHost host = m.cleaner;
        // The list comes from the Junk-Folders line of the JAD that App writes.
        assertArrayEquals(new String[] {"file:///c/junk/"}, GarbageClear.dirs);
        App.show(m.mainPanel);
        App.press(m.mainPanel, "Clean junk files");
        assertSame(host.canvas, App.waitFor(host.canvas));
        // Counted before the clean, so the check after it shows the cleaner closed every
        // connection it opened.
        int open = openFiles();
        App.press(host.canvas, "Clean");
        clean(host);
        assertEquals(open, openFiles());
        assertFalse(a.exists() || b.exists());
        assertTrue(kept.exists());
        assertEquals(2L, GarbageClear.fileCount);
        assertEquals(8L, GarbageClear.savefilesize);
        assertEquals(" --is dir", GarbageClear.dirStatus);
        App.press(host.canvas, "Back");
        assertSame(m.mainPanel, App.waitFor(m.mainPanel));
    }

    @Test
    public void folderCases() throws Exception {
        network m = App.midlet();
        CleanerHost host = m.cleaner;
        String[] saved = GarbageClear.dirs;
        try {
            folders(new String[] {"file:///c/none/"});
            clean(host);
            assertEquals(" isn't dir", GarbageClear.dirStatus);

            // The root gives "open dir error", while a missing folder gives " isn't dir".
            folders(new String[] {"file:///"});
            clean(host);
            assertEquals("open dir error", GarbageClear.dirStatus);

            // a file in the list is passed over; the folders after it are still cleaned
            App.write(new File(App.fs, "c/plain.txt"), "x");
            File junk = App.write(new File(App.fs, "e/tmp/x.tmp"), "1234");
            // Three entries: a file, an empty string and a folder holding one 4-byte file;
            // dirSummary is "*3" followed by the two non-empty entries.
            folders(new String[] {"file:///c/plain.txt", "", "file:///e/tmp/"});
            clean(host);
            assertFalse(junk.exists());
            assertEquals(1L, GarbageClear.fileCount);
            assertEquals(4L, GarbageClear.savefilesize);
            assertEquals("*3file:///c/plain.txtfile:///e/tmp/", GarbageClear.dirSummary);

            // a folder whose delete fails frees nothing
            App.write(new File(App.fs, "e/tmp/sub/y.txt"), "yy");
            // e/tmp now also holds the subfolder sub with y.txt.
            folders(new String[] {"file:///e/tmp/"});
            clean(host);
            assertEquals(0L, GarbageClear.savefilesize);
        } finally {
            folders(saved);
        }
    }

    @Test
    public void splitByString() {
        assertArrayEquals(new String[] {"file:///c/a/", "file:///e/b/"}, StringUtil.splitByString("file:///c/a/;file:///e/b/", ";"));
        // An empty field between separators is kept, and a trailing separator adds no entry.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.splitByString("a;;b;", ";"));
        assertArrayEquals(new String[] {"one"}, StringUtil.splitByString("one", ";"));
        // The separator may be longer than one character.
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.splitByString("a; b", "; "));
        // An empty input gives an empty array, while null gives null.
        assertEquals(0, StringUtil.splitByString("", ";").length);
        assertNull(StringUtil.splitByString(null, ";"));
    }
}

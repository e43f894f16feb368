/*
 * Checks that the file manager's copy, rename and delete report failure and leave files in place
 * when the file system refuses them. The first test copies docs/a.txt from the menu, deletes the
 * source on the host, then pastes into full and expects the "Failed" alert. The second calls
 * FileBrowser.renameFile and deleteFile directly and checks their false results against the host
 * files.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The file manager's copy, rename and delete when the file system refuses them. */
public class FileErrorsTest {
    Emulator emu;

    @Before
    public void start() throws Exception {
        emu = new Emulator(Emulator.newHome());
        emu.write("root1/docs/a.txt", "alpha");
        emu.write("root1/docs/b.txt", "beta");
        emu.write("root1/full/inner.txt", "x");
        assertNotNull(emu.start());
    }

    @Test
    public void pasteOfACopyWhoseSourceIsGoneFails() throws Exception {
        emu.choose(87);
        emu.waitPage("ext:fls");
        emu.focusRow("root1");
        emu.game(Canvas.FIRE);
        emu.waitPage("ext:fls");
        emu.focusRow("docs");
        emu.game(Canvas.FIRE);
        emu.waitPage("ext:fls");
        emu.focusRow("a.txt");
        emu.choose(23);
        emu.waitAlert("Copied. Open a folder and choose Paste");
        // Deleted on the host behind the browser, which still holds the copied path.
        assertTrue(emu.file("root1/docs/a.txt").delete());
        emu.key(-7);
        emu.waitPage("ext:fls");
        emu.focusRow("full");
        emu.game(Canvas.FIRE);
        emu.waitPage("ext:fls");
        emu.choose(3);
        emu.waitAlert("Failed");
    }

    @Test
    public void renameOntoATakenNameAndDeleteOfAFullFolderFail() throws Exception {
        // b.txt already exists, so the rename fails and b.txt keeps its "beta" content.
        assertFalse(FileBrowser.renameFile("/root1/docs/a.txt", "b.txt"));
        assertEquals("beta", new String(java.nio.file.Files.readAllBytes(emu.file("root1/docs/b.txt").toPath())));
        assertTrue(emu.file("root1/docs/a.txt").exists());
        assertFalse("no name", FileBrowser.renameFile("/root1/docs/a.txt", ""));
        // full still holds inner.txt, so deleting the folder fails and the file stays.
        assertFalse(FileBrowser.deleteFile("/root1/full/"));
        assertTrue(emu.file("root1/full/inner.txt").exists());
        assertFalse("nothing there", FileBrowser.deleteFile("/root1/docs/none.txt"));
    }
}

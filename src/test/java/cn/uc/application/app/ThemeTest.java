/*
 * Drives theme handling through a browser started by Browser.start: the theme manager page's
 * links, AppResources.addTheme, removeItem and resolveTheme, and the colours painted afterwards.
 * Theme files are built by theme() and written into the emulator's file system, where FileTaskPage
 * can open them. Every test runs between start and stop, which clear the stores of rows 2 to 4 and
 * switch back to theme 0. So each test begins with two themes, rows 0 and 1, and the rows added by
 * a test take numbers from 2 upward.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;


import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.engine.render.PageServer;
import cn.uc.html.Document;

/** The theme manager from WebClient's start: use, install from a file, delete; and the rules of the theme store. */
public class ThemeTest {
    /**
     * Replaced whenever a test starts the browser again, so stop acts on the latest context.
     */
    AppContext ctx;
    File files;

    @Before
    public void start() throws Exception {
        ctx = Browser.start();
        assertNotNull(ctx);
        // The browser's file system: the emulator's, under the same home as its record stores.
        files = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        files.mkdirs();
        // Registers the emulator's file connection implementation; the /c/ paths that file()
        // returns name files in the directory above.
        new org.microemu.cldc.file.FileSystem().registerImplementation(new HashMap());
        // The bars take the theme's own colour.
        AppResources.colorIndex = 0;
        // Stored themes left by an earlier run are cleared first. The browser is then started
        // again so that it reads the emptied stores instead of the rows it loaded at its first
        // start.
        if (clearStoredThemes()) {
            ctx = Browser.start();
        }
    }

    @After
    public void stop() {
        clearStoredThemes();
        // Leaves theme 0 in use and saved for the next test, as the final check of the fallback
        // test relies on.
        ctx.openUrl("ext:use_theme:0");
    }

    /** Deletes the stores of theme rows 2-4; true when there were themes in them. */
    static boolean clearStoredThemes() {
        // Rows 0 and 1 are not cleared here, so a count above two means one of rows 2 to 4 held a
        // theme.
        boolean found = AppResources.itemCount() > 2;
        for (int row = 2; row <= 4; row++) {
            // Row r keeps its theme in the store keyed by keys[r + 4]. For example, row 2 uses
            // keys[6] and row 3 uses keys[7], which the tests read back after adding to those
            // rows.
            AppResources.clearStore(AppResources.keys[row + 4]);
        }
        return found;
    }

    /** Theme file bytes: the header, title, about text, skin text, no preview, 404 colour codes with the bars in bar, no icons. */
    static byte[] theme(int magic, int major, int minor, String title, int bar) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeUTF(title);
        out.writeUTF("made for the test");
        // The skin text ends up as the setting skin_css. For example, a bar of 0x00A000 gives
        // body{color:#a000}, because toHexString drops leading zeros.
        out.writeUTF("skin_css:body{color:#" + Integer.toHexString(bar) + "}%");
        out.writeShort(0);
        out.writeShort(404);
        for (int i = 0; i < 404; i++) {
            // Slots 247 and 17 take the bar colour and every other slot gets the same grey, so a
            // used theme's own colour shows only through those slots. The first test checks that
            // slot 247 becomes AppContext.themeColor.
            out.writeInt(i == 247 || i == 17 ? bar : 0x808080);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static byte[] theme(String title, int bar) throws Exception {
        // These are the header numbers the tests expect addTheme to accept. Raising the major
        // number or lowering the minor one makes addTheme return -2.
        return theme(64700, 1, 1, title, bar);
    }

    /** Writes a file into the browser's file system; its path there. */
    String file(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(files, name));
        out.write(data);
        out.close();
        return "/c/" + name;
    }

    /** Moves the focus down the shown page to the link to url and selects it. */
    void follow(String url) throws Exception {
        Document page = ctx.currentWindow().getDocument();
        // Gives up after 40 presses of DOWN, so a link that is not on the page fails the assertion
        // below instead of looping without end.
        for (int i = 0; i < 40 && !url.equals(page.getLinkText()); i++) {
            Browser.key(ctx, Browser.gameKey(ctx, Canvas.DOWN));
        }
        assertEquals(url, page.getLinkText());
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
    }

    int barPixel() {
        // Paints the screen again and reads the pixel at half the width on row 1. The tests
        // compare it with the bar colour of the theme in use.
        return Browser.pixel(Browser.paint(ctx), ctx.getWidth() / 2, 1);
    }

    /** The number of bands of screen lines that hold pixels of the colour. */
    static int bands(Image image, int color) {
        int[] rgb = new int[image.getWidth()];
        int bands = 0;
        boolean in = false;
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
            boolean found = false;
            for (int x = 0; x < rgb.length && !found; x++) {
                // Only the low 24 bits are compared, because getRGB puts alpha in the top byte.
                found = (rgb[x] & 0xFFFFFF) == color;
            }
            // A band is counted only where a matching row follows a row without the colour. For
            // example, matches on rows 3, 4 and 9 count as two bands.
            bands += found && !in ? 1 : 0;
            in = found;
        }
        return bands;
    }

    @Test
    public void useABundledThemeInstallOneFromAFileUseItAndDeleteIt() throws Exception {
        // Choosing item 70 in the settings must land on the theme manager page, as the next
        // assertion checks.
        SettingsTest.choose(ctx, 70);
        Document page = ctx.currentWindow().getDocument();
        assertEquals("ext_manager_page", page.url);
        // The rows' previews have no image: the rows under them and the back link below are drawn too.
        assertEquals("Back, the second row's Use, Back, each text and its underline", 6, bands(Browser.paint(ctx), 0x1874CD));
        // Kept to show that using theme 1 changes the colour.
        int before = AppContext.themeColor;

        follow("ext:use_theme:1");
        assertEquals(1, AppResources.themeIndex);
        assertTrue("the colours change", AppContext.themeColor != before);
        assertEquals(AppResources.valueTable[247], AppContext.themeColor);
        assertEquals(AppContext.themeColor, barPixel());
        assertSame("the page is shown again", page, ctx.currentWindow().getDocument());

        // Opening the file installs it in the first free row, 2, and the manager page is shown
        // again with three rows.
        new FileTaskPage(ctx).openContent(file("green.uct", theme("Green", 0x00A000)), null);
        assertEquals("the manager shows the new row", "ext_manager_page", ctx.currentWindow().getDocument().url);
        assertEquals(3, AppResources.itemCount());
        follow("ext:use_theme:2");
        assertEquals(2, AppResources.themeIndex);
        assertEquals(0x00A000, barPixel());
        assertEquals("body{color:#a000}", AppResources.getSetting("skin_css"));

        // Row 2 is deleted while theme 0 is in use; afterwards its store reads back as null and
        // the count is two again.
        follow("ext:use_theme:0");
        follow("ext:delete_theme:2");
        assertEquals(2, AppResources.itemCount());
        assertNull("its store is gone", AppResources.readRecord(AppResources.keys[6]));

        // Only the magic number differs from a good file. The theme count stays at two, and the
        // status text gives the reason.
        new FileTaskPage(ctx).openContent(file("bad.uct", theme(64701, 1, 1, "Bad", 0xFF0000)), null);
        assertEquals("Theme not added\uff0cnot a theme file", ctx.statusText);
        assertEquals(2, AppResources.itemCount());
    }

    /** Opens path on the server and waits (up to 10 s) for its page, titled title. */
    void open(PageServer web, String path, String title) throws Exception {
        ctx.openUrl(web.url(path));
        Browser.awaitTitle(ctx.currentWindow(), title);
        // Gives the page a little more time after its title appears before the test paints it.
        Thread.sleep(200);
    }

    @Test
    public void aPageOpenedAfterAThemeIsUsedTakesItsLinkColour() throws Exception {
        PageServer web = new PageServer().start();
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "a" : "b";
            web.page("/" + name + ".html", "text/html",
                    "<html><head><title>" + name + "</title></head><body>text<br><a href=x.html>a link</a></body></html>");
        }
        try {
            ctx.openUrl("ext:use_theme:0");
            // Slot 142 is read while theme 0 is in use, and the page opened next must show exactly
            // one band of that colour, its link.
            int first = AppResources.valueTable[142];
            open(web, "/a.html", "a");
            assertEquals(1, bands(Browser.paint(ctx), first));
            ctx.openUrl("ext:use_theme:1");
            int second = AppResources.valueTable[142];
            // The two themes must differ in slot 142, or the band counts could not tell which
            // theme the page was drawn with.
            assertFalse(first == second);
            open(web, "/b.html", "b");
            Image shown = Browser.paint(ctx);
            assertEquals("the link in the theme's colour", 1, bands(shown, second));
            // No band of the old colour: the page opened after the switch is drawn wholly with the
            // theme in use when it opened.
            assertEquals(0, bands(shown, first));
        } finally {
            web.stop();
        }
    }

    @Test
    public void onlyFilesWithTheThreeHeaderNumbersAreThemes() throws Exception {
        // A return of -2 marks a rejected header. Rejected files take no row, so the good file at
        // the end still gets row 2.
        assertEquals(-2, AppResources.addTheme(theme(64700, 2, 1, "A", 1), "/c/a.uct"));
        assertEquals(-2, AppResources.addTheme(theme(64700, 1, 0, "B", 1), "/c/b.uct"));
        assertEquals(-2, AppResources.addTheme(new byte[] { 0, 0, (byte) 0xFC, (byte) 0xBC }, "/c/c.uct"));
        assertEquals(2, AppResources.itemCount());
        assertEquals(2, AppResources.addTheme(theme(64700, 1, 1, "D", 1), "/c/d.uct"));
    }

    @Test
    public void atMostFiveThemesAreKept() throws Exception {
        // Rows 2, 3 and 4 fill in order and each add returns its row, giving five themes together
        // with the two already there.
        for (int row = 2; row <= 4; row++) {
            assertEquals(row, AppResources.addTheme(theme("T" + row, row), "/c/t.uct"));
        }
        assertEquals(5, AppResources.itemCount());
        assertEquals(-3, AppResources.addTheme(theme("T5", 5), "/c/t.uct"));
        assertEquals("Theme not added\uff0cno more than 5 themes can be kept", ctx.statusText);
        // Removing row 3 leaves a gap, and the next add fills that gap instead of being refused.
        assertTrue(AppResources.removeItem(3));
        assertEquals("a freed row is taken again", 3, AppResources.addTheme(theme("T6", 6), "/c/t.uct"));
        // The rows are read back from the stores at the next start.
        ctx = Browser.start();
        assertEquals(5, AppResources.itemCount());
    }

    /** Record stores whose free space the test sets. */
    static final class Stores extends FileRecordStoreManager {
        int free;

        public int getSizeAvailable(RecordStoreImpl store) {
            return free;
        }
    }

    @Test
    public void theWholeFileIsStoredWhenThereIsRoomElseOnlyItsName() throws Exception {
        byte[] data = theme("Roomy", 0x0000C0);
        String path = file("roomy.uct", data);
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager real = emulator.getRecordStoreManager();
        Stores stores = new Stores();
        stores.init(emulator);
        emulator.setRecordStoreManager(stores);
        try {
            // With 20481 bytes to spare beyond the file, the whole file is stored. With exactly
            // 20480 to spare, only its path is stored, so the cut-off lies between those two
            // values.
            stores.free = data.length + 20481;
            assertEquals(2, AppResources.addTheme(data, path));
            assertEquals("the theme itself", data.length, AppResources.readRecord(AppResources.keys[6]).length);

            stores.free = data.length + 20480;
            assertEquals(3, AppResources.addTheme(data, path));
            assertEquals("only the file name", path, new String(AppResources.readRecord(AppResources.keys[7]), "UTF-8"));
            // resolveTheme(3) must read the theme from the file named in row 3's store, and the
            // bar colour 0x0000C0 then shows in slot 247.
            assertEquals("read from the file when used", 3, AppResources.resolveTheme(3));
            assertEquals(0x0000C0, AppResources.valueTable[247]);

            // Path length plus 10240 is too little even to store the path, so the add fails with
            // -1. No row is taken: the count stays at four, rows 0 to 3.
            stores.free = path.length() + 10240;
            assertEquals(-1, AppResources.addTheme(data, path));
            assertEquals("Theme not added\uff0cit could not be installed", ctx.statusText);
            assertEquals(4, AppResources.itemCount());
        } finally {
            // Restored in finally so later tests use the real stores even when an assertion here
            // fails.
            emulator.setRecordStoreManager(real);
        }
    }

    @Test
    public void aThemeThatCannotBeReadFallsBackToThemeZero() throws Exception {
        ctx.openUrl("ext:use_theme:1");
        // Copies of the value table under theme 1 and under theme 0, kept to compare against once
        // a broken theme has been tried.
        int[] first = (int[]) AppResources.valueTable.clone();
        ctx.openUrl("ext:use_theme:0");
        int[] zero = (int[]) AppResources.valueTable.clone();
        assertFalse(zero[247] == first[247]);

        // Stored as its file name only, and the file is gone.
        String path = file("gone.uct", theme("Gone", 0x123456));
        assertEquals(2, AppResources.addTheme(theme("Gone", 0x123456), path));
        // Row 2's store is overwritten with the path alone, so the theme can only be read from the
        // file that is deleted next.
        AppResources.saveRecord(AppResources.keys[6], path.getBytes("UTF-8"));
        new File(files, "gone.uct").delete();
        // Theme 1 is used first, so falling back to 0 shows as a change of themeIndex and of slot
        // 247.
        ctx.openUrl("ext:use_theme:1");
        ctx.openUrl("ext:use_theme:2");
        assertEquals(0, AppResources.themeIndex);
        assertEquals(zero[247], AppResources.valueTable[247]);
        assertEquals(zero[247], AppContext.themeColor);

        // A good header over a body cut short.
        byte[] cut = theme("Cut", 0x654321);
        // Half the file keeps the header but cuts the body short, so the header checks pass and
        // the read fails later.
        byte[] part = new byte[cut.length / 2];
        System.arraycopy(cut, 0, part, 0, part.length);
        AppResources.saveRecord(AppResources.keys[6], part);
        ctx.openUrl("ext:use_theme:1");
        ctx.openUrl("ext:use_theme:2");
        assertEquals(0, AppResources.themeIndex);
        assertEquals(zero[247], AppResources.valueTable[247]);

        // A new start reads the saved theme choice, which the fallback left at 0.
        ctx = Browser.start();
        assertEquals("theme 0 is what was saved", 0, AppResources.themeIndex);
    }
}

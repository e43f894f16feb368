/*
 * Checks the menu's setting commands against a local HTTP server that counts page and image
 * requests. The server serves a WML card with one image, an HTML page with the same words, and the
 * image itself. Tests pick commands by walking the main menu with RIGHT and FIRE, wait for the
 * loader with settle, and restart with Browser.start to see which settings persist. stop puts font
 * size, image mode and auto-fit back to 1 and saves them, so the next tests start from the
 * defaults. The last test writes every saved field by reflection, overwrites them all, and checks
 * that loading the record restores the first values.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.application.input.UiTimer;
import cn.uc.html.Document;
import cn.uc.storage.StorageState;

/** The setting commands of the menu, their save and restore, and the reset, from WebClient's start. */
public class SettingsTest {
    static final String PAGE = "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"Card\"><p>"
            + "Words enough to fill a few lines of the screen, so that the size of the text shows in the"
            + " height of the page: one two three four five six seven eight nine ten eleven twelve."
            + "<img src=\"/pic.png\" alt=\"picture\"/></p></card></wml>";
    /** The same words as an HTML page, served for any path ending in .html. */
    static final String HTML = "<html><head><title>Html</title></head><body><p>"
            + PAGE.substring(PAGE.indexOf("Words"), PAGE.indexOf("<img")) + "</p></body></html>";
    /** A 1x1 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    AppContext ctx;
    HttpServer web;
    /**
     * Both counters are increased on the server's handler thread and read by the test.
     */
    int imageRequests;
    int pageRequests;

    @Before
    public void start() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Only /pic.png counts as an image and every other path as a page. Paths ending in
                // .html get the HTML page, and the rest get the WML card.
                boolean image = ex.getRequestURI().getPath().equals("/pic.png");
                boolean html = ex.getRequestURI().getPath().endsWith(".html");
                if (image) {
                    imageRequests++;
                } else {
                    pageRequests++;
                }
                byte[] body = image ? PNG : (html ? HTML : PAGE).getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", image ? "image/png" : html ? "text/html" : "text/vnd.wap.wml");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        web.start();
        ctx = Browser.start();
        assertNotNull(ctx);
    }

    @After
    public void stop() {
        web.stop(0);
        // The next tests start from the default settings.
        AppResources.fontSizeSetting = 1;
        AppResources.imageMode = 1;
        AppResources.autoFitMode = 1;
        AppResources.applyFontSize();
        AppResources.persistState();
    }

    /** Opens the test page (a WML card) in the current window and waits until it is shown and loaded. */
    Document open() throws Exception {
        return open("/page.wml");
    }

    Document open(String path) throws Exception {
        Document before = ctx.currentWindow().getDocument();
        ctx.openUrl("http://127.0.0.1:" + web.getAddress().getPort() + path);
        // Waits up to 250 x 20 ms (5 s) for the window to show a new document, then settle waits
        // for its load.
        for (int i = 0; i < 250 && ctx.currentWindow().getDocument() == before; i++) {
            Thread.sleep(20);
        }
        return settle();
    }

    /** Waits until the current window's loader is done. */
    Document settle() throws Exception {
        // The first sleep gives the loader time to start before isBusy is polled; the last adds
        // time after it reports idle.
        Thread.sleep(100);
        for (int i = 0; i < 250 && ctx.isBusy(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return ctx.currentWindow().getDocument();
    }

    /** Chooses command id in the main menu as a user does: the menu key, then right to each level's item and select. */
    static void choose(AppContext ctx, int id) throws Exception {
        UiTimer menu = ctx.currentWindow().menuBox;
        TreeNode item = Browser.item(menu, id);
        assertNotNull("the menu has command " + id, item);
        java.util.Vector path = new java.util.Vector();
        // Builds the chain from the top-level item down to the command by walking parents up to
        // root.
        for (TreeNode n = item; !"root".equals(n.key); n = n.parent) {
            path.insertElementAt(n, 0);
        }
        Browser.key(ctx, -6);
        for (int i = 0; i < path.size(); i++) {
            // Each level gets up to 30 RIGHT presses to reach its item, then FIRE to enter it. The
            // FIRE on the last item runs the command.
            for (int k = 0; k < 30 && Browser.selected(menu) != path.elementAt(i); k++) {
                Browser.key(ctx, Browser.gameKey(ctx, Canvas.RIGHT));
            }
            assertSame(path.elementAt(i), Browser.selected(menu));
            Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        }
    }

    @Test
    public void fontSizeAndImagesOffShowOnThePageAndStayAfterARestart() throws Exception {
        Document page = open();
        int mediumHeight = page.layoutHeight;
        assertEquals("images are loaded", 1, imageRequests);

        // Command 56 sets large text (fontSizeSetting 2); the page is laid out again, taller than
        // at medium.
        choose(ctx, 56);
        page = settle();
        assertEquals(2, AppResources.fontSizeSetting);
        assertEquals(Font.SIZE_LARGE, StorageState.getFont(AppContext.defaultFont).getSize());
        assertTrue("larger text, taller page: " + page.layoutHeight + " > " + mediumHeight, page.layoutHeight > mediumHeight);

        int images = imageRequests;
        int pages = pageRequests;
        // Command 69 turns images off (imageMode 0): the page is requested once more, but its
        // image is not.
        choose(ctx, 69);
        settle();
        assertEquals(0, AppResources.imageMode);
        assertEquals("the page came again", pages + 1, pageRequests);
        assertEquals("without its image", images, imageRequests);

        // A restart must read back both settings, and the reopened page still fetches no image.
        ctx = Browser.start();
        assertEquals(2, AppResources.fontSizeSetting);
        assertEquals(0, AppResources.imageMode);
        assertEquals(Font.SIZE_LARGE, StorageState.getFont(AppContext.defaultFont).getSize());
        page = open();
        assertEquals("still no images after the restart", images, imageRequests);
        assertTrue("and large text", page.layoutHeight > mediumHeight);
    }

    @Test
    public void theTextOfAnHtmlPageFollowsSmallAndLarge() throws Exception {
        // Command 58 sets small text before the HTML page opens, so switching to large with 56
        // must make it taller.
        choose(ctx, 58);
        int smallHeight = open("/page.html").layoutHeight;
        choose(ctx, 56);
        int largeHeight = settle().layoutHeight;
        assertTrue("larger text, taller page: " + largeHeight + " > " + smallHeight, largeHeight > smallHeight);
    }

    @Test
    public void resetAsksFirstThenPutsTheDefaultsBack() throws Exception {
        choose(ctx, 58);
        choose(ctx, 69);
        // After 58, 69 and 67 the font size is 0. Command 71 then asks through the dialog box, and
        // only the FIRE below confirms it.
        choose(ctx, 67);
        assertEquals(0, AppResources.fontSizeSetting);
        choose(ctx, 71);
        assertEquals("a question first", 1, ctx.currentWindow().dialogBox.active);
        assertEquals("nothing reset yet", 0, AppResources.fontSizeSetting);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        assertEquals(1, AppResources.fontSizeSetting);
        assertEquals(1, AppResources.imageMode);
        assertEquals(1, AppResources.autoFitMode);
        assertEquals(Font.SIZE_MEDIUM, StorageState.getFont(AppContext.defaultFont).getSize());
        ctx = Browser.start();
        assertEquals("the defaults are what is saved", 1, AppResources.imageMode);
        assertEquals(1, AppResources.fontSizeSetting);
    }

    /**
     * The arrays hold the saved fields' names, each looked up in AppResources, AppContext or
     * NaviManager.
     */
    static final String[] BYTES = { "accessMode", "sizeMode", "regionId", "fontStyle", "sortOrder", "flags",
            "themeIndex", "sidebarPos", "ownerFlag", "maxIndex", "viewType", "zoom", "rowHeight", "colCount",
            "markCode", "sortKey", "tabIndex", "layoutKind", "sortDir", "filterMode", "colorMode", "pageSize",
            "pageMode", "lastIndex", "priority", "pageCount", "extraFlag", "colorIndex", "openMode", "imageMode",
            "pushMode", "fontSizeSetting", "uiMode", "splitMode", "autoFitMode", "keyMode" };
    static final String[] BOOLEANS = { "autoSave", "showHints", "highlight", "enabled", "visible", "showTitle",
            "dirtyFlag", "compact", "animate", "notify", "locked", "safeCheckEnabled" };
    static final String[] TEXTS = { "userName", "userToken", "userEmail", "referUrl", "cpCode", "helpVersion",
            "accountTag", "cacheTag" };

    /**
     * Returns the first public field with that name, trying the three classes in the order listed.
     */
    static java.lang.reflect.Field field(String name) throws Exception {
        Class[] owners = { AppResources.class, AppContext.class, NaviManager.class };
        for (int i = 0; i < owners.length; i++) {
            try {
                return owners[i].getField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sets every saved field: bytes to base + their place, booleans to on, texts to name + base. */
    static void setAll(int base, boolean on) throws Exception {
        for (int i = 0; i < BYTES.length; i++) {
            // Byte i gets base + i; with base 10, the first gets 10 and the last (index 35) gets
            // 45.
            field(BYTES[i]).setByte(null, (byte) (base + i));
        }
        for (int i = 0; i < BOOLEANS.length; i++) {
            // Booleans alternate. With on, the even places are true; with off, the odd ones are,
            // so the two calls differ in every boolean.
            field(BOOLEANS[i]).setBoolean(null, on == (i % 2 == 0));
        }
        for (int i = 0; i < TEXTS.length; i++) {
            field(TEXTS[i]).set(null, TEXTS[i] + base);
        }
        // statsEnabled is set apart from the lists: base 10 gives 109.
        NaviManager.statsEnabled = (byte) (base + 99);
    }

    @Test
    public void everySettingIsReadBackInTheOrderItWasWritten() throws Exception {
        // The stored record is kept and written back in finally, so that later tests load their
        // own settings again.
        byte[] before = AppResources.readRecord(AppResources.keys[0]);
        try {
            setAll(10, true);
            // Saved on a touch screen: the byte that raises alert 18 when read back.
            AppResources.touchMode = 1;
            assertTrue(AppResources.persistState());
            // Every value is overwritten with another pattern (base 60, booleans flipped,
            // touchMode 0), so the values checked next can only come back through loadState.
            setAll(60, false);
            AppResources.touchMode = 0;
            assertTrue(AppResources.loadState());
            for (int i = 0; i < BYTES.length; i++) {
                assertEquals(BYTES[i], 10 + i, field(BYTES[i]).getByte(null));
            }
            for (int i = 0; i < BOOLEANS.length; i++) {
                assertEquals(BOOLEANS[i], i % 2 == 0, field(BOOLEANS[i]).getBoolean(null));
            }
            for (int i = 0; i < TEXTS.length; i++) {
                assertEquals(TEXTS[i] + 10, field(TEXTS[i]).get(null));
            }
            assertEquals(109, NaviManager.statsEnabled);
            assertEquals(1, AppResources.touchMode);
        } finally {
            AppResources.saveRecord(AppResources.keys[0], before);
            AppResources.loadState();
        }
    }
}

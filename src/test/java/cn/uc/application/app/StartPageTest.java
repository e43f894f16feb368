/*
 * Runs the browser from a wiped home as on a first start and checks the start page it builds. The
 * page must have a URL box, a search box, a search button and a quick-link grid. Text typed into
 * the URL box must open that page, and a search must open the engine's url with the words. A local
 * HTTP server answers every path with a page titled after the path and records each request URI.
 * QuickLinkTest reuses the static helpers: the fresh start, the waits for the start page or a url,
 * and the typing into the native TextBox.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.html.Document;

/** The start page on a first run: URL box, search widget and quick-link grid, as a user works them. */
public class StartPageTest {
    AppContext ctx;
    HttpServer server;
    String base;
    /**
     * Filled on the server's thread. Vector's methods are synchronized, so the test thread can
     * read it.
     */
    final Vector requests = new Vector();

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                requests.addElement(ex.getRequestURI().toString());
                byte[] body = ("<html><head><title>Page " + ex.getRequestURI().getPath()
                        + "</title></head><body><a href=\"/next\">next</a></body></html>").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // base has no trailing slash; tests append paths to it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ctx = startFresh();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A first run: the browser's record stores are wiped before it starts. */
    static AppContext startFresh() throws Exception {
        // Reads Browser's private static home directory by reflection. Deleting and recreating it
        // clears the record stores; when it is null, nothing is wiped.
        Field f = Browser.class.getDeclaredField("home");
        f.setAccessible(true);
        File home = (File) f.get(null);
        if (home != null) {
            delete(home);
            home.mkdirs();
        }
        return started(Browser.start());
    }

    /** The screen of this start: the one before may still be shown while the new one is built. */
    static AppContext started(AppContext shown) {
        assertNotNull(shown);
        // Polls up to 500 x 20 ms (10 s) for WebClient.mainView and returns it as it is, which may
        // still be null after the wait.
        for (int i = 0; i < 500 && WebClient.mainView == null; i++) {
            Browser.sleep(20);
        }
        return (AppContext) WebClient.mainView;
    }

    static void delete(File f) {
        // Children are deleted first, because a directory must be empty to be deleted. listFiles
        // gives null for a plain file, which ends the recursion.
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /** Waits (up to 10 s) for the start page to be built in the background. */
    static Document home(AppContext ctx) {
        for (int i = 0; i < 500; i++) {
            Document doc = ctx.mainWindow().getDocument();
            // The start page is the main window's document at ext:lp:lp_navi, once it has content.
            if (doc.hasContent() && "ext:lp:lp_navi".equals(doc.url)) {
                return doc;
            }
            Browser.sleep(20);
        }
        throw new AssertionError("no start page");
    }

    /** Presses DOWN (then UP) until an item of the type has the focus. */
    static void focus(AppContext ctx, int type) throws Exception {
        for (int i = 0; i < 40; i++) {
            // The first byte of the focused item's data is taken as its type.
            byte[] focused = ctx.currentWindow().getDocument().getFocusedBytes();
            if (focused != null && focused[0] == type) {
                return;
            }
            Browser.key(ctx, Browser.gameKey(ctx, i < 20 ? Canvas.DOWN : Canvas.UP));
        }
        throw new AssertionError("no item of type " + type);
    }

    /** Types text into the native editor shown now and presses its OK. */
    static void typeAndOk(String text) throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits up to 100 x 20 ms (2 s) for the native TextBox to become the current screen, then
        // 100 ms more.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof TextBox); i++) {
            Browser.sleep(20);
        }
        Browser.sleep(100);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        // getCommands and getCommandListener are not public, so they are reached by reflection to
        // fire the box's OK command as a press would.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Vector list = (Vector) commands.invoke(box);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            // Only an OK-type command with priority 1 is taken.
            if (c.getCommandType() == Command.OK && c.getPriority() == 1) {
                ((CommandListener) listener.invoke(box)).commandAction(c, box);
                return;
            }
        }
        throw new AssertionError("no OK");
    }

    /** Waits (up to 10 s) for the current window to show the page at url. */
    static Document waitForPage(AppContext ctx, String url) {
        for (int i = 0; i < 500; i++) {
            Document doc = ctx.currentWindow().getDocument();
            if (url.equals(doc.url) && doc.hasContent()) {
                return doc;
            }
            Browser.sleep(20);
        }
        throw new AssertionError("not opened: " + url + ", shown " + ctx.currentWindow().getDocument().url);
    }

    static boolean hasItem(Document doc, int type) {
        cn.uc.html.LayoutNode[] node = { doc.rootNode };
        int[] index = { -1 };
        // The mask 1L << type selects items of that type. The loop returns on the first hit, so it
        // acts as an if.
        while (doc.nodeCache.findNext(doc.rootNode, 1L << type, null, node, index, 1) != null) {
            return true;
        }
        return false;
    }

    @Test
    public void firstStartShowsTheBoxesAndTheGridAndTheUrlBoxOpensWhatIsTyped() throws Exception {
        Document doc = home(ctx);
        assertTrue("URL box", hasItem(doc, 52));
        assertTrue("search box", hasItem(doc, 61));
        assertTrue("search button", hasItem(doc, 63));
        assertTrue("quick-link grid", hasItem(doc, 54));
        Browser.paint(ctx);
        focus(ctx, 52);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        // FIRE on the URL box opened the native editor; its OK opens the typed url.
        typeAndOk(base + "/typed");
        Document page = waitForPage(ctx, base + "/typed");
        assertEquals("Page /typed", page.getText());
    }

    @Test
    public void aSearchOpensTheEnginesUrlWithTheWords() throws Exception {
        home(ctx);
        // The engine list comes with the navi data; here it is set as the server would.
        Vector engines = new Vector();
        // Each engine is {name, url prefix, null}; the expected url below shows the words appended
        // to the prefix with the space turned into a plus.
        engines.addElement(new Object[] { "local", base + "/search?q=", null });
        ctx.getNaviManager().searchItems = engines;
        ctx.getNaviManager().selectIndex(-1);
        focus(ctx, 61);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        typeAndOk("two words");
        Browser.paint(ctx);
        focus(ctx, 63);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        waitForPage(ctx, base + "/search?q=two+words");
        // The recorded request URI confirms that the server received the query as encoded.
        assertTrue(requests.contains("/search?q=two+words"));
    }
}

/*
 * Saves a page served by a local HTTP server as a .uhtml file in the emulator's file system, then
 * opens that file again through the file manager. After opening, the test checks that the shown
 * document was replaced by one with the same url, title and layout height, and that the earlier
 * document is on the back stack. An Emulator on a fresh home drives the menu commands, keys and
 * row focus, and the server is stopped after the test.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.html.Document;

/** Save a page as a .uhtml file and open it again from the file manager. */
public class SavePageTest {
    HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void saveThePageAndOpenTheSavedFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    byte[] page = "<html><head><title>Saved One</title></head><body><p>kept text</p><a href=\"/x\">a link</a></body></html>".getBytes();
                    ex.getResponseHeaders().add("Content-Type", "text/html");
                    ex.sendResponseHeaders(200, page.length);
                    ex.getResponseBody().write(page);
                } catch (Exception e) {
                } finally {
                    // Closing in finally ends the exchange even when writing the page failed.
                    ex.close();
                }
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
        final Emulator emu = new Emulator(Emulator.newHome());
        // root1 is made before the start, so the saved file has a directory to go to and the file
        // manager has a row to list.
        emu.file("root1").mkdirs();
        assertNotNull(emu.start());
        emu.ctx.openUrl(url);
        Emulator.waitFor("the page", new Emulator.Condition() {
            public boolean holds() {
                return url.equals(emu.ctx.mainWindow().getDocument().url);
            }
        });
        emu.ctx.showMainScreen();
        Document shown = emu.ctx.mainWindow().getDocument();

        // Command 64 saves the page; the file name checked below is the title with its space
        // turned into an underscore.
        emu.choose(64);
        assertEquals("Page saved", emu.ctx.statusText);
        assertTrue(emu.file("root1/Saved_One.uhtml").length() > 0);

        // The downloads window, opened and closed before, is not where the file manager hands back.
        emu.choose(102);
        emu.key(-7);
        // Command 87 opens the file manager at ext:fls. FIRE on root1 lists that directory, and
        // FIRE on the saved file opens it.
        emu.choose(87);
        emu.waitPage("ext:fls");
        emu.focusRow("root1");
        emu.game(Canvas.FIRE);
        emu.waitPage("ext:fls");
        emu.focusRow("Saved_One.uhtml");
        emu.game(Canvas.FIRE);
        assertSame("the file manager closes", emu.ctx.mainWindow(), emu.ctx.currentWindow());
        Document opened = emu.ctx.mainWindow().getDocument();
        assertTrue(opened != shown);
        assertEquals(url, opened.url);
        assertEquals("Saved One", opened.getText());
        // An equal layout height shows the saved file lays out the same as the page it came from.
        assertEquals(shown.layoutHeight, opened.layoutHeight);
        assertSame("the page before is kept for Back", shown, cn.uc.application.input.AppContext.backStack.lastElement());
    }
}

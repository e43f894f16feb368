/*
 * Checks that a page holding a UCAD comment gets an ad link placed among its own links, and that
 * its ExtraProxy comment is reported to the proxy address it names. It also checks that Document's
 * media and link flags tell plain, media and link pages apart. Each test runs a NaviServer from
 * stubs/navi/navi.txt and a local HttpServer that picks a body by path, and points the Navi-URL
 * property at the NaviServer. It then starts the browser and waits for the navi update before
 * opening any page; afterwards both servers stop and Navi-URL points at port 1.
 */
package cn.uc.application.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.html.Document;
import navi.NaviServer;

/**
 * The ad comments of pages answered by the navi stand-in (stubs/navi, started here), and what the
 * share form asks of a page; the pages come from this test's own server.
 */
public class PageAdTest {
    NaviServer navi;
    HttpServer web;
    String base;
    AppContext ctx;
    /**
     * The %s is filled with navi.url(), so the proxy request lands on the NaviServer and can be
     * found in its posts.
     */
    static final String ADS = "<html><body><a href=\"/one\">one</a><!--UCAD[v=1;ad=ad1]--><a href=\"/two\">two</a>"
            + "<!-- ExtraProxy \"%s/proxy\" urls=\"http://pages.test/a\" --></body></html>";

    @Before
    public void startServers() throws Exception {
        NaviTest.clearStores();
        navi = new NaviServer(0, "stubs/navi/navi.txt");
        navi.start();
        // Set before Browser.start so the browser's navi requests reach this server.
        System.setProperty("Navi-URL", navi.url());
        // Port 0 lets the system choose a free port, read back into base once the server has
        // started.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // /ads.html gets ADS, /media.html gets an embed, and any other path, such as
            // /plain.html, gets a page with neither links nor media.
            String body = path.equals("/ads.html") ? String.format(ADS, navi.url())
                    : path.equals("/media.html") ? "<html><body><embed src=\"clip.3gp\"></body></html>"
                            : "<html><body><p>plain</p></body></html>";
            // The length sent is the UTF-8 byte count, not the character count.
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @After
    public void stopServers() throws Exception {
        web.stop(0);
        navi.close();
        System.setProperty("Navi-URL", "http://127.0.0.1:1");
        NaviTest.clearStores();
    }

    /** Starts the browser and waits until the navi update (with the ad server's address) is applied. */
    void startAndUpdate() throws Exception {
        ctx = Browser.start();
        // The update counts as applied only once csiPrefix ends with the ad server's /csi?ad=
        // path.
        assertTrue("the update is applied", NaviTest.await(() -> NaviManager.csiPrefix != null
                && NaviManager.csiPrefix.endsWith("/csi?ad=")));
        Browser.sleep(300);
    }

    Document open(final String url) throws Exception {
        // Any other window is closed first, because the wait below reads the main window's
        // document.
        if (ctx.currentWindow() != ctx.mainWindow()) {
            ctx.currentWindow().close();
        }
        ctx.openUrl(url);
        assertTrue(url, NaviTest.await(() -> url.equals(ctx.mainWindow().getDocument().url)));
        return ctx.mainWindow().getDocument();
    }

    boolean asked(String start) {
        // Locks navi.posts while scanning it, since the server's threads add to it; true if any
        // recorded request starts with start.
        synchronized (navi.posts) {
            for (String p : navi.posts) {
                if (p.startsWith(start)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anAdCommentShowsTheStandInsAdWhereItStandsAndTheProxyIsTold() throws Exception {
        startAndUpdate();
        int traffic = AppContext.trafficBytes;
        Document page = open(base + "/ads.html");
        // ad1, the ad id from the comment, is appended to csiPrefix.
        assertTrue("the ad server was asked", asked("GET /csi?ad=ad1"));
        // ADS is plain ASCII, so its character length equals its byte length.
        assertTrue("the page's bytes are counted", AppContext.trafficBytes - traffic >= String.format(ADS, navi.url()).length());
        // The links in page order: the ad stands between the two links around the comment.
        int down = Browser.gameKey(ctx, Canvas.DOWN);
        assertTrue(page.getLinkText(), page.getLinkText().endsWith("/one"));
        Browser.key(ctx, down);
        assertTrue(page.getLinkText(), page.getLinkText().endsWith("/adpage"));
        Browser.key(ctx, down);
        assertTrue(page.getLinkText(), page.getLinkText().endsWith("/two"));
        // The urls value arrives URL-encoded, and the request is awaited because it may come after
        // the page is shown.
        assertTrue(NaviTest.await(() -> asked("GET /proxy?urls=http%3A%2F%2Fpages.test%2Fa")));
    }

    @Test
    public void theShareFormSeesTheMediaAndLinksAPageHolds() throws Exception {
        startAndUpdate();
        Document plain = open(base + "/plain.html");
        assertFalse(plain.hasMedia() || plain.hasLinks());
        Document media = open(base + "/media.html");
        assertTrue(media.hasMedia());
        assertFalse(media.hasLinks());
        Document links = open(navi.url() + "/start");
        assertTrue(links.hasLinks());
        assertFalse(links.hasMedia());
    }
}

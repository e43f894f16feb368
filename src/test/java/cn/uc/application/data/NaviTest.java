/*
 * Runs the browser against a NaviServer started for each test and named through the Navi-URL
 * system property, then checks what the navi update brings. This covers home tabs and search
 * engines, message, help and dialog pages, sharing, URL safety checks and reports, link parameters
 * and statistics. Record stores are emptied before and after every test, so each one begins as a
 * client's first update. The tests after the divider call NaviManager, StreamSource and
 * StorageState directly to check the codec, update order, safety cache and parameter rules.
 */
package cn.uc.application.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.TreeNode;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.application.input.ItemPainter;
import cn.uc.html.Document;
import cn.uc.html.StreamSource;
import navi.NaviServer;

/**
 * The server-driven content from WebClient's start, against the navi stand-in (stubs/navi)
 * started here and named by the setting Navi-URL.
 */
public class NaviTest {
    NaviServer server;
    AppContext ctx;

    @Before
    public void startServer() throws Exception {
        clearStores();
        // Reads its data from the shipped navi.txt; serve restarts it on a copy when a test needs
        // other data.
        server = new NaviServer(0, "stubs/navi/navi.txt");
        server.start();
        // Set before any Browser.start in a test, so the client asks this server.
        System.setProperty("Navi-URL", server.url());
    }

    /** Each test starts from empty record stores (the first update of a fresh client) and leaves none. */
    static void clearStores() throws Exception {
        // Browser keeps its home directory in a private static field, read here by reflection.
        // Before any browser has started it is null, and then nothing is deleted.
        java.lang.reflect.Field f = Browser.class.getDeclaredField("home");
        f.setAccessible(true);
        java.io.File home = (java.io.File) f.get(null);
        // The record stores of this run are files under suite-null; deleting them all empties
        // every store.
        java.io.File[] stores = home == null ? null : new java.io.File(home, ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Points Navi-URL at port 1 on the loopback address, where no server is expected, so a
        // browser started after this test finds none.
        System.setProperty("Navi-URL", "http://127.0.0.1:1");
        clearStores();
    }

    static boolean await(Callable<Boolean> done) throws Exception {
        // 500 tries with 20 ms between them wait about ten seconds. Returning false lets the
        // caller's assertion fail with its own message.
        for (int i = 0; i < 500; i++) {
            if (done.call()) {
                return true;
            }
            Browser.sleep(20);
        }
        return false;
    }

    /** Starts the browser and waits for the navi update to be applied (two sidebar tabs). */
    void startAndUpdate() throws Exception {
        ctx = Browser.start();
        assertTrue("the update is applied", await(() -> ctx.pendingUrls != null && ctx.pendingUrls.size() == 2));
        // A short pause after the tabs appear lets the rest of the update settle before the test
        // acts.
        Browser.sleep(300);
    }

    boolean posted(String start) {
        // server.posts is filled from the server's threads, so it is read under its own lock.
        synchronized (server.posts) {
            for (String p : server.posts) {
                if (p.startsWith(start)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Document tab(AppContext ctx, int i) {
        // Each pendingUrls element is an Object array whose third item is that tab's Document.
        return (Document) ((Object[]) ctx.pendingUrls.elementAt(i))[2];
    }

    /** Opens url in the main window, once the message window that came with the update is closed. */
    void open(final String url) throws Exception {
        if (ctx.currentWindow() != ctx.mainWindow()) {
            ctx.currentWindow().close();
        }
        ctx.openUrl(url);
        assertTrue(url, await(() -> url.equals(ctx.mainWindow().getDocument().url)));
    }

    @Test
    public void updateBringsHomeTabsAndSearchEnginesWhichStayAfterARestartWithoutTheServer() throws Exception {
        startAndUpdate();
        assertTrue(posted("POST /usquery.php"));
        assertEquals("ext:lp:lp_navi", tab(ctx, 0).url);
        assertTrue("the home page is built from the navi page", tab(ctx, 0).hasContent());
        assertFalse("the home page is not the overview", tab(ctx, 0).isBlockedView());
        assertTrue(tab(ctx, 1).hasContent());
        assertTrue("the home page replaced the start page", AppContext.backStack.contains(tab(ctx, 0)));
        NaviManager navi = ctx.getNaviManager();
        assertEquals(2, navi.searchItems.size());
        assertEquals("Find", navi.currentKey);
        // Switching to the second tab (sidebar menu -124).
        ctx.handleMenuCommand(-124, (byte) 1, null);
        assertSame(tab(ctx, 1), ctx.currentWindow().getDocument());

        // With the server closed and Navi-URL pointing nowhere, every check after the restart must
        // be met from what the first update stored.
        server.close();
        System.setProperty("Navi-URL", "http://127.0.0.1:1");
        ctx = Browser.start();
        assertTrue(await(() -> ctx.pendingUrls != null && ctx.pendingUrls.size() == 2));
        assertEquals("ext:lp:lp_navi", ctx.mainWindow().getDocument().url);
        assertTrue("restored from record NAV", ctx.mainWindow().getDocument().hasContent());
        final NaviManager stored = ctx.getNaviManager();
        assertTrue("the search engines are applied from the stored table",
                await(() -> stored.searchItems != null && stored.searchItems.size() == 2));
        assertTrue("the second tab's page is built from the stored table", tab(ctx, 1).hasContent());
        assertEquals("Find", ctx.getNaviManager().currentKey);
    }

    /** The shipped navi data file's text. */
    static String shipped() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/navi/navi.txt")), "UTF-8");
    }

    /** Restarts the stand-in on a data file of its own holding text, names it as Navi-URL and gives the file. */
    java.nio.file.Path serve(String text) throws Exception {
        // A copy of the data lets a test rewrite the file while the server keeps running from it.
        java.nio.file.Path data = java.nio.file.Files.createTempFile("navi", ".txt");
        java.nio.file.Files.write(data, text.getBytes("UTF-8"));
        server.close();
        server = new NaviServer(0, data.toString());
        server.start();
        System.setProperty("Navi-URL", server.url());
        return data;
    }

    @Test
    public void anUpdateWithNewTabsAndHomeShowsThemNowAndAfterARestart() throws Exception {
        String text = shipped();
        java.nio.file.Path data = serve(text);
        startAndUpdate();
        Document oldHome = tab(ctx, 0);
        // Raises the numbers after lp_navi and sl_side_bar from 1 to 2 and adds a third tab, Help,
        // linking ext:lp:lp_help, after the news tab. The next update must therefore bring a new
        // home page and three tabs.
        java.nio.file.Files.write(data, text.replace("lp_navi null 1", "lp_navi null 2").replace("sl_side_bar null 1",
                "sl_side_bar null 2").replace(" 2 str ext:lp:lp_news\n", " 2 str ext:lp:lp_news\n 3 hex 00\n1 struct\n 1 str Help\n"
                + " 2 str ext:lp:lp_help\n").getBytes("UTF-8"));
        // markExpired makes the stored data due, so tryUpdateTimed must return true.
        ctx.getNaviManager().markExpired();
        assertTrue(ctx.getNaviManager().tryUpdateTimed(true, false));
        assertTrue("the new tab", await(() -> ctx.pendingUrls.size() == 3));
        assertTrue("the new home page", tab(ctx, 0) != oldHome && tab(ctx, 0).hasContent());
        // The pause lets the new data reach the record stores before the server closes and the
        // browser restarts without it.
        Browser.sleep(500);
        server.close();
        System.setProperty("Navi-URL", "http://127.0.0.1:1");
        ctx = Browser.start();
        assertTrue("restored from record NAV", await(() -> ctx.pendingUrls != null && ctx.pendingUrls.size() == 3));
        java.nio.file.Files.delete(data);
    }

    @Test
    public void aHomePageWithAnImageButtonIsBuilt() throws Exception {
        // The home page's paragraph is replaced by a form whose only control is an image button.
        java.nio.file.Path data = serve(shipped().replace("<p>Stand-in home</p>", "<form action=\"${base}/find\">"
                + "<input type=image src=\"${base}/go.gif\" alt=Go></form>"));
        startAndUpdate();
        assertTrue("the home page is built past its image button", tab(ctx, 0).hasContent());
        java.nio.file.Files.delete(data);
    }

    @Test
    public void messageShowsAndClosesHelpShowsOnceAndTheDialogShows() throws Exception {
        startAndUpdate();
        ItemPainter message = ctx.currentWindow();
        assertTrue("the message has its own window", message != ctx.mainWindow());
        assertFalse("the message is not the overview", message.getDocument().isBlockedView());
        assertEquals("Close", message.getRightSoftKey().getLabel());
        // Closing the message returns to the main window, which the update left on the dialog
        // page.
        message.dispatch(message.getRightSoftKey());
        assertSame(ctx.mainWindow(), ctx.currentWindow());
        assertEquals("ext:lp:lp_dialog", ctx.mainWindow().getDocument().url);
        // The help page shows when the client's version differs from the one it was last shown for.
        NaviManager.helpVersion = "0.9";
        // helpVersion 0.9 differs from AppContext.version, so this sync adds the help page and
        // records the client's version. The second sync below then finds the versions equal and
        // adds no page.
        ctx.getNaviManager().sync(true, true);
        Document help = ctx.findPage("lp_help");
        assertNotNull("the help page", help);
        assertEquals(AppContext.version, NaviManager.helpVersion);
        // Removing the page is what lets the second sync show that it adds none.
        ctx.pages.removeElement(help);
        ctx.getNaviManager().sync(true, true);
        assertNull("once per version", ctx.findPage("lp_help"));
    }

    @Test
    public void sharingThePagePostsTheFormToTheShareTarget() throws Exception {
        startAndUpdate();
        open(server.url() + "/start");
        // Command 48 opens the share form, ext:lp:lp_share, for the page shown.
        ctx.handleCommand((byte) 48);
        ItemPainter form = ctx.currentWindow();
        Document doc = form.getDocument();
        assertEquals("ext:lp:lp_share", doc.url);
        // Fills the content field of node group 1 before OK posts the form; the text must then
        // appear in the post to /share.
        doc.nodeCache.setValue(doc.nodeCache.getGroup(1), "content", "look at this");
        form.dispatch(ctx.okCommand);
        assertTrue(await(() -> posted("POST /share")));
        assertTrue(posted("POST /share") && server.posts.toString().contains("look at this"));
    }

    @Test
    public void anUnsafeHostShowsTheWarningASafeOneLoadsAndAPageIsReported() throws Exception {
        startAndUpdate();
        open(server.url() + "/start");
        assertTrue("the safe host was checked", posted("POST /security/urlsafe/process"));
        // localhost reaches the same server under another host name, and this host gets the
        // warning page lp_safe while /bad itself is never requested.
        String bad = server.url().replace("127.0.0.1", "localhost") + "/bad";
        ctx.openUrl(bad);
        assertTrue(await(() -> "ext:lp:lp_safe".equals(ctx.mainWindow().getDocument().url)));
        assertFalse("the dangerous page is not loaded", posted("GET /bad"));
        open(server.url() + "/again");
        assertEquals("a checked host is cached", 2, count("POST /security/urlsafe/process"));
        // Command 9 reports the page shown. The report carries its address URL-encoded only once
        // in web_url.
        ctx.handleCommand((byte) 9);
        assertTrue(await(() -> posted("POST /security/report/report_url")));
        assertTrue("encoded once", posted("POST /security/report/report_url web_url="
                + cn.uc.util.UrlUtil.encode(server.url() + "/again") + "&"));
    }

    @Test
    public void aHostThatOnlyHoldsATrustedNameIsChecked() throws Exception {
        startAndUpdate();
        open(server.url() + "/start");
        int checks = count("POST /security/urlsafe/process");
        // The host name holds a name the client trusts but is not that host, so one more safety
        // check must be posted.
        ctx.openUrl("http://vendor-a.example.localhost/x");
        assertTrue(await(() -> count("POST /security/urlsafe/process") == checks + 1));
    }

    int count(String start) {
        int n = 0;
        synchronized (server.posts) {
            for (String p : server.posts) {
                n += p.startsWith(start) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aParameterJoinsItsDomainsLinksTheAdOpensAndTheRunIsReported() throws Exception {
        startAndUpdate();
        open(server.url() + "/start");
        ctx.openUrl(server.url() + "/next?uc_param_str=zz");
        // The link asks for parameter zz, and the request must reach the server with zz=42
        // appended.
        assertTrue(await(() -> posted("GET /next?uc_param_str=zz&zz=42")));
        // The ad slot of the home page shows and opens its link.
        ctx.handleMenuCommand(-124, (byte) 0, null);
        Document home = tab(ctx, 0);
        int down = Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.DOWN);
        // Presses DOWN at most six times, until the focused record's type byte is 60, the ad slot.
        for (int i = 0; i < 6 && (home.getFocusedBytes() == null || home.getFocusedBytes()[0] != 60); i++) {
            Browser.key(ctx, down);
        }
        assertEquals(60, home.getFocusedBytes()[0]);
        assertEquals("Stand-in ad", ctx.getNaviManager().slotEntry(home, home.getFocusedBytes())[0]);
        Browser.paint(ctx);
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        assertTrue(await(() -> posted("GET /ad")));
        ctx.openUrl("sms:123");
        // Command -127 after opening an sms: address must lead to a statistics post that counts
        // one SMS.
        ctx.handleCommand((byte) -127);
        assertTrue(await(() -> server.stats.size() > 0));
        assertTrue(server.stats.get(0), server.stats.get(0).contains("smscount=1"));
    }

    @Test
    public void theLinksOwnHostDecidesWhetherItGetsTheParameter() throws Exception {
        startAndUpdate();
        open(server.url() + "/start");
        // The localhost host gets the warning page, which must link the address as it was asked,
        // without zz added.
        String other = server.url().replace("127.0.0.1", "localhost") + "/x?uc_param_str=zz";
        ctx.openUrl(other);
        assertTrue(await(() -> "ext:lp:lp_safe".equals(ctx.mainWindow().getDocument().url)));
        assertEquals("the warning links the address as asked", other, ctx.mainWindow().getDocument().getLinkText());
        ctx.openUrl(server.url() + "/next?uc_param_str=zz");
        assertTrue("a link of 127.0.0.1 from the warning page", await(() -> posted("GET /next?uc_param_str=zz&zz=42")));
    }

    @Test
    public void aHostWhoseNameHoldsTheParametersDomainGetsNoParameter() throws Exception {
        startAndUpdate();
        open(server.url() + "/start");
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.10", 0), 10);
        final java.util.List<String> asked = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        web.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            byte[] b = "<html><body><p>other</p></body></html>".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        try {
            ctx.openUrl("http://127.0.0.10:" + web.getAddress().getPort() + "/p?uc_param_str=zz");
            assertTrue(await(() -> !asked.isEmpty()));
            assertEquals("127.0.0.10 is not 127.0.0.1", "/p?uc_param_str=zz", asked.get(0));
        } finally {
            web.stop(0);
        }
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    static TreeNode node(int row, int depth, int state, Object value) {
        // Wraps NaviManager.newNode. In these tests state 12 goes with strings, 13 with byte
        // arrays, 14 with nested field arrays and 1 with an integer.
        return NaviManager.newNode(row, (byte) depth, (byte) state, value);
    }

    static TreeNode root(Object[] fields) {
        TreeNode t = new TreeNode();
        // State 14, the same as the nested items, marks a node whose value is an array of fields.
        t.state = 14;
        t.value = fields;
        return t;
    }

    static byte[] write(TreeNode root) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        StreamSource.write(new java.io.DataOutputStream(bos), root);
        return bos.toByteArray();
    }

    @Test
    public void codecRoundTripsRepeatedItemsAbsentFieldsAndNestedNodes() throws Exception {
        // {1 str, 2 int?, 3* {1 str, 2 bytes}} with two items, field 2 absent, then a second root.
        TreeNode second = node(3, 3, 14, new Object[] { node(1, 2, 12, "b"), node(2, 2, 13, new byte[] { 2 }) });
        TreeNode first = node(3, 3, 14, new Object[] { node(1, 2, 12, "a"), node(2, 2, 13, new byte[] { 1 }) });
        // An item's next repeat hangs on lastChild, so first and second give field 3 two items.
        first.lastChild = second;
        TreeNode hidden = node(4, 1, 12, "not sent");
        // A field that is not visible is left out by write, as the parse below shows for field 4.
        hidden.visible = false;
        byte[] one = write(root(new Object[] { node(1, 2, 12, "t\u00e9xt"), null, first, hidden }));
        byte[] two = write(root(new Object[] { node(1, 2, 12, "again") }));
        TreeNode entry = new TreeNode();
        // Both encoded roots are stored back to back in one value, and parse must return them in
        // turn.
        entry.value = cn.uc.storage.StorageState.concat(one, two);
        java.util.Hashtable table = new java.util.Hashtable();
        table.put("k", entry);
        // The schema gives each field's row, depth and state with null values; parse fills new
        // nodes and leaves the schema as it was.
        TreeNode schema = root(new Object[] { node(1, 2, 12, null), node(2, 1, 1, null),
                node(3, 3, 14, new Object[] { node(1, 2, 12, null), node(2, 2, 13, null) }), node(4, 1, 12, null) });
        java.util.Vector roots = StreamSource.parse(table, "k", schema);
        assertEquals("each root of the value", 2, roots.size());
        TreeNode r = (TreeNode) roots.elementAt(0);
        assertEquals("t\u00e9xt", StreamSource.child(r, 0).value);
        assertNull("absent field", StreamSource.child(r, 1));
        assertNull("hidden placeholder not written", StreamSource.child(r, 3));
        TreeNode item = StreamSource.child(r, 2);
        assertEquals("a", StreamSource.child(item, 0).value);
        assertEquals("b", StreamSource.child(item.lastChild, 0).value);
        assertEquals(2, ((byte[]) StreamSource.child(item.lastChild, 1).value)[0]);
        assertNull(item.lastChild.lastChild);
        assertEquals("again", StreamSource.child((TreeNode) roots.elementAt(1), 0).value);
        // Encoding the first parsed root again must give exactly the bytes of one.
        assertTrue("written back, the same bytes", java.util.Arrays.equals(one, write(r)));
        assertNull("the schema is left as it was", ((TreeNode) ((Object[]) schema.value)[0]).value);
        entry.value = null;
        // No bytes yield null rather than an empty Vector.
        assertNull("no bytes, no roots", StreamSource.parse(table, "k", schema));
    }

    @Test
    public void updateAsksForTheMostOverdueEntryAtMostEveryTenMinutes() throws Exception {
        startAndUpdate();
        NaviManager navi = ctx.getNaviManager();
        long now = System.currentTimeMillis();
        navi.navis.clear();
        String host = server.url().substring(7);
        // Each entry holds a URL and a last-update time, with 3600 in hits. b, at three hours old,
        // is the oldest entry keyed null; c is older at nine hours but has its own key; and d is a
        // minute old. So b is the one asked for.
        navi.navis.put("a", entry("null", host + "/a", now - 2 * 3600000L, 3600));
        navi.navis.put("b", entry("null", host + "/b", now - 3 * 3600000L, 3600));
        navi.navis.put("c", entry("c", host + "/c", now - 9 * 3600000L, 3600));
        navi.navis.put("d", entry("null", host + "/d", now - 60000L, 3600));
        // startAndUpdate has just updated, so tryUpdate is held back, while tryUpdateTimed(true,
        // false) goes ahead.
        assertFalse("ten minutes have not passed since the last update", navi.tryUpdate());
        assertTrue(navi.tryUpdateTimed(true, false));
        assertTrue("a default entry before a keyed one", await(() -> posted("POST /b")));
        assertFalse(posted("POST /a") || posted("POST /c") || posted("POST /d"));
        // Held back again, since an update has just run.
        assertFalse(navi.tryUpdate());
        // The answer (a page: these addresses are no navi server) is applied and the table stored
        // before the test ends, so no late save of this run's table lands in the next test's stores.
        assertTrue(await(() -> {
            java.util.Hashtable stored = new java.util.Hashtable();
            cn.uc.application.app.AppResources.loadTable(stored);
            return stored.containsKey("a");
        }));
        Browser.sleep(300);
    }

    @Test
    public void anAddressOfNumbersIsJudgedWhole() {
        // A numeric host keeps all four of its parts, while the named host in the next case loses
        // only its first label.
        assertEquals(".127.0.0.1", cn.uc.storage.StorageState.extractHost("http://127.0.0.1:8000/x"));
        assertEquals(".sina.com.cn", cn.uc.storage.StorageState.extractHost("http://news.sina.com.cn/"));
    }

    static TreeNode entry(String key, String url, long last, int hits) {
        TreeNode t = new TreeNode();
        t.key = key;
        t.label = "1";
        t.hits = hits;
        // children holds the URL, then the last update time as a Long.
        t.children = new Object[] { url, new Long(last) };
        return t;
    }

    @Test
    public void safetyCacheEntriesExpireAndChecksAreLimitedPerHour() throws Exception {
        ctx = Browser.start();
        String url = "http://pages.test/x";
        // An unknown host needs a check. Once its answer is read, the host is cached with level 1
        // and is not asked about again.
        assertTrue(NaviManager.needsSafeCheck(url));
        answer("pages.test", 1);
        assertEquals(1, NaviManager.safeLevelOf(url));
        assertFalse("a cached host is not asked again", NaviManager.needsSafeCheck(url));
        long ttl = NaviManager.cacheTtl;
        // A negative TTL makes the next answer expire as soon as it is stored, so its level reads
        // as -1. The TTL is put back right after.
        NaviManager.cacheTtl = -1000;
        answer("pages.test", 3);
        NaviManager.cacheTtl = ttl;
        assertEquals("an expired entry counts as unknown", -1, NaviManager.safeLevelOf(url));
        // With 40 checks already counted in the current hour, no further check is made.
        NaviManager.rateCount = 40;
        assertFalse("40 checks an hour at most", NaviManager.needsSafeCheck(url));
        java.lang.reflect.Field start = NaviManager.class.getDeclaredField("rateWindowStart");
        start.setAccessible(true);
        // Moving the window's start just over an hour back begins a new hour, which resets the
        // count to 0.
        start.setLong(null, System.currentTimeMillis() - 3600001L);
        assertTrue("a new hour", NaviManager.needsSafeCheck(url));
        assertEquals(0, NaviManager.rateCount);
    }

    /** The safety server's answer for host at level, read by the client. */
    static void answer(String host, int level) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
        // Four header bytes and twelve zero bytes precede the encoded root, and two zero bytes
        // follow it. readSafeResponse must accept this layout and return true.
        dos.write(new byte[] { (byte) 0x8D, 0, 0, 0 });
        dos.write(new byte[12]);
        // Field 1 carries the level, and fields 2 and 3 both carry the host.
        StreamSource.write(dos, root(new Object[] { node(1, 2, 1, new Integer(level)), node(2, 2, 12, host),
                node(3, 2, 12, host) }));
        dos.write(new byte[2]);
        assertTrue(NaviManager.readSafeResponse(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bos.toByteArray()))));
    }

    @Test
    public void parametersJoinTheLinksOfTheirDomainsAndAreStrippedAgain() throws Exception {
        ctx = Browser.start();
        // setParam is private, so it is called by reflection with a name, a value and its domains.
        java.lang.reflect.Method set = NaviManager.class.getDeclaredMethod("setParam", String.class, String.class, String[].class);
        set.setAccessible(true);
        // initParams gives the starting parameter set before the two test parameters are added.
        NaviManager.initParams();
        set.invoke(null, "zz", "4 2", new String[] { "mine.test" });
        set.invoke(null, "dn", "override", new String[] { "mine.test" });
        String link = "http://mine.test/p?a=1&uc_param_str=zzdn";
        String joined = NaviManager.appendParams("http://www.mine.test/page", link);
        // The link asks for zz and dn, yet only zz=4 2 is appended. The space may be written as
        // %20 or +, so it is compared as +.
        assertEquals(link + "&zz=4+2", joined.replace("%20", "+"));
        assertEquals("another domain gets nothing", link, NaviManager.appendParams("http://other.test/", link));
        // A zz already in the query is replaced where it stands, by the encoded value 4 2.
        assertEquals("a value already there is replaced", "http://mine.test/p?zz=4%202&uc_param_str=zz",
                NaviManager.appendParams("http://mine.test/", "http://mine.test/p?zz=old&uc_param_str=zz")
                        .replace("4+2", "4%202"));
        // stripParams removes what appendParams added and gives back the link as it was.
        assertEquals("http://mine.test/p?a=1&uc_param_str=zzdn", NaviManager.stripParams(joined));
    }
}

package cn.uc.engine.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.application.input.ProgressCanvas;
import cn.uc.engine.codec.CodecHandler;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;

/** Opening web pages from WebClient's start, against the test's own server. */
public class PageTest {
    static final String PAGE = "<html><head><title>Page A</title>"
            + "<link rel=stylesheet type=text/css href=style.css><style>p{font-weight:bold}</style></head>"
            + "<body><p>Hello <a href=b.html>to b</a></p><table><tr><td>cell</td></tr></table>"
            + "<img src=pic.gif alt=pic></body></html>";
    /** A 1x1 GIF (the server sends each char as one byte). */
    static final String GIF = "GIF89a\u0001\u0000\u0001\u0000\u0080\u0000\u0000\u00ff\u00ff\u00ff\u0000\u0000\u0000"
            + "!\u00f9\u0004\u0001\u0000\u0000\u0000\u0000,\u0000\u0000\u0000\u0000\u0001\u0000\u0001\u0000\u0000"
            + "\u0002\u0002D\u0001\u0000;";
    AppContext ctx;
    PageServer web;

    @Before
    public void start() throws Exception {
        web = new PageServer().start();
        web.page("/a.html", "text/html", PAGE).page("/style.css", "text/css", "p{color:red}")
                .page("/pic.gif", "image/gif", GIF)
                .page("/b.html", "text/html", "<html><head><title>Page B</title></head><body><a href=a.html>back to a</a></body></html>");
        ctx = Browser.start();
    }

    @After
    public void stop() {
        web.stop();
    }

    /** Waits until the current window shows a page other than before (or 5 s). */
    Document waitPage(Document before) throws Exception {
        for (int i = 0; i < 250; i++) {
            Document d = ctx.currentWindow().getDocument();
            if (d != before && ctx.display.getCurrent() == ctx) {
                return d;
            }
            Thread.sleep(20);
        }
        return ctx.currentWindow().getDocument();
    }

    Document open(String path) throws Exception {
        Document before = ctx.currentWindow().getDocument();
        ctx.openUrl(web.url(path));
        return waitPage(before);
    }

    /** Page → Find of text on the page shown: what it selects (or null after 1 s). */
    String find(String text) throws Exception {
        CodecHandler.getInstance().find(text);
        for (int i = 0; i < 50 && CodecHandler.getInstance().getSelection() == null; i++) {
            Thread.sleep(20);
        }
        return CodecHandler.getInstance().getSelection();
    }

    /** The OK command of the text box a command shows, with text typed into it. */
    void type(String text) throws Exception {
        TextBox box = (TextBox) ctx.display.getCurrent();
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(box);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getCommandType() == Command.OK) {
                ((CommandListener) listener.invoke(box)).commandAction(c, box);
            }
        }
    }

    @Test
    public void typedAddressLoadsThePageWithStylesImageAndLinksThenBackAndForward() throws Exception {
        Document start = ctx.currentWindow().getDocument();
        ctx.handleCommand((byte) 5);
        for (int i = 0; i < 50 && !(ctx.display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        assertTrue("the address command asks for a URL", ctx.display.getCurrent() instanceof TextBox);
        type(web.url("/a.html"));
        Document a = waitPage(start);
        assertEquals("Page A", a.getText());
        String log = web.log.toString();
        assertTrue(log, log.indexOf("GET /style.css") != -1 && log.indexOf("GET /pic.gif") != -1);
        assertNotNull("the image bytes are the page's", a.resourceData.elementAt(0));
        Browser.paint(ctx);
        Browser.sleep(300);
        assertNotNull("the image worker placed the image", AppContext.getEntry(
                cn.uc.storage.StorageState.cacheKey((byte[]) a.resourceData.elementAt(0), 0, 1, 1)));
        assertTrue("the link is focused", a.getLinkText().endsWith("/b.html"));
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        Document b = waitPage(a);
        assertEquals("Page B", b.getText());
        ctx.handleCommand((byte) 8);
        assertSame(a, ctx.currentWindow().getDocument());
        ctx.handleCommand((byte) -104);
        assertSame(b, ctx.currentWindow().getDocument());
        assertEquals(b.url, ((cn.uc.application.app.TreeNode) AppContext.historyList.lastElement()).label);
    }

    @Test
    public void missingPageEndsOnFailureWithRetryThatWorksOnceThePageIsThere() throws Exception {
        Document start = ctx.currentWindow().getDocument();
        ctx.openUrl(web.url("/later.html"));
        ProgressCanvas progress = null;
        for (int i = 0; i < 250 && (progress == null || progress.loadResult != 1); i++) {
            progress = WebClient.instance.progressView;
            Thread.sleep(20);
        }
        assertEquals("failed", 1, progress.loadResult);
        assertSame("the loading screen stays", progress, ctx.display.getCurrent());
        assertSame(start, ctx.currentWindow().getDocument());
        web.page("/later.html", "text/html", "<title>Later</title>up now");
        progress.handleKey(-6);
        assertEquals("Later", waitPage(start).getText());
    }

    @Test
    public void failedSecureLoadGoesBackWithTheRightKey() throws Exception {
        ctx.openUrl("https://127.0.0.1:1/");
        ProgressCanvas progress = null;
        for (int i = 0; i < 250 && (progress == null || progress.loadResult != 1); i++) {
            progress = WebClient.instance.progressView;
            Thread.sleep(20);
        }
        assertTrue(progress.secureMode);
        progress.handleKey(-7);
        Browser.sleep(300);
        assertSame("Back goes back", ctx, ctx.display.getCurrent());
    }

    @Test
    public void wmlDeckShowsItsFirstCardThenAnotherByFragmentWithVariablesAndTimer() throws Exception {
        web.page("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml>"
                + "<card id=\"one\" title=\"First\"><onevent type=\"onenterforward\"><refresh><setvar name=\"who\" value=\"Ann\"/></refresh></onevent>"
                + "<p>Hi $(who) <do type=\"accept\" label=\"Next\"><go href=\"#two\"/></do></p></card>"
                + "<card id=\"two\" title=\"Second\" ontimer=\"#three\"><timer value=\"30\"/><p>Card two</p></card>"
                + "<card id=\"three\" title=\"Third\"><p>Card three</p></card></wml>");
        Document one = open("/deck.wml");
        assertEquals("First", one.getText());
        assertEquals("the variable is set", "Ann", Document.cache.get("who"));
        Document two = open("/deck.wml#two");
        assertEquals("Second", two.getText());
        assertEquals("the card's ontimer moves on", "Third", waitPage(two).getText());
        ctx.handleCommand((byte) 8);
        assertSame(two, ctx.currentWindow().getDocument());
        assertEquals("shown again by Back, the card's timer runs again", "Third", waitPage(two).getText());
    }

    @Test
    public void wmlInputSetsItsVariableWhenAPlainLinkLeavesTheCard() throws Exception {
        web.page("/in.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml>"
                + "<card id=\"c1\" title=\"Ask\"><p><input name=\"nm\"/> <a href=\"#c2\">on</a></p></card>"
                + "<card id=\"c2\" title=\"Told\"><p>nm=$(nm)</p></card></wml>");
        Document one = open("/in.wml");
        for (int i = 0; i < 40 && (one.getFocusedBytes() == null || one.getFocusedBytes()[0] != 7); i++) {
            Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.DOWN));
        }
        // What the editor commits into the field.
        one.setFocusChars("cat".toCharArray());
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.DOWN));
        assertTrue(one.getLinkText().endsWith("#c2"));
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        assertEquals("Told", waitPage(one).getText());
        assertEquals("cat", Document.cache.get("nm"));
        assertEquals("nm=cat", find("nm=cat"));
    }

    @Test
    public void wmlDoSelectedGoesToTheCardWithItsVariableAndPrevGoesBack() throws Exception {
        web.page("/do.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml>"
                + "<card id=\"card1\" title=\"One\"><p>Start <do type=\"accept\" label=\"Go\"><go href=\"#card2\">"
                + "<setvar name=\"pet\" value=\"Rex\"/></go></do></p></card>"
                + "<card id=\"card2\" title=\"Two\"><p>Pet $(pet) <do type=\"prev\" label=\"Back\"><prev/></do></p></card></wml>");
        Document one = open("/do.wml");
        assertEquals("One", one.getText());
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        Document two = waitPage(one);
        assertEquals("Two", two.getText());
        assertTrue(web.log.toString(), web.log.toString().indexOf("GET /do.wml?") == -1);
        assertEquals("card 2 shows the variable's value", "Pet Rex", find("Pet Rex"));
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        assertSame("prev goes to the page before", one, waitPage(two));
    }

    @Test
    public void wmlCardWhoseEnterEventGoesNowhereStillShows() throws Exception {
        web.page("/stay.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c1\" title=\"Stay\">"
                + "<onevent type=\"onenterforward\"><go method=\"post\"/></onevent><p>here</p></card></wml>");
        assertEquals("Stay", open("/stay.wml").getText());
    }

    /** A PNG whose header (colour type 7) does not decode: MicroEmulator gives it no size. */
    static String badPng() {
        String ihdr = "IHDR\u0000\u0000\u0000\u0001\u0000\u0000\u0000\u0001\u0008\u0007\u0000\u0000\u0000";
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        for (int i = 0; i < ihdr.length(); i++) {
            crc.update(ihdr.charAt(i));
        }
        long c = crc.getValue();
        return "\u0089PNG\r\n\u001a\n\u0000\u0000\u0000\r" + ihdr + (char) (c >>> 24) + (char) (c >>> 16 & 255)
                + (char) (c >>> 8 & 255) + (char) (c & 255) + "\u0000\u0000\u0000\u0000IEND\u00aeB`\u0082";
    }

    @Test(timeout = 30000)
    public void aBrokenImageIsRefusedAndThePagePaints() throws Exception {
        web.page("/broken.html", "text/html", "<title>Broken</title><p>text <img src=bad.png alt=bad></p>")
                .page("/bad.png", "image/png", badPng());
        Document page = open("/broken.html");
        assertEquals("Broken", page.getText());
        assertNotNull("the bytes came", page.resourceData.elementAt(0));
        for (int i = 0; i < 2; i++) {
            Browser.paint(ctx);
            Browser.sleep(300);
        }
        assertEquals(null, cn.uc.storage.StorageState.createImage(badPng().getBytes("ISO-8859-1"), badPng().length()));
        assertNotNull(cn.uc.storage.StorageState.createImage(GIF.getBytes("ISO-8859-1"), GIF.length()));
    }

    @Test
    public void metaRefreshMovesOnFindHighlightsAndZoomTogglesTheOverview() throws Exception {
        web.page("/wide.html", "text/html", "<html><head><title>Wide</title><meta http-equiv=refresh content=\"3; url=b.html\"></head>"
                + "<body><p>one needle here</p></body></html>");
        ctx.handleCommand((byte) 67);
        Document wide = open("/wide.html");
        assertEquals("Wide", wide.getText());
        assertEquals("needle", find("needle"));
        assertTrue(wide.isNotFullView());
        ctx.handleCommand((byte) 12);
        assertFalse("zoomed out to the overview", wide.isNotFullView());
        assertTrue(wide.isBlockedView());
        ctx.handleCommand((byte) 11);
        assertTrue(wide.isNotFullView());
        assertFalse("zoom in leaves the overview", wide.isBlockedView());
        assertEquals("the refresh moves on by itself", "Page B", waitPage(wide).getText());
        // The saved setting goes back for the tests that follow.
        ctx.handleCommand((byte) 68);
    }

    /** Waits (up to 5 s) until the page is laid out fitted to the view or not, and its reload has ended. */
    static void awaitFit(Document page, boolean fit) throws Exception {
        RenderHandler loader = AppContext.getInstance().currentWindow().loader;
        for (int i = 0; i < 250 && ((page.pageWidth > page.viewWidth) == fit || loader.isActive()); i++) {
            Thread.sleep(20);
        }
        assertEquals(fit, page.pageWidth <= page.viewWidth);
    }

    @Test
    public void noFitRelaysThePageShownWhoseLinkRightOfTheScreenIsReachedByKeys() throws Exception {
        web.page("/row.html", "text/html", "<title>Row</title><p>Name: <input name=nm> <a href=b.html>Next</a></p>");
        Document row = open("/row.html");
        int right = Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.RIGHT);
        int down = Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.DOWN);
        int left = Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.LEFT);
        try {
            ctx.handleCommand((byte) 67);
            awaitFit(row, false);
            Browser.key(ctx, down);
            assertFalse("past the right edge, Down does not reach the link", String.valueOf(row.getLinkText()).endsWith("/b.html"));
            Browser.key(ctx, right);
            Browser.key(ctx, right);
            assertTrue("the view moved right", row.viewX > 0);
            Browser.key(ctx, down);
            assertTrue(row.getLinkText().endsWith("/b.html"));
            Browser.key(ctx, left);
            Browser.key(ctx, left);
            assertEquals("and back left", 0, row.viewX);
        } finally {
            ctx.handleCommand((byte) 68);
        }
        awaitFit(row, true);
    }

    @Test
    public void relativeLinksResolveAgainstTheRedirectedAddress() throws Exception {
        web.page("/old/start.html", "text/html", "redirect:" + web.url("/a.html"));
        Document a = open("/old/start.html");
        assertEquals(web.url("/a.html"), a.url);
        assertEquals(web.url("/b.html"), a.getLinkText());
    }

    @Test
    public void aFragmentOpensThePageAtItsAnchorAndOneOfThePageShownScrollsWithoutALoad() throws Exception {
        StringBuffer page = new StringBuffer("<title>Long</title><p><a name=top>Top</a></p>");
        for (int i = 0; i < 80; i++) {
            page.append("<p>line</p>");
        }
        web.page("/long.html", "text/html", page.append("<a id=end></a><p><a href=#top>up</a></p>").toString());
        Document doc = open("/long.html#end");
        assertTrue("opened at its anchor", doc.viewY > 0);
        assertTrue(doc.getLinkText().endsWith("/long.html#top"));
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        assertTrue("scrolled to the top", doc.viewY < 20);
        assertSame(doc, ctx.currentWindow().getDocument());
        assertEquals("GET /long.html\n", web.log.toString());
    }

    @Test
    public void parserIsChosenByContentType() throws Exception {
        String body = "<wml><card id=\"c\" title=\"Wml\"><p>x</p></card></wml>";
        web.page("/w", "text/vnd.wap.wml", body).page("/h", "text/html", "<title>Html</title>" + body);
        assertEquals("Wml", open("/w").getText());
        assertEquals("Html", open("/h").getText());
    }

    /**
     * The first node or element of the type under node, depth first; at (the node's x, y on the page)
     * becomes the found one's.
     */
    static byte[] first(LayoutNode node, int type, int[] at) {
        for (int i = 0; i < node.childCount; i++) {
            byte[] data = Document.nodeBytesAt(node, i);
            int[] in = {at[0] + LayoutNode.getHigh12(data, 1), at[1] + LayoutNode.getLow20(data, 1)};
            byte[] found = data[0] == type ? data : node.children[i] instanceof LayoutNode
                    ? first((LayoutNode) node.children[i], type, in) : null;
            if (found != null) {
                at[0] = in[0];
                at[1] = in[1];
                return found;
            }
        }
        return null;
    }

    /** Whether the screen's box x, y, w, h holds a pixel other than the page's background at its right edge. */
    static boolean inked(Image screen, int x, int y, int w, int h) {
        int background = Browser.pixel(screen, screen.getWidth() - 4, y);
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (Browser.pixel(screen, i, j) != background) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aRowWithTextBetweenItsCellsIsShown() throws Exception {
        web.page("/row.html", "text/html", "<title>Row</title><table><tr><td>aa</td>xx<td>bb</td></tr></table>");
        Document page = open("/row.html");
        int[] at = {page.offsetX - page.viewX, page.offsetY - page.viewY};
        byte[] table = first(page.rootNode, 19, at);
        assertTrue("the row's cells are painted", inked(Browser.paint(ctx), at[0], at[1],
                LayoutNode.getWidth(table), LayoutNode.getHeight(table)));
    }

    @Test
    public void aTableWithALeftMarginStaysInsideThePage() throws Exception {
        web.page("/margin.html", "text/html", "<title>Margin</title><table style=\"margin-left:40px\"><tr><td>"
                + "one two three four five six seven eight nine ten eleven twelve</td></tr></table>");
        Document page = open("/margin.html");
        int[] at = {0, 0};
        byte[] table = first(page.rootNode, 19, at);
        assertEquals("right of its margin", 41, at[0]);
        assertTrue("and inside the page", at[0] + LayoutNode.getWidth(table) <= LayoutNode.getWidth(page.rootNode.data));
    }

    @Test
    public void aButtonAfterWrappedTextTakesItsOwnMargins() throws Exception {
        web.page("/wrap.html", "text/html", "<title>Wrap</title><p><span style=\"margin-left:30px\">some words that wrap "
                + "over the end of the line here</span><input type=submit value=Go></p>");
        Document page = open("/wrap.html");
        byte[] text = first(page.rootNode, 0, new int[2]);
        byte[][] lines = (byte[][]) page.strings.elementAt(LayoutNode.findFieldOffset(text, Document.textBytes, 1));
        byte[] last = lines[lines.length - 1];
        byte[] button = first(page.rootNode, 13, new int[2]);
        assertEquals("the text's right margin and the button's left one", 1 + 1, LayoutNode.getHigh12(button, 1)
                - LayoutNode.getHigh12(last, 1) - LayoutNode.getWidth(last));
    }

    @Test
    public void underlinedTextHasItsLineAtTheBottom() throws Exception {
        web.page("/u.html", "text/html", "<title>U</title><p><u>aaaa</u></p>");
        Document page = open("/u.html");
        int[] at = {page.offsetX - page.viewX, page.offsetY - page.viewY};
        byte[] text = first(page.rootNode, 0, at);
        Image screen = Browser.paint(ctx);
        int w = LayoutNode.getWidth(text);
        int h = LayoutNode.getHeight(text);
        assertFalse("nothing over the text", inked(screen, at[0], at[1], w, 1));
        assertTrue("a line under it", inked(screen, at[0] + w / 2, at[1] + h - 1, 1, 1));
    }

    @Test
    public void aCellSpanningMoreRowsThanItsTableHasOpens() throws Exception {
        web.page("/span.html", "text/html", "<title>Span</title><table><tr><td rowspan=3>left</td><td>right</td></tr></table>");
        assertEquals("Span", open("/span.html").getText());
    }
}

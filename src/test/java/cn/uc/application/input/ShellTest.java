/*
 * Starts the browser with Browser.start before each test, then drives its shell with raw key
 * codes, taps and direct commands. It checks menu state, soft keys, painted pixels, windows and
 * saved settings. pick reaches menu items by walking the open list and pressing the matching
 * digit. Tests that load pages run their own PageServer and stop it in finally.
 */
package cn.uc.application.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;

import org.junit.Test;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.TreeNode;
import cn.uc.engine.render.PageServer;
import cn.uc.html.Document;

/** The browser's shell from WebClient's start: bars, keys, the command menu, windows, exit. */
public class ShellTest {
    AppContext ctx;

    @Before
    public void start() throws Exception {
        ctx = Browser.start();
        assertNotNull("the main screen comes up", ctx);
    }

    /**
     * In these tests the menu's active field is 1 while the menu is open and 0 once it is closed.
     */
    UiTimer menu() {
        return ctx.currentWindow().menuBox;
    }

    /** Picks the item labelled label in the open list of the menu by its digit. */
    void pick(String label) throws Exception {
        // Starts from the node that the selected item's parent links to as sibling, then follows
        // lastChild links from node to node.
        TreeNode first = Browser.selected(menu()).parent.sibling;
        TreeNode node = first;
        // Digit '1' goes with the first node, '2' with the next, and so on up to '9'. An item
        // further down cannot be picked this way.
        for (int digit = '1'; digit <= '9'; digit++, node = node.lastChild) {
            if (node.key.equals(label)) {
                Browser.key(ctx, digit);
                return;
            }
        }
        throw new AssertionError("no item " + label + " among the first nine");
    }

    @Test
    public void mainScreenShowsTitlePageAndSoftKeysInTheThemeColours() throws Exception {
        ItemPainter main = ctx.currentWindow();
        assertEquals("Options", main.getLeftSoftKey().getLabel());
        assertEquals("Back", main.getRightSoftKey().getLabel());
        assertTrue("the theme gives the bars a colour", AppContext.themeColor != 0);
        Image screen = Browser.paint(ctx);
        int w = ctx.getWidth();
        // Row 1 lies in the title bar and the last row lies in the bottom bar; both must have the
        // theme colour.
        assertEquals(AppContext.themeColor, Browser.pixel(screen, w / 2, 1));
        assertEquals(AppContext.themeColor, Browser.pixel(screen, w / 2, ctx.getHeight() - 1));
        // The document's offsetY must equal titleBarBounds[1], which places the page right under
        // the title bar.
        assertEquals("the page starts below the title bar", AppContext.titleBarBounds[1], main.getDocument().offsetY);
        // A pixel just inside the content area must differ from the bars' colour, so the page, not
        // a bar, is drawn there.
        assertTrue(AppContext.themeColor != Browser.pixel(screen, 2, AppContext.contentTop + 2));
    }

    @Test
    public void everyKeyAndTapIsHandledOnThePage() throws Exception {
        int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
        for (int i = 0; i < actions.length; i++) {
            // Browser.gameKey turns each game action into the key code this canvas uses for it.
            Browser.key(ctx, Browser.gameKey(ctx, actions[i]));
        }
        String keys = "0123456789*#";
        for (int i = 0; i < keys.length(); i++) {
            Browser.key(ctx, keys.charAt(i));
        }
        // After every game action and keypad key come two more raw codes and a tap in the content
        // area. None of them may leave the main window or an open menu.
        Browser.key(ctx, -8);
        Browser.key(ctx, -7);
        Browser.tap(ctx, 10, AppContext.contentTop + 10);
        Browser.paint(ctx);
        assertSame(ctx.mainWindow(), ctx.currentWindow());
        assertEquals(0, menu().active);
    }

    @Test
    public void leftSoftKeyOpensTheMenuDigitsPickAndBackCloses() throws Exception {
        // -6, the left soft key, opens the menu.
        Browser.key(ctx, -6);
        assertEquals(1, menu().active);
        assertSame("the right soft key cancels", ctx.cancelSoftKey, ctx.currentWindow().getRightSoftKey());
        pick("Windows");
        assertEquals("a digit opens the submenu", "Windows", Browser.selected(menu()).parent.key);
        // '*' steps back from the submenu to the root list.
        Browser.key(ctx, '*');
        assertEquals("root", Browser.selected(menu()).parent.key);
        // -7, the right soft key, closes the menu, and the back command returns to that key.
        Browser.key(ctx, -7);
        assertEquals(0, menu().active);
        assertSame(ctx.backCommand, ctx.currentWindow().getRightSoftKey());
    }

    @Test
    public void menuHidesTheCommandsWhoseConditionsAreNotMet() throws Exception {
        ItemPainter main = ctx.currentWindow();
        Browser.key(ctx, -6);
        // Items are looked up by command code. Codes 8 (back) and -104 (forward) are hidden while
        // there is no history.
        assertFalse("back, with nothing to go back to", Browser.item(menu(), 8).visible);
        assertFalse("forward", Browser.item(menu(), -104).visible);
        assertTrue(Browser.item(menu(), -127).visible);
        Browser.key(ctx, -7);
        // Filling the back stack and the window's pages meets both conditions, so both items show
        // when the menu next opens.
        AppContext.backStack.addElement(Document.create(2, 4));
        main.pages.addElement(Document.create(2, 4));
        Browser.key(ctx, -6);
        assertTrue(Browser.item(menu(), 8).visible);
        assertTrue(Browser.item(menu(), -104).visible);
        pick("Display");
        pick("Font");
        // Command 57, the font size in use, is hidden while command 56 is offered.
        assertFalse("the font size in use", Browser.item(menu(), 57).visible);
        assertTrue(Browser.item(menu(), 56).visible);
        pick("Large");
        assertEquals("large font chosen", 2, AppResources.fontSizeSetting);
        // Running 57 directly brings back the size that was in use before, for the tests that
        // follow.
        ctx.handleCommand((byte) 57);
        Browser.key(ctx, -6);
        pick("Windows");
        // Command 22 stays hidden while only one window exists.
        assertFalse("next window, with one window", Browser.item(menu(), 22).visible);
        Browser.key(ctx, -7);
    }

    @Test
    public void touchMenuAnswersTaps() throws Exception {
        // The taps below rely on the emulator reporting a pointer, which sets touchMode to 1.
        assertEquals("MicroEmulator's screen has a pointer", 1, AppResources.touchMode);
        Browser.key(ctx, -6);
        Browser.paint(ctx);
        TreeNode windows = Browser.selected(menu()).parent.sibling;
        // Walks the list by lastChild links until it reaches the Windows item, whose x, y, width
        // and height are read for the tap.
        while (!windows.key.equals("Windows")) {
            windows = windows.lastChild;
        }
        // A tap at the item's centre opens its submenu, and the menu stays open.
        Browser.tap(ctx, windows.x + windows.width / 2, windows.y + windows.height / 2);
        assertEquals(1, menu().active);
        assertSame(windows, Browser.selected(menu()).parent);
        // A tap in the page area, outside the menu, closes it.
        Browser.tap(ctx, 2, AppContext.contentTop + 2);
        assertEquals("a tap outside closes it", 0, menu().active);
    }

    @Test
    public void linkOpensInANewWindowAndTheListSwitchesAndClosesWindows() throws Exception {
        PageServer web = new PageServer().start();
        web.page("/a.html", "text/html", "<html><head><title>a</title></head><body><a href=\"b.html\">to b</a></body></html>")
                .page("/b.html", "text/html", "<html><head><title>b</title></head><body>b</body></html>");
        try {
            ItemPainter main = ctx.currentWindow();
            ctx.openUrl(web.url("/a.html"));
            Browser.awaitTitle(main, "a");
            Browser.key(ctx, -6);
            pick("Page");
            // New window opens the focused link in a second window, which becomes current and
            // loads page b.
            pick("New window");
            assertEquals(2, ctx.windows.size());
            ItemPainter second = ctx.currentWindow();
            Browser.awaitTitle(second, "b");
            Browser.key(ctx, -6);
            pick("Windows");
            pick("List");
            UiView list = UiView.getInstance();
            assertTrue(list.active);
            Browser.paint(ctx);
            // A tap on the first row switches to the main window.
            Browser.tap(ctx, list.margin + 10, list.menuY + 4);
            assertFalse(list.active);
            assertSame(main, ctx.currentWindow());
            // Opened again, the focus is on the current row's close mark: the left soft key closes it.
            Browser.key(ctx, -6);
            pick("Windows");
            pick("List");
            Browser.key(ctx, -6);
            assertFalse(list.active);
            // Once the main window's row is closed, only the second window is left, and it becomes
            // current.
            assertEquals(1, ctx.windows.size());
            assertSame(second, ctx.currentWindow());
        } finally {
            // Stopping the server in finally means a failed assertion does not leave it bound.
            web.stop();
        }
    }

    @Test
    public void aTapOnABlankSpotLeavesTheFocusedLinkAndATapOnTheLinkOpensIt() throws Exception {
        PageServer web = new PageServer().start();
        web.page("/b.html", "text/html", "<html><head><title>b</title></head><body>This is page b.<br/><a href=\"x.html\">Link from b</a></body></html>")
                .page("/x.html", "text/html", "<html><head><title>x</title></head><body>X page</body></html>");
        try {
            ItemPainter main = ctx.currentWindow();
            ctx.openUrl(web.url("/b.html"));
            Browser.awaitTitle(main, "b");
            Document doc = main.getDocument();
            assertNotNull("the link has the focus", doc.getFocusedBytes());
            // The tap lands near the left edge, halfway between the content top and
            // bottomBarBounds[0], away from the link.
            Browser.tap(ctx, 10, (AppContext.contentTop + AppContext.bottomBarBounds[0]) / 2);
            // The one-second wait lets any load started by mistake show up in the server's log.
            Browser.sleep(1000);
            assertFalse("nothing is fetched", Browser.field(web, "log").toString().contains("/x.html"));
            assertSame(doc, main.getDocument());
            // The link's first box of text, where the page draws it.
            byte[] text = (byte[]) doc.childrenOf(doc.focusNode, doc.focusIndex, 1).elementAt(0);
            int[] at = new int[2];
            doc.offsetOf(doc.focusNode, text, at);
            // Turns the page position into a screen position by adding the document's offset and
            // subtracting the view scroll, then adds one pixel to land inside the text box.
            Browser.tap(ctx, at[0] + doc.offsetX - doc.viewX + 1, at[1] + doc.offsetY - doc.viewY + 1);
            Browser.awaitTitle(main, "x");
        } finally {
            web.stop();
        }
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartReadsThemBack() throws Exception {
        AppResources.colorIndex = 3;
        AppResources.setThemeColor(3);
        int colour = AppContext.themeColor;
        Browser.key(ctx, -6);
        // Exit saves the settings; Browser.start then reads them back, so index 3 and its colour
        // must survive the restart.
        pick("Exit");
        ctx = Browser.start();
        assertEquals(3, AppResources.colorIndex);
        assertEquals(colour, AppContext.themeColor);
        // Sets the colour index back to 0 and saves it, so later tests start from index 0.
        AppResources.colorIndex = 0;
        AppResources.persistState();
    }
}

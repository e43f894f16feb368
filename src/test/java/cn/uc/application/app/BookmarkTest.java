/*
 * Tests bookmarks and history in the browser, using StartPageTest's setup: local pages at
 * pages.base, an AppContext and the home page before each test. Commands are sent by number
 * through QuickLinkTest, and the checks show 83 adding the current page, 82 opening the bookmarks
 * page and 85 opening the history page. Bookmarks live in the static Vector CodecTimer.bookmarks
 * as TreeNode entries. rowMenu moves the focus to a row and opens its popup menu, whose items are
 * picked by index.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.application.input.UiTimer;
import cn.uc.engine.codec.CodecTimer;
import cn.uc.html.Document;

/** Bookmarks and history: add, open, move, delete, folders, the history page, the stores. */
public class BookmarkTest {
    /**
     * Provides the server, the context and the setup and teardown that this class delegates to.
     */
    StartPageTest pages = new StartPageTest();
    AppContext ctx;

    @Before
    public void start() throws Exception {
        pages.start();
        ctx = pages.ctx;
        StartPageTest.home(ctx);
    }

    @After
    public void stop() {
        pages.stop();
    }

    void visit(String path) {
        ctx.openUrl(pages.base + path);
        StartPageTest.waitForPage(ctx, pages.base + path);
    }

    /** The bookmark of the focused row of the bookmarks page. */
    TreeNode focused() {
        return ctx.currentWindow().getDocument().view.getCurrentNode();
    }

    /** Opens the menu of the bookmark row at place (0 first) of the bookmarks page. */
    UiTimer rowMenu(int place) throws Exception {
        Document doc = ctx.currentWindow().getDocument();
        // The rows are the only items of their list: the focus index is the row's place.
        for (int i = 0; i < 10 && doc.focusIndex != place; i++) {
            Browser.key(ctx, Browser.gameKey(ctx, doc.focusIndex > place ? Canvas.UP : Canvas.DOWN));
        }
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        // FIRE on the row opens its popup, which is returned for picking.
        return QuickLinkTest.popup(ctx);
    }

    @Test
    public void addTheCurrentPageOpenItFromTheBookmarksPageMoveAndDeleteIt() throws Exception {
        visit("/p");
        QuickLinkTest.command(ctx, 83);
        assertEquals(StringTable.getString(614), ctx.statusText);
        visit("/q");
        QuickLinkTest.command(ctx, 83);
        QuickLinkTest.command(ctx, 82);
        Document page = ctx.currentWindow().getDocument();
        assertTrue("the bookmarks page", page.view instanceof CodecTimer);
        // Item 3 moves row 0 down: /q becomes first, and the focus stays on /p.
        QuickLinkTest.pick(ctx, rowMenu(0), 3);
        assertEquals(pages.base + "/q", ((TreeNode) CodecTimer.bookmarks.elementAt(0)).label);
        assertEquals("the moved row keeps the focus", pages.base + "/p", focused().label);
        // Item 12 opens row 0, which is now /q.
        QuickLinkTest.pick(ctx, rowMenu(0), 12);
        StartPageTest.waitForPage(ctx, pages.base + "/q");
        QuickLinkTest.command(ctx, 82);
        // Item 11 deletes row 1, /p, leaving only /q.
        QuickLinkTest.pick(ctx, rowMenu(1), 11);
        assertEquals(1, CodecTimer.bookmarks.size());
        assertEquals(pages.base + "/q", ((TreeNode) CodecTimer.bookmarks.elementAt(0)).label);
    }

    @Test
    public void visitedPagesAreInTheHistoryPageAndOpenFromIt() throws Exception {
        visit("/h1");
        visit("/h2");
        QuickLinkTest.command(ctx, 85);
        Document history = ctx.currentWindow().getDocument();
        assertEquals("ext:lp:lp_history", history.url);
        // Newest first: the second link is the first page.
        StartPageTest.focus(ctx, 14);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.DOWN));
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        StartPageTest.waitForPage(ctx, pages.base + "/h1");
    }

    @Test
    public void theMoveCommandsStopAtTheEndsOfTheList() throws Exception {
        CodecTimer.add("one", "http://one.example/", (byte) 0);
        CodecTimer.add("two", "http://two.example/", (byte) 0);
        CodecTimer.add("three", "http://three.example/", (byte) 0);
        TreeNode first = (TreeNode) CodecTimer.bookmarks.elementAt(0);
        TreeNode last = (TreeNode) CodecTimer.bookmarks.elementAt(2);
        // At the ends findEntry gives null and move returns false, leaving the order as it was.
        assertNull(CodecTimer.findEntry(first, -1));
        assertNull(CodecTimer.findEntry(last, 1));
        assertFalse(CodecTimer.move(first, -1));
        assertFalse(CodecTimer.move(last, 1));
        assertSame(first, CodecTimer.bookmarks.elementAt(0));
        assertSame(last, CodecTimer.bookmarks.elementAt(2));
        QuickLinkTest.command(ctx, 82);
        UiTimer menu = rowMenu(0);
        Browser.paint(ctx);
        // Item 2, moving up, is hidden on the first row, and item 3, moving down, is hidden on the
        // last row.
        assertFalse("no move up on the first row", Browser.item(menu, 2).visible);
        assertTrue(Browser.item(menu, 3).visible);
        Browser.key(ctx, -7);
        menu = rowMenu(2);
        Browser.paint(ctx);
        assertTrue(Browser.item(menu, 2).visible);
        assertFalse("no move down on the last row", Browser.item(menu, 3).visible);
    }

    @Test
    public void bookmarksWithTheirFoldersAndTheHistoryAreThereAfterARestart() throws Exception {
        CodecTimer.add("top", "http://top.example/", (byte) 1);
        QuickLinkTest.command(ctx, 82);
        // Item 10 adds an entry, shown by the size going from 1 to 2; item 12 on that row then
        // opens it as the current folder.
        QuickLinkTest.pick(ctx, rowMenu(0), 10);
        assertEquals(2, CodecTimer.bookmarks.size());
        QuickLinkTest.pick(ctx, rowMenu(1), 12);
        TreeNode folder = (TreeNode) CodecTimer.bookmarks.elementAt(1);
        assertSame("the folder is open", folder, CodecTimer.folder);
        visit("/inner");
        QuickLinkTest.command(ctx, 83);
        // A page added while a folder is open gets that folder as its parent.
        assertSame(folder, ((TreeNode) CodecTimer.bookmarks.elementAt(2)).parent);
        QuickLinkTest.command(ctx, -127);
        // After command -127 the browser is started again, so the bookmarks and history are
        // reloaded from the stores.
        ctx = StartPageTest.started(Browser.start());
        StartPageTest.home(ctx);
        assertEquals(3, CodecTimer.bookmarks.size());
        TreeNode top = (TreeNode) CodecTimer.bookmarks.elementAt(0);
        // The entry added with 1 reads back with state 16, while the folder's state is 1.
        assertEquals(16, top.state);
        TreeNode storedFolder = (TreeNode) CodecTimer.bookmarks.elementAt(1);
        assertEquals(1, storedFolder.state);
        assertSame(storedFolder, ((TreeNode) CodecTimer.bookmarks.elementAt(2)).parent);
        // The last page visited before the restart is the last entry of the history.
        assertEquals(pages.base + "/inner", ((TreeNode) AppContext.historyList.lastElement()).label);
    }
}

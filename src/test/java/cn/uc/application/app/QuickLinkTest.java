/*
 * Drives the start page's quick-link grid, both through a running browser and through the store
 * directly. Each test reuses StartPageTest's setup, so it begins on a wiped first-run start page
 * backed by a local HTTP server, and it takes the store instance once that page is built. The
 * helpers move the focus with game keys, tap menu items at their painted centres, and fill form
 * fields through the document's node cache. The tests then check each slot's type, title and url
 * in the store. In the assertions, type 2 is an empty slot, 1 a pinned one and 0 a demoted one.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.Browser;
import cn.uc.application.input.UiTimer;
import cn.uc.html.Document;

/** Quick links: the add/edit form, opening, pin, demote, remove, the ranking and the store. */
public class QuickLinkTest {
    /**
     * StartPageTest is used as a fixture object: its start and stop supply the server, the wiped
     * record stores and the context, and its base field gives the server's address.
     */
    StartPageTest pages = new StartPageTest();
    AppContext ctx;
    QuickLinkStore store;

    @Before
    public void start() throws Exception {
        pages.start();
        ctx = pages.ctx;
        StartPageTest.home(ctx);
        // Fetched after home has returned. The restart test fetches it again and calls load after
        // a new start.
        store = QuickLinkStore.getInstance();
    }

    @After
    public void stop() {
        pages.stop();
    }

    /**
     * Scans the first four slots for type 2 and returns the lowest such index. If all four are
     * filled the test fails, so every test needs a store with a free slot among them.
     */
    int firstEmpty() {
        for (int i = 0; i < 4; i++) {
            if (store.getType(i) == 2) {
                return i;
            }
        }
        throw new AssertionError("no empty slot");
    }

    /** Moves the focus on the start page to the grid slot. */
    void focusSlot(int slot) throws Exception {
        // At most 40 presses: DOWN for the first 20, then UP for the rest, so a slot above the
        // starting focus can still be reached. The focused grid index is checked before each
        // press.
        for (int i = 0; i < 40; i++) {
            Document doc = ctx.currentWindow().getDocument();
            if (QuickLinkStore.findNavIndex(doc) == slot) {
                return;
            }
            Browser.key(ctx, Browser.gameKey(ctx, i < 20 ? Canvas.DOWN : Canvas.UP));
        }
        throw new AssertionError("slot " + slot + " not reached");
    }

    static void setField(Document form, String name, String value) {
        // Field list 0 is used as the form's fields; setValue writes a field by name without going
        // through the native editor.
        Vector fields = form.nodeCache.getFieldList(0);
        form.nodeCache.setValue(fields, name, value);
    }

    /**
     * Taps the item of the command id in a menu (the main menu or a popup) where it is painted,
     * again while the menu has not taken it (it may still be moving into place).
     */
    static void pick(AppContext ctx, UiTimer menu, int id) throws Exception {
        TreeNode item = Browser.item(menu, id);
        // Retries up to 10 times, 50 ms apart, while menu.active is 1. The item's coordinates are
        // read again after each repaint, so a menu still moving into place is tapped where it is
        // drawn now.
        for (int i = 0; i < 10 && menu.active == 1; i++) {
            Browser.paint(ctx);
            Browser.tap(ctx, item.x + item.width / 2, item.y + item.height / 2);
            Browser.sleep(50);
        }
    }

    /** Opens the main menu and picks the command (its submenu first). */
    static void command(AppContext ctx, int id) throws Exception {
        // Key -6 opens the main menu here; on the add and edit forms the tests use the same key to
        // submit.
        Browser.key(ctx, -6);
        UiTimer menu = ctx.currentWindow().menuBox;
        TreeNode parent = Browser.item(menu, id).parent;
        // Taps the parent item until the menu's selection belongs to it. This is skipped when the
        // command sits directly under root, and after 10 tries pick is called anyway.
        for (int i = 0; i < 10 && !"root".equals(parent.key) && Browser.selected(menu).parent != parent; i++) {
            Browser.paint(ctx);
            Browser.tap(ctx, parent.x + parent.width / 2, parent.y + parent.height / 2);
            Browser.sleep(50);
        }
        pick(ctx, menu, id);
    }

    static UiTimer popup(AppContext ctx) {
        // The popup that a quick-link command opens is the window's current task.
        return (UiTimer) ctx.currentWindow().currentTask;
    }

    @Test
    public void addTwoOpenEditPinRemoveAndTheyStayAfterARestart() throws Exception {
        int a = firstEmpty();
        focusSlot(a);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        assertEquals("the add form", 10, ctx.currentWindow().type);
        Document form = ctx.currentWindow().getDocument();
        // A title of a single space must be refused with status string 295, and the add form (type
        // 10) stays open.
        setField(form, "navTitle", " ");
        setField(form, "navUrl", pages.base + "/a");
        Browser.key(ctx, -6);
        assertEquals("an empty title is refused", StringTable.getString(295), ctx.statusText);
        assertEquals(10, ctx.currentWindow().type);
        setField(form, "navTitle", "A");
        Browser.key(ctx, -6);
        // A valid submit closes the form and returns to the main window.
        assertSame(ctx.mainWindow(), ctx.currentWindow());
        assertEquals("A", store.getTitle(a));
        // Slot a is now filled, so firstEmpty gives the next free slot.
        int b = firstEmpty();
        focusSlot(b);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        form = ctx.currentWindow().getDocument();
        setField(form, "navTitle", "B");
        setField(form, "navUrl", pages.base + "/b");
        Browser.key(ctx, -6);
        assertEquals(pages.base + "/b", store.getUrl(b));

        focusSlot(a);
        Browser.key(ctx, Browser.gameKey(ctx, Canvas.FIRE));
        // FIRE on a filled slot opens its url; key -7 goes back, and home waits for the start page
        // again.
        StartPageTest.waitForPage(ctx, pages.base + "/a");
        Browser.key(ctx, -7);
        StartPageTest.home(ctx);

        focusSlot(a);
        // Command 86 opens the popup for the focused slot. Per the asserts that follow, its items
        // 1 to 4 edit, pin, demote and remove.
        command(ctx, 86);
        pick(ctx, popup(ctx), 1);
        assertEquals("the edit form", 11, ctx.currentWindow().type);
        setField(ctx.currentWindow().getDocument(), "navTitle", "A2");
        Browser.key(ctx, -6);
        assertEquals("A2", store.getTitle(a));

        focusSlot(b);
        command(ctx, 86);
        pick(ctx, popup(ctx), 3);
        // b is demoted first and then pinned, so it ends as type 1.
        assertEquals("demoted", 0, store.getType(b));
        command(ctx, 86);
        pick(ctx, popup(ctx), 2);
        assertEquals("pinned", 1, store.getType(b));
        focusSlot(a);
        command(ctx, 86);
        pick(ctx, popup(ctx), 4);
        assertEquals("removed", 2, store.getType(a));

        // A new start keeps the record stores, and load reads them back: the removed slot stays
        // empty, and b keeps its title, its url and its pinned type.
        ctx = StartPageTest.started(Browser.start());
        store = QuickLinkStore.getInstance();
        store.load();
        assertEquals(2, store.getType(a));
        assertEquals("B", store.getTitle(b));
        assertEquals(pages.base + "/b", store.getUrl(b));
        assertEquals(1, store.getType(b));
    }

    @Test
    public void visitsRankTheLinksAPinnedOneKeepsItsPlaceAndADemotedOneFallsBehindMoreVisited() {
        int first = firstEmpty();
        // Each addOrUpdate with a known address counts one visit. The ranking is read back by slot
        // position, starting at first.
        store.addOrUpdate("X", "http://x.example/", (byte) 0);
        store.addOrUpdate("Y", "http://y.example/", (byte) 0);
        assertEquals("a tie puts the newer first", "Y", store.getTitle(first));
        // An upper-case host without the trailing slash still counts as X's address, so X has two
        // visits to Y's one and moves ahead.
        store.addOrUpdate("X", "http://X.example", (byte) 0);
        assertEquals("more visits rank first", "X", store.getTitle(first));
        assertEquals("Y", store.getTitle(first + 1));
        // Pinning X fixes its slot: three more visits to Y (four in all, against X's two) do not
        // move it.
        store.setPinned(first);
        for (int i = 0; i < 3; i++) {
            store.addOrUpdate("Y", "http://y.example/", (byte) 0);
        }
        assertEquals("pinned stays", "X", store.getTitle(first));
        // Demoting sets X to type 0 and lets the more visited Y take the slot.
        store.demoteEntry(first);
        assertEquals("Y", store.getTitle(first));
        assertEquals("X", store.getTitle(first + 1));
        assertEquals(0, store.getType(first + 1));
    }

    @Test
    public void onABigScreenALinkWithoutAnIconLeavesTheGridWhenAllIconSlotsAreTaken() throws Exception {
        Browser.reset();
        // Restarts the emulator on a resizable 240x320 device instead of the default one.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320",
                "cn.uc.application.app.WebClient"});
        try {
            StartPageTest.started(ctx);
            // As on a first start of the program, the store is made once the screen is laid out.
            QuickLinkStore.cinitclone();
            store = QuickLinkStore.getInstance();
            store.load();
            // The store is set up again after the screen has its size, so isLargeScreen reflects
            // 240x320.
            assertTrue("the big screen's grid keeps icons", store.isLargeScreen());
            int first = firstEmpty();
            // 8 - first links fill the grid up to slot 7; for example, first = 4 gives four links,
            // L0 to L3.
            String[] urls = new String[8 - first];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = "http://l" + i + ".example/";
                store.addOrUpdate("L" + i, urls[i], (byte) 0);
            }
            // The first link's icon can't be had; a visit moves it up, the others' visits put it last.
            store.setImage(urls[0], null, (byte) 2);
            for (int i = 0; i < urls.length; i++) {
                store.addOrUpdate("L" + i, urls[i], (byte) 0);
            }
            // After the second round of visits, the iconless L0 ranks last among the filled slots,
            // at 7.
            assertEquals(urls[0], store.getUrl(7));
            // Two visits put N at first. With all icon slots taken, L0 is pushed from slot 7 to
            // slot 8.
            store.addOrUpdate("N", "http://n.example/", (byte) 0);
            store.addOrUpdate("N", "http://n.example/", (byte) 0);
            assertEquals("N", store.getTitle(first));
            assertEquals(urls[0], store.getUrl(8));
        } finally {
            // The emulator keeps its device for later starts: they are given the usual one again.
            Browser.reset();
            // Runs in finally so that later starts get the default device even when an assertion
            // above fails.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--device",
                    "org/microemu/device/default/device.xml", "cn.uc.application.app.WebClient"});
        }
    }

    @Test
    public void theFormRefusesEmptyFieldsAndTakenAddresses() {
        int slot = firstEmpty();
        // Opens the add form (mode 0) for an empty slot directly on the store, with no key
        // presses.
        store.openEditForm(slot, 0);
        Document form = ctx.currentWindow().getDocument();
        setField(form, "navTitle", "T");
        setField(form, "navUrl", "");
        // applyEditForm returns 0 on success and negative codes on refusal: -3 for an empty
        // address and -2 for an address another link already has.
        assertEquals("empty address", -3, store.applyEditForm(form, 0));
        setField(form, "navUrl", "HTTP://" + store.getUrl(0).substring(7).toUpperCase() + "/");
        assertEquals("the address of another link", -2, store.applyEditForm(form, 0));
        setField(form, "navUrl", "https://secure.example/");
        assertEquals(0, store.applyEditForm(form, 0));
        // A connect type of 1 is expected for the https address just saved.
        assertEquals("a secure address opens directly", 1, store.getConnectType(slot));
        ctx.currentWindow().close();
        // Mode 1 reopens the same slot as an edit form; the refused edit leaves its https url in
        // place, as the last assert checks.
        store.openEditForm(slot, 1);
        form = ctx.currentWindow().getDocument();
        setField(form, "navUrl", store.getUrl(0));
        assertEquals("editing to a pinned link's address", -2, store.applyEditForm(form, 1));
        assertEquals("https://secure.example/", store.getUrl(slot));
    }
}

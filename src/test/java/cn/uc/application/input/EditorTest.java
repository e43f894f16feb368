/*
 * Tests a page text field's inline multi-tap editor and the full-screen TextBox editor, using
 * FormSteps' page server and screen helpers. The full-screen editor's saved texts live in
 * AppContext.entries. These tests check that the texts persist through AppResources and that a
 * sent text moves to the front without being duplicated. They also check that the list is capped
 * at MAX_ENTRIES and that a value is cut to its field's maxlength.
 */
package cn.uc.application.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.StringTable;
import cn.uc.html.Document;
import cn.uc.html.ResourceResolver;

/** The editors of a page's text field and the saved texts, from WebClient's start. */
public class EditorTest extends FormSteps {

    /**
     * Serves a GET form with a text field q preset to x and a Go button, and focuses the field.
     */
    Document fieldPage() throws Exception {
        Document page = open("/f.html", "<html><body><form action=/send method=get>"
                + "<input type=text name=q value=x><input type=submit value=Go></form></body></html>");
        focus(page, 7, 1);
        return page;
    }

    /**
     * Maps the focused field's bytes through keyList to its text, or null when they resolve to
     * nothing.
     */
    String value(Document page) {
        return ResourceResolver.resolveChars(page.keyList, page.getFocusedBytes()) == null ? null
                : new String(ResourceResolver.resolveChars(page.keyList, page.getFocusedBytes()));
    }

    @Test
    public void inlineEditorTypesByMultiTapAndItsMenuClosesIntoTheFieldClearingTheEditorFlag() throws Exception {
        Document page = fieldPage();
        TextEditor editor = TextEditor.getInstance();
        // Select on the field opens the inline editor.
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        assertTrue(editor.isActive());
        assertTrue("a field in the page's first row is drawn while edited", editor.isVisible());
        // Flag 0x40000 is set while the editor is open; the end of the test checks that it is
        // cleared.
        assertTrue(AppContext.hasOption(0x40000));
        // Multi-tap: 2,2 gives b, then 3 commits b and gives d, and five presses of 7 cycle p, q,
        // r, s, 7, so the text reads x, b, d, 7.
        Browser.key(ctx, '2');
        Browser.key(ctx, '2');
        Browser.key(ctx, '3');
        for (int i = 0; i < 5; i++) {
            Browser.key(ctx, '7');
        }
        assertEquals("the fifth press of 7 is the digit", "xbd7", Browser.field(editor, "text").toString());
        // A sixth press of 7 wraps back to p, replacing the 7.
        Browser.key(ctx, '7');
        assertEquals("then the row starts again", "xbdp", Browser.field(editor, "text").toString());
        Browser.key(ctx, -6);
        assertEquals("the left soft key opens the options menu", 1, ctx.currentWindow().menuBox.active);
        // Key 1 picks the menu's first item, which writes the text into the field.
        Browser.key(ctx, '1');
        assertFalse(editor.isActive());
        assertFalse("the editor flag is cleared", AppContext.hasOption(0x40000));
        assertEquals("xbdp", value(page));
        assertEquals("Options", ctx.currentWindow().getLeftSoftKey().getLabel());
    }

    @Test
    public void aTapOnThePageWhileEditingClosesTheEditorIntoItsFieldAndTheNextTapActs() throws Exception {
        Document page = fieldPage();
        int[] field = new int[2];
        int[] send = new int[2];
        // offsetOf gives page coordinates; adding offset, subtracting view and adding 1 turns them
        // into a screen point just inside the element.
        page.offsetOf(page.focusNode, page.getFocusedBytes(), field);
        // focus moves to Go and returns its bytes, whose position is taken before any tap.
        page.offsetOf(page.focusNode, focus(page, 13, 1), send);
        Browser.tap(ctx, field[0] + page.offsetX - page.viewX + 1, field[1] + page.offsetY - page.viewY + 1);
        TextEditor editor = TextEditor.getInstance();
        assertTrue(editor.isActive());
        Browser.key(ctx, '2');
        Browser.key(ctx, '2');
        int x = send[0] + page.offsetX - page.viewX + 1;
        int y = send[1] + page.offsetY - page.viewY + 1;
        Browser.tap(ctx, x, y);
        assertFalse("the tap on Go closed the editor and did nothing else", editor.isActive());
        Browser.tap(ctx, x, y);
        assertEquals("Answer", waitPage(page).getText());
        // The two presses of 2 added b to x, so q is sent as xb.
        assertEquals("/send?q=xb", web.uri);
    }

    @Test
    public void emptiedFieldIsSentEmpty() throws Exception {
        Document page = fieldPage();
        // Empties the field's value; the form still sends q with nothing after it.
        edit("");
        focus(page, 13, 1);
        Browser.key(ctx, Browser.gameKey(ctx, javax.microedition.lcdui.Canvas.FIRE));
        assertEquals("Answer", waitPage(page).getText());
        assertEquals("/send?q=", web.uri);
    }

    @Test
    public void fullScreenEditorSavesPastesDeletesAndClearsSavedTextsKeptWithTheSettings() throws Exception {
        Document page = fieldPage();
        TextBox box = openFullScreen();
        box.setString("hello");
        run(box, command(box, StringTable.getString(74)));
        assertEquals("seen over the box", StringTable.getString(692),
                ((javax.microedition.lcdui.Alert) screen(javax.microedition.lcdui.Alert.class)).getString());
        box.setString("world");
        run(box, command(box, StringTable.getString(74)));
        // The newer text goes to index 0, so world comes before hello.
        assertEquals("world", AppContext.entries.elementAt(0));
        assertEquals(2, AppContext.entries.size());
        // Clearing the list in memory and reloading the saved state proves that both texts were
        // stored.
        AppResources.persistState();
        AppContext.entries.removeAllElements();
        AppResources.loadState();
        assertEquals("kept with the settings", 2, AppContext.entries.size());

        box.setString("");
        fromMenu();
        run(box, command(box, "Paste"));
        List list = (List) screen(cn.uc.platform.ListScreen.class);
        // Index 1 is hello, because the list runs newest first.
        list.setSelectedIndex(1, true);
        run(list, command(list, "Done"));
        box = (TextBox) screen(TextBox.class);
        assertEquals("hello", box.getString());

        fromMenu();
        run(box, command(box, "Paste"));
        list = (List) screen(cn.uc.platform.ListScreen.class);
        list.setSelectedIndex(0, true);
        // Deleting index 0 removes world and leaves hello.
        run(list, command(list, "Delete"));
        assertEquals(1, AppContext.entries.size());
        assertEquals("hello", AppContext.entries.elementAt(0));
        // Delete all first asks for confirmation; OK empties both the stored texts and the shown
        // list.
        run(list, command(list, "Delete all"));
        Displayable question = screen(javax.microedition.lcdui.Alert.class);
        run(question, command(question, "OK"));
        assertEquals(0, AppContext.entries.size());
        assertEquals(0, list.size());
        run(list, command(list, "Done"));
        assertSame("back to the box with its text", box, screen(TextBox.class));
        assertEquals("hello", box.getString());
    }

    @Test
    public void valueLongerThanTheFieldsMaxLengthOpensInTheFullScreenEditorCutToIt() throws Exception {
        web.page("/max.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"Max\"><p>"
                + "<input name=\"q\" value=\"hello\" maxlength=\"3\"/></p></card></wml>");
        // The current document is kept so that waitPage can wait for a different one.
        Document before = ctx.currentWindow().getDocument();
        ctx.openUrl(web.url("/max.wml"));
        focus(waitPage(before), 7, 1);
        // The WML value hello is cut to maxlength 3, giving hel.
        assertEquals("hel", openFullScreen().getString());
    }

    /** MicroEmulator runs a command chosen in its own "Menu" list while that list is the current screen. */
    void fromMenu() throws Exception {
        ctx.display.setCurrent(new List("Menu", List.IMPLICIT));
        screen(List.class);
    }

    @Test
    public void savedTextsAreKeptOnceNewestFirstAtMostTwenty() throws Exception {
        // Twenty-five texts exceed the cap, so the oldest drop out, t4 among them.
        for (int i = 0; i < 25; i++) {
            ctx.sendText("t" + i, null);
        }
        // A blank text is not stored; if it were, it would sit between t10 and t24.
        ctx.sendText("  ", null);
        // Resending t10 moves it to the front rather than adding a second copy.
        ctx.sendText("t10", null);
        assertEquals(AppContext.MAX_ENTRIES, AppContext.entries.size());
        assertEquals("t10", AppContext.entries.elementAt(0));
        assertEquals("t24", AppContext.entries.elementAt(1));
        assertEquals(1, countOf("t10"));
        assertFalse("the oldest went", AppContext.entries.contains("t4"));
    }

    int countOf(String text) {
        int n = 0;
        for (int i = 0; i < AppContext.entries.size(); i++) {
            n += text.equals(AppContext.entries.elementAt(i)) ? 1 : 0;
        }
        return n;
    }
}

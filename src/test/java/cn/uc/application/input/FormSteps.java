package cn.uc.application.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.html.Document;

/** Steps of the form tests: the browser from WebClient's start, the test's server, keys on the page. */
public abstract class FormSteps {
    /**
     * One control of each kind, each changed by fillAndSend. The first radio starts checked.
     */
    static final String FIELDS = "<input type=text name=user value=old>"
            + "<input type=password name=pw>"
            + "<input type=checkbox name=news value=yes>"
            + "<input type=radio name=size value=s checked><input type=radio name=size value=l>"
            + "<select name=color><option value=r>Red</option><option value=g>Green</option></select>"
            + "<textarea name=note>hi</textarea>"
            + "<input type=submit name=go value=Send>";
    AppContext ctx;
    FormServer web;

    @Before
    public void start() throws Exception {
        web = new FormServer().start();
        ctx = Browser.start();
    }

    @After
    public void stop() {
        web.stop();
    }

    Document waitPage(Document before) throws Exception {
        for (int i = 0; i < 250; i++) {
            Document d = ctx.currentWindow().getDocument();
            // A new document that is laid out, with the browser's canvas back on screen rather
            // than a list or an editor.
            if (d != before && d.rootNode != null && ctx.display.getCurrent() == ctx) {
                return d;
            }
            Thread.sleep(20);
        }
        // After 250 tries of 20 ms (5 s), the current document is returned, so the caller's assert
        // shows what is there.
        return ctx.currentWindow().getDocument();
    }

    Document open(String path, String html) throws Exception {
        web.page(path, "text/html", html);
        // The document before the load, so waitPage can tell when a new one replaces it.
        Document before = ctx.currentWindow().getDocument();
        ctx.openUrl(web.url(path));
        return waitPage(before);
    }

    void key(int action) throws Exception {
        Browser.key(ctx, Browser.gameKey(ctx, action));
    }

    /** Moves the focus down to the n-th (from 1) control of the type, starting at the top. */
    byte[] focus(Document doc, int type, int n) throws Exception {
        // Focus cleared and the page scrolled to the top, so the DOWN presses count controls from
        // the first one.
        doc.focusIndex = -1;
        doc.focusNode = null;
        doc.scrollBy(0, -100000);
        for (int i = 0; i < 40; i++) {
            key(Canvas.DOWN);
            byte[] rec = doc.getFocusedBytes();
            // rec[0] holds the control's type, and n counts down over matches, so n = 2 returns
            // the second one. A control more than 40 presses down is not found.
            if (rec != null && rec[0] == type && --n == 0) {
                return rec;
            }
        }
        throw new AssertionError("no control of type " + type);
    }

    static Vector commands(Displayable d) throws Exception {
        // Called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static void run(Displayable d, Command c) throws Exception {
        // The listener is called on the test thread, not the event thread.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** The command of the screen with the label. */
    static Command command(Displayable d, String label) throws Exception {
        Vector all = commands(d);
        for (int i = 0; i < all.size(); i++) {
            if (label.equals(((Command) all.elementAt(i)).getLabel())) {
                return (Command) all.elementAt(i);
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The screen shown once it is of the class (or 1 s). */
    Displayable screen(Class type) throws Exception {
        // 50 tries of 20 ms is 1 s. The current screen is returned even if it is of another class,
        // so the caller's cast then fails.
        for (int i = 0; i < 50 && !type.isInstance(ctx.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return ctx.display.getCurrent();
    }

    /** Select on the focused text field (the inline editor), then its menu's full-screen editor. */
    TextBox openFullScreen() throws Exception {
        key(Canvas.FIRE);
        Browser.key(ctx, -6);
        // '3' picks the third item of the inline editor's menu.
        Browser.key(ctx, '3');
        return (TextBox) screen(TextBox.class);
    }

    /** The text typed into the focused field's full-screen editor, OK, and the inline editor closed into the field. */
    void edit(String text) throws Exception {
        TextBox box = openFullScreen();
        box.setString(text);
        run(box, command(box, "OK"));
        // Keys go to the canvas, so the test waits for it to be shown again.
        screen(AppContext.class);
        Browser.key(ctx, -6);
        Browser.key(ctx, '1');
    }

    /** Fills every field of the form on doc, then sends it with its submit button. */
    void fillAndSend(Document doc) throws Exception {
        focus(doc, 7, 1);
        edit("ann lee");
        focus(doc, 7, 2);
        edit("s3cret&");
        focus(doc, 4, 1);
        key(Canvas.FIRE);
        // The second control of type 5, selected, sends size=l.
        focus(doc, 5, 2);
        key(Canvas.FIRE);
        focus(doc, 9, 1);
        key(Canvas.FIRE);
        List list = (List) screen(List.class);
        // Index 1 is Green, sent as color=g.
        list.setSelectedIndex(1, true);
        run(list, List.SELECT_COMMAND);
        screen(AppContext.class);
        focus(doc, 7, 3);
        edit("line");
        // The first control of type 13 is the Send button, sent as go=Send.
        focus(doc, 13, 1);
        key(Canvas.FIRE);
        Document answer = waitPage(doc);
        assertEquals("Answer", answer.getText());
    }
}

package cn.uc.application.input;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cn.uc.application.app.TreeNode;
import cn.uc.application.app.WebClient;
import cn.uc.platform.GraphicsContext;

/**
 * Starts the browser in MicroEmulator (headless) as a fresh program, with its record stores in
 * files under a temporary home, and works its main screen as a user does: keys and taps to the
 * canvas, a paint into an image.
 */
public final class Browser {
    /**
     * Made once per JVM and kept by every later start. Record stores written by one start, such as
     * the settings saved on exit, are read by the next.
     */
    static File home;

    /** Gives every class of the browser its first state again, as a new start of the program. */
    public static void reset() throws Exception {
        unnamed.Static registry = new unnamed.Static();
        Field f = lib.Stack.class.getDeclaredField("ids");
        f.setAccessible(true);
        // A copy, so the two loops walk a fixed list while clears and cinitclones run.
        Vector ids = (Vector) ((Vector) f.get(registry)).clone();
        // The classes that a run set up, each cleared, then set up again in the order they were.
        for (int i = 0; i < ids.size(); i++) {
            registry.clears(((Integer) ids.elementAt(i)).intValue());
        }
        for (int i = 0; i < ids.size(); i++) {
            registry.cinitclones(((Integer) ids.elementAt(i)).intValue());
        }
        // MicroEmulator keeps the folder of the record stores that it took from user.home at its first
        // start: this start takes it again, so that its stores lie under the home that it is given.
        Field stores = org.microemu.app.Config.class.getDeclaredField("meHome");
        stores.setAccessible(true);
        stores.set(null, null);
    }

    /** Starts the browser and waits (up to 20 s) for its main screen. */
    public static AppContext start() throws Exception {
        if (home == null) {
            // createTempFile gives a unique name. The file is deleted and a folder is made in its
            // place.
            home = File.createTempFile("browser", "home");
            home.delete();
            home.mkdirs();
        }
        // This must come before reset and Headless.main, since the store folder is taken from
        // user.home when MicroEmulator starts again.
        System.setProperty("user.home", home.getPath());
        reset();
        // With --rms file the record stores are files under home. The system class loader means
        // the classes the tests use directly are the ones the browser runs.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "cn.uc.application.app.WebClient"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // 1000 tries of 20 ms is 20 s. On time-out the cast below returns null if there is no
        // screen, or throws ClassCastException for a screen of another type.
        for (int i = 0; i < 1000 && !(display.getCurrent() instanceof AppContext); i++) {
            Thread.sleep(20);
        }
        return (AppContext) display.getCurrent();
    }

    public static WebClient midlet() {
        return WebClient.instance;
    }

    /** A key pressed on the canvas, as the device sends it. */
    public static void key(AppContext ctx, int keyCode) throws Exception {
        // Looked up on lib.Canvas, where keyPressed is declared, because getDeclaredMethod does
        // not search superclasses.
        Method m = lib.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        onEventThread(m, ctx, new Object[] {Integer.valueOf(keyCode)});
    }

    /** A tap (press and release) at screen position x, y. */
    public static void tap(AppContext ctx, int x, int y) throws Exception {
        pointer(ctx, "pointerPressed", x, y);
        pointer(ctx, "pointerReleased", x, y);
    }

    public static void pointer(AppContext ctx, String event, int x, int y) throws Exception {
        Method m = AppContext.class.getDeclaredMethod(event, int.class, int.class);
        m.setAccessible(true);
        onEventThread(m, ctx, new Object[] {Integer.valueOf(x), Integer.valueOf(y)});
    }

    /** The canvas painted into an image. */
    public static Image paint(AppContext ctx) {
        // A mutable image of the canvas's size, so it can be drawn into.
        Image image = Image.createImage(ctx.getWidth(), ctx.getHeight());
        try {
            onEventThread(AppContext.class.getMethod("paint", GraphicsContext.class), ctx,
                    new Object[] {new GraphicsContext(image.getGraphics())});
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        return image;
    }

    /**
     * Calls m on the emulator's event thread, in turn with its paints, as the device gives keys, taps and
     * paints; returns (up to 20 s) once it has run, throwing on what it threw.
     */
    private static void onEventThread(final Method m, final Object target, final Object[] args) {
        // The outcome comes back through the array. The latch orders the runnable's write before
        // the reads after await.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch ran = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // The called method's own exception is passed on, not the reflection wrapper.
                    failure[0] = e.getCause();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // Reached on every outcome, since every throwable is caught above.
                ran.countDown();
            }
        });
        try {
            if (!ran.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run " + m.getName());
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Unchecked throwables pass as they are. A checked one is wrapped, because this method
        // declares none.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so only 0xRRGGBB is compared. For example, 0xFF336699 gives 0x336699.
        return rgb[0] & 0xFFFFFF;
    }

    /** The device's key code of a game action (UP, DOWN, FIRE ...). */
    public static int gameKey(AppContext ctx, int action) {
        return ctx.getKeyCode(action);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The item of the menu (or of a submenu of it) that runs command id. */
    public static TreeNode item(UiTimer menu, int id) throws Exception {
        // Each node's sibling leads to the ring of its subitems, and lastChild leads to the next
        // node of the same ring.
        return find(((TreeNode) field(menu, "root")).sibling, id);
    }

    private static TreeNode find(TreeNode first, int id) {
        TreeNode node = first;
        do {
            // Only a node without subitems matches. A submenu whose depth equals id is searched
            // into instead.
            if (node.depth == id && node.sibling == null) {
                return node;
            }
            if (node.sibling != null) {
                TreeNode inner = find(node.sibling, id);
                if (inner != null) {
                    return inner;
                }
            }
            // The ring is circular: the walk ends on coming back to first.
            node = node.lastChild;
        } while (node != first);
        return null;
    }

    /** Waits (up to 10 s) until window shows a page titled title. */
    public static void awaitTitle(ItemPainter window, String title) throws Exception {
        // 500 tries of 20 ms is 10 s. The assert below then reports the title actually shown.
        for (int i = 0; i < 500 && !title.equals(window.getDocument().getText()); i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals(title, window.getDocument().getText());
    }

    /** The item selected in the menu. */
    public static TreeNode selected(UiTimer menu) throws Exception {
        return (TreeNode) field(menu, "selected");
    }

    /**
     * An interrupt just ends the wait early.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

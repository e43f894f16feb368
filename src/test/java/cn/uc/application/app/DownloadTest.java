/*
 * Drives whole downloads through the browser's screens against a local HTTP server and saves them
 * into the emulated file system. serve maps each path to a response. /page.html links to
 * /late.bin, and /late.bin gets a 404 until lateServed is set. /report names its file in
 * Content-Disposition, /small.zip is a small body, and /slow.bin honours Range and stalls at 8 KB
 * on its first run. The pages and zips counters let tests see how often a URL was fetched. The
 * helpers find items by file name in the static FileTaskPage.items, poll for states, and press
 * keys on the downloads page until the focused row's data matches.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.input.Browser;

/** Downloads from the test's own HTTP server into MicroEmulator's emulated file system. */
public class DownloadTest {
    /**
     * 48 * 1024 = 49152 bytes.
     */
    static final byte[] SLOW = body(48 * 1024);
    Emulator emu;
    HttpServer server;
    String base;
    /**
     * These fields are read and written by server threads and the test thread, hence volatile.
     */
    volatile boolean lateServed;
    volatile boolean released;
    volatile int pages;
    volatile int zips;

    static byte[] body(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Without the i / 256 term the pattern would repeat every 256 bytes, since 256 * 7 is
            // a multiple of 256. With it, i = 256 gives (byte) 1793 = 1 where i = 0 gave 0, so
            // misplaced chunks show up.
            b[i] = (byte) (i * 7 + i / 256);
        }
        return b;
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    // Errors while serving are dropped, and the exchange is always closed so the
                    // client is never left waiting.
                    serve(ex);
                } catch (Exception e) {
                } finally {
                    ex.close();
                }
            }
        });
        // A cached pool lets /report and other requests be served while a /slow.bin response is
        // stalled on its own thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        emu = new Emulator(Emulator.newHome());
        // The download directory has to exist before the browser starts.
        emu.file("root1").mkdirs();
        assertNotNull(emu.start());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/page.html")) {
            pages++;
            send(ex, 200, "text/html", "<html><body><a href=\"/late.bin\">late</a></body></html>".getBytes());
        } else if (path.equals("/report")) {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
            send(ex, 200, "text/plain", "the report".getBytes());
        } else if (path.equals("/small.zip")) {
            zips++;
            send(ex, 200, "application/zip", body(100));
        } else if (path.equals("/late.bin") && lateServed) {
            send(ex, 200, "application/octet-stream", body(500));
        } else if (path.equals("/slow.bin")) {
            // Range is honoured; the bytes come slowly, so the download can be paused on the way.
            String range = ex.getRequestHeaders().getFirst("Range");
            // A header like "bytes=8192-" gives 8192: substring from 6 skips "bytes=" and stops at
            // the dash; no header starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            if (from > 0) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SLOW.length - 1) + "/" + SLOW.length);
            }
            // A resumed request gets 206 and only the remaining length, e.g. 49152 - 8192 = 40960
            // bytes from offset 8192.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, SLOW.length - from);
            OutputStream out = ex.getResponseBody();
            for (int i = from; i < SLOW.length; i += 1024) {
                // The first run stops after 8 KB until the test has paused it.
                for (int wait = 0; from == 0 && i == 8192 && !released && wait < 500; wait++) {
                    Thread.sleep(20);
                }
                out.write(SLOW, i, Math.min(1024, SLOW.length - i));
                // Flushing each chunk lets the client see progress while the loop is still
                // sending.
                out.flush();
            }
            out.close();
        } else {
            // Every other path gets a 404, including /late.bin before lateServed is set.
            send(ex, 404, "text/plain", "missing".getBytes());
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }

    static ItemInfo item(String name) {
        // Returns the first item with that file name, or null; calling equals on name keeps items
        // with a null fileName out of it.
        for (int i = 0; i < FileTaskPage.items.size(); i++) {
            ItemInfo dp = (ItemInfo) FileTaskPage.items.elementAt(i);
            if (name.equals(dp.fileName)) {
                return dp;
            }
        }
        return null;
    }

    void waitState(final String name, final int state) throws Exception {
        Emulator.waitFor(name + " in state " + state, new Emulator.Condition() {
            public boolean holds() {
                ItemInfo dp = item(name);
                return dp != null && dp.state == state;
            }

            // waitFor puts this into its failure message, so a timeout shows the item's state and
            // bytes so far.
            public String toString() {
                ItemInfo dp = item(name);
                return dp == null ? "none" : "state " + dp.state + " at " + dp.downloaded;
            }
        });
    }

    /** Moves the focus to the downloads row of the item. */
    void focusItem(ItemInfo dp) throws Exception {
        // A finished download rebuilds the page (and its focus) just after its state changes.
        Browser.sleep(500);
        // Up to 20 presses down and then up to 20 up, so a row above the starting focus is also
        // reached; a download row's data is an int[] whose first value is the item's id.
        for (int k = 0; k < 40; k++) {
            Object row = emu.focused();
            if (row instanceof int[] && ((int[]) row)[0] == dp.id) {
                return;
            }
            emu.game(k < 20 ? Canvas.DOWN : Canvas.UP);
        }
        // On failure the message gathers the page, its focus and the list size for diagnosis.
        cn.uc.html.Document doc = emu.ctx.currentWindow().getDocument();
        throw new AssertionError("no row for " + dp.fileName + " on " + doc.url + " " + doc.events + " focus "
                + doc.focusIndex + " " + emu.focused() + " home " + (emu.ctx.homeWindow == emu.ctx.currentWindow()) + " mode "
                + FileTaskPage.items.size() + " "
                + dp.state + " " + staticField("currentMode"));
    }

    /** The downloads page's section header of mode (1 running, 2 finished), selected. */
    void openSection(int mode) throws Exception {
        for (int k = 0; k < 40; k++) {
            Object row = emu.focused();
            // A section header's data is a byte[] whose first value is its mode; FIRE on it opens
            // that section.
            if (row instanceof byte[] && ((byte[]) row)[0] == mode) {
                emu.game(Canvas.FIRE);
                Browser.sleep(300);
                return;
            }
            emu.game(k < 20 ? Canvas.DOWN : Canvas.UP);
        }
        throw new AssertionError("no section " + mode);
    }

    static Object staticField(String name) throws Exception {
        // Reflection reads a private static field of FileTaskPage for the failure message in
        // focusItem.
        java.lang.reflect.Field f = FileTaskPage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    byte[] read(String path) throws Exception {
        File f = emu.file(path);
        // The buffer is sized from the host file's length, so files over 2 GB would not fit.
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        in.read(b);
        in.close();
        return b;
    }

    @Test
    public void downloadPauseResumeDetailsRetryAndRestart() throws Exception {
        // Opening the URL of a binary starts a download of it.
        emu.ctx.openUrl(base + "/slow.bin");
        waitState("slow.bin", 0);
        // Starting the download brings up the downloads window, which is the home window.
        assertSame("the downloads window comes up", emu.ctx.homeWindow, emu.ctx.currentWindow());
        emu.ctx.openUrl(base + "/report");
        // The report finishes while slow.bin is still stalled, so two downloads run side by side;
        // its name comes from Content-Disposition.
        waitState("report.txt", 2);
        assertEquals("the report", new String(read("root1/report.txt")));

        final ItemInfo slow = item("slow.bin");
        Emulator.waitFor("progress", new Emulator.Condition() {
            public boolean holds() {
                // The stall leaves exactly 8192 bytes fetched, and the total comes from the 49152
                // Content-Length.
                return slow.downloaded == 8192 && slow.totalSize == SLOW.length;
            }
        });
        Browser.paint(emu.ctx);
        focusItem(slow);
        // The command that the test then expects to leave the item in state 1.
        emu.choose(10);
        waitState("slow.bin", 1);
        // Released only after the state change is seen, so the pause happens while the response is
        // still stalled at 8 KB.
        released = true;
        int paused = slow.downloaded;
        assertTrue("paused on the way: " + paused, paused > 0 && paused < SLOW.length);
        // The command that, from state 1, is expected to lead to state 2.
        emu.choose(11);
        waitState("slow.bin", 2);
        // A byte-for-byte match; with the position-dependent pattern, a resume at the wrong offset
        // would not match.
        assertTrue("resumed from where it stopped", Arrays.equals(SLOW, read("root1/slow.bin")));

        openSection(2);
        focusItem(item("report.txt"));
        // Command 1 on a finished row is expected to show a Form whose "Saved to" field holds the
        // full path.
        emu.choose(1);
        Emulator.waitFor("the details", new Emulator.Condition() {
            public boolean holds() {
                return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Form;
            }
        });
        Form details = (Form) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        String saved = null;
        for (int i = 0; i < details.size(); i++) {
            if ("Saved to".equals(details.get(i).getLabel())) {
                saved = ((TextField) details.get(i)).getString();
            }
        }
        assertEquals("/root1/report.txt", saved);
        // Puts the browser's canvas back in place of the details form.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(emu.ctx);

        emu.key(-7);
        assertSame("Close goes back to the page", emu.ctx.mainWindow(), emu.ctx.currentWindow());
        emu.ctx.openUrl(base + "/page.html");
        Emulator.waitFor("the page", new Emulator.Condition() {
            public boolean holds() {
                String url = emu.ctx.mainWindow().getDocument().url;
                // Waits for a focused node as well as the URL, so the page's link is focused
                // before the next command.
                return url != null && url.endsWith("/page.html") && emu.ctx.mainWindow().getDocument().focusNode != null;
            }
        });
        emu.ctx.showMainScreen();
        // Command 66 with the link focused starts a download of /late.bin, which gets a 404 and is
        // expected to end in state 3.
        emu.choose(66);
        waitState("late.bin", 3);
        lateServed = true;
        focusItem(item("late.bin"));
        // After lateServed is set, command 32 on the failed row is expected to fetch the file
        // again and finish with all 500 bytes.
        emu.choose(32);
        waitState("late.bin", 2);
        assertEquals(500, read("root1/late.bin").length);

        // A new start of the program finds the list again.
        Emulator again = new Emulator(emu.home);
        again.start();
        // Command 102 is expected to load the list; its three items keep their state, total size
        // and directory.
        again.choose(102);
        assertEquals(3, FileTaskPage.items.size());
        assertEquals(2, item("slow.bin").state);
        assertEquals(SLOW.length, item("slow.bin").totalSize);
        assertEquals("/root1/", item("report.txt").directory);
    }

    /** Waits for an alert and dismisses it as by its key; the screen shown after it. */
    Displayable dismissAlert() throws Exception {
        Emulator.waitFor("the alert", new Emulator.Condition() {
            public boolean holds() {
                return emu.alert() != null;
            }
        });
        // The field is read by reflection from the emulator's Alert class, and its listener is
        // given the dismiss command as the alert's key would.
        java.lang.reflect.Field listener = javax.microedition.lcdui.Alert.class.getDeclaredField("defaultListener");
        listener.setAccessible(true);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        ((javax.microedition.lcdui.CommandListener) listener.get(null)).commandAction(
                javax.microedition.lcdui.Alert.DISMISS_COMMAND, display.getCurrent());
        // Gives the display time to switch before the current screen is read.
        Browser.sleep(300);
        return display.getCurrent();
    }

    @Test
    public void alertOfADownloadDoneGoesBackToTheScreenItCameOver() throws Exception {
        // Over the loading screen, which ends under it: back to the page.
        emu.ctx.openUrl(base + "/small.zip");
        waitState("small.zip", 2);
        // By now the loading screen has ended under the alert.
        Browser.sleep(1000);
        assertSame(emu.ctx, dismissAlert());
        // Over the address box: back to the box with its text.
        emu.ctx.openUrl(base + "/slow.bin");
        waitState("slow.bin", 0);
        Browser.sleep(1000);
        emu.ctx.showMainScreen();
        // Command 5 is expected to open the address box as a TextBox, whose text is set so it can
        // be checked on return.
        emu.ctx.handleCommand((byte) 5);
        Browser.sleep(300);
        TextBox box = (TextBox) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        box.setString("abc");
        // Lets slow.bin finish while the box is shown, so its done alert comes up over the box.
        released = true;
        waitState("slow.bin", 2);
        // A second alert over the first: back to the box all the same.
        emu.alertShown(StringTable.getString(630) + "\n" + StringTable.getString(495) + " /root1/slow.bin");
        // A second alert is stacked over the first; dismissing it must still end at the box.
        emu.ctx.showFailure();
        emu.alertShown(StringTable.getString(103));
        assertSame(box, dismissAlert());
        assertEquals("abc", box.getString());
        // The record stores outlive the test: the list is left as it was.
        FileTaskPage.items.removeElement(item("small.zip"));
        FileTaskPage.items.removeElement(item("slow.bin"));
        // The shortened list is saved back, so later tests that read the stored list do not see
        // these downloads.
        FileTaskPage.saveItems(FileTaskPage.items, true);
    }

    @Test
    public void reloadAfterADownloadLoadsThePageShown() throws Exception {
        emu.ctx.openUrl(base + "/page.html");
        // The page load makes pages 1.
        emu.waitPage(base + "/page.html");
        emu.ctx.showMainScreen();
        emu.ctx.openUrl(base + "/small.zip");
        waitState("small.zip", 2);
        dismissAlert();
        // Number of zip fetches so far, to compare with after the reload.
        int fetched = zips;
        emu.key(-7);
        // After key -7, command 56 reloads; the server counting a second page fetch shows the page
        // was the one reloaded.
        emu.ctx.handleCommand((byte) 56);
        Emulator.waitFor("the page again", new Emulator.Condition() {
            public boolean holds() {
                return pages == 2;
            }
        });
        // Leaves time for a stray request for the zip to arrive before the count is compared.
        Browser.sleep(500);
        assertEquals("no download again", fetched, zips);
        FileTaskPage.items.removeElement(item("small.zip"));
        FileTaskPage.saveItems(FileTaskPage.items, true);
    }
}

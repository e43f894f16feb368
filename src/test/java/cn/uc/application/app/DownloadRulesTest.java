/*
 * Checks the download rules against a local HTTP server and a headless browser running in the
 * emulator. The server's handler counts body responses in progress in open and records the peak in
 * mostOpen. It sends the first 1000 of 2000 declared bytes, then holds the rest until released is
 * set or about ten seconds pass. /moved answers with a 302 to /f3.bin instead. start seeds root1
 * with a.txt and a(1).txt so that name numbering has taken names to skip. The tests share
 * FileTaskPage.items, which is static.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.platform.FileHandle;

/** The rules the downloads rest on: file names, response headers, the queue, the finished list. */
public class DownloadRulesTest {
    Emulator emu;
    HttpServer server;
    String base;
    /**
     * Volatile because server threads read it in their wait loop while the test thread sets it.
     */
    volatile boolean released;
    /**
     * Counts responses between their headers and their close; mostOpen keeps the highest value it
     * reached.
     */
    volatile int open;
    volatile int mostOpen;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each held response its own thread; with one thread the requests
        // would be served one after another and mostOpen could never reach 2.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    // The redirect is answered before the counting, so it never counts as an open
                    // download.
                    if (ex.getRequestURI().getPath().equals("/moved")) {
                        ex.getResponseHeaders().add("Location", "/f3.bin");
                        ex.sendResponseHeaders(302, -1);
                        return;
                    }
                    // Handler threads run at once, so the increment and the max must happen
                    // together under the test's monitor.
                    synchronized (DownloadRulesTest.this) {
                        mostOpen = Math.max(mostOpen, ++open);
                    }
                    ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    // The full 2000 is declared up front, so the client knows the total while the
                    // second half is held back.
                    ex.sendResponseHeaders(200, 2000);
                    OutputStream out = ex.getResponseBody();
                    out.write(new byte[1000]);
                    out.flush();
                    // Up to 500 sleeps of 20 ms, about ten seconds, before the rest is sent
                    // anyway.
                    for (int i = 0; i < 500 && !released; i++) {
                        Thread.sleep(20);
                    }
                    out.write(new byte[1000]);
                } catch (Exception e) {
                } finally {
                    // Runs even when the client drops the connection and the write fails, so open
                    // falls back after every response.
                    synchronized (DownloadRulesTest.this) {
                        open--;
                    }
                    ex.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        emu = new Emulator(Emulator.newHome());
        // With a.txt and a(1).txt taken, the next free numbered name in root1 is a(2).txt.
        emu.write("root1/a.txt", "a");
        emu.write("root1/a(1).txt", "a1");
        assertNotNull(emu.start());
    }

    @After
    public void stop() {
        // Set before stopping the server so held handlers leave their wait loop.
        released = true;
        server.stop(0);
    }

    @Test
    public void uniqueNamesCountUpAndStandInForUnusableNames() {
        // a.txt and a(1).txt exist, so the count goes on to 2; b.txt is free and comes back
        // unchanged.
        assertEquals("a(2).txt", FileHandle.uniqueName("/root1/", "a.txt", false, false, null));
        assertEquals("b.txt", FileHandle.uniqueName("/root1/", "b.txt", false, false, null));
        // An empty name or one holding a slash is replaced by a generated name with this prefix.
        assertTrue(FileHandle.uniqueName("/root1/", "", false, false, null).startsWith("unknow_file_"));
        assertTrue(FileHandle.uniqueName("/root1/", "x/y.txt", false, false, null).startsWith("unknow_file_"));
    }

    @Test
    public void totalSizeAndAttachmentNameComeFromTheHeaders() {
        // The total is the number after the slash, 1234 here; no header gives 0, and "*" or
        // nothing after the slash gives -1.
        assertEquals(1234, FileTaskPage.parseTotalSize("bytes 100-1233/1234"));
        assertEquals("no header", 0, FileTaskPage.parseTotalSize(null));
        assertEquals("unknown total", -1, FileTaskPage.parseTotalSize("bytes 0-9/*"));
        assertEquals(-1, FileTaskPage.parseTotalSize("bytes 0-9/"));
        // Either quote type is stripped and the keywords match in any case; an inline disposition
        // gives null, no header gives "".
        assertEquals("r 1.txt", FileTaskPage.parseAttachmentName("attachment; filename=\"r 1.txt\""));
        assertEquals("q.bin", FileTaskPage.parseAttachmentName("Attachment; FileName='q.bin'"));
        assertNull("shown inline", FileTaskPage.parseAttachmentName("inline; filename=\"i.txt\""));
        assertEquals("", FileTaskPage.parseAttachmentName(null));
    }

    @Test
    public void atMostTwoRunAtOnceTheRestWaitsAndRedirectsAreFollowed() throws Exception {
        // Each request passes the URL in the first slot and the name to save under in the fourth;
        // the other slots are null.
        emu.ctx.download(new String[] { base + "/f1.bin", null, null, "f1.bin", null, null, null, null });
        emu.ctx.download(new String[] { base + "/f2.bin", null, null, "f2.bin", null, null, null, null });
        emu.ctx.download(new String[] { base + "/moved", null, null, "f3.bin", null, null, null, null });
        Emulator.waitFor("two running", new Emulator.Condition() {
            public boolean holds() {
                return open == 2;
            }
        });
        // Leaves time for a third request to arrive if the queue did not hold it back.
        Thread.sleep(300);
        assertEquals(2, mostOpen);
        assertEquals("the third waits", -1, ((ItemInfo) FileTaskPage.items.elementAt(2)).state);
        // Lets the two held responses finish, which frees a place for the waiting third.
        released = true;
        Emulator.waitFor("all done", new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < FileTaskPage.items.size(); i++) {
                    if (((ItemInfo) FileTaskPage.items.elementAt(i)).state != 2) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The peak is still 2, so the third started only after one of the first two had finished.
        assertEquals(2, mostOpen);
        // The file under the requested name has the full 2000 bytes that the redirect's target
        // sent.
        assertEquals("the redirect's target is saved", 2000, emu.file("root1/f3.bin").length());
    }

    @Test
    public void onlyTheLastFiftyFinishedAreKept() throws Exception {
        FileTaskPage page = emu.ctx.openDownloads();
        // A running item (state 1) at index 0 that trimming must not touch.
        ItemInfo running = new ItemInfo();
        running.state = 1;
        FileTaskPage.items.addElement(running);
        // Fifty finished items (state 2) with ids 100 to 149, which fills the finished list.
        for (int i = 0; i < 50; i++) {
            ItemInfo done = new ItemInfo();
            done.id = 100 + i;
            done.state = 2;
            FileTaskPage.items.addElement(done);
        }
        // Index 1 holds the first finished item added, the oldest one.
        ItemInfo oldest = (ItemInfo) FileTaskPage.items.elementAt(1);
        ItemInfo last = new ItemInfo();
        FileTaskPage.items.insertElementAt(last, 0);
        // The list now holds 52 items; finishing the new one must drop one finished item, leaving
        // 51, and move the new one to the end.
        page.setState(last, (byte) 2);
        assertEquals(51, FileTaskPage.items.size());
        assertFalse("the oldest finished one goes", FileTaskPage.items.contains(oldest));
        assertTrue("unfinished ones stay", FileTaskPage.items.contains(running));
        assertSame("the new one is last", last, FileTaskPage.items.lastElement());
    }
}

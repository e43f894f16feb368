/*
 * Runs the browser in an Emulator whose own home holds four files, against a local HttpServer that
 * serves a form with one file field and records what is posted. The first test walks the file
 * browser, checks the field's size and type limits, and checks the multipart body. The second
 * sends the same field through the chunked route set in HttpTask.uploadConfig and checks that the
 * chunks end with the whole file. One handler serves every path: /chunk collects chunks, /up
 * records the post and answers with a page, and any other path gets the form.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.input.ItemPainter;
import cn.uc.html.Document;
import cn.uc.html.ResourceResolver;

/** A file field from WebClient's start: the file picked in the emulated file system, its limits, the multipart post. */
public class UploadTest {
    /**
     * The field takes only txt files of at most 20 bytes. big.txt holds 30 bytes and c.bin has
     * another type, so these are the two refusals the first test expects.
     */
    static final String FORM = "<html><body><form action=/up method=post enctype=multipart/form-data>"
            + "<input type=file name=doc file_type=\"txt\" maxlength=20><br><input type=submit value=Up></form></body></html>";
    /** 950 bytes: the first chunk of 1000 holds its first 937, after a boundary and the name. */
    static final String LONG = new String(new char[95]).replace("\0", "0123456789");
    Emulator emu;
    HttpServer web;
    /**
     * volatile because the handler thread writes these fields while the test thread polls body.
     */
    volatile String contentType;
    volatile String body;
    /**
     * ByteArrayOutputStream's methods are synchronized, so the handler's writes and the test's
     * final read can share it.
     */
    final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    String camera;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which every URL reads back through
        // getAddress.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // The whole request body is read before the answer is sent.
                for (int n; (n = in.read(b)) > 0;) {
                    got.write(b, 0, n);
                }
                // /any.html serves the form without maxlength, so long.txt, at 950 bytes, can be
                // picked there.
                String page = ex.getRequestURI().getPath().equals("/any.html") ? FORM.replace(" maxlength=20", "") : FORM;
                if (ex.getRequestURI().getPath().equals("/chunk")) {
                    // The upload server of a chunked upload takes each chunk in turn.
                    chunks.write(got.toByteArray());
                    ex.getResponseHeaders().set("upload_rst", "0");
                } else if (ex.getRequestURI().getPath().equals("/up")) {
                    contentType = ex.getRequestHeaders().getFirst("Content-Type");
                    body = new String(got.toByteArray(), "ISO-8859-1");
                    page = "<html><head><title>Answer</title></head><body>got it</body></html>";
                }
                byte[] out = page.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        web.start();
        // A device without a camera: select on the field goes straight to the file browser.
        camera = System.getProperty("video.snapshot.encodings");
        // Cleared here and put back in stop from the saved value, so the rest of the JVM keeps it.
        System.clearProperty("video.snapshot.encodings");
        emu = new Emulator(Emulator.newHome());
        emu.write("root1/up/a.txt", "hello upload");
        emu.write("root1/up/big.txt", "more than twenty bytes of text");
        emu.write("root1/up/c.bin", "binary");
        emu.write("root1/up/long.txt", LONG);
        assertNotNull(emu.start());
    }

    @After
    public void stop() {
        // uploadConfig is static, so it is reset to keep the chunked route out of later tests.
        cn.uc.core.net.HttpTask.uploadConfig = null;
        web.stop(0);
        if (camera != null) {
            System.setProperty("video.snapshot.encodings", camera);
        }
    }

    /** Moves the focus down the page from its top to the first control of the type. */
    void focus(Document doc, int type) throws Exception {
        // Clearing the focus and scrolling far up make every search start at the page's top.
        doc.focusIndex = -1;
        doc.focusNode = null;
        doc.scrollBy(0, -100000);
        for (int i = 0; i < 20; i++) {
            emu.game(Canvas.DOWN);
            byte[] rec = doc.getFocusedBytes();
            // The first byte of the focused control's record is its type. The tests use 6 for the
            // file field and 13 for the submit button.
            if (rec != null && rec[0] == type) {
                return;
            }
        }
        throw new AssertionError("no control of type " + type);
    }

    void pick(String name) throws Exception {
        // Selects the file browser row with this name. After every directory pick the tests wait
        // for ext:fls again before picking inside it.
        emu.focusRow(name);
        emu.game(Canvas.FIRE);
    }

    @Test
    public void fileChosenInTheFileBrowserIsPostedInTheMultipartBodyWithinTheFieldsLimits() throws Exception {
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/form.html";
        emu.ctx.openUrl(url);
        emu.waitPage(url);
        ItemPainter form = emu.ctx.currentWindow();
        Document page = form.getDocument();
        focus(page, 6);
        emu.game(Canvas.FIRE);
        ItemPainter files = emu.ctx.currentWindow();
        // The file browser's owner is the form's window, which the chosen file is handed back to.
        assertSame("the file browser picks for the form's window", form, files.owner);
        emu.waitPage("ext:fls");
        pick("root1");
        emu.waitPage("ext:fls");
        pick("up");
        emu.waitPage("ext:fls");

        // A refused pick only sets the status text and leaves the listing open, so the next pick
        // works in the same directory.
        pick("big.txt");
        assertEquals("The file is too large. Limit: 20B", emu.ctx.statusText);
        pick("c.bin");
        assertEquals("This file type cannot be chosen", emu.ctx.statusText);
        pick("a.txt");
        assertSame("back on the form", form, emu.ctx.currentWindow());
        // The field holds the full path in the emulated file system, while the posted body names
        // only a.txt.
        assertEquals("/root1/up/a.txt", new String(ResourceResolver.resolveChars(page.keyList, page.getFocusedBytes())));

        focus(page, 13);
        emu.game(Canvas.FIRE);
        Emulator.waitFor("the post", new Emulator.Condition() {
            public boolean holds() {
                return body != null;
            }
        });
        assertEquals("multipart/form-data; boundary=FlPm4LpSXsE", contentType);
        assertEquals("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nhello upload\r\n--FlPm4LpSXsE--\r\n", body);
    }

    @Test
    public void chunkedUploadSendsTheFileToItsLastByte() throws Exception {
        cn.uc.core.net.HttpTask.uploadConfig = "1|sn|127.0.0.1," + web.getAddress().getPort() + ",/chunk";
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/any.html";
        emu.ctx.openUrl(url);
        emu.waitPage(url);
        Document page = emu.ctx.currentWindow().getDocument();
        focus(page, 6);
        emu.game(Canvas.FIRE);
        emu.waitPage("ext:fls");
        pick("root1");
        emu.waitPage("ext:fls");
        pick("up");
        emu.waitPage("ext:fls");
        pick("long.txt");
        focus(page, 13);
        emu.game(Canvas.FIRE);
        Emulator.waitFor("the post", new Emulator.Condition() {
            public boolean holds() {
                return body != null;
            }
        });
        // The chunks must end with the last bytes of LONG followed by the closing boundary, so no
        // part of the file is lost at a chunk's edge.
        assertTrue(new String(chunks.toByteArray(), "ISO-8859-1").endsWith(LONG + "\r\n-----Ajzlizbchdz\r\n"));
    }
}

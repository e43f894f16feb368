/*
 * Checks the activation flow: a screen starts an activation, its form becomes current, and a
 * status item ends as "Failed." or "Done!" with a message. The tests then check where Back leads.
 * The server answers come from a local HttpServer that returns 404, 500 or an empty 200 depending
 * on the path, and from a loopback port that was bound and then closed, so nothing listens on it.
 */
package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ActivationTest {

    /** Starts an activation and returns its form, the current screen. */
    static Form start(ActivationScreen screen) throws Exception {
        // The screen is read before the start, so next returns the form that replaces it.
        Displayable before = App.current();
        screen.startActivation();
        return (Form) App.next(before);
    }

    /** The status line and text once the activation has ended. */
    static String result(Form form) {
        StringItem status = (StringItem) form.get(1);
        // Polls up to 600 times at 20 ms, about 12 s; on a timeout the label and text are returned
        // as they stand, and the caller's assertEquals fails.
        for (int i = 0; i < 600 && !"Failed.".equals(status.getLabel()) && !"Done!".equals(status.getLabel()); i++) {
            App.sleep(20);
        }
        return status.getLabel() + " " + status.getText();
    }

    @Test
    public void unactivatedStartAndActivationRefusedByTheLicenceServer() throws Exception {
        network m = App.midlet();
        // A new midlet starts unlicensed and opens on formScreen.
        assertFalse(m.licensed());
        assertSame(m.formScreen, App.startScreen);
        App.show(m.formScreen);
        App.press(m.formScreen, "Activate");
        Form form = (Form) App.next(m.formScreen);
        assertEquals("Activation", form.getTitle());
        // The licence server named in the JAD refuses, which gives failText.
        assertEquals("Failed. " + m.failText, result(form));
        assertFalse(m.licensed());
        App.press(form, "Back");
        assertSame(m.formScreen, App.waitFor(m.formScreen));
    }

    @Test
    public void unactivatedCopyKeepsBackToNotice() throws Exception {
        network m = App.midlet();
        App.press(m.formScreen, "Continue");
        assertSame(m.mainPanel, App.waitFor(m.mainPanel));
        App.press(m.mainPanel, "Back");
        assertSame(m.formScreen, App.waitFor(m.formScreen));
    }

    @Test
    public void resultScreensOfServerAnswersAndBackByMode() throws Exception {
        network m = App.midlet();
        // Port 0 lets the system pick a free loopback port, read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String path = x.getRequestURI().getPath();
                // Any other path, such as /norc, gets 200 with no body, because the length is -1.
                int code = path.equals("/404") ? 404 : path.equals("/500") ? 500 : 200;
                x.sendResponseHeaders(code, -1);
                x.close();
            }
        });
        server.start();
        // Bound and closed again, so connecting to the address fails and gives the Error Code -1
        // message.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String down = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
        closed.close();
        String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        try {
            // the four run at once: each waits some seconds on the way
            ActivationScreen s404 = new ActivationScreen(m, base + "/404", 1);
            ActivationScreen s500 = new ActivationScreen(m, base + "/500", 2);
            ActivationScreen sNoRc = new ActivationScreen(m, base + "/norc", 3);
            ActivationScreen sDown = new ActivationScreen(m, down, 1);
            // Each start waits only for its own form to appear, so the four activations overlap.
            Form f404 = start(s404), f500 = start(s500), fNoRc = start(sNoRc), fDown = start(sDown);
            assertEquals("Failed. WARNING: URL NOT FOUND [404] ", result(f404));
            assertEquals("Failed. WARNING: Server error status [500] ", result(f500));
            // An empty 200 answer gives the same failure as a refusal.
            assertEquals("Failed. " + m.failText, result(fNoRc));
            String r = result(fDown);
            // r is the assertion message, so a mismatch prints the whole status text.
            assertEquals(r, true, r.startsWith("Failed. The operation breaks up with an unexpected interruption: ") && r.endsWith("Error Code: -1"));
            assertFalse(m.licensed());

            App.press(f500, "Back");
            assertSame(m.formScreen, App.waitFor(m.formScreen));
            App.press(fNoRc, "Back");
            assertSame(m.otherScreen, App.waitFor(m.otherScreen));
            App.press(f404, "Back");
            assertSame(m.mainPanel, App.waitFor(m.mainPanel));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}

/*
 * Launches WebClient headless with record stores kept in memory. It then checks that the first
 * screen is the MIDlet's progress view in mode 2 and that the string table is already loaded.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cn.uc.application.input.ProgressCanvas;

public class WebClientTest {

    @Test
    public void startsToTheStartUpScreen() throws Exception {
        // Resets the Browser helper before Headless launches the MIDlet.
        cn.uc.application.input.Browser.reset();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "cn.uc.application.app.WebClient"});
        WebClient midlet = (WebClient) MIDletBridge.getCurrentMIDlet();
        assertSame(midlet, WebClient.instance);
        Display display = Display.getDisplay(midlet);
        // Polls up to 100 times with 20 ms between tries, about two seconds, for the first screen
        // to be set.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        assertTrue(display.getCurrent() instanceof ProgressCanvas);
        ProgressCanvas start = (ProgressCanvas) display.getCurrent();
        assertSame(start, midlet.progressView);
        assertEquals(2, start.mode);
        assertEquals("Starting, please wait...", StringTable.getString(190));
    }
}

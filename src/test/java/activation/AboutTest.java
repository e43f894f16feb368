/*
 * Drives the About form of the activation midlet in the headless emulator, opening it from the
 * main panel and pressing its commands through App. The first test checks the logo, the texts and
 * the links, and that Back returns to the main screen. The second test swaps in an emulator whose
 * platform requests always fail, checks that each link then shows the error Alert, and restores
 * the real emulator in a finally block so the later tests are not affected.
 */
package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class AboutTest {

    /** The emulator, except that the phone can't serve a platform request. */
    static class NoBrowser implements MicroEmulator {
        /**
         * The emulator that is current when the object is built; every method except
         * platformRequest forwards to it, and the test puts it back from this field.
         */
        final MicroEmulator e = MIDletBridge.getMicroEmulator();
        /**
         * The last URL passed to platformRequest, so the test can check which address a command
         * asked for.
         */
        String asked;
        public RecordStoreManager getRecordStoreManager() { return e.getRecordStoreManager(); }
        public Launcher getLauncher() { return e.getLauncher(); }
        public String getAppProperty(String key) { return e.getAppProperty(key); }
        public InputStream getResourceAsStream(String name) { return e.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext c) { e.notifyDestroyed(c); }
        public void destroyMIDletContext(MIDletContext c) { e.destroyMIDletContext(c); }
        public int checkPermission(String p) { return e.checkPermission(p); }
        public boolean platformRequest(String url) {
            asked = url;
            // App.sneaky always throws, so the boolean is never returned and the checked exception
            // reaches the form's code.
            return App.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
        }
    }

    /**
     * Shows the main panel, presses About and waits until another screen is current; a
     * ClassCastException here means something other than the About form appeared.
     */
    static AboutForm about(network m) throws Exception {
        App.show(m.mainPanel);
        App.press(m.mainPanel, "About");
        return (AboutForm) App.next(m.mainPanel);
    }

    @Test
    public void aboutShowsLogoTextsAndLinksAndGoesBack() throws Exception {
        network m = App.midlet();
        AboutForm about = about(m);
        assertEquals(m.aboutTitle, about.getTitle());
        assertNotNull(((ImageItem) about.get(0)).getImage());
        // The Home item is the second to last item of the form.
        StringItem home = (StringItem) about.get(about.size() - 2);
        assertEquals("Home:", home.getLabel());
        App.press(about, m.visitLabel);
        App.press(about, "Check for new version");
        // With the real emulator neither link command replaces the form.
        assertSame(about, App.current());
        App.press(about, m.backLabel);
        assertSame(m.mainScreen, App.waitFor(m.mainScreen));
    }

    @Test
    public void linksThePhoneCantOpenShowTheErrorMessage() throws Exception {
        network m = App.midlet();
        AboutForm about = about(m);
        NoBrowser phone = new NoBrowser();
        // Installed before the press, so the form's platform request reaches NoBrowser.
        MIDletBridge.setMicroEmulator(phone);
        try {
            App.press(about, "Check for new version");
            assertTrue(phone.asked.endsWith("/update_networkacc.php"));
            Alert error = (Alert) App.next(about);
            assertEquals(m.errorMessage, error.getString());
            // The Alert has no timeout, so it stays until it is dismissed; the form is shown again
            // before the next link is pressed.
            assertEquals(Alert.FOREVER, error.getTimeout());
            App.show(about);
            App.press(about, m.visitLabel);
            assertEquals(m.errorMessage, ((Alert) App.next(about)).getString());
        } finally {
            MIDletBridge.setMicroEmulator(phone.e);
        }
        // Leaves the main panel current for the next test.
        App.show(m.mainPanel);
    }
}

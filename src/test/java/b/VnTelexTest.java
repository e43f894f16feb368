/*
 * Starts b.vnTelex once for the class in the headless emulator and keeps its TextBox. The tests
 * fetch the midlet's private Command fields by name and call commandAction with the box directly.
 * The midlet and the box are shared, so each test leaves the box current, and the AfterClass
 * method exits the midlet last.
 */
package b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class VnTelexTest {
    static vnTelex midlet;
    static Display display;
    static TextBox box;

    @BeforeClass
    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "b.vnTelex"});
        midlet = (vnTelex) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        box = (TextBox) current(TextBox.class);
    }

    static Object current(Class type) {
        // Waits up to 100 rounds of 20 ms for the display to show a screen of the given type;
        // after that, whatever is current is returned.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.yield();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        return display.getCurrent();
    }

    static Command command(String label) throws Exception {
        // The label is the name of a private field, so it must match the field names exactly.
        java.lang.reflect.Field f = vnTelex.class.getDeclaredField(label);
        f.setAccessible(true);
        return (Command) f.get(midlet);
    }

    static void pick(String command) throws Exception {
        midlet.commandAction(command(command), box);
    }

    @Test
    public void convertsTelexAndShowsLength() throws Exception {
        box.setString("Vieejt Nam dduwowfng");
        pick("convCommand");
        assertEquals("Vi\u1ec7t Nam \u0111\u01b0\u1eddng", box.getString());
        // 14 is the length of the converted text: 4 + 1 + 3 + 1 + 5 characters.
        assertEquals("Chu\u1ed7i Telex (14/8192)", box.getTitle());
    }

    @Test
    public void fillsAsciiTableAndClears() throws Exception {
        pick("asciiCommand");
        String text = box.getString();
        // The table runs from code 20 to FF in hex, each entry as the hex code, a colon and the
        // character.
        assertTrue(text.startsWith("20: , 21:!, 22:\""));
        assertTrue(text.endsWith("FF:\u00ff"));
        pick("clearCommand");
        assertEquals("", box.getString());
        // Clear also drops the length from the title.
        assertEquals("Chu\u1ed7i Telex", box.getTitle());
    }

    @Test
    public void showsAboutAlert() throws Exception {
        pick("aboutCommand");
        Alert about = (Alert) current(Alert.class);
        assertTrue(about.getString().startsWith("vnTelex V1.05"));
        assertEquals(Alert.FOREVER, about.getTimeout());
        // The Alert has no timeout, so the box is put back for the tests that follow.
        display.setCurrent(box);
        current(TextBox.class);
    }

    @Test
    public void telexRules() {
        // In the escape cases a backslash with decimal digits or with x and hex digits gives that
        // character (65 and 0x42 give A and B); before anything else it keeps the next character,
        // and "ts" shows s giving no tone without a vowel.
        String[][] cases = {
            {"aa AA ee oo dd DD", "\u00e2 \u00c2 \u00ea \u00f4 \u0111 \u0110"},
            {"aw ow uw w W", "\u0103 \u01a1 \u01b0 \u01b0 \u01af"},
            {"as af ar ax aj", "\u00e1 \u00e0 \u1ea3 \u00e3 \u1ea1"},
            {"aas ees oos aws ows uws", "\u1ea5 \u1ebf \u1ed1 \u1eaf \u1edb \u1ee9"},
            {"\\65\\x42\\x", "ABx"},
            {"\\W\\\\\\s", "W\\s"},
            {"ts", "ts"},
        };
        for (int i = 0; i < cases.length; i++) {
            // The input is the assertion message.
            assertEquals(cases[i][0], cases[i][1], midlet.Telex(cases[i][0]));
        }
    }


    @AfterClass
    public static void exitLeavesTheMidlet() throws Exception {
        // Runs after every test, so the exit does not end the midlet while other tests still need
        // it.
        pick("exitCommand");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

package activation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import licence.LicenceServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts activation.network once in MicroEmulator (headless), with the licence stand-in, a JAD
 *  naming it and the junk folder, and a temporary home holding the emulated file system. */
final class App {
    static network midlet;
    static Displayable startScreen;
    static File home;
    static File fs;
    static LicenceServer licence;

    /**
     * Reuses the midlet only while it is still the current one. Otherwise Headless starts a new
     * one. home, the file system and the licence server are set up once per JVM.
     */
    static synchronized network midlet() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            return midlet;
        }
        if (home == null) {
            // The temporary file is deleted so its unique name can become the directory made by
            // the mkdirs below.
            home = File.createTempFile("act", "home");
            home.delete();
            fs = new File(home, ".microemulator/filesystem");
            // c/junk is the folder named by Junk-Folders in the JAD.
            new File(fs, "c/junk").mkdirs();
            new File(fs, "e").mkdirs();
            licence = new LicenceServer(0);
            licence.start();
            write(new File(home, "app.jad"), "Activation-URL: " + licence.url() + "\nJunk-Folders: file:///c/junk/\n");
        }
        // the emulated file system lives under user.home (read on each file connection)
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", new File(home, "app.jad").getPath(), "activation.network"});
        midlet = (network) MIDletBridge.getCurrentMIDlet();
        // The screen shown at start, before any test changes it.
        startScreen = current();
        return midlet;
    }

    /**
     * Waits up to 2 s for any screen, and may still return null.
     */
    static Displayable current() {
        Display d = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && d.getCurrent() == null; i++) {
            sleep(20);
        }
        return d.getCurrent();
    }

    /** Shows d and waits until the display's queued events have run. */
    static void show(Displayable d) throws Exception {
        // callSerially runs after the events queued before it, so ran[0] shows that setCurrent has
        // been processed (waits up to 10 s).
        final boolean[] ran = new boolean[1];
        Display.getDisplay(midlet).setCurrent(d);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        for (int i = 0; i < 500 && !ran[0]; i++) {
            sleep(20);
        }
        waitFor(d);
    }

    /** Waits (up to 10 s) until the current screen is another than before. */
    static Displayable next(Displayable before) {
        for (int i = 0; i < 500 && current() == before; i++) {
            sleep(20);
        }
        return current();
    }

    /** Waits (up to 10 s) until the current screen is s. */
    static Displayable waitFor(Displayable s) {
        for (int i = 0; i < 500 && current() != s; i++) {
            sleep(20);
        }
        return current();
    }

    /** Presses the command labelled label on screen d, as the soft keys do. */
    static void press(Displayable d, String label) throws Exception {
        // getCommands and getCommandListener are not public in the emulator's Displayable, hence
        // reflection. The listener runs on the test thread, and the first command with the label
        // wins.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    static void sleep(int ms) {
        try {
            // An interrupt only cuts the wait short.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> boolean sneaky(Throwable t) throws T {
        throw (T) t;
    }
}

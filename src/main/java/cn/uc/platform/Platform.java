package cn.uc.platform;

import javax.microedition.io.file.FileSystemRegistry;

import cn.uc.application.app.AppResources;
import cn.uc.application.input.AppContext;
import unnamed.Static;

/**
 * Device capabilities of the browser: static switches
 * read from the host, and one instance with the device's names and limits.
 */
public final class Platform {

    static {
        Static.regClass(6);
        cinitclone();
    }

    /**
     * Declared without an initializer, so the instance the static block creates through cinitclone
     * is kept. An initializer here would run after that block and overwrite it.
     */
    private static Platform instance;

    /** Host platform name (microedition.platform); carrier fields stay null when the host gives none. */
    public String platformName;
    public String platformVersion;
    public String platformVendor;
    public String carrierName;
    public String carrierCode;
    public String mncHex;
    public String mcc;
    public String locationInfo;
    /** Longest text the native editor accepts. */
    public int maxTextLength;
    /** Kind of the last alert raised on this device (18: the saved state came from a touch screen). */
    private int alertKind;

    /**
     * Carrier and location fields stay null; only the platform name and the 5000-character text
     * limit are set.
     */
    private Platform() {
        platformName = System.getProperty("microedition.platform");
        maxTextLength = 5000;
    }

    public static Platform getInstance() {
        return instance;
    }

    /** Makes sure the device data exists before the stored state is read. */
    public static void ensureReady() {
        // The static initializer already creates the instance, so this only builds a new one after
        // clears() has set it to null.
        if (instance == null) {
            instance = new Platform();
        }
    }

    /** Remembers the alert kind; nothing on this host reacts to it. */
    public void alert(int kind) {
        alertKind = kind;
    }

    /** Extra device text of the usage report ("de"); the host gives none, so it is empty. */
    public String deviceExtra() {
        return "";
    }

    // ------------------------------------------------------------------ screen and keys

    /** True when the device has soft keys the canvas cannot see, so actions go through Commands. */
    public static boolean usesCommands() {
        return false;
    }

    public static boolean isTouchScreen() {
        // Asked on every call, so it follows the current AppContext instance.
        return AppContext.getInstance().hasPointerEvents();
    }

    public static boolean isQwerty() {
        return false;
    }

    public static boolean hasInlineEditor() {
        return true;
    }

    /**
     * False: the host has a keypad, so fields are edited in place by the browser's own multi-tap
     * editor, whose menu offers the full-screen (native) one.
     */
    public static boolean usesNativeEditor() {
        return false;
    }

    public static boolean isSmallScreen() {
        // Thresholds on AppContext.screenSize: below 176 is small and 240 and above is high
        // resolution, so sizes from 176 to 239 are neither.
        return AppContext.screenSize < 176;
    }

    public static boolean isHighRes() {
        return AppContext.screenSize >= 240;
    }

    /** Device-family switch with no detection rule: the plain path. */
    public static boolean isSpecialPlatform() {
        return false;
    }

    public static boolean hasFrameImage() {
        return AppResources.iconImage(46) != null;
    }

    // ------------------------------------------------------------------ memory and threads

    /** True on a small heap (under 1 MB): images are dropped as soon as they are drawn. */
    public static boolean conserveMemory() {
        // totalMemory is the heap the runtime holds at the moment of the call, and it is read
        // again each time.
        return Runtime.getRuntime().totalMemory() < 1024 * 1024;
    }

    public static boolean preloadOnStart() {
        return false;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Lets other threads run between two chunks of a long transfer. */
    public static void pause() {
        Thread.yield();
    }

    // ------------------------------------------------------------------ optional APIs

    /** JSR-75 FileConnection announced by the host. */
    public static boolean isJsr75() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** JSR-75 FileConnection classes present, even when the host does not announce them. */
    public static boolean isJsr75Compatible() {
        return hasClass("javax.microedition.io.file.FileConnection");
    }

    public static boolean canOpenFiles() {
        // Either test is enough, since a host may ship the classes without setting the version
        // property.
        return isJsr75() || isJsr75Compatible();
    }

    /** The MIDlet may list the file system: FileConnection is there and listing its roots is allowed. */
    public static boolean hasFilePermission() {
        if (!canOpenFiles()) {
            return false;
        }
        try {
            // A host that denies file access raises SecurityException here; any other exception
            // goes to the caller.
            FileSystemRegistry.listRoots();
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Device-family switch (built-in "Nand/" folders) with no detection rule. */
    public static boolean isNandDevice() {
        return false;
    }

    /** JSR-211 content handlers present. */
    public static boolean hasContentHandler() {
        return hasClass("javax.microedition.content.Registry");
    }

    /** Files are not handed outside the browser first; both ways end in platformRequest here. */
    public static boolean prefersExternalOpen() {
        return false;
    }

    /** MIDP 2.0 platformRequest can open a file URL. */
    public static boolean canPlatformOpen() {
        return true;
    }

    /** MIDP 2.0 installs a .jar handed to platformRequest. */
    public static boolean canInstall() {
        return true;
    }

    /** The camera takes snapshots (MMAPI lists snapshot encodings). */
    public static boolean isImageCaptureSupported() {
        return System.getProperty("video.snapshot.encodings") != null;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void cinitclone() {
        // Replaces the instance even when one exists, dropping its fields.
        instance = new Platform();
    }

    public static void clears() {
        instance = null;
    }
}

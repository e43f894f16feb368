package cn.uc.platform;

import cn.uc.application.app.AppResources;
import cn.uc.application.input.AppContext;
import unnamed.Static;

/**
 * Device capabilities of the browser (also called DeviceInfo by the text editor): static switches
 * read from the host, and one instance with the device's names and limits.
 */
public final class Platform {

    static {
        Static.regClass(6);
        cinitclone();
    }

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

    private Platform() {
        platformName = System.getProperty("microedition.platform");
        maxTextLength = 5000;
    }

    public static Platform getInstance() {
        return instance;
    }

    /** Makes sure the device data exists before the stored state is read. */
    public static void ensureReady() {
        if (instance == null) {
            instance = new Platform();
        }
    }

    public void alert(int kind) {
        throw new RuntimeException("not written yet");
    }

    public String deviceExtra() {
        throw new RuntimeException("not written yet");
    }

    // ------------------------------------------------------------------ screen and keys

    /** True when the device has soft keys the canvas cannot see, so actions go through Commands. */
    public static boolean usesCommands() {
        return false;
    }

    public static boolean isTouchScreen() {
        return AppContext.getInstance().hasPointerEvents();
    }

    public static boolean isQwerty() {
        return false;
    }

    public static boolean hasInlineEditor() {
        return true;
    }

    public static boolean usesNativeEditor() {
        return true;
    }

    public static boolean isSmallScreen() {
        return AppContext.screenSize < 176;
    }

    public static boolean isHighRes() {
        return AppContext.screenSize >= 240;
    }

    public static boolean isSpecialPlatform() {
        throw new RuntimeException("not written yet");
    }

    public static boolean hasFrameImage() {
        return AppResources.iconImage(46) != null;
    }

    // ------------------------------------------------------------------ memory and threads

    /** True on a small heap (under 1 MB): images are dropped as soon as they are drawn. */
    public static boolean conserveMemory() {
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
        return isJsr75() || isJsr75Compatible();
    }

    public static boolean hasFilePermission() {
        throw new RuntimeException("not written yet");
    }

    public static boolean isNandDevice() {
        throw new RuntimeException("not written yet");
    }

    /** JSR-211 content handlers present. */
    public static boolean hasContentHandler() {
        return hasClass("javax.microedition.content.Registry");
    }

    public static boolean prefersExternalOpen() {
        throw new RuntimeException("not written yet");
    }

    public static boolean canPlatformOpen() {
        throw new RuntimeException("not written yet");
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
        instance = new Platform();
    }

    public static void clears() {
        instance = null;
    }
}

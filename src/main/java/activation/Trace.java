/*
 * Calls Static.regClass(21) on class load; log prints each message as its own line on standard
 * output.
 */
package activation;

/**
 * Debug log of the app.
 */
public final class Trace {

    static {
        Static.regClass(21);
        Trace.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void clears() {
    }
}

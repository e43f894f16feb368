/*
 * Calls Static.regClass(19) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class Timing {

    static {
        Static.regClass(19);
        Timing.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

/*
 * Calls Static.regClass(11) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class Globals {

    static {
        Static.regClass(11);
        Globals.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

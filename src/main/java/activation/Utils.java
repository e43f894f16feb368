/*
 * Calls Static.regClass(20) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class Utils {

    static {
        Static.regClass(20);
        Utils.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

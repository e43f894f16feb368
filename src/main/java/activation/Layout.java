/*
 * Calls Static.regClass(15) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class Layout {

    static {
        Static.regClass(15);
        Layout.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

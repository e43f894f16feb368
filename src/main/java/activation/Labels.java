/*
 * Calls Static.regClass(16) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class Labels {

    static {
        Static.regClass(16);
        Labels.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

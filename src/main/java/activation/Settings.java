/*
 * Calls Static.regClass(12) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class Settings {

    static {
        Static.regClass(12);
        Settings.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

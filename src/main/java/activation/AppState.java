/*
 * Calls Static.regClass(13) and its empty cinitclone on class load; clears does nothing.
 */
package activation;

public final class AppState {

    static {
        Static.regClass(13);
        AppState.cinitclone();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

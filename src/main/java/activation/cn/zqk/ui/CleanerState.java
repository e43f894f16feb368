package activation.cn.zqk.ui;

import activation.Static;

/**
 * State of the cleaner: not run yet, cleaning, or done.
 */
public final class CleanerState {

    public static final int IDLE = 0;
    public static final int CLEANING = 1;
    public static final int DONE = 2;

    /**
     * Written by CleanerHost on the UI and cleaner threads; read by CleanerCanvas when painting.
     */
    public static int state;

    static {
        Static.regClass(9);
        CleanerState.cinitclone();
    }

    public static void cinitclone() {
        state = IDLE;
    }

    public static void clears() {
        state = IDLE;
    }
}

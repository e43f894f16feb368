/*
 * Holds static fields shared by CleanerHost, the cleaner thread and CleanerCanvas. CleanerHost
 * sets dirs and dirCount and zeroes the totals before a run. cinitclone sets empty defaults, and
 * clears sets the references to null.
 */
package activation.cn.zqk.ui;

import activation.Static;

/**
 * The junk folders (file URLs ending in "/") and the running results of the cleaner.
 */
public final class GarbageClear {

    /**
     * Number of dirs entries that the canvas draws; CleanerHost sets it to dirs.length.
     */
    public static int dirCount;
    public static String[] dirs;
    public static String dirSummary;
    public static String dirStatus;
    public static String deleteInfo;
    public static long fileCount;
    public static long savefilesize;

    static {
        Static.regClass(10);
        GarbageClear.cinitclone();
    }

    public static void cinitclone() {
        dirs = new String[0];
        dirCount = 0;
        dirSummary = "";
        dirStatus = "";
        deleteInfo = "";
        fileCount = 0L;
        savefilesize = 0L;
    }

    /**
     * After clears, dirs is null while dirCount is 0, so the canvas loop reads no element.
     */
    public static void clears() {
        dirs = null;
        dirCount = 0;
        dirSummary = null;
        dirStatus = null;
        deleteInfo = null;
        fileCount = 0L;
        savefilesize = 0L;
    }
}

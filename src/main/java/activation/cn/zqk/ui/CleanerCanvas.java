/*
 * PAINT fills the canvas white, then draws the header and each junk folder one font line apart.
 * After a blank line it draws text chosen by CleanerState.state: a prompt, a cleaning notice, or
 * the status, file count and bytes freed on three lines. It reads only the static fields that
 * CleanerHost and the cleaner thread write; CleanerHost repaints on each state change.
 */
package activation.cn.zqk.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import activation.Static;
import lib.Canvas;

/**
 * The cleaner's screen: the junk folders, the state, the count of files and the size freed.
 */
public final class CleanerCanvas extends Canvas {

    static {
        Static.regClass(8);
        CleanerCanvas.cinitclone();
    }

    public static void cinitclone() {
    }

    protected final void PAINT(Graphics g) {
        Font font = Font.getDefaultFont();
        int line = font.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(font);
        int y = 0;
        g.drawString("Junk folders:", 0, y, Graphics.TOP | Graphics.LEFT);
        // The loop is bounded by dirCount, not dirs.length; CleanerHost sets the two together.
        for (int i = 0; i < GarbageClear.dirCount; i++) {
            y += line;
            g.drawString(GarbageClear.dirs[i], 0, y, Graphics.TOP | Graphics.LEFT);
        }
        // With a font height of 16 and two folders, the folders are drawn at 16 and 32 and the
        // state text at 64.
        y += line * 2;
        if (CleanerState.state == CleanerState.IDLE) {
            g.drawString("Select Clean to start.", 0, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (CleanerState.state == CleanerState.CLEANING) {
            g.drawString("Cleaning..", 0, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Any state other than IDLE and CLEANING reaches the results.
        g.drawString("Done. Status:" + GarbageClear.dirStatus, 0, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("Files: " + GarbageClear.fileCount, 0, y + line, Graphics.TOP | Graphics.LEFT);
        g.drawString("Freed: " + GarbageClear.savefilesize + " bytes", 0, y + line * 2, Graphics.TOP | Graphics.LEFT);
    }

    public static void clears() {
    }
}

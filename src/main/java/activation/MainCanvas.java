/*
 * Measures the display through a throwaway full-screen canvas and keeps the width and height in
 * shared static fields that the menus and panels read.
 */
package activation;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

public final class MainCanvas extends Canvas {

    protected final void PAINT(Graphics g) {
    }

    public static int screenWidth;
    public static int screenHeight;

    static {
        Static.regClass(1);
        cinitclone();
    }
    public static void cinitclone() {
        // a temporary full screen canvas is used to measure the display
        MainCanvas canvas = new MainCanvas();
        canvas.setFullScreenMode(true);
        // The stored size is only replaced by a taller measurement, so a second call never shrinks
        // it.
        if (canvas.getHeight() > MainCanvas.screenHeight) {
            MainCanvas.screenWidth = canvas.getWidth();
            MainCanvas.screenHeight = canvas.getHeight();
        }
        System.out.println("");
    }
    /**
     * Resetting to zero lets the next cinitclone store its measurement again.
     */
    public static void clears() {
        MainCanvas.screenWidth = 0;        
        MainCanvas.screenHeight = 0;
    }
}

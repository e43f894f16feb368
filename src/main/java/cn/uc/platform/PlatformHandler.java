package cn.uc.platform;

import javax.microedition.lcdui.Graphics;

import unnamed.Static;

/**
 * Base canvas of the browser's screens: a lib.Canvas whose paint(Graphics) reaches
 * paint(GraphicsContext) and whose keyPressed reaches handleKey(int).
 */
public abstract class PlatformHandler extends lib.Canvas {

    static {
        Static.regClass(8);
        cinitclone();
    }

    /** The drawing context handed to paint; bound to each Graphics the host passes. */
    protected final GraphicsContext context = new GraphicsContext();

    protected final void PAINT(Graphics g) {
        // The context must be bound to this Graphics before painting, or drawing would go to the
        // Graphics of an earlier paint.
        context.setGraphics(g);
        paint(context);
    }

    protected void leyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Empty here; screens override it to draw.
     */
    public void paint(GraphicsContext g) {
    }

    public void handleKey(int keyCode) {
    }

    /** Asks the host to repaint the whole canvas soon. */
    public void scheduleRepaint() {
        repaint();
    }

    /** Timer tick (TimerAction action 2) for screens that animate; this base has none to step. */
    public void onTtsTimer() {
    }

    /** The keypad keys '0'-'9', '*' and '#'. */
    public static boolean isNumericKey(int keyCode) {
        // Key codes equal the characters: '5' is 53, '*' is 42 and '#' is 35. Any other code
        // returns false.
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}

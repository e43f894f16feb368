/*
 * Stand-in for the clone tool's runtime class lib.Canvas: the host's Canvas, whose paint reaches
 * PAINT and whose keyPressed reaches leyPressed, the names the clone tool gave them.
 */
package lib;

import javax.microedition.lcdui.Graphics;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
    protected void paint(Graphics g) {
        PAINT(g);
    }

    protected abstract void PAINT(Graphics g);

    protected void keyPressed(int keyCode) {
        leyPressed(keyCode);
    }

    protected void leyPressed(int keyCode) {
    }
}

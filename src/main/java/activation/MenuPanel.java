/*
 * A panel with a 20-pixel title bar that holds an image. Key presses are forwarded in the same way
 * as in MainPanel.
 */
package activation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import activation.org.pook.AppController;

public class MenuPanel extends PanelCanvas {

    public MenuPanel(Image img) {
        super(img);
        super.setOverlay(AppController.getOverlay());
    }

    protected void leyPressed(int keyCode) {
        super.background.handleKey(keyCode);
        super.elements.handleKey(keyCode);
        repaint();
    }

    /**
     * The drawing order matters: background first, then the white title bar, its top-left image
     * and a black rule at y = 20, then the overlay. The elements are drawn last, so they appear on
     * top.
     */
    public void PAINT(Graphics g) {
        this.background.paint(g);

        // title bar
        g.setColor(0xffffff);
        g.fillRect(0,0, MainCanvas.screenWidth, 20);
        g.drawImage(this.image, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.drawLine(0, 20, MainCanvas.screenWidth, 20);

        this.paintOverlay(g);
        this.elements.paint(g);
    }

    static {
        Static.regClass(7);
        MenuPanel.cinitclone();
    }

    public static void cinitclone() {
        Trace.log("MenuPanel");
    }

    public static void clears() {
    }
}

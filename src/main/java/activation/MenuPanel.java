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

    public void PAINT(Graphics graphics) {
        int x, y;
        Graphics g = graphics;
        PanelCanvas sc = this;
        sc.background.paint(graphics);

        // title bar
        Graphics g1 = g;
        PanelCanvas sc1 = sc;
        g1.setColor(0xffffff);
        g1.fillRect(0,0, MainCanvas.screenWidth, 20);
        Image b = sc1.image;
        x = 0;
        y = 0;
        g1.drawImage(b, x, y, 0x00000004|0x00000010);
        g1.setColor(0x000000);
        g1.drawLine(0, 20, MainCanvas.screenWidth, 20);

        sc.paintOverlay(graphics);
        sc.elements.paint(graphics);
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

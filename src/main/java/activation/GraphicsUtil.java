/*
 * Small drawing helpers: one fills a rectangle in a given color, and the other draws an image
 * whose top edge is at y, centered horizontally on x.
 */
package activation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    public static final void fillRect(Graphics graphics, int color,
            int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawImageAt(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);
    }

}

/*
 * A Menu built from an icon array, with bounds starting at y = 45 and 20 pixels shorter than the
 * screen. A null array fails at once, and count is set to the array length.
 */
package activation;

import javax.microedition.lcdui.Image;

public abstract class ImageMenu extends Menu {

    int count;
    int spacing;
    Image[] icons;

    public ImageMenu(Image[] icons, String[][] labels) {
        super(0, 45, MainCanvas.screenWidth, MainCanvas.screenHeight - 20);

        if (icons == null) {
            throw new NullPointerException("Object is not null");
        } else {
            this.icons = icons; //of type Image array
            this.count = icons.length;
        }
    }
}

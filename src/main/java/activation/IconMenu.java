/*
 * A vertical, full-screen icon menu drawn on a yellow background with a cursor image beside the
 * selected icon. Before each paint, adjustLayout stretches the menu height to the shared
 * MainCanvas screen size and spreads the icons evenly over it. handleKey moves the inherited
 * selected index with wraparound, and paint uses that index to place the cursor.
 */
package activation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Description: Used to show a menu with icons</p>
 *
 */

public final class IconMenu extends ImageMenu {

    private Image cursorImage;

    static {
        Static.regClass(6);
        cinitclone();
    }

    public static void cinitclone() {
        Trace.log("IconMenu");
    }

    public IconMenu(Image[] images, Image cursorImage) {
        super(images, null);
        this.cursorImage = cursorImage;
        adjustLayout();
    }

    /**
     * When the screen is taller than the current bounds, the height grows to the screen height and
     * spacing becomes height / count, so 320 pixels and 5 icons give 64. This assumes count is
     * greater than zero.
     */
    private void adjustLayout() {
        if (MainCanvas.screenHeight > this.bounds[3]) {
            bounds[3] = MainCanvas.screenHeight;
            spacing = bounds[3] / count;
        }
    }

    public final void paint(Graphics g) {

        // Repeated on every paint so that a screen size recorded later by sizeChanged is picked
        // up.
        adjustLayout();

        GraphicsUtil.fillRect(g, 0xffd84f, 0, 0,
                MainCanvas.screenWidth, MainCanvas.screenHeight);

        int width = 0;
        int height = 0;
        for (int i = 0; i < this.count; i++) {
            width = this.icons[i].getWidth();
            height = this.icons[i].getHeight();
            int x = MainCanvas.screenWidth/2;
            // Each icon's top edge sits at half its own height plus spacing * i, so with height
            // 40, spacing 64 and i = 2 it is at 148, centered on the screen width.
            int y = this.icons[i].getHeight()/2 + this.spacing * i;
            GraphicsUtil.drawImageAt(g,this.icons[i], x,y);
        }

        //vertical position of the currently selected icon
        int y = height / 2 + this.spacing * this.selected;
            
        // The width and height used here come from the last icon drawn in the loop. With a screen
        // width of 240 and an icon width of 48, x = 48, and the cursor is centered vertically on
        // the selected row.
        int x = (MainCanvas.screenWidth - width) / 4;
        GraphicsUtil.drawImageAt(g,this.cursorImage,
                x, y + (height - this.cursorImage.getHeight()) / 2);
    }

    /**
     * Codes -3 and -1 move the selection back, and -4 and -2 move it forward, wrapping at both
     * ends. With count 5, selection 0 and code -1, the result is 4. With no icons, nothing
     * changes.
     */
    public final void handleKey(int code) {
        switch (code) {
            case -3:
                if (this.count != 0) {
                    if (this.selected == 0) {
                        this.selected = this.count - 1;
                    } else {
                        this.selected--;
                    }
                }
                break;
            case -4:
                if (this.count != 0) {
                    if (this.selected == this.count - 1) {
                        this.selected = 0;
                    } else {
                        this.selected++;
                    }
                }
                break;
        }

        switch (code) {
            case -2:
                if (this.count != 0) {
                    if (this.selected >= this.count - 1) {
                        this.selected = 0;
                    } else {
                        this.selected++;
                    }
                }
                break;
            case -1:
                if (this.count != 0) {
                    if (this.selected <= 0) {
                        this.selected = this.count - 1;
                    } else {
                        this.selected--;
                    }
                }
                break;
        }
    }


    public static void clears() {
    }
}

package activation;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Description: Implement the basic menu
 *
 */

public abstract class Menu {

    //screen area that the menu can use
    protected int[] bounds;
    //foreground color
    protected int textColor;
    //background color
    protected int backColor;
    //selected element
    protected int selected;
    //current font of the menu
    protected Font font;

    public Menu(int x, int y, int width, int height) {
        this.bounds = new int[4];
        this.textColor = 0x000000;
        this.backColor = 0xFFFFFF;
        this.font = Font.getDefaultFont();

        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = width;
        this.bounds[3] = height;
    }

    public final void setColors(int foreground, int background) {
        textColor = foreground;
        backColor = background;
    }

    /**
     * Paint the menu on the graphics
     *
     * @param graphics Graphics
     */
    public abstract void paint(Graphics graphics);

    /**
     * Handle an event
     * @param code int
     */
    public abstract void handleKey(int code);

    /**
     * Get the selected element
     *
     * @return int
     */
    public int getSelected() {
        return selected;
    }

    /**
     * Reset the currently selected element
     */
    public final void resetSelected(int index) {
        selected = 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
    }

    public final int[] getBounds() {
        return bounds;
    }
}

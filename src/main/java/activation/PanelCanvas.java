/*
 * Abstract full-screen canvas holding sprite entries, a background menu and an optional overlay
 * menu. Subclasses paint through PAINT and handle keys through leyPressed. Loading the class
 * registers index 0 with Static and logs through Trace.
 */
package activation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.Canvas;

public abstract class PanelCanvas extends Canvas
{
    Image image;
    Menu background;
    ElementList elements;
    private Menu overlay;
    private int[] bounds;
    
    static
    {
        Static.regClass(0);
        PanelCanvas.cinitclone();
    }

    public PanelCanvas()
    {
        bounds = new int[4];
        init();
    }

    public PanelCanvas(Image image)
    {
        bounds = new int[4];
        init();
        this.image = image;
    }

    private void init()
    {
        setFullScreenMode(true);
        bounds[0] = 0;
        // The area starts 45 pixels down and spans MainCanvas.screenWidth by screenHeight, so
        // those must be set before a panel is built.
        bounds[1] = 45;
        bounds[2] = MainCanvas.screenWidth;
        bounds[3] = MainCanvas.screenHeight;
        elements = new ElementList();
    }


    public final void addSprite(MenuEntry entry)
    {
        if (entry == null)
            return;
        else
        {
            elements.addEntry(entry);
            return;
        }
    }

    public final void setBackground(Menu menu)
    {
        background = menu;
    }

    public final void addListener(ItemListener listener)
    {
        if (elements != null)
            elements.addListener(listener);
    }

    public final void scrollBy(int dx, int dy)
    {
        elements.moveBy(dx, dy);
    }
    
    public abstract void PAINT(Graphics g);
    protected abstract void leyPressed(int keyCode);
    
    protected void keyRepeated(int keyCode)
    {
        // A key repeat is handled like a fresh press, so holding a key repeats its action.
        leyPressed(keyCode);
    }

    public final void setOverlay(Menu menu)
    {
        overlay = menu;
    }

    final void paintOverlay(Graphics g)
    {
        if (overlay != null)
            overlay.paint(g);
    }

    public final void repaintArea()
    {
        if (overlay != null)
        {
            // Only the overlay's rectangle is repainted, with the four values used as x, y, width
            // and height. With no overlay, nothing is requested.
            int area[] = overlay.getBounds();
            repaint(area[0], area[1], area[2], area[3]);
        } else
        {
            return;
        }
    }

    public static void clears()
    {}

    public static void cinitclone()
    {
        Trace.log("Panel");
    }
    
}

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
        bounds[1] = 45;
        bounds[2] = MainCanvas.screenWidth;
        bounds[3] = MainCanvas.screenHeight;
        elements = new ElementList();
    }


    public final void addSprite(MenuEntry s)
    {
        if (s == null)
            return;
        else
        {
            elements.addEntry(s);
            return;
        }
    }

    public final void setBackground(Menu s)
    {
        background = s;
    }

    public final void addElement(ItemListener panelelement)
    {
        if (elements != null)
            elements.addItem(panelelement);
    }

    public final void scrollBy(int dx, int dyp)
    {
        elements.moveBy(dx, dyp);
    }
    
    public abstract void PAINT(Graphics g);
    protected abstract void leyPressed(int i);
    
    protected void keyRepeated(int i)
    {
        leyPressed(i);
    }

    public final void setOverlay(Menu s)
    {
        overlay = s;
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
            int as[];
            as = overlay.getBounds();
            repaint(as[0], as[1], as[2], as[3]);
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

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

    private void adjustLayout() {
        if (MainCanvas.screenHeight > this.bounds[3]) {
            bounds[3] = MainCanvas.screenHeight;
            spacing = bounds[3] / count;
        }
    }

    public final void paint(Graphics graphics) {

        adjustLayout();

        Graphics g = graphics;
        IconMenu menu = this;

        GraphicsUtil.fillRect(g, 0xffd84f, 0, 0,
                MainCanvas.screenWidth, MainCanvas.screenHeight);

        int width = 0;
        int height = 0;
        IconMenu vm = menu;
        for (int i = 0; i < menu.count; i++) {
            width = vm.icons[i].getWidth();
            height = vm.icons[i].getHeight();
            int x = 0;
            x = MainCanvas.screenWidth/2;
            int y = vm.icons[i].getHeight()/2 + vm.spacing * i;
            GraphicsUtil.drawImageAt(g,vm.icons[i], x,y);
        }

        //vertical position of the currently selected icon
        int y = 0;
        y = height / 2 + vm.spacing * vm.selected;
            
        int x = (MainCanvas.screenWidth - width) / 4;
        GraphicsUtil.drawImageAt(g,vm.cursorImage,
                x, y + (height - vm.cursorImage.getHeight()) / 2);
    }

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

        IconMenu menu = this;
        switch (code) {
            case -2:
                if (menu.count != 0) {
                    if (menu.selected >= menu.count - 1) {
                        menu.selected = 0;
                    } else {
                        menu.selected++;
                    }
                }
                break;
            case -1:
                if (menu.count != 0) {
                    if (menu.selected <= 0) {
                        menu.selected = menu.count - 1;
                    } else {
                        menu.selected--;
                    }
                }
                break;
        }
    }


    public static void clears() {
    }
}

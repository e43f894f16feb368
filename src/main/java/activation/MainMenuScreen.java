/*
 * The main menu screen uses an IconMenu of five resource icons as its background and listens for
 * its own start entry. When that entry is chosen, the icon menu's selected index decides the
 * action. Index 0 shows the list screen, refreshes storage and loads the first storage list into
 * it. Indexes 1 and 3 show alerts, index 2 does nothing, and index 4 exits the application.
 */
package activation;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import activation.org.pook.AppController;
import activation.org.pook.Resources;

public final class MainMenuScreen extends MainPanel implements ItemListener {

    private MenuEntry startEntry = new MenuEntry("", 1, 0);
    private Image[] icons = {
        Resources.browseIcon,
        Resources.infoIcon,
        Resources.spareIcon,
        Resources.noticeIcon,
        Resources.exitIcon
    };

    private ImageMenu iconMenu;
    private ListScreen contentScreen;

    public MainMenuScreen() {
        iconMenu = new IconMenu(icons, Resources.cursorImage);
        super.setBackground(this.iconMenu);
        contentScreen = new ListScreen();
        addSprite(startEntry);
        addListener(this);
        setBackground(iconMenu);
        scrollBy(0x71BD, 0x00FFFFFF);
        super.setOverlay(AppController.getOverlay());
    }

    /**
     * Entries other than startEntry are ignored. The index is read from iconMenu, which handleKey
     * changes through the panel's key forwarding.
     */
    public final void onItemSelected(MenuEntry itemSelected) {

        if (itemSelected == startEntry) {
            if (iconMenu.getSelected() == 0) {
                AppController.showScreen(this.contentScreen);
                Resources.refreshStorage();
                this.contentScreen.setEntries((Vector) Resources.storageLists.elementAt(0));
            } else if (iconMenu.getSelected() == 1) {
                AppController.showAlert("", "", this);
            } else if (iconMenu.getSelected() == 2) {
                // the third entry has no action
            } else if (iconMenu.getSelected() == 3) {
                AppController.showAlert("", "", this);
            } else if (iconMenu.getSelected() == 4) {
                AppController.exitApp();
            }
        }
    }

    static {
        Static.regClass(5);
        MainMenuScreen.cinitclone();
    }

    public static void cinitclone() {
        Trace.log("");
    }

    public static void clears() {
    }
}

package activation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import activation.org.pook.AppController;
import lib.Display;
import lib.Form;
import lib.MIDlet;

/**
 * The MIDlet of the activation app. It opens on the icon main menu (mainPanel) when the copy is
 * activated, else on a notice (formScreen) offering the online activation; the junk-file cleaner's
 * screen (otherScreen) offers it too.
 * Settings (JAD property, else system property): "Activation-URL", the licence server's address;
 * "Junk-Folders", the cleaner's folders (file URLs ending in "/", separated by ";").
 */
public class network extends MIDlet implements CommandListener {

    public Display display;
    // name of the licence record store (ActivationThread re-creates it under this name)
    String url = "licence";
    RecordStore store;
    MainMenuScreen mainPanel;
    Displayable mainScreen;
    Form formScreen;
    Displayable otherScreen;
    MessageBox messageBox;
    CleanerHost cleaner;

    String aboutTitle = "About";
    String backLabel = "Back";
    String visitLabel = "Visit site";
    String doneText = "The application is activated. Thank you!";
    String failText = "The activation was refused.";
    String errorText = "The application can't be closed.";
    String errorMessage = "This phone can't open the page.";

    Command activateCommand = new Command("Activate", Command.SCREEN, 1);
    Command continueCommand = new Command("Continue", Command.SCREEN, 2);
    Command cleanCommand = new Command("Clean junk files", Command.SCREEN, 2);
    Command aboutCommand = new Command("About", Command.SCREEN, 3);
    Command exitCommand = new Command("Exit", Command.EXIT, 4);

    public network() {
        display = Display.getDisplay(this);
        // Set before startApp, so AppController can reach the display from its first use.
        AppController.midlet = this;
    }

    public void startApp() {
        // startApp also runs on resume after pauseApp; the screens are built only on the first
        // call.
        if (mainPanel != null) {
            return;
        }
        messageBox = new MessageBox(this);
        mainPanel = new MainMenuScreen();
        mainScreen = mainPanel;
        // the commands need the soft keys (a full-screen canvas gets them as keys); bounds of
        // height 0 make IconMenu lay the icons out again in the smaller screen left, as measured
        // by MainPanel.sizeChanged
        mainPanel.setFullScreenMode(false);
        mainPanel.background.setBounds(0, 45, MainCanvas.screenWidth, 0);
        mainPanel.backCommand = new Command(backLabel, Command.BACK, 1);
        mainPanel.addCommand(cleanCommand);
        mainPanel.addCommand(activateCommand);
        mainPanel.addCommand(aboutCommand);
        mainPanel.setCommandListener(this);

        formScreen = new Form("Activation");
        formScreen.append("This copy is not activated.");
        formScreen.addCommand(activateCommand);
        formScreen.addCommand(continueCommand);
        formScreen.addCommand(exitCommand);
        formScreen.setCommandListener(this);

        cleaner = new CleanerHost(this);
        // otherScreen marks the cleaner canvas, so commandAction can tell Activate there from the
        // others.
        otherScreen = cleaner.canvas;
        cleaner.canvas.addCommand(activateCommand);

        // An unlicensed copy opens on the notice, and mainPanel gets Back, which leads to it.
        if (licensed()) {
            display.setCurrent(mainPanel);
        } else {
            mainPanel.addCommand(mainPanel.backCommand);
            display.setCurrent(formScreen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /** A setting: the JAD property, else the system property of that name. */
    String setting(String name) {
        String value = getAppProperty(name);
        return value != null ? value : System.getProperty(name);
    }

    /** True when the licence record store holds the activation value "1000". */
    boolean licensed() {
        try {
            RecordStore rs = lib.RecordStore.cpenRecordStore(url, false);
            try {
                // Record ids start at 1, so this checks the first record only; an empty or missing
                // store, or any error, counts as not licensed.
                return rs.getNumRecords() > 0 && "1000".equals(new String(rs.getRecord(1)));
            } finally {
                // The store is closed even when the read fails.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes the licence value into the (re-created) licence store and closes it. */
    void storeValue(String value) throws RecordStoreException {
        // store must already be open; it is closed after this one write, so another call needs it
        // opened again.
        byte[] data = value.getBytes();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == activateCommand) {
            // Mode 2 from the notice, 3 from the cleaner screen, 1 from the main menu.
            int mode = d == formScreen ? 2 : d == otherScreen ? 3 : 1;
            // The address is null when neither the JAD nor the system property sets it.
            new ActivationScreen(this, setting("Activation-URL"), mode).startActivation();
        } else if (c == continueCommand) {
            display.setCurrent(mainPanel);
        } else if (c == mainPanel.backCommand) {
            // mainPanel.backCommand is only added when unlicensed, so this branch runs only then.
            display.setCurrent(formScreen);
        } else if (c == aboutCommand) {
            display.setCurrent(new AboutForm(this));
        } else if (c == cleanCommand) {
            cleaner.show();
        } else if (c == exitCommand) {
            AppController.exitApp();
        }
    }
}

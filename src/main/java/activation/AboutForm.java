package activation;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import lib.Form;

public final class AboutForm extends Form implements CommandListener {

    private Command backCommand;
    private Command updateCommand;
    private Command visitCommand;
    private StringItem linkItem;
    private Image logo = null;
    private network network;

    public AboutForm(network network) {
        super(network.aboutTitle);
        this.network = network;
        this.backCommand = new Command(network.backLabel, Command.BACK, 1);
        this.updateCommand = new Command("Check for new version", Command.SCREEN, 2);
        this.visitCommand = new Command(network.visitLabel, Command.SCREEN, 3);
        try {
            // If loading fails, logo stays null and the ImageItem below gets a null image, so the
            // rest of the form is still built.
            logo = Image.createImage("/ball601.png");
        } catch (Exception e) {
            System.out.println("Ouch.., ErrorForm Create Image Error...");
        }
        this.append(new ImageItem(null, logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        this.append("\n");
        this.append("NetworkAcc - Mobile Network Accelerator" + "\n");
        this.append("");
        this.append("Copyright 2007-2009" + "\n");
        this.append("Handset Apps Inc" + "\n");
        linkItem = new StringItem("Home:", "Http://www.handsetapps.example", Item.HYPERLINK);
        this.append(linkItem);
        // The field is reused, so only this second item stays referenced, but both items are
        // already appended to the form.
        linkItem = new StringItem("Mobile:", "Http://wap.handsetapps.example", Item.HYPERLINK);
        this.append(linkItem);
        this.addCommand(this.backCommand);
        this.addCommand(this.updateCommand);
        this.addCommand(this.visitCommand);
        // commandAction tells commands apart by reference, so it depends on these exact instances
        // being kept in the fields.
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            network.display.setCurrent(network.mainScreen);
        } else if (c == this.visitCommand) {
            try {
                network.platformRequest("http://wap.handsetapps.example");
            } catch (ConnectionNotFoundException ce) {
                // A failed request is not passed on: mode is set to 1 before show is called with
                // the shared error text.
                network.messageBox.mode = 1;
                network.messageBox.show(network.errorMessage);
            }
        } else if (c == this.updateCommand) {
            try {
                network.platformRequest("http://wap.handsetapps.example/update_networkacc.php");
            } catch (ConnectionNotFoundException ce) {
                network.messageBox.mode = 1;
                network.messageBox.show(network.errorMessage);
            }
        }
    }
}

package cn.uc.platform;

/**
 * A command of the browser: soft key, menu entry or native command. The id tells the handlers
 * which action it stands for; arg carries the data of a command built from a page (a URL or script).
 */
public class ActionCommand extends javax.microedition.lcdui.Command {
    public short id;
    public String arg;

    public ActionCommand(String label, short id) {
        // Plain commands are SCREEN commands of priority 1; arg stays null.
        this(label, id, javax.microedition.lcdui.Command.SCREEN, 1);
    }

    public ActionCommand(String label, short id, int type, int priority) {
        super(label, type, priority);
        this.id = id;
    }

    public ActionCommand(String label, short id, String arg) {
        this(label, id);
        this.arg = arg;
    }
}

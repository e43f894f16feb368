package cn.uc.platform;

import javax.microedition.lcdui.Command;

/**
 * A native list screen that remembers its type and its default command: the first command added,
 * which the select action of a list that is not MULTIPLE stands for.
 */
public class ListScreen extends lib.List {
    public int listType;
    public Command defaultCommand;

    public ListScreen(String title, int listType) {
        super(title, listType);
        this.listType = listType;
    }

    public void addCommand(Command cmd) {
        // Only the first command added becomes the default; later ones never replace it.
        if (defaultCommand == null) {
            defaultCommand = cmd;
        }
        super.addCommand(cmd);
    }
}

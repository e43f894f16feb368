/*
 * Reads the junk folders from the "Junk-Folders" setting, split on ";", into GarbageClear, and
 * builds the canvas with Clean and Back commands. The state lives in static fields that
 * CleanerCanvas reads: clean() resets the counters, sets CLEANING, repaints and starts run() on a
 * new thread. run() waits for a DirCleaner, then sets DONE and repaints.
 */
package activation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import activation.cn.zqk.ui.CleanerCanvas;
import activation.cn.zqk.ui.CleanerState;
import activation.cn.zqk.ui.GarbageClear;

/**
 * Runs the junk-file cleaner: takes the folders from the setting "Junk-Folders" (file URLs
 * separated by ";"), runs a DirCleaner over them and shows the results on a CleanerCanvas.
 */
public final class CleanerHost implements CommandListener, Runnable {

    private network midlet;
    CleanerCanvas canvas;
    private Command cleanCommand;
    private Command backCommand;

    CleanerHost(network midlet) {
        this.midlet = midlet;
        String[] dirs = StringUtil.splitByString(midlet.setting("Junk-Folders"), ";");
        // When splitByString returns null, GarbageClear keeps its earlier folders, which are empty
        // after cinitclone.
        if (dirs != null) {
            GarbageClear.dirs = dirs;
            GarbageClear.dirCount = dirs.length;
        }
        canvas = new CleanerCanvas();
        cleanCommand = new Command("Clean", Command.SCREEN, 1);
        backCommand = new Command(midlet.backLabel, Command.BACK, 2);
        canvas.addCommand(cleanCommand);
        canvas.addCommand(backCommand);
        canvas.setCommandListener(this);
    }

    void show() {
        midlet.display.setCurrent(canvas);
    }

    void clean() {
        // A second Clean press during a run returns here, so no second thread starts.
        if (CleanerState.state == CleanerState.CLEANING) {
            return;
        }
        // The totals are zeroed before each run, so the canvas shows only this run's counts.
        GarbageClear.fileCount = 0L;
        GarbageClear.savefilesize = 0L;
        CleanerState.state = CleanerState.CLEANING;
        canvas.repaint();
        new Thread(this).start();
    }

    public void run() {
        DirCleaner cleaner = new DirCleaner(this);
        cleaner.start();
        try {
            // join blocks only this helper thread until the DirCleaner ends; an interrupt just
            // ends the wait, and DONE is still set.
            cleaner.join();
        } catch (InterruptedException e) {
        }
        CleanerState.state = CleanerState.DONE;
        canvas.repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cleanCommand) {
            clean();
        } else if (c == backCommand) {
            midlet.display.setCurrent(midlet.mainPanel);
        } else {
            // Other commands go to the MIDlet's handler, such as the Activate command that network
            // adds to this canvas.
            midlet.commandAction(c, d);
        }
    }
}

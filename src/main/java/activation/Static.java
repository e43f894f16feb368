/*
 * Maps integer indices 0 to 21 to classes of the application. Each class's static initializer
 * calls regClass with its index. The two switch methods then run that class's cinitclone or clears
 * by the same index. The constructor hands the shared index vector to the Stack superclass.
 */
package activation;

import activation.cn.zqk.ui.CleanerCanvas;
import activation.cn.zqk.ui.CleanerState;
import activation.cn.zqk.ui.GarbageClear;
import activation.org.pook.AppController;
import activation.org.pook.Resources;

import java.util.Vector;

import lib.Stack;

public final class Static extends Stack{
	/**
	 * Shared by all instances. It grows by one boxed index per regClass call, and duplicates are
	 * kept.
	 */
	private static Vector clones = new Vector();

	public Static(){
		super(clones);
	}

	public static void regClass(int clone){
		clones.addElement(new Integer(clone));
	}

	/**
	 * An index outside 0 to 21 does nothing. This mapping must match the one in clears so that one
	 * index always reaches the same class.
	 */
	public final void cinitclones(int clone){
		switch(clone){
		case 0:
			PanelCanvas.cinitclone();
			return;
		case 1:
			MainCanvas.cinitclone();
			return;
		case 2:
			FileManager.cinitclone();
			return;
		case 3:
			DateStamp.cinitclone();
			return;
		case 4:
			StringUtil.cinitclone();
			return;
		case 5:
			MainMenuScreen.cinitclone();
			return;
		case 6:
			IconMenu.cinitclone();
			return;
		case 7:
			MenuPanel.cinitclone();
			return;
		case 8:
			CleanerCanvas.cinitclone();
			return;
		case 9:
			CleanerState.cinitclone();
			return;
		case 10:
			GarbageClear.cinitclone();
			return;
		case 11:
			Globals.cinitclone();
			return;
		case 12:
			Settings.cinitclone();
			return;
		case 13:
			AppState.cinitclone();
			return;
		case 14:
			BookFile.cinitclone();
			return;
		case 15:
			Layout.cinitclone();
			return;
		case 16:
			Labels.cinitclone();
			return;
		case 17:
			AppController.cinitclone();
			return;
		case 18:
			Resources.cinitclone();
			return;
		case 19:
			Timing.cinitclone();
			return;
		case 20:
			Utils.cinitclone();
			return;
		case 21:
			Trace.cinitclone();
			return;
		}
	}

	/**
	 * Same index-to-class mapping as cinitclones, calling each class's clears instead. For
	 * example, index 0 reaches PanelCanvas.clears, which is empty.
	 */
	public final void clears(int clone){
		switch(clone){
		case 0:
			PanelCanvas.clears();
			return;
		case 1:
			MainCanvas.clears();
			return;
		case 2:
			FileManager.clears();
			return;
		case 3:
			DateStamp.clears();
			return;
		case 4:
			StringUtil.clears();
			return;
		case 5:
			MainMenuScreen.clears();
			return;
		case 6:
			IconMenu.clears();
			return;
		case 7:
			MenuPanel.clears();
			return;
		case 8:
			CleanerCanvas.clears();
			return;
		case 9:
			CleanerState.clears();
			return;
		case 10:
			GarbageClear.clears();
			return;
		case 11:
			Globals.clears();
			return;
		case 12:
			Settings.clears();
			return;
		case 13:
			AppState.clears();
			return;
		case 14:
			BookFile.clears();
			return;
		case 15:
			Layout.clears();
			return;
		case 16:
			Labels.clears();
			return;
		case 17:
			AppController.clears();
			return;
		case 18:
			Resources.clears();
			return;
		case 19:
			Timing.clears();
			return;
		case 20:
			Utils.clears();
			return;
		case 21:
			Trace.clears();
			return;
		}
	}
}

package cn.uc.engine.page;

import cn.uc.application.app.TreeNode;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.application.input.UiTimer;
import cn.uc.html.Document;
import cn.uc.platform.ActionCommand;

/**
 * Base of the local pages (file browser, download manager): the main screen, the window that shows
 * the page, the path shown, the two soft keys and the page's popup menu.
 */
public abstract class BasePage {
	public AppContext view;

	public ItemPainter pageView;

	public String currentPath;

	public ActionCommand leftCommand;

	public ActionCommand rightCommand;

	public UiTimer menu;

	public int savedFocus;

	/**
	 * Only the screen and window are set here; the path, soft keys and menu are left to the
	 * subclass.
	 */
	public BasePage(AppContext view, ItemPainter pageView) {
		this.view = view;
		this.pageView = pageView;
	}

	/** Key event of the page. */
	public abstract void onKeyEvent(int keyCode, int[] state);

	/** Menu action chosen from the page's popup menu. */
	public abstract void handleAction(byte action);

	/** Soft key pressed. */
	public abstract void onCommand(ActionCommand cmd);

	/** Rebuilds the page into the given document. */
	public abstract void reload(Document doc);
}

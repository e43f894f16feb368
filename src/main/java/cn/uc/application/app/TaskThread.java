/*
 * Runs one background job per thread, chosen by the integer id given to the constructor. target
 * carries the object or argument that job needs and is cast to the type that id expects, so a
 * mismatched target throws ClassCastException inside the new thread. Ids without a case, such as
 * 16, end the thread without doing anything.
 */
package cn.uc.application.app;

public final class TaskThread extends Thread {
	private Object target = null;

	private int taskId = 0;

	public TaskThread(int id, Object target) {
		this.taskId = id;
		this.target = target;
	}

	public final void run() {
		switch (taskId) {
		case 0:
			cn.uc.engine.render.RenderHandler.processEvents();
			break;
		case 1:
			cn.uc.engine.render.RenderHandler.runSubRequests();
			break;
		case 2:
			cn.uc.engine.render.RenderHandler.render((cn.uc.html.Document) target);
			break;
		case 3:
			((FileTaskPage) target).yieldRefresh();
			break;
		case 4:
			((FileTaskPage) target).fileRenameCallBack();
			break;
		case 5:
			((FileBrowser) target).onPasteDone();
			break;
		case 6:
			((FileBrowser) target).applyRename();
			break;
		case 7:
			((FileBrowser) target).onDeleteRequested();
			break;
		case 8:
			cn.uc.engine.render.RenderHandler.flushUpdates();
			break;
		case 9:
			cn.uc.application.input.AppContext.initInBackground();
			break;
		case 10:
			cn.uc.application.input.AppContext.saveInBackground();
			break;
		case 11:
			((cn.uc.application.input.AppContext) target).handlePendingRequest();
			break;
		case 12:
			// Priority 3 is below Thread.NORM_PRIORITY (5), so loading the main window's document
			// yields to other threads.
			setPriority(3);
			((cn.uc.application.input.AppContext) target)
					.loadDocument(((cn.uc.application.input.AppContext) target)
							.mainWindow().getDocument());
			break;
		case 13:
			cn.uc.application.input.AppContext.loadInBackground();
			break;
		case 14:
			((CameraCanvas) target).startCamera();
			break;
		case 15:
			((CameraCanvas) target).takeSnapshot();
			break;
		case 19:
			cn.uc.engine.codec.CodecHandler.getInstance().processQueue();
			break;
		case 20: {
			// The array holds, in order, the FileBrowser, the Document and the String passed to
			// listDirectory.
			Object[] args = ((Object[]) target);
			((FileBrowser) args[0]).listDirectory((cn.uc.html.Document) args[1],
					(String) args[2]);
			break;
		}
		case 21: {
			// The only starter (NaviManager.renderItem) passes the serialized lp_navi page, which
			// NaviManager.saveNavi stores in record NAV.
			byte[] page = (byte[]) target;
			cn.uc.application.input.AppContext.getInstance().getNaviManager().saveNavi(page);
			break;
		}
		case 22: {
			cn.uc.application.data.NaviManager.clearCache();
			break;
		}
		case 24:
			cn.uc.application.input.TextEditor.getInstance().runCursorLoop();
			break;
		}
	}
}

package cn.uc.application.app;

import java.util.TimerTask;

/**
 * Timer task that calls one method on its target, picked by the action code passed in; unknown
 * codes do nothing. Every Throwable is swallowed, so a failing action never escapes run() into the
 * Timer thread.
 */
public final class TimerAction extends TimerTask {
	private Object target = null;
	private byte action = ACT_EXEC;
	
	private final static byte ACT_EXEC = 0x00;
	private final static byte ACT_SHOWHINTDIA = 0x01;
	private final static byte ACT_TTSDC = 0x02;
	
	public TimerAction(int action, Object target) {
		this.action = (byte) action;
		this.target = target;
	}

	final public void run() {
		try {switch (action) {
		case ACT_EXEC:
			((cn.uc.engine.render.RenderHandler) target).execute();
			break;
		case ACT_SHOWHINTDIA:
			((cn.uc.application.input.AppContext) target).showHintDialog();
			break;
		case ACT_TTSDC:
			((cn.uc.platform.PlatformHandler) target).onTtsTimer();
		}}catch (Throwable t) {
		}
	}
}

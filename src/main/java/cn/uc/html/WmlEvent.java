package cn.uc.html;

/** A WML card event (ontimer, onenterforward, onenterbackward, onpick) and its task. */
public final class WmlEvent {
	/** Event name, such as "ontimer". */
	public String type;
	/** Form group of the event's task (go/prev/refresh), 0 while none. */
	public int targetId = 0;
	/** 1 when the task is a refresh. */
	public int state = 0;

	public WmlEvent(String type) {
		this.type = type;
	}
}

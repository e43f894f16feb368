package cn.uc.application.input;

import cn.uc.engine.page.BasePage;
import cn.uc.engine.render.RenderHandler;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.GraphicsContext;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Static;

/**
 * A window of the browser: one page view (its Document) with its two soft keys, its popup menu
 * and dialog. The static part builds and paints the browser's own controls (item types 49-62)
 * inside pages.
 */
public final class ItemPainter {
  /** Field descriptor of a control's node: one int, the index of its data in Document.events. */
  public static byte[] slotAttr;

  final AppContext context;
  /** Kind of window: 10-11 quick links, 12 broadcast, 13 share, 14 window list. */
  public byte type;
  public int mode;
  /** Load state of the page; 0 when a reload starts. */
  public int state;
  public Document document;
  /** Documents kept by this window (history of its pages). */
  public Vector pages = new Vector();
  /** Loader of this window's page. */
  public RenderHandler loader;
  /** The local page shown in this window (file browser, downloads), if any. */
  public BasePage view;
  /** The popup menu open on this window, if any; the menu clears it when it closes. */
  public Object currentTask;
  public ActionCommand leftSoftKey;
  public ActionCommand rightSoftKey;
  /** Popup menu of the left soft key and dialog of the right soft key. */
  public UiTimer menuBox;
  public UiTimer dialogBox;
  /** The window this one was opened from (a chooser writes its result into the owner's field). */
  public ItemPainter owner;

  static {
    Static.regClass(21);
    cinitclone();
  }

  public ItemPainter(AppContext context, byte type) {
    this.context = context;
    this.type = type;
  }

  /**
   * Appends a control node of the given item type and size to the page being built; data is kept
   * in doc.events, at the index the node holds under slotAttr.
   */
  public static void addControl(Document doc, int type, int w, int h, Object data) {
    int[] offset = new int[1];
    byte[] node = doc.allocNode(4, offset);
    node[0] = (byte) type;
    LayoutNode.setPacked(node, 5, w, h);
    // high 0: the whole int is the index.
    LayoutNode.setPacked(node, offset[0], 0, doc.events.size());
    doc.events.addElement(data);
    doc.appendNode(node);
  }

  public static void addSearchButton(Document doc) {
    throw new RuntimeException("not written yet");
  }

  /** Prepares a page that is being built for the browser's own controls. */
  public static void prepare(Document doc) {
    throw new RuntimeException("not written yet");
  }

  public static void paintItem(GraphicsContext g, byte[] data) {
    throw new RuntimeException("not written yet");
  }

  public static void paintElement(GraphicsContext g, byte[] data, Document doc) {
    throw new RuntimeException("not written yet");
  }

  public static void showMenu(Vector items, int type) {
    throw new RuntimeException("not written yet");
  }

  public static void showNotice(String title, Image icon, int kind, int state) {
    throw new RuntimeException("not written yet");
  }

  public static void stopNotice() {
    throw new RuntimeException("not written yet");
  }

  /** Screen position of a page position, for the view rectangle {x, y, w, h}. */
  public static int[] hitTest(int[] viewport, Document doc, int x, int y) {
    throw new RuntimeException("not written yet");
  }

  public final Document getDocument() {
    return document;
  }

  public final void setDocument(Document doc) {
    this.document = doc;
  }

  /** Sets the value of the focused input field of this window's page. */
  public final void setValue(String value) {
    document.setFocusChars(value.toCharArray());
  }

  public final ActionCommand getLeftSoftKey() {
    return leftSoftKey;
  }

  public final ActionCommand getRightSoftKey() {
    return rightSoftKey;
  }

  public final void setSoftKeys(ActionCommand left, ActionCommand right) {
    this.leftSoftKey = left;
    this.rightSoftKey = right;
  }

  /** Id of the left soft key's command. */
  public final byte leftSoftAction() {
    return leftSoftKey == null ? -1 : (byte) leftSoftKey.id;
  }

  /** Id of the right soft key's command. */
  public final byte rightSoftAction() {
    return rightSoftKey == null ? -1 : (byte) rightSoftKey.id;
  }

  /** The view rectangle of this window's page: {x, y, width, height}. */
  public final int[] getViewport() {
    throw new RuntimeException("not written yet");
  }

  public final void repaint() {
    context.repaint();
  }

  public final void serviceRepaints() {
    context.serviceRepaints();
  }

  /** Takes this window off the screen's window list; the one below it becomes current. */
  public final void close() {
    context.windows.removeElement(this);
    if (context.currentIndex >= context.windows.size()) {
      context.currentIndex = context.windows.size() - 1;
    }
    context.repaintAll();
  }

  public final void goBack(byte target) {
    throw new RuntimeException("not written yet");
  }

  public final void setState(int state) {
    this.state = state;
  }

  /** True while this window's page is being loaded. */
  public final boolean isBusy() {
    return loader != null && loader.isActive();
  }

  public final boolean isLocked() {
    throw new RuntimeException("not written yet");
  }

  public final boolean canForward() {
    throw new RuntimeException("not written yet");
  }

  public final int zoomStep(int dir) {
    throw new RuntimeException("not written yet");
  }

  public final boolean isToolbarVisible() {
    throw new RuntimeException("not written yet");
  }

  public final void handleKey(int key, int type, Object data) {
    throw new RuntimeException("not written yet");
  }

  public final void handleKey(int key, int[] keyCodes) {
    throw new RuntimeException("not written yet");
  }

  public final void handlePointer(int x, int y, int type, Document doc) {
    throw new RuntimeException("not written yet");
  }

  public final void handleToolbarPointer(int x, int y, int type) {
    throw new RuntimeException("not written yet");
  }

  public final void invokeCommand(int index) {
    throw new RuntimeException("not written yet");
  }

  public final void performCommand(int index, int[] state) {
    throw new RuntimeException("not written yet");
  }

  /** Runs the command of a soft key on this window's page. */
  public final void dispatch(ActionCommand cmd) {
    throw new RuntimeException("not written yet");
  }

  /** Opens a popup menu over the page at x, y (-1: the default place). */
  public final void showMenu(Document doc, int x, int y, UiTimer menu) {
    throw new RuntimeException("not written yet");
  }

  public final void openPanel(int panel) {
    throw new RuntimeException("not written yet");
  }

  public final boolean showConfirm(byte mode, byte id, Object data) {
    throw new RuntimeException("not written yet");
  }

  /** Shows the lines as one message. */
  public final void showMessages(String[] lines) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) {
        text.append(' ');
      }
      text.append(lines[i]);
    }
    context.showMessage(text.toString());
  }

  public static void cinitclone() {
    slotAttr = new byte[] { 4 };
  }

  public static void clears() {
    slotAttr = null;
  }
}

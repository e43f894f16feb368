package cn.uc.application.input;

import cn.uc.application.app.AppHandler;
import cn.uc.application.app.AppResources;
import cn.uc.application.app.FileBrowser;
import cn.uc.application.app.FileTaskPage;
import cn.uc.application.app.QuickLinkStore;
import cn.uc.application.app.StringTable;
import cn.uc.engine.page.BasePage;
import cn.uc.engine.render.RenderHandler;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.GraphicsContext;
import cn.uc.storage.StorageState;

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
  /** The mode and id of the action asked by showConfirm, and whether the user confirmed it. */
  private int confirmMode;
  private byte confirmId;
  private boolean confirmed;
  /** Last pointer y and whether the pointer has dragged the page since it was pressed. */
  private int pointerY;
  private boolean dragged;
  /** Types of the items that take the focus (Document.findFocus uses the same mask). */
  static final long FOCUS_MASK = 0xFBF60000310262F0L;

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
    // reset() renews the content but keeps the focus and scroll place of the page before.
    doc.focusNode = doc.lastFocus = null;
    doc.focusIndex = doc.lastFocusIndex = -1;
    doc.viewX = doc.scrollX = 0;
    doc.viewY = doc.scrollY = doc.savedScrollY = doc.blockScrollY = 0;
    AppContext.getInstance().repaintAll();
  }

  /** The box of a type-51 block: nothing in the tree gives it a look of its own, so its frame. */
  public static void paintItem(GraphicsContext g, byte[] data) {
    g.setColor(AppResources.valueTable[336]);
    g.drawBox(LayoutNode.getHigh12(data, 1), LayoutNode.getLow20(data, 1),
        LayoutNode.getHigh12(data, 5), LayoutNode.getLow20(data, 5), 0, false);
  }

  /** The data object a control node keeps in doc.events, or null. */
  static Object dataOf(Document doc, byte[] data) {
    int index = LayoutNode.findFieldOffset(data, slotAttr, 0);
    return doc == null || index < 0 || index >= doc.events.size() ? null : doc.events.elementAt(index);
  }

  /** Paints a control node (49-63) with the painter that its page keeps for it. */
  public static void paintElement(GraphicsContext g, byte[] data, Document doc) {
    Object obj = dataOf(doc, data);
    switch (data[0]) {
    case 49:
    case 50:
      paintWindowRow(g, data, doc, obj);
      break;
    case 53:
      QuickLinkStore.paintMenuItem(g, data, doc, obj);
      break;
    case 54:
      QuickLinkStore.getInstance().paintEntry(g, data, doc, obj);
      break;
    case 55:
      FileTaskPage.drawItem(g, doc, data, obj);
      break;
    case 56:
      // The painter of a section header restores a state it does not save.
      g.save();
      FileTaskPage.drawItem(g, doc, data, obj);
      break;
    case 57:
      FileBrowser.paintItem(g, doc, data, obj);
      break;
    case 60:
      AppContext.getInstance().getNaviManager().paintAd(g, doc, data, obj);
      break;
    }
  }

  /**
   * A row of the window list: 50 the window's label, highlighted for the current window and the
   * pressed row; 49 the mark that closes the window.
   */
  private static void paintWindowRow(GraphicsContext g, byte[] data, Document doc, Object obj) {
    int x = LayoutNode.getHigh12(data, 1);
    int y = LayoutNode.getLow20(data, 1);
    int w = LayoutNode.getHigh12(data, 5);
    int h = LayoutNode.getLow20(data, 5);
    int[] colors = AppResources.valueTable;
    AppContext ctx = AppContext.getInstance();
    if (data[0] == 49) {
      int s = Math.min(w, h) / 3;
      int cx = x + w / 2;
      int cy = y + h / 2;
      g.setColor(colors[33]);
      g.graphics.drawLine(cx - s, cy - s, cx + s, cy + s);
      g.graphics.drawLine(cx - s, cy + s, cx + s, cy - s);
      return;
    }
    Object[] row = (Object[]) obj;
    int index = ((Integer) row[0]).intValue();
    boolean current = index == ctx.currentIndex || index == UiView.getInstance().selectedIndex;
    if (current) {
      g.setColor(colors[29]);
      g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }
    g.setColor(current ? colors[32] : colors[33]);
    g.setFont(doc.encoding);
    g.drawText((String) row[1], x + 4, y, w - 8, h, 1, 2, "...", true, 0);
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
    // The view shows the page from (viewX, viewY), scaled in the blocked view.
    if (doc.isBlockedView()) {
      return new int[] { viewport[0] + doc.scale(x - doc.viewX), viewport[1] + doc.scale(y - doc.viewY) };
    }
    return new int[] { viewport[0] + x - doc.viewX, viewport[1] + y - doc.viewY };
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
    if (document == null) {
      return new int[] { 0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight };
    }
    return new int[] { document.offsetX, document.offsetY, document.viewWidth, document.viewHeight };
  }

  public final void repaint() {
    context.repaint();
  }

  public final void serviceRepaints() {
    context.serviceRepaints();
  }

  /** Takes this window off the screen's window list; the one below it becomes current. */
  public final void close() {
    int index = context.windows.indexOf(this);
    context.windows.removeElement(this);
    if (index >= 0 && index < context.currentIndex) {
      context.currentIndex--;
    }
    if (context.homeWindow == this) {
      context.homeWindow = null;
    }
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

  /** True for the browser's own windows (kinds 10-14), where the page commands do not apply. */
  public final boolean isLocked() {
    return type >= 10 && type <= 14;
  }

  /** True when this window has a page to go forward to (pages holds them). */
  public final boolean canForward() {
    return pages.size() > 0;
  }

  /**
   * The view one zoom step away: dir < 0 the overview of a page wider than the screen (1), dir
   * > 0 back to the normal view (0); -1 when there is no such step.
   */
  public final int zoomStep(int dir) {
    if (document == null || document.scale >= 256) {
      return -1;
    }
    boolean overview = !document.isNotFullView();
    if (dir < 0) {
      return overview ? -1 : 1;
    }
    return overview ? 0 : -1;
  }

  /** True while the toolbar band is taken off the page's view. */
  public final boolean isToolbarVisible() {
    return document != null && document.viewHeight < document.maxHeight;
  }

  /**
   * A key on this window: an open popup or dialog gets it first; soft keys go to the editor
   * while it is open, to the window list, to the local page, or run as commands; other keys go
   * to the local page or move on the page.
   */
  public final void handleKey(int key, int type, Object data) {
    UiTimer popup = openPopup();
    if (popup != null) {
      popup.handleKey(key);
      return;
    }
    if (key == -6 || key == -7) {
      ActionCommand cmd = key == -6 ? leftSoftKey : rightSoftKey;
      if (TextEditor.getInstance().isActive()) {
        TextEditor.getInstance().onSoftKey(cmd);
      } else if (this.type == 14) {
        if (key == -6) {
          activate(document.getFocusedBytes(), document);
        } else {
          UiView.getInstance().closeMenu();
        }
      } else if (view != null) {
        view.onCommand(cmd);
      } else {
        dispatch(cmd);
      }
      return;
    }
    if (view != null) {
      view.onKeyEvent(key, new int[] { type });
    } else {
      handleKey(key, new int[] { type });
    }
  }

  /** The popup menu or dialog open on this window, or null. */
  final UiTimer openPopup() {
    if (currentTask instanceof UiTimer && ((UiTimer) currentTask).active == 1) {
      return (UiTimer) currentTask;
    }
    return dialogBox != null && dialogBox.active == 1 ? dialogBox : null;
  }

  /** The page's own keys: up/down move the focus (or scroll), left/right scroll a page, select acts. */
  public final void handleKey(int key, int[] keyCodes) {
    Document doc = document;
    if (doc == null || doc.rootNode == null) {
      return;
    }
    int line = StorageState.fontHeight(doc.encoding) * 2;
    switch (key) {
    case 1:
    case 50:
      moveFocus(doc, -1, line);
      break;
    case 6:
    case 56:
      moveFocus(doc, 1, line);
      break;
    case 2:
    case 52:
      doc.testBit(0, -(doc.viewHeight - line));
      break;
    case 5:
    case 54:
      doc.testBit(0, doc.viewHeight - line);
      break;
    case 8:
    case 53:
      activate(doc.getFocusedBytes(), doc);
      break;
    default:
      return;
    }
    context.repaintAll();
  }

  /** Focus to the next focusable item in view in the direction, else scroll the page by step. */
  private static void moveFocus(Document doc, int dir, int step) {
    LayoutNode[] node = { doc.focusNode == null ? doc.rootNode : doc.focusNode };
    int[] index = { doc.focusNode == null ? -1 : doc.focusIndex };
    int[] view = { doc.viewX, doc.viewY, doc.viewWidth, doc.viewHeight };
    if (doc.nodeCache.findNext(doc.rootNode, FOCUS_MASK, view, node, index, dir) != null) {
      doc.focusNode = node[0];
      doc.focusIndex = index[0];
    } else {
      doc.testBit(0, dir * step);
    }
  }

  /** Acts on a page item: the window list's rows, links and the controls of the local pages. */
  private void activate(byte[] data, Document doc) {
    if (data == null) {
      return;
    }
    Object obj = dataOf(doc, data);
    switch (data[0]) {
    case 14:
      context.openUrl(doc.getLinkText());
      break;
    case 49:
      UiView.getInstance().closeMenu();
      ((ItemPainter) context.windows.elementAt(((Integer) obj).intValue())).close();
      break;
    case 50:
      context.currentIndex = ((Integer) ((Object[]) obj)[0]).intValue();
      UiView.getInstance().closeMenu();
      break;
    case 53:
      QuickLinkStore.fillMenuItem(doc, obj);
      break;
    case 54:
      QuickLinkStore.getInstance().onSelect(obj);
      break;
    case 60:
      context.getNaviManager().onWrite(doc, data, obj);
      break;
    }
    context.repaintAll();
  }

  /**
   * A pointer event (0 press, 1 drag, 2 release) at page position x, y of doc: a press focuses
   * the item under it, a drag scrolls, a release without a drag acts on the focused item.
   */
  public final void handlePointer(int x, int y, int type, Document doc) {
    UiTimer popup = openPopup();
    if (popup != null) {
      popup.handlePointer(x, y, type);
      return;
    }
    if (doc == null || doc.rootNode == null) {
      return;
    }
    if (type == 0) {
      pointerY = y;
      dragged = false;
      LayoutNode[] node = { doc.rootNode };
      int[] index = { -1 };
      if (doc.nodeCache.findNext(doc.rootNode, FOCUS_MASK, new int[] { x, y, 1, 1 }, node, index, 1) != null) {
        doc.focusNode = node[0];
        doc.focusIndex = index[0];
      }
    } else if (type == 1) {
      if (this.type != 14 && y != pointerY) {
        doc.testBit(0, pointerY - y);
        dragged = true;
      }
      pointerY = y;
    } else if (!dragged) {
      activate(doc.getFocusedBytes(), doc);
    }
    context.repaintAll();
  }

  /** A tap on the bottom bar: its left and right thirds are the soft keys, run on release. */
  public final void handleToolbarPointer(int x, int y, int type) {
    if (type != 2) {
      return;
    }
    int third = AppContext.screenWidth / 3;
    if (x < third) {
      context.dispatchKey(-6);
    } else if (x >= AppContext.screenWidth - third) {
      context.dispatchKey(-7);
    }
  }

  /** Runs the command of shortcut entry index (the numbered command list). */
  public final void invokeCommand(int index) {
    context.handleCommand((byte) AppHandler.commandType(index));
  }

  public final void performCommand(int index, int[] state) {
    invokeCommand(index);
  }

  /** Runs the command of a soft key on this window's page. */
  public final void dispatch(ActionCommand cmd) {
    if (cmd == null) {
      return;
    }
    if (cmd == context.cancelSoftKey) {
      UiTimer popup = openPopup();
      if (popup != null) {
        popup.close();
      } else if (menuBox != null && menuBox.active == 1) {
        menuBox.close();
      }
    } else if (type == 10 || type == 11) {
      if (cmd == context.backCommand) {
        close();
        return;
      }
      int result = QuickLinkStore.getInstance().applyEditForm(document, type - 10);
      if (result == 0) {
        QuickLinkStore.getInstance().save();
        close();
      } else {
        context.showMessage(StringTable.getString(result == -1 ? 295 : 299));
      }
    } else if (type == 12 && cmd.id <= -52 && cmd.id >= -55) {
      if (cmd.id == -54) {
        close();
      } else if (cmd.id == -55) {
        context.getNaviManager().showBcMessage(true);
      } else {
        context.openUrl(cmd.arg);
      }
    } else if (type == 13 && cmd == context.okCommand) {
      context.getNaviManager().submitShare();
    } else if (cmd == context.optionCommand && menuBox != null) {
      menuBox.open(this);
    } else if (cmd == context.backCommand) {
      if (isLocked() || this != context.mainWindow() && AppContext.backStack.size() == 0) {
        close();
      } else {
        context.handleCommand((byte) 8);
      }
    } else if (cmd.id >= 0) {
      context.handleCommand((byte) cmd.id);
    }
    context.repaintAll();
  }

  /** Opens a popup menu over the page at x, y (-1: the default place). */
  public final void showMenu(Document doc, int x, int y, UiTimer menu) {
    menu.originX = x;
    menu.originY = y;
    menu.open(this);
    currentTask = menu;
    context.repaintAll();
  }

  public final void openPanel(int panel) {
    throw new RuntimeException("not written yet");
  }

  /**
   * Asks to confirm the action id of a page menu of the given mode: true while the question is
   * open (the caller stops); the confirmed choice comes back through
   * AppContext.handleMenuCommand, which marks it, and the caller's second call returns false.
   */
  public final boolean showConfirm(byte mode, byte id, Object data) {
    if (confirmed && mode == confirmMode && id == confirmId) {
      confirmed = false;
      return false;
    }
    confirmed = false;
    confirmMode = mode;
    confirmId = id;
    dialogBox = new UiTimer(2, mode, context);
    dialogBox.addItem(StringTable.getString(145), id, null);
    dialogBox.addItem(StringTable.getString(146), (byte) -128, null);
    dialogBox.open(this);
    context.repaintAll();
    return true;
  }

  /** Marks the choice of the open confirmation as confirmed; true when it was one. */
  final boolean confirm(int mode, byte id) {
    if (dialogBox == null || mode != confirmMode || id != confirmId) {
      return false;
    }
    dialogBox = null;
    confirmed = true;
    return true;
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

package cn.uc.application.input;

import cn.uc.application.app.AppHandler;
import cn.uc.application.app.AppResources;
import cn.uc.application.app.FileBrowser;
import cn.uc.application.app.FileTaskPage;
import cn.uc.application.app.QuickLinkStore;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.WebClient;
import cn.uc.engine.codec.CodecTimer;
import cn.uc.engine.page.BasePage;
import cn.uc.engine.render.RenderHandler;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.GraphicsContext;
import cn.uc.storage.StorageState;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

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
  /** The window that was current when this one was put on the list. */
  public ItemPainter opener;
  /** The mode and id of the action asked by showConfirm, and whether the user confirmed it. */
  private int confirmMode;
  private byte confirmId;
  private boolean confirmed;
  /** The question of the open confirmation, drawn above its first choice while it is open. */
  public String question;
  cn.uc.application.app.TreeNode confirmChoice;
  /**
   * Last pointer y, whether this window's last press landed on an item (until a release acts on
   * it), and whether the pointer has dragged the page since it was pressed.
   */
  private int pointerY;
  private boolean pressedItem;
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
    // allocNode reports in offset[0] where the four-byte field it reserved lies; the data index is
    // written there.
    int[] offset = new int[1];
    byte[] node = doc.allocNode(4, offset);
    node[0] = (byte) type;
    LayoutNode.setPacked(node, 5, w, h);
    // high 0: the whole int is the index.
    LayoutNode.setPacked(node, offset[0], 0, doc.events.size());
    // The index was taken from size() before this add, so it names exactly this element.
    doc.events.addElement(data);
    doc.appendNode(node);
  }

  /** Appends the button of the start page's search widget (63), which runs the search. */
  public static void addSearchButton(Document doc) {
    String label = StringTable.getString(600);
    // The label's size plus 8 each way, 4 px on every side. A label 40 px wide in a 12 px font
    // gives a 48 x 20 button.
    addControl(doc, 63, StorageState.stringWidth(doc.font, label) + 8, StorageState.fontHeight(doc.font) + 8, label);
  }

  /** Prepares a page that is being built for the browser's own controls. */
  public static void prepare(Document doc) {
    // reset() renews the content but keeps the focus and scroll place of the page before.
    doc.clear();
    if (AppResources.autoFitMode == 0 && doc.attributes != null) {
      // A web page not fitted to the screen is laid out twice as wide (zoom and overview).
      doc.setPageWidth(doc.viewWidth * 2);
    }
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
    // Only the controls (49-63) hold the index; the page's own records (links, fields) do not.
    int index = data[0] < 49 ? -1 : LayoutNode.findFieldOffset(data, slotAttr, 0);
    // Null for a null page, for a node that has no index (-1), and for an index past the end of
    // events.
    return doc == null || index < 0 || index >= doc.events.size() ? null : doc.events.elementAt(index);
  }

  /** Paints a control node (49-63) with the painter that its page keeps for it. */
  public static void paintElement(GraphicsContext g, byte[] data, Document doc) {
    Object controlData = dataOf(doc, data);
    // Types with no case here paint nothing.
    switch (data[0]) {
    case 49:
    case 50:
      paintWindowRow(g, data, doc, controlData);
      break;
    case 53:
      QuickLinkStore.paintPickRow(g, data, doc, controlData);
      break;
    case 54:
      QuickLinkStore.getInstance().paintEntry(g, data, doc, controlData);
      break;
    case 55:
      FileTaskPage.drawItem(g, doc, data, controlData);
      break;
    case 56:
      FileTaskPage.drawItem(g, doc, data, controlData);
      break;
    case 57:
      FileBrowser.paintItem(g, doc, data, controlData);
      break;
    case 60:
      AppContext.getInstance().getNaviManager().paintAd(g, doc, data, controlData);
      break;
    case 52:
      paintBox(g, data, doc, null, StringTable.getString(601));
      break;
    case 61:
      // The placeholder string is shown while no words have been typed.
      paintBox(g, data, doc, AppContext.getInstance().getNaviManager().currentImage(),
          searchWords.length() > 0 ? searchWords : StringTable.getString(602));
      break;
    case 59: {
      // The pager's data is shown as "pager[0]/pager[1]", the same pair that activate steps
      // through.
      Object[] pager = (Object[]) controlData;
      paintLabel(g, data, doc, "\u2039 " + pager[0] + "/" + pager[1] + " \u203a", false);
      break;
    }
    case 62: {
      Object[] group = (Object[]) controlData;
      // The fold header's data: the parent node, the child index of its block, and its label.
      paintLabel(g, data, doc, (isOpen(group) ? "- " : "+ ") + group[2], true);
      break;
    }
    case 63:
      paintLabel(g, data, doc, (String) controlData, true);
      break;
    }
  }

  /** The words typed into the start page's search box. */
  static String searchWords = "";

  /** An input box of the start page (52 URL, 61 search with its engine's icon): frame, icon, text. */
  private static void paintBox(GraphicsContext g, byte[] data, Document doc, Image icon, String text) {
    int x = LayoutNode.getHigh12(data, 1);
    int y = LayoutNode.getLow20(data, 1);
    int w = LayoutNode.getHigh12(data, 5);
    int h = LayoutNode.getLow20(data, 5);
    g.setColor(0xFFFFFF);
    g.fillRect(x, y, w, h);
    g.setColor(AppResources.valueTable[336]);
    g.drawBox(x, y, w, h, 0, false);
    int left = x + 3;
    if (icon != null) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT. The icon is centred in height: with h 24 and a
      // 16 px icon it sits at y + 4.
      g.drawImage(icon, left, y + (h - icon.getHeight()) / 2, 20);
      left += icon.getWidth() + 2;
    }
    g.setColor(AppResources.valueTable[245]);
    g.setFont(doc.font);
    // The width runs to 3 px inside the right edge. For x 10, w 100 and left 13, the text gets 94
    // px.
    g.drawText(text, left, y, x + w - 3 - left, h, 1, 2, "...", true, 0);
  }

  /** A label in a bar: a button or a fold header (filled) or the pager (plain). */
  private static void paintLabel(GraphicsContext g, byte[] data, Document doc, String text, boolean filled) {
    int x = LayoutNode.getHigh12(data, 1);
    int y = LayoutNode.getLow20(data, 1);
    int w = LayoutNode.getHigh12(data, 5);
    int h = LayoutNode.getLow20(data, 5);
    if (filled) {
      g.setColor(AppResources.valueTable[29]);
      g.fillRect(x, y, w, h);
      g.setColor(AppResources.valueTable[336]);
      g.drawBox(x, y, w, h, 0, false);
    }
    g.setColor(AppResources.valueTable[filled ? 32 : 245]);
    g.setFont(doc.font);
    g.drawText(text, x + 2, y, w - 4, h, 2, 2, "...", true, 0);
  }

  /**
   * The fold group under a header (62): the spacing block after it, whose flag byte is 1 while
   * the group is folded (layout and paint skip it then).
   */
  private static byte[] groupOf(Object[] group) {
    LayoutNode parent = (LayoutNode) group[0];
    int index = ((Integer) group[1]).intValue();
    // The child index is checked against childCount; past it, there is no group and the result is
    // null.
    return index < parent.childCount ? Document.nodeBytesAt(parent, index) : null;
  }

  private static boolean isOpen(Object[] group) {
    byte[] block = groupOf(group);
    // The group is open only while the node is still a spacing block (25) and its flag reads 0.
    return block != null && block[0] == 25 && LayoutNode.findFieldOffset(block, Document.spacingKeyBytes, 1) == 0;
  }

  /** Folds or unfolds the group under a header and lays the page out again. */
  private static void toggleGroup(Document doc, Object[] group) {
    byte[] block = groupOf(group);
    if (block == null || block[0] != 25) {
      return;
    }
    // The flag byte follows the short of the spacing block's fields.
    block[9 + Document.readShort(block, 9) + 2 + 2] ^= 1;
    // XOR flips the flag between 0 and 1, so repeated taps alternate. The page is laid out again
    // at the same view place.
    doc.relayout(doc.viewX, doc.viewY);
  }

  /**
   * The native editor for a start-page box: its OK opens the typed address (52) or keeps the
   * search words (61); its other commands stay the editor's.
   */
  private void editBox(final byte box, String text) {
    final TextEditor editor = TextEditor.getInstance();
    // Up to 1024 characters; the URL constraint applies only to the address box.
    editor.showEditor(text, 1024, box == 52 ? TextField.URL : TextField.ANY);
    final CommandListener listener = new CommandListener() {
      public void commandAction(Command c, Displayable d) {
        // The editor's confirm command is its only OK command of the first priority.
        if (c.getCommandType() != Command.OK || c.getPriority() != 1) {
          editor.commandAction(c, d);
          return;
        }
        // Spaces typed around the address or the words are dropped.
        String value = ((TextBox) d).getString().trim();
        context.showMainScreen();
        if (box == 52) {
          context.openUrl(value);
        } else {
          searchWords = value;
        }
      }
    };
    // The text box becomes the current screen in the display's event queue; this runs after it.
    final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(WebClient.instance);
    display.callSerially(new Runnable() {
      public void run() {
        // If another screen became current in the meantime, the listener is not set on it.
        if (display.getCurrent() instanceof TextBox) {
          display.getCurrent().setCommandListener(listener);
        }
      }
    });
  }

  /** Opens the search engine's URL with the words of the search box. */
  private void search() {
    String engine = context.getNaviManager().currentTitle();
    // The missing engine is reported before the missing words.
    if (StorageState.isEmpty(engine) || searchWords.length() == 0) {
      context.showMessage(StringTable.getString(StorageState.isEmpty(engine) ? 603 : 602));
      return;
    }
    // The words are URL-encoded and appended directly to the engine's string.
    context.openUrl(engine + cn.uc.util.UrlUtil.encode(searchWords));
  }

  /**
   * A row of the window list: 50 the window's label, highlighted for the current window and the
   * pressed row; 49 the mark that closes the window.
   */
  private static void paintWindowRow(GraphicsContext g, byte[] data, Document doc, Object controlData) {
    int x = LayoutNode.getHigh12(data, 1);
    int y = LayoutNode.getLow20(data, 1);
    int w = LayoutNode.getHigh12(data, 5);
    int h = LayoutNode.getLow20(data, 5);
    int[] colors = AppResources.valueTable;
    AppContext context = AppContext.getInstance();
    if (data[0] == 49) {
      // For a 30 x 24 cell, arm is 8, so the cross spans 16 px around the centre.
      int arm = Math.min(w, h) / 3;
      int cx = x + w / 2;
      int cy = y + h / 2;
      g.setColor(colors[33]);
      g.graphics.drawLine(cx - arm, cy - arm, cx + arm, cy + arm);
      g.graphics.drawLine(cx - arm, cy + arm, cx + arm, cy - arm);
      return;
    }
    Object[] row = (Object[]) controlData;
    int index = ((Integer) row[0]).intValue();
    // The current window's row and the row UiView has selected get the same highlight.
    boolean current = index == context.currentIndex || index == UiView.getInstance().selectedIndex;
    if (current) {
      g.setColor(colors[29]);
      // The fill is inset 1 px on every side.
      g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }
    g.setColor(current ? colors[32] : colors[33]);
    g.setFont(doc.font);
    g.drawText((String) row[1], x + 4, y, w - 8, h, 1, 2, "...", true, 0);
  }

  /**
   * A chooser of the labels (Object[]{label, icon, int[]{1 for the preselected}}) over the current
   * window; the chosen index goes to AppContext.handleMenuCommand as mode -123 (the quick-link
   * slot list, type 16, is the only one).
   */
  public static void showMenu(Vector items, int type) {
    AppContext context = AppContext.getInstance();
    UiTimer menu = new UiTimer(items.size(), -123, context);
    for (int i = 0; i < items.size(); i++) {
      // The item id is the row index cast to byte, so it holds the index only for the first 128
      // rows.
      menu.addItem((String) ((Object[]) items.elementAt(i))[0], (byte) i, null);
    }
    ItemPainter w = context.currentWindow();
    // -1, -1 places the menu at its default position.
    w.showMenu(w.getDocument(), -1, -1, menu);
  }

  /**
   * The notice in the title bar (AppContext.paint): kind 0 a waiting message (its text in place of
   * the page title while state is 1), kind 1 the idle title (the application's name, drawn where a
   * page has no title); the icon at the bar's right end.
   */
  public static String noticeText;
  public static Image noticeIcon;
  public static int noticeKind;
  public static int noticeState;

  public static void showNotice(String title, Image icon, int kind, int state) {
    noticeText = title;
    noticeIcon = icon;
    noticeKind = kind;
    noticeState = state;
    AppContext.getInstance().repaintAll();
  }

  public static void stopNotice() {
    noticeText = null;
    noticeIcon = null;
    noticeKind = 0;
    noticeState = 0;
    AppContext.getInstance().repaintAll();
  }

  /** Screen position of a page position, for the view rectangle {x, y, w, h}. */
  public static int[] hitTest(int[] viewport, Document doc, int x, int y) {
    // The view shows the page from (viewX, viewY), scaled in the blocked view.
    if (doc.isBlockedView()) {
      // For example, with viewport x 0, viewX 100 and page x 150, the screen x is 50, before
      // scaling in the blocked view.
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

  /**
   * Shows doc as this window's next page: the page shown before goes on the back stack, and
   * there is no page to go forward to.
   */
  public final void showNext(Document doc) {
    // Showing the same page again pushes nothing and keeps the forward pages.
    if (document != null && document != doc) {
      AppContext.backStack.addElement(document);
      pages.removeAllElements();
    }
    setDocument(doc);
  }

  /** Sets the value of the focused input field of this window's page. */
  public final void setValue(String value) {
    // value must not be null; toCharArray would throw.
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
    // The id is cast to byte; -1 means there is no soft key.
    return leftSoftKey == null ? -1 : (byte) leftSoftKey.id;
  }

  /** Id of the right soft key's command. */
  public final byte rightSoftAction() {
    return rightSoftKey == null ? -1 : (byte) rightSoftKey.id;
  }

  /** The view rectangle of this window's page: {x, y, width, height}. */
  public final int[] getViewport() {
    if (document == null) {
      // With no page, the view is the whole content area below the title bar.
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

  /**
   * Takes this window off the screen's window list; the window it was opened over becomes current
   * (else the one below it).
   */
  public final void close() {
    // The position and whether this window is current are taken before removal, while indexOf
    // still finds it.
    int index = context.windows.indexOf(this);
    boolean current = index == context.currentIndex;
    context.windows.removeElement(this);
    // A window removed before the current one shifts the current index down by one, so it still
    // names the same window.
    if (index >= 0 && index < context.currentIndex) {
      context.currentIndex--;
    }
    if (context.homeWindow == this) {
      context.homeWindow = null;
    }
    // Removing the last window leaves currentIndex at -1 once the list is empty.
    if (context.currentIndex >= context.windows.size()) {
      context.currentIndex = context.windows.size() - 1;
    }
    // Looked up after removal, so back is a position in the shortened list. It is -1 when the
    // owner or opener is gone.
    int back = context.windows.indexOf(owner != null ? owner : opener);
    if (current && back >= 0) {
      context.currentIndex = back;
    }
    context.repaintAll();
  }

  /**
   * Back from a page put in place of this window's page: a local page builds its own page again
   * (the file manager lists its folder), any other window goes one page back.
   */
  public final void goBack(byte target) {
    if (view != null) {
      view.reload(null);
    } else {
      // This is the same command that dispatch runs for Back on an ordinary page.
      context.handleCommand((byte) 8);
    }
    context.repaintAll();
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
    // An open popup takes every key, soft keys included.
    UiTimer popup = openPopup();
    if (popup != null) {
      popup.handleKey(key);
      // A confirmation the key just cancelled is dropped here.
      dropCancelled(popup);
      return;
    }
    // -6 is the left soft key and -7 the right.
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

  /** The page's own keys: up/down move the focus (or scroll), left/right scroll sideways or a page, select acts. */
  public final void handleKey(int key, int[] keyCodes) {
    Document doc = document;
    if (doc == null || doc.rootNode == null) {
      return;
    }
    // Two font lines. A page step keeps this much of the old view visible: with a 14 px font and a
    // 300 px view, a step is 272 px.
    int line = StorageState.fontHeight(doc.font) * 2;
    // Game actions UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8 share each case with the keypad digits
    // 2, 8, 4, 6 and 5 (codes 50-54, 56).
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
      // A page wider than the view (No fit) moves sideways first, by half the view.
      if (!doc.scrollBy(-doc.viewWidth / 2, 0)) {
        // scrollBy returns false when there is no sideways room left; only then does the key move
        // a whole page.
        doc.scrollBy(0, -(doc.viewHeight - line));
      }
      break;
    case 5:
    case 54:
      if (!doc.scrollBy(doc.viewWidth / 2, 0)) {
        doc.scrollBy(0, doc.viewHeight - line);
      }
      break;
    case 8:
    case 53:
      activate(doc.getFocusedBytes(), doc);
      break;
    default:
      // Other keys return without a repaint.
      return;
    }
    context.repaintAll();
  }

  /** Focus to the next focusable item in view in the direction, scrolled into view, else scroll the page by step. */
  private static void moveFocus(Document doc, int dir, int step) {
    // With no focus, the search starts at the root with index -1, so the first item may match.
    LayoutNode[] node = { doc.focusNode == null ? doc.rootNode : doc.focusNode };
    int[] index = { doc.focusNode == null ? -1 : doc.focusIndex };
    // The search is limited to the part of the page in view.
    int[] view = { doc.viewX, doc.viewY, doc.viewWidth, doc.viewHeight };
    if (doc.nodeCache.findNext(doc.rootNode, FOCUS_MASK, view, node, index, dir) != null) {
      doc.setFocus(node[0], index[0], 2);
    } else {
      doc.scrollBy(0, dir * step);
    }
  }

  /** Acts on a page item: the window list's rows, links and the controls of the local pages. */
  private void activate(byte[] data, Document doc) {
    if (data == null) {
      // A bookmarks page without rows (an empty folder) opens the bookmark menu: new folder, up a folder.
      if (doc.view instanceof CodecTimer) {
        showMenu(doc, -1, -1, context.bookmarkMenu());
      }
      return;
    }
    Object controlData = dataOf(doc, data);
    switch (data[0]) {
    case 14:
      if ("img".equals(LayoutNode.readString(data, Document.anchorKeyBytes, 0))) {
        // The own anchor of an image outside a link (HtmlTagHandler, WmlTagHandler): as Page -> Image.
        context.handleCommand((byte) 36);
        break;
      }
      context.openUrl(doc.getLinkText());
      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 9:
    case 13:
    case 17:
      activateField(data, doc);
      break;
    case 49:
      UiView.getInstance().closeMenu();
      ((ItemPainter) context.windows.elementAt(((Integer) controlData).intValue())).close();
      break;
    case 50:
      // A row's data is {window index, label}.
      context.currentIndex = ((Integer) ((Object[]) controlData)[0]).intValue();
      UiView.getInstance().closeMenu();
      break;
    case 53:
      // On the bookmarks page a row opens the bookmark's menu; in the quick-link form it fills the form.
      if (doc.view instanceof CodecTimer) {
        showMenu(doc, -1, -1, context.bookmarkMenu());
      } else {
        QuickLinkStore.fillFromPickRow(doc, controlData);
      }
      break;
    case 54:
      QuickLinkStore.getInstance().onSelect(controlData);
      break;
    case 52:
      editBox(data[0], "");
      break;
    case 61:
      editBox(data[0], searchWords);
      break;
    case 63:
      search();
      break;
    case 62:
      toggleGroup(doc, (Object[]) controlData);
      break;
    case 59:
      // The pager of the bookmarks page (its only producer) steps to the next page, the last to the first.
      CodecTimer.page = ((Integer) ((Object[]) controlData)[0]).intValue() % ((Integer) ((Object[]) controlData)[1]).intValue();
      context.showPage(context.newPage("lp_favor"), (byte) 0);
      break;
    case 60:
      context.getNaviManager().onWrite(doc, data, controlData);
      break;
    case 55:
    case 56:
    case 57:
      // Rows of the downloads and the file manager: their page selects them.
      if (view != null) {
        // 8 is the select key that handleKey also uses.
        view.onKeyEvent(8, new int[1]);
      }
      break;
    }
    context.repaintAll();
  }

  /**
   * Acts on a form control of the page: a text field opens the editor the platform chooses (its
   * value comes back into the field), a checkbox toggles, a radio button is chosen among those
   * of its name, a select opens its list, a file field picks a file or takes a photo, a submit
   * button sends its form, a reset button gives the form's controls their page values again.
   */
  private void activateField(final byte[] data, final Document doc) {
    final cn.uc.html.ResourceResolver fields = doc.nodeCache;
    int flags = cn.uc.html.ResourceResolver.readFlags(data);
    // Bit 1 of the flags stops every control except the file field (6). -1 means there are no
    // flags.
    if (data[0] != 6 && flags != -1 && (flags & 1) != 0) {
      return;
    }
    final int key = cn.uc.html.ResourceResolver.readIndex(data);
    char[] value = cn.uc.html.ResourceResolver.resolveChars(doc.keyList, data);
    int groupIndex = fields.groupIndexOf(data);
    switch (data[0]) {
    case 7: {
      String text = value == null ? "" : new String(value);
      // Input field 0 is the length limit; field 2 reading 3 makes it a password entry.
      int max = LayoutNode.findFieldOffset(data, Document.inputKeyBytes, 0);
      int echo = LayoutNode.findFieldOffset(data, Document.inputKeyBytes, 2) == 3 ? TextField.PASSWORD : TextField.ANY;
      if (TextEditor.supportsTextInput()) {
        TextEditor.getInstance().openEditor(text, max, echo, data);
      } else {
        TextEditor.getInstance().showEditor(text, max, echo);
      }
      break;
    }
    case 4:
      // A missing or empty value counts as unchecked and becomes '1'.
      fields.setChars(key, new char[] { value != null && value.length > 0 && value[0] == '1' ? '0' : '1' });
      break;
    case 5: {
      String name = fieldName(data);
      // With no group index, no other buttons are cleared.
      Vector group = groupIndex < 0 ? new Vector() : fields.getGroup(groupIndex);
      for (int i = 0; i < group.size(); i++) {
        byte[] rec = (byte[]) group.elementAt(i);
        if (rec != null && rec[0] == 5 && name != null && name.equals(fieldName(rec))) {
          fields.setChars(cn.uc.html.ResourceResolver.readIndex(rec), new char[] { '0' });
        }
      }
      // This is set after the loop, so clearing the group, which includes this button, cannot undo
      // it.
      fields.setChars(key, new char[] { '1' });
      break;
    }
    case 9: {
      final Vector options = fields.getOptions(data);
      final boolean multiple = flags != -1 && (flags & 8) != 0;
      final lib.List list = new lib.List(null, multiple ? javax.microedition.lcdui.List.MULTIPLE : javax.microedition.lcdui.List.IMPLICIT);
      for (int i = 0; i < options.size(); i++) {
        list.append(LayoutNode.readString((byte[]) options.elementAt(i), Document.attrBytes, 0), null);
      }
      // Each char of the value is an option index; indexes beyond the options are skipped.
      for (int i = 0; value != null && i < value.length; i++) {
        if (value[i] < options.size()) {
          list.setSelectedIndex(value[i], true);
        }
      }
      final Command ok = new Command(StringTable.getString(145), Command.OK, 1);
      // Only a multiple list needs OK; a single list chooses through SELECT_COMMAND.
      if (multiple) {
        list.addCommand(ok);
      }
      list.addCommand(new Command(StringTable.getString(146), Command.BACK, 1));
      list.setCommandListener(new CommandListener() {
        public void commandAction(Command c, Displayable d) {
          if (c == ok || c == javax.microedition.lcdui.List.SELECT_COMMAND) {
            StringBuffer chosen = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
              if (multiple ? list.isSelected(i) : i == list.getSelectedIndex()) {
                // The selection is stored as chars whose codes are the chosen indexes.
                chosen.append((char) i);
              }
            }
            fields.setSelection(key, chosen.toString().toCharArray(), 1);
          }
          // The main screen comes back after any command, Back included.
          context.showMainScreen();
        }
      });
      context.display.setCurrent(list);
      break;
    }
    case 6: {
      int mode = LayoutNode.findFieldOffset(data, Document.fileKeyBytes, 0);
      // Bit 1 stops the field. Of bits 8 and 16, 16 alone means the camera, 8 alone means the file
      // browser, and otherwise the user is asked.
      if ((mode & 1) != 0) {
        break;
      }
      if ((mode & 24) == 16) {
        cn.uc.application.app.CameraCanvas.open();
      } else if ((mode & 24) == 8) {
        context.openFileBrowser(2, 0);
      } else {
        // Either a photo or a file.
        final lib.List list = new lib.List(null, javax.microedition.lcdui.List.IMPLICIT);
        list.append(StringTable.getString(690), null);
        list.append(StringTable.getString(691), null);
        list.addCommand(new Command(StringTable.getString(146), Command.BACK, 1));
        list.setCommandListener(new CommandListener() {
          public void commandAction(Command c, Displayable d) {
            // The photo choice opens the camera without going back to the main screen first.
            if (c == javax.microedition.lcdui.List.SELECT_COMMAND && list.getSelectedIndex() == 0) {
              cn.uc.application.app.CameraCanvas.open();
              return;
            }
            context.showMainScreen();
            if (c == javax.microedition.lcdui.List.SELECT_COMMAND) {
              context.openFileBrowser(2, 0);
            }
          }
        });
        context.display.setCurrent(list);
      }
      break;
    }
    case 13:
      // A last byte of 2 takes this path. Group element 0 is skipped, and the others with an index
      // get null chars.
      if (data[data.length - 1] == 2) {
        Vector group = groupIndex < 0 ? new Vector() : fields.getGroup(groupIndex);
        for (int i = 1; i < group.size(); i++) {
          int fieldIndex = group.elementAt(i) == null ? -1 : cn.uc.html.ResourceResolver.readIndex((byte[]) group.elementAt(i));
          if (fieldIndex >= 0) {
            fields.setChars(fieldIndex, null);
          }
        }
        break;
      }
      fields.submit(data, context, this);
      break;
    case 17:
      fields.submit(data, context, this);
      break;
    }
  }

  /** The name of a form control, null when it has none. */
  private static String fieldName(byte[] rec) {
    return StorageState.readFieldString(rec, LayoutNode.findAttribute(rec, 20));
  }

  /**
   * A pointer event (0 press, 1 drag, 2 release) at page position x, y of doc: a press focuses
   * the item under it, a drag scrolls, a release without a drag acts on the item that its press
   * focused, and on nothing when the press hit no item or went elsewhere.
   */
  public final void handlePointer(int x, int y, int type, Document doc) {
    UiTimer popup = openPopup();
    if (popup != null) {
      popup.handlePointer(x, y, type);
      dropCancelled(popup);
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
      // A 1 x 1 rectangle at the press point; the focus is set directly, without scrolling into
      // view.
      pressedItem = doc.nodeCache.findNext(doc.rootNode, FOCUS_MASK, new int[] { x, y, 1, 1 }, node, index, 1) != null;
      if (pressedItem) {
        doc.focusNode = node[0];
        doc.focusIndex = index[0];
      }
    } else if (type == 1) {
      // The window list does not scroll by dragging. Dragging up 20 px scrolls the page down 20
      // px.
      if (this.type != 14 && y != pointerY) {
        doc.scrollBy(0, pointerY - y);
        dragged = true;
      }
      pointerY = y;
    } else if (pressedItem && !dragged) {
      pressedItem = false;
      activate(doc.getFocusedBytes(), doc);
    }
    context.repaintAll();
  }

  /** A tap on the bottom bar: its left and right thirds are the soft keys, run on release. */
  public final void handleToolbarPointer(int x, int y, int type) {
    // A press on the page followed by a release on the bar does not act on the page item.
    pressedItem = false;
    if (type != 2) {
      return;
    }
    // On a 240 px screen, x below 80 is the left key and x from 160 up is the right key; the
    // middle third does nothing.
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
    // Cancel closes an open popup first, and otherwise the menu.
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
      // Type 10 passes 0 and type 11 passes 1. Result 0 saves and closes; -1, -3 and any other
      // value each get their own message.
      int result = QuickLinkStore.getInstance().applyEditForm(document, type - 10);
      if (result == 0) {
        QuickLinkStore.getInstance().save();
        close();
      } else {
        context.showMessage(StringTable.getString(result == -1 ? 295 : result == -3 ? 296 : 299));
      }
    } else if (type == 12 && cmd.id <= -52 && cmd.id >= -55) {
      if (cmd.id == -54) {
        close();
      } else if (cmd.id == -55) {
        context.getNaviManager().showBcMessage(true);
      } else {
        // The message's link opens in the main window; the message window closes.
        close();
        // The main window is made current before its page opens.
        context.currentIndex = context.windows.indexOf(context.mainWindow());
        context.openUrl(cmd.arg, (byte) -1, 0, context.mainWindow());
      }
    } else if (type == 13 && cmd == context.okCommand) {
      context.getNaviManager().submitShare();
    } else if (cmd == context.optionCommand && menuBox != null) {
      menuBox.open(this);
    } else if (cmd == context.backCommand) {
      // && binds tighter than ||. Own windows always close; another window closes only when the
      // back stack is empty.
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
    // -1 for either coordinate means the default place.
    menu.originX = x;
    menu.originY = y;
    menu.open(this);
    // Set after open, so that openPopup finds the menu while it is active.
    currentTask = menu;
    context.repaintAll();
  }

  /** Runs the local page's key panel on its focused row (8: select). */
  public final void openPanel(int panel) {
    if (view != null) {
      view.onKeyEvent(panel, new int[1]);
    }
  }

  /**
   * Asks to confirm the action id of a page menu of the given mode: true while the question is
   * open (the caller stops); the confirmed choice comes back through
   * AppContext.handleMenuCommand, which marks it, and the caller's second call returns false.
   */
  public final boolean showConfirm(byte mode, byte id, Object data) {
    // The second call after confirm returns false and resets the mark, so a later call asks again.
    if (confirmed && mode == confirmMode && id == confirmId) {
      confirmed = false;
      return false;
    }
    confirmed = false;
    confirmMode = mode;
    confirmId = id;
    question = null;
    // A fresh dialog each time: the first item carries id, and the cancel item carries -128.
    dialogBox = new UiTimer(2, mode, context);
    confirmChoice = dialogBox.addItem(StringTable.getString(145), id, null);
    dialogBox.addItem(StringTable.getString(146), (byte) -128, null);
    dialogBox.open(this);
    context.repaintAll();
    return true;
  }

  /**
   * A confirmation closed by its cancel item (which runs nothing) is dropped, so that the same
   * command chosen again from the page menu asks again instead of counting as confirmed.
   */
  private void dropCancelled(UiTimer popup) {
    if (popup == dialogBox && popup.active != 1) {
      dialogBox = null;
    }
  }

  /** Marks the choice of the open confirmation as confirmed; true when it was one. */
  final boolean confirm(int mode, byte id) {
    // Only the choice of the confirmation that is open, with the same mode and id, counts.
    if (dialogBox == null || mode != confirmMode || id != confirmId) {
      return false;
    }
    dialogBox = null;
    confirmed = true;
    return true;
  }

  /** Shows the lines as one message. */
  public final void showMessages(String[] lines) {
    // Lines are joined by single spaces; an empty array gives an empty message.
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
    noticeText = null;
    noticeIcon = null;
  }

  public static void clears() {
    slotAttr = null;
    noticeText = null;
    noticeIcon = null;
  }
}

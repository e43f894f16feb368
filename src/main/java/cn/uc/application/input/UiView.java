/*
 * Builds and drives a pop-up list of the browser's open windows, laid out as its own Document and
 * shown through an ItemPainter. getInstance creates one shared instance bound to AppContext.
 * buildMenu adds one row per window, plus a second control where allowed, sizes the list to fit
 * above the bottom toolbar and sets active; closeMenu releases it. handleKey forwards two key
 * codes to the list view. handlePointer turns down, drag and up events into list-relative
 * coordinates, keeps the pressed row in selectedIndex, scrolls on drag and closes the menu on taps
 * outside it.
 */
package cn.uc.application.input;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.StringTable;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.html.SizeTable;
import cn.uc.storage.StorageState;

import unnamed.Static;

public final class UiView {
  
  // window manager
  int margin = 5;
  /**
   * Screen y of the list's top, set by buildMenu and copied to layer.offsetY on each pointer
   * event.
   */
  int menuY = 0;
  /**
   * Window index of the pressed row, or -1 when nothing is pressed.
   */
  int selectedIndex = -1;
  int menuHeight = 0;
  int menuWidth = 0;
  /**
   * Pointer y of the previous event, used for drag deltas.
   */
  private int lastDragY = 0;
  /**
   * Set once a drag leaves the pressed item, so the next up only ends the drag and activates
   * nothing.
   */
  private boolean dragging = false;
  
  /**
   * Holds the rows; null after closeMenu.
   */
  Document layer;
  boolean active = false;
  AppContext browser;
  ItemPainter pageView;
  
  // single Class
  private static UiView instance;

  static {
    Static.regClass(22);
    cinitclone();
  }
  
  private UiView(AppContext browser) {
    this.browser = browser;
  }

  public static synchronized UiView getInstance() {
    if (instance == null) {
      instance = new UiView(AppContext.getInstance());
    }
    return instance;
  }

  /**
   * Needs at least one window: elementAt(windowCount - 1) throws on an empty list.
   */
  public final void buildMenu() {
    // The list is 10 px narrower than the screen.
    menuWidth = AppContext.screenWidth - 10;
    layer = Document.createDocument();
    layer.open(false);
    layer.addFlag(2);
    layer.addFlag(8);
    layer.setUrl("ext:lp:windowManager"); 
    // Height 1 is only a placeholder until layout; the real size is set after flush.
    layer.setViewSize(menuWidth, 1);
    layer.setPageSize(menuWidth, 1);
    layer.pageWidth = (short) menuWidth;
    layer.setSelectable(false);
    SizeTable styling = new SizeTable();
    styling.put(0, AppResources.valueTable[323],
        (byte) 17);
    styling.put(38, 2000, (byte) 9);
    styling.put(39, 2000, (byte) 9);
    styling.put(40, 2000, (byte) 9);
    styling.put(41, 2000, (byte) 9);
    layer.applySizes(styling);
    layer.openBlock();
    int windowCount = AppContext.getInstance().windows.size();
    int rowHeight = StorageState.fontHeight(layer.font) + 8;
    boolean allClosable = true;
    ItemPainter last = ((ItemPainter) browser.windows
        .elementAt(windowCount - 1));
    // The second control is withheld when only one window exists, or when there are two and the
    // last is the home window; e.g. [A, home] gets none, [home, A] gets it on both rows.
    if (windowCount == 1 || (windowCount == 2 && last == browser.homeWindow)) {
      allClosable = false;
    } // end if

    for (int i = 0; i < windowCount; i++) {
      ItemPainter window = (ItemPainter) browser.windows
        .elementAt(i);
      String label = window.getDocument().getText();
      // Labels read "1.title", using string 163 when the title is empty.
      label = StorageState.concat(String.valueOf(i + 1),
          ".", (StorageState.isEmpty(label) ? StringTable.getString(163)
              : label));

      SizeTable itemStyle = new SizeTable();
      itemStyle.put(42, 90000, (byte) 1);
      itemStyle.put(60, 115, (byte) 16);
      layer.applySizes(itemStyle);
      // Row control type 50 carries {index, label}.
      ItemPainter
          .addControl(layer,
              50,
              0,
              rowHeight,
              new Object[] { Integer.valueOf(i),
                  label }); //$NON-NLS-1$

      // The home window's row always gets the type 49 control, which carries just the index.
      if (allClosable || window == browser.homeWindow) {
        SizeTable extraStyle = new SizeTable();
        extraStyle.put(42, 10000, (byte) 1);
        extraStyle.put(60, 115, (byte) 16);
        layer.applySizes(extraStyle);
        ItemPainter.addControl(layer, 49, 0, rowHeight, Integer.valueOf(i));
      } // end if

      // Focus goes to the last control added in the current window's row.
      if (browser.currentIndex == i) {
        layer.focusNode = layer.currentNode;
        layer.focusIndex = layer.currentNode.childCount - 1;
      } // end if

    } // end for --
    layer.closeCurrentNode();
    layer.flush();
    // Height is capped to the space between title bar and toolbar; menuY puts the bottom 3 px
    // above the toolbar. Toolbar 280, title bottom 20 and content 400 give 260 and 17.
    menuHeight = Math.min(layer.layoutHeight,
        AppContext.bottomBarBounds[0] - AppContext.titleBarBounds[1]);
    menuY = AppContext.bottomBarBounds[0]
        - menuHeight - 3;

    // View and maximum size are set only after layout has given the height.
    layer.setViewSize(menuWidth, menuHeight);
    layer.setMaxSize(menuWidth, menuHeight);

    // init view
    layer.setFocus(layer.focusNode, layer.focusIndex,
        2);

    // The painter is created after the layer is complete and then bound to it.
    pageView = new ItemPainter(browser, (byte) 14);
    pageView.setDocument(layer);

    active = true;
  }

  public final void closeMenu() {
    pageView.close();
    if (layer != null) {
      layer.release(false);
      layer = null;
    }
    active = false;
    // Sets repaint bits 0x02 to 0x20 without clearing other flags.
    browser.repaintFlags |= 0x3e;
  }

  
  // ==================================== 响应方法 开始 ===================================//
  public final void handleKey(int keyCode, int type) {
    switch (type) {
      case 0:
        // Only press events of codes -6 and -7 reach the list; repaintFlags is then replaced by
        // 62, the same bits closeMenu adds.
        if (keyCode == -6 || keyCode == -7) {
          pageView.handleKey(keyCode, 0, null);
          browser.repaintFlags = 62;
        }
        break;
      default:
        break;
    }
    browser.processRepaint();
  }

  /**
   * 点击类型 0,1,2 分别是down拖动up
   */
  public final void handlePointer(int x, int y, byte type) {
    // Pointer events inside the bottom toolbar band go to the toolbar and return without
    // processRepaint.
    if (y > AppContext.bottomBarBounds[0]
            && y < AppContext.bottomBarBounds[1]) {
      // handle overlay toolbar
      pageView.handleToolbarPointer(x, y, type);
      return;
    } // end if
    // Keeps the layer offset in step with menuY so relX and relY are relative to the list.
    layer.offsetY = (short) menuY;
    // handle overlay
    int relX = x - this.layer.offsetX;
    int relY = y - layer.offsetY;
    switch (type) {
      case 0:
        // down
        lastDragY = y;
        // A press outside the list area (left edge at margin + 2, width menuWidth - 4) closes the
        // menu.
        if (!StorageState.contains(x, y, this.margin + 2, menuY, menuWidth - 4, menuHeight)) {
          closeMenu();
          break;
        }
        pageView.handlePointer(relX + layer.scrollX, relY + layer.scrollY, 
            0, layer);
        byte[] pressed;
        if ((pressed = layer.getFocusedBytes()) != null) {
          // The focused control's data sits in layer.events at the offset stored under slotAttr:
          // type 49 holds an Integer index, other rows an Object[] whose first element is the
          // index.
          int offset = LayoutNode.findFieldOffset(pressed, 
              ItemPainter.slotAttr,
              0);
          Object data = layer.events.elementAt(offset);
          selectedIndex  = (pressed[0] == 49) ? ((Integer) data).intValue()
              : ((Integer) ((Object[]) data)[0]).intValue();
          browser.repaintFlags |= 2;
        } // end if
        break;


      case 1:
        // drag
        byte[] focused;
        // The content scrolls by the inverse of the finger's move: lastDragY 200 and y 188 give
        // delta -12, so scrollBy(0, 12).
        int delta = y - lastDragY;
        boolean upward = delta < 0;
        delta = Math.abs(delta);
        layer.scrollBy(0, delta * (upward ? 1 : -1));
        
        lastDragY = y;
        
        if ((focused = layer.getFocusedBytes()) != null) {
          // The focused item's box comes from fields 1 and 5 (high 12 bits x or width, low 20 bits
          // y or height); a pointer outside it cancels the selection.
          int xmin = LayoutNode.getHigh12(focused, 1);
          int ymin = LayoutNode.getLow20(focused, 1);
          int w = LayoutNode.getHigh12(focused, 5);
          int h = LayoutNode.getLow20(focused, 5);
          if ((relY + layer.scrollY) < ymin
                  || (relY + layer.scrollY) > ymin + h
                  || (relX + layer.scrollX) < xmin
                  || (relX + layer.scrollX) > xmin + w) {
            dragging = true;
            selectedIndex = -1;
            browser.repaintFlags |= 2;
          } // end if
        } // end if
        break;
      case 2:
        // up
        if (dragging) {
          dragging = false;
        } else {
          if (!StorageState.contains(x, y, this.margin + 2, menuY, menuWidth - 4, menuHeight)) {
            closeMenu();
            break;
          } // end if
          pageView.handlePointer(relX + layer.scrollX, relY + layer.scrollY, 
                  2, layer);
          selectedIndex  = -1;
          browser.repaintFlags |= 2;
        } // end if
        break;
      default:
        break;
    } // end switch

    browser.processRepaint();
  }
  // ====================================== 响应方法 结束 ===================================//

  public static void cinitclone() {
  }

  public static void clears() {
    // The next getInstance builds a fresh instance bound to the AppContext of that moment.
    instance = null;
  }
}

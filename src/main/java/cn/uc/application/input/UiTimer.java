/*
 * Drives a popup command menu stored as a tree of TreeNode entries: addItem links entries into
 * circular per-parent lists, open attaches the menu to an ItemPainter and swaps its soft keys, and
 * close restores them. paint lays the current list out as a touch grid, and paintColumns draws
 * cascading columns from the top level down to the selection; both store each entry's bounds in
 * the node so hitTest can map pointer positions back to entries. Key and pointer input move the
 * shared selected entry, refresh recomputes which entries are enabled for the current mode, and
 * choosing a leaf closes the menu and passes its command id to the AppContext.
 */
package cn.uc.application.input;

import cn.uc.application.app.AppHandler;
import cn.uc.application.app.AppResources;
import cn.uc.application.app.FileBrowser;
import cn.uc.application.app.FileTaskPage;
import cn.uc.application.app.ItemInfo;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TreeNode;
import cn.uc.application.data.NaviManager;
import cn.uc.engine.codec.CodecHandler;
import cn.uc.engine.codec.CodecTimer;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.html.ResourceResolver;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.platform.PlatformHandler;
import cn.uc.platform.ActionCommand;
import cn.uc.storage.StorageState;
import cn.uc.storage.StorageTimer;

import java.util.Stack;
import java.util.Vector;

import unnamed.Static;

/**
 * In each TreeNode, sibling holds the first child, lastChild the next entry and firstChild the
 * previous entry of a circular list shared by all children of one parent, and parent points back
 * to the owner. depth holds the command id, hits the value handed to commandType, invokeCommand
 * and performCommand in mode -125, key the label, and visible whether the entry can be chosen. x,
 * y, width and height are screen bounds written by painting and reset to -1 before each paint.
 */
public final class UiTimer {

	/**
	 * Every node created by addItem, kept so dispose can unlink them all.
	 */
	private Vector nodes		 	= null;
	/**
	 * Sentinel parent of the top-level list; it is never painted, and climbing to it closes the
	 * menu.
	 */
	private TreeNode root 		= null;	

	/**
	 * True until selectCurrent shows its first hint; neither open nor close resets it.
	 */
	private boolean hintPending 			= true;
	/**
	 * Running draw position shared by paint, paintColumns and paintColumn; after each column,
	 * paintColumn leaves it where the next, deeper column should start.
	 */
	private int cursorX				= -1;
	private int cursorY 				= -1;
	/**
	 * Anchor for the column layout, where -1 lets paintColumn pick a default position against the
	 * bottom bar; paint sets it to the grid's top-left corner and close resets it.
	 */
	public int originX			= -1;
	public int originY 			= -1;
	public static int itemWidth;
	private AppContext screen 				= null;
	/**
	 * Set by refresh when no entry of the current list is visible; handleKey then accepts only
	 * back or close, and moveVertical does nothing.
	 */
	private boolean noneVisible				= false;
	/**
	 * Entry that receives input and highlighting; paint and paintColumns fall back to the first
	 * top-level entry when it is null.
	 */
	private TreeNode selected 		= null;
	/**
	 * Painter the menu is attached to; set by open, cleared by close, and refresh reads its
	 * document.
	 */
	private ItemPainter window 			= null;
	public ActionCommand savedLeftKey 			= null;
	public ActionCommand savedRightKey		= null;
	private static String keyChars;
	/**
	 * Chooses the visibility rules in refresh and how keys and commands behave: -125 drops number
	 * prefixes, maps keys through keyChars and runs hits, and other negative modes route leaf ids
	 * through handleMenuCommand.
	 */
	private byte mode 					= 0;
	/**
	 * 1 between open and close, 0 otherwise.
	 */
	public byte active 			= 0;

	static
	{
		Static.regClass(18);
		// Sets itemWidth and keyChars to the defaults that clears takes away.
		cinitclone();
	}

	public UiTimer(AppContext screen)
	{
		// Defaults to room for 40 nodes and mode 0.
		this(40, 0, screen);
	}

	// the last argument is ignored
	public UiTimer(int size, int mode, AppContext screen, byte reserved)
	{
		// size only sets the starting capacity; the Vector still grows as nodes are added.
		nodes = new Vector(size);
		root = new TreeNode();
		this.screen = screen;
		this.mode = (byte) mode;
		root.key = "root";
	}

	public UiTimer(int size, int mode, AppContext screen)
	{
		this(size, mode, screen, (byte) 0);
	}

	public final TreeNode addItem(String label, byte depth, TreeNode node)
	{
		return addItem(label, 0, depth, node);
	}

	/**
	 * Appends a new entry at the tail of node's circular child list, or of the top-level list when
	 * node is null. With children A and B, adding C walks to B (whose next link wraps to A), then
	 * sets B.next = C, A.prev = C, C.prev = B and C.next = A. A first child instead becomes a
	 * one-element ring pointing at itself.
	 */
	public final TreeNode addItem(String label, int hits, byte depth, TreeNode node)
	{
		TreeNode newItem = new TreeNode();
		newItem.key = label;
		newItem.hits = hits;
		newItem.depth = depth;
		if (node == null)
		{
			node = root;
		}

		newItem.parent = node;
		if (node.sibling != null)
		{
			// append to the end of the circular list of children
			TreeNode last = node.sibling;
			// Stops at the entry whose next link points back to the head, which is the current
			// tail.
			while (last.lastChild != last.parent.sibling)
			{
				last = last.lastChild;
			}
			last.lastChild = newItem;
			node.sibling.firstChild = newItem;
			newItem.firstChild = last;
			newItem.lastChild = node.sibling;
		}else{
			node.sibling = newItem;
			newItem.lastChild = newItem;
			newItem.firstChild = newItem;
		}
		// Tracked here only so dispose can unlink it later.
		nodes.addElement(newItem);
		return newItem;
	}

	/**
	 * Lays the selection's list out as a grid of equal cells just above the bottom bar, with a top
	 * row showing the parent label and the parent button when the list is a submenu. Cells are
	 * four average characters plus 12 pixels wide, stretched so each row fills the panel.
	 */
	public final void paint(GraphicsContext g)
	{
		// Entries not drawn this frame keep x = -1, which hitTest treats as absent.
		resetNodes();
		if (selected == null)
		{
			selected = root.sibling;
		}

		int font = StorageState.fontId(g.getFont());
		int charWidth = StorageState.averageCharWidth(font);
		int lineHeight = StorageState.fontHeight(font);
		
		int width = AppContext.screenWidth - 4 - 4;
		int itemHPadding = 12;
		// Example: a 240-pixel screen leaves width 232; with 6-pixel characters each cell needs
		// 36, so 6 cells fit per row.
		int numItemsPerRow = width / ((charWidth << 2) + 12);
		
		int numItems = 0;
		TreeNode item = selected.parent.sibling;
		do{
			numItems++;
		}
		while ((item = item.lastChild) != selected.parent.sibling);
		// Rounds up: 7 entries at 6 per row need 2 rows.
		int numRow = (numItems + numItemsPerRow - 1) / numItemsPerRow;

		int topRowHeight = lineHeight + 10 + 3;
		boolean topRowVisible = (selected.parent != null) && (selected.parent != root);
		int itemHeight;
		int height;
		// Shrinks the vertical padding by 2 from 12 until the panel fits in three quarters of the
		// screen height; the smallest padding actually used is 4, because the loop stops once the
		// decremented value reaches 2.
		do{
			itemHeight = lineHeight + (itemHPadding << 1);
			height = itemHeight * numRow + 3 * (numRow - 1);
			if (topRowVisible)
			{
				height += topRowHeight;
			}
			
			itemHPadding -= 2;
		}
		while ((height > AppContext.screenHeight * 3 / 4) && (itemHPadding > 2));
		// The box drawn below is height + 6 tall, so it ends 2 pixels above the top of the bottom
		// bar.
		originY = AppContext.bottomBarBounds[0] - height - 2 - 6;
		cursorY = originY;
		originX = 1;
		cursorX = 1;

		// spread the leftover width over the items of a row
		int spare = width - ((charWidth << 2) + 12) * numItemsPerRow;
		// With 232 pixels and six 36-pixel cells, spare is 16: each cell gets 16 / 6 = 2 more
		// pixels, giving 38, and the first 16 % 6 = 4 cells of each row get one more.
		int spareRemainder = spare % numItemsPerRow;
		int itemWidth = (charWidth << 2) + 12 + spare / numItemsPerRow;
		
		g.setColor(AppResources.valueTable[335]);
		g.graphics.fillRect(cursorX + 1, cursorY + 1, AppContext.screenWidth - 4, height + 6 - 2);

		// row showing the parent menu
		if (topRowVisible)
		{
			g.drawSkin(cursorX + 1, cursorY + 1, AppContext.screenWidth - 4, topRowHeight, AppResources.valueTable, 337, 8);

			g.setColor(AppResources.valueTable[345]);
			g.drawLine(cursorX + 1, cursorY + 1, cursorX - 1 + AppContext.screenWidth - 4, cursorY + 1, false);

			g.setColor(AppResources.valueTable[346]);
			g.drawString(selected.parent.key, cursorX + 10 + 1, cursorY + 1, AppContext.screenWidth - 4, topRowHeight, 1, 2, false);

			// The parent button sits at the right end of the top row, two average characters plus
			// 12 pixels wide.
			int buttonWidth = (charWidth << 1) + 12;
			screen.parentButton.x = (short) (cursorX + 3 + width - buttonWidth - 1);
			screen.parentButton.y = (short) (cursorY + 3);
			screen.parentButton.width = (short) buttonWidth;
			screen.parentButton.height = (short) (lineHeight + 10);
			paintNode(g, screen.parentButton);
		}
		g.setColor(AppResources.valueTable[336]);
		g.drawBox(cursorX, cursorY, AppContext.screenWidth - 2, height + 6, 1, false);

		// Entries start 3 pixels below the top row, or below the panel's top edge when there is no
		// top row.
		if (topRowVisible)
		{
			cursorY += topRowHeight + 3;
		}else{
			cursorY += 3;
		}
		cursorX = 4;

		int count = 0;
		int widerItems = spareRemainder;
		item = selected.parent.sibling;
		do{
			item.x = (short) cursorX;
			item.y = (short) cursorY;
			
			// Hands the remainder pixels out one each to the leftmost cells of the row.
			int extra = (widerItems-- > 0) ? 1 : 0;
			item.height = (short) itemHeight;
			// Each cell is 3 pixels narrower than its share while the cursor steps one pixel past
			// it, leaving a 4-pixel gap between cells.
			item.width = (short) (itemWidth + extra - 2 - 1);
			paintNode(g, item);
			item = item.lastChild;
			cursorX += itemWidth + extra + 2 - 1;
			// After every numItemsPerRow cells the cursor returns to x = 4, drops one cell plus 3
			// pixels, and the remainder pixels are handed out again.
			if (++count % numItemsPerRow == 0)
			{
				cursorX = 4;
				cursorY += itemHeight + 3;
				widerItems = spareRemainder;
			}
		}
		while (item != selected.parent.sibling);
	}

	/**
	 * Draws one grid cell; skin and text colour depend on whether the entry is the enabled
	 * selection, whether it is enabled at all, and whether its state is 16, the value hitTest
	 * treats as the parent button.
	 */
	private void paintNode(GraphicsContext g, TreeNode node)
	{
		int textColor;
		int skinIndex;
		int state;

		// A selected but disabled entry is drawn like an unselected one.
		if ((node == selected) && node.visible)
		{
			if (node.state == 16)
			{
				textColor = AppResources.valueTable[356];
				skinIndex = 357;
				state = 8;
			}else{
				textColor = AppResources.valueTable[379];
				skinIndex = 369;
				state = 10;
			}
		}else
		{
			if (node.state == 16)
			{
				textColor = AppResources.valueTable[347];
				skinIndex = 348;
				state = 8;
			}else{
				textColor = node.visible ? AppResources.valueTable[366] : AppResources.valueTable[367];
				skinIndex = 365;
				state = 1;
			}
		}

		g.drawSkin(node.x, node.y, node.width, node.height, AppResources.valueTable, skinIndex, state);
		g.setColor(textColor);
		g.drawLabel(node.key, node.x, node.y, node.width, node.height);

		// A corner triangle marks entries that open a submenu; state-16 entries never get one.
		if ((node.sibling != null) && (node.state != 16))
		{
			int tx = node.x + node.width - 2;
			int ty = node.y + node.height - 9 - 2;
			g.setColor((node == selected) ? AppResources.valueTable[380] : AppResources.valueTable[368]);
			g.graphics.fillTriangle(tx, ty, tx, ty + 9, tx - 9, ty + 9);
		}
	}

	/**
	 * Draws one column per level, from the top-level list to the list holding the selection,
	 * starting at originX and originY. Each paintColumn call leaves cursorX and cursorY at the
	 * next column's start, so the order of calls decides where every column lands.
	 */
	public final void paintColumns(GraphicsContext g)
	{
		resetNodes();
		cursorX = originX;
		cursorY = originY;

		Stack stack = new Stack();
		if (selected == null)
		{
			selected = root.sibling;
		}

		// Pushes the selection and each ancestor below root, so the top-level ancestor ends up on
		// top of the stack.
		TreeNode node = selected;
		do
		{
			stack.push(node);
		}
		while (((node = node.parent) != null) && (node != root));

		while (stack.size() != 0)
		{
			node = (TreeNode) stack.pop();
			// Only the last column popped, the one holding the selection, gets the deepest-column
			// palette.
			paintColumn(node, g, stack.size() == 0);
		}
	}

	/**
	 * Draws the whole list containing currentNode, highlights currentNode and stores every drawn
	 * entry's bounds. Width fits the widest label plus its number prefix, shortcut boxes and
	 * submenu arrow; height is capped by the space between the title or tab bar and the bottom
	 * bar, with arrows and scrolling when the list is taller.
	 */
	private final void paintColumn(TreeNode currentNode, GraphicsContext g, boolean isMostRightColumn)
	{
		if (currentNode == null)
		{
			return;
		}

		TreeNode node = currentNode.parent.sibling;
		Vector items = new Vector(8);
		
		int font = StorageState.fontId(g.getFont());
		int columnWidth = 0;
		int fontHeight = StorageState.fontHeight(font);
		int itemHeight = fontHeight + 2;
		// Placeholder, replaced when the loop reaches currentNode.
		int selectedItemIndex = 99999;
		// Width of a one-digit number prefix, measured on the "9." sample.
		int currentItemWidth = StorageState.stringWidth(font, "9.");
		// Room reserved at the right edge for shortcut boxes.
		int rightDecorationWidth = (StorageState.averageCharWidth(font) << 1) + 7;
		// calculate the item width
		do
		{
			int itemWidth = StorageState.stringWidth(font, node.key);
			if (mode != -125)
			{
				itemWidth += currentItemWidth;
			}

			if (((mode == 0) || (mode == 1)) && (AppHandler.getShortcut((short) node.depth) != null))
			{
				itemWidth += rightDecorationWidth;
			}

			if (node.sibling != null)
			{
				// Room for the submenu arrow.
				itemWidth += 7;
			}

			if (itemWidth > columnWidth)
			{
				columnWidth = itemWidth;
			}

			if (node == currentNode)
			{
				selectedItemIndex = items.size();
			}
			items.addElement(node);
		}
		while ((node = node.lastChild) != currentNode.parent.sibling);
		// Outside the loop this name refers to the static itemWidth field, which now holds three
		// average character widths, the minimum column width.
		itemWidth = StorageState.averageCharWidth(font) * 3;
		if (columnWidth < itemWidth)
		{
			columnWidth = itemWidth;
		}
		// Adds 10 pixels of inner padding before clamping to the screen width.
		columnWidth += 10;
		// Rows end up one font height plus 3 pixels tall.
		itemHeight = 1 + itemHeight;
		if (columnWidth > (AppContext.screenWidth - 2))
		{
			columnWidth = (AppContext.screenWidth - 2);
		}

		int numItems = items.size();
		int columnHeight = itemHeight * numItems;

		boolean navKeyLayout = (AppContext.navKeyMode && !Platform.isTouchScreen());
		boolean overflows = false;
		// Vertical space between the lower of the title and tab bars and the top of the bottom
		// bar.
		int cutHeight = AppContext.bottomBarBounds[0] - Math.max(AppContext.titleBarBounds[1], AppContext.tabBarBounds[1]);

		// When the list is too tall, one row is given up to the two half-row arrows. Example:
		// cutHeight 200 with 15-pixel rows gives 13 whole rows, so 12 entries show in a column 195
		// pixels tall.
		if (columnHeight > cutHeight)
		{
			overflows = true;
			int numMaxItem = cutHeight / itemHeight;
			numItems = numMaxItem - 1;
			columnHeight = itemHeight * (numItems + 1);
			// Marks the parent as holding a scrolled list; hitTest reads this state to test the
			// arrow zones.
			currentNode.parent.state = 1;
		}

		// In key-navigation layouts without a touch screen, columns grow leftward: the first hugs
		// the right edge, and each later one ends 2 pixels inside its predecessor's left edge.
		if (navKeyLayout)
		{
			cursorX = cursorX == -1 ? AppContext.screenWidth - columnWidth - 1 : cursorX - (columnWidth - 2);
			if (cursorX <= 0)
			{
				cursorX = 1;
			}
		}else
		{
			// Otherwise columns grow rightward and are pushed back inside the screen when they
			// would pass its right edge.
			if (cursorX < 0)
			{
				cursorX = 1;
			}
			if ((cursorX + columnWidth) > (AppContext.screenWidth - 1))
			{
				cursorX = (AppContext.screenWidth - columnWidth) - 1;
			}
		}
		
		// With a visible toolbar in layout mode 2, the column sits above the bottom bar with an
		// extra gap of one default-font line plus 6 pixels.
		if (screen.currentWindow().isToolbarVisible() && (AppContext.layoutMode == 2))
		{
			cursorY = (AppContext.bottomBarBounds[0] - columnHeight) - StorageState.fontHeight(AppContext.defaultFont) - 6;
		}else{
			// A first column without an anchor rests on the bottom bar; later columns start at
			// their parent's selected row and move up only as far as needed to stay 4 pixels above
			// the bottom bar, but not above the title or tab bar.
			if (cursorY == -1)
			{
				cursorY = AppContext.bottomBarBounds[0] - columnHeight;
			}else if ((cursorY + columnHeight) > (AppContext.bottomBarBounds[0] - 4))
			{
				cursorY = (AppContext.bottomBarBounds[0] - 4) - columnHeight;
				cursorY = Math.max(cursorY, Math.max(AppContext.titleBarBounds[1], AppContext.tabBarBounds[1]));
			}
		}
		
		if (cursorX < 0)
		{
			cursorX = 0;
		}
		
		if (cursorY < 0)
		{
			cursorY = 0;
		}

		// Colour table slots differ for the deepest column and the columns behind it, for
		// background, borders, text and arrows.
		int[] colors = AppResources.valueTable;
		
		// fill the background
		g.graphics.setColor(isMostRightColumn ? colors[26] : colors[30]);
		g.graphics.fillRect(cursorX, cursorY, columnWidth, columnHeight);
		// draw border
		g.graphics.setColor(isMostRightColumn ? colors[27] : colors[37]);
		g.graphics.drawRect(cursorX + 1, cursorY + 1, columnWidth - 2, columnHeight - 2);
		g.graphics.setColor(isMostRightColumn ? colors[28] : colors[38]);
		g.graphics.drawRect(cursorX, cursorY, columnWidth, columnHeight);

		int ox = cursorX;
		int oy = cursorY;
		int firstItemIndex = 0;

		// draw the up arrow
		if (overflows)
		{
			int ax = cursorX + (columnWidth >> 1);
			int ay = cursorY + (itemHeight >> 2);
			g.graphics.setColor(isMostRightColumn ? colors[33] : colors[34]);
			g.graphics.drawLine(ax, ay, ax, ay);
			g.graphics.drawLine(ax - 1, ay + 1, ax + 1, ay + 1);
			g.graphics.drawLine(ax - 2, ay + 2, ax + 2, ay + 2);
			g.graphics.drawLine(ax - 3, ay + 3, ax + 3, ay + 3);
			// The list starts half a row lower to make room for the up arrow.
			cursorY += itemHeight >> 1;
			// Scrolls so the selection is the last row shown. Example: selection at index 15 with
			// 12 rows shown gives first index 4, showing entries 4 to 15; a selection within the
			// first 12 keeps index 0.
			firstItemIndex = selectedItemIndex - (numItems - 1) > 0 ? (selectedItemIndex - (numItems - 1)) : 0;
		}

		// 49 is the character '1'
		int itemIndex = 49 + firstItemIndex;
		// The prefix digit starts from firstItemIndex, so numbers follow each entry's position in
		// the whole list.
		for (int i = firstItemIndex; i < (numItems + firstItemIndex); i++)
		{
			node = (TreeNode) items.elementAt(i);
			
			// hitTest reads these bounds; entries scrolled out of view keep the -1 set by
			// resetNodes.
			node.x = (short) cursorX;			
			node.y = (short) cursorY;
			node.width = (short) columnWidth;		
			node.height = (short) itemHeight;			

			boolean isSelected = i == selectedItemIndex;
			// The gradient highlight is drawn only for an enabled selection.
			if (isSelected && node.visible)
			{
				oy = cursorY;
				g.save();
				g.fillGradient(new int[]
{
colors[29], 
colors[53],
colors[54],
colors[55],
colors[56]
}, cursorX + 2, cursorY + 2, columnWidth - 3, itemHeight - 3, false, 0, 5);
				g.restore();
			}

			if (!node.visible)
			{
				g.setColor(isMostRightColumn ? colors[31] : colors[39]);
			} else if (isSelected)
			{
				g.setColor(isMostRightColumn ? colors[32] : colors[52]);
			}else{
				g.setColor(isMostRightColumn ? colors[33] : colors[34]);
			}

			String label = null;
			// Mode -125 shows bare labels; other modes prefix the one-based position and a dot.
			if (mode != -125)
			{
				label = StorageState.concat(new String(new byte[]
{
				(byte) itemIndex, '.'
				}), node.key);
			} else
			{
				label = node.key;
			}
			
			int labelWidth = columnWidth - 3;

			// Shortcuts and arrows take width away from the label only in modes 0 and 1.
			if ((mode == 0) || (mode == 1))
			{
				if (AppHandler.getShortcut((short) node.depth) != null)
				{
					labelWidth = labelWidth - 2 * StorageState.charWidth(font, '\u56fd') - 6;
				}

				if (node.sibling != null)
				{
					labelWidth -= 6;
				}
			}

			g.drawText(label, cursorX + 4, cursorY + 2, labelWidth, itemHeight - 3, 1, 2, "...", false, 0);

			char[] chars;
			// Each shortcut character gets its own small box, drawn left to right starting two box
			// widths plus 6 pixels before the column's right edge.
			if (((mode == 0) || (mode == 1)) && ((chars = AppHandler.getShortcut((short) node.depth)) != null))
			{
				int boxWidth = StorageState.averageCharWidth(font);
				int boxHeight = itemHeight - 5;
				int cx = cursorX + columnWidth - (boxWidth << 1) - 6;
				int cy = cursorY + 3;
				int[] borderColor = new int[3];
				
				if (!node.visible)
				{
					borderColor[0] = colors[49];
					borderColor[1] = colors[50];
					borderColor[2] = colors[51];
				} else if (isSelected)
				{
					borderColor[0] = colors[46];
					borderColor[1] = colors[47];
					borderColor[2] = colors[48];
				}else{
					borderColor[0] = colors[43];
					borderColor[1] = colors[44];
					borderColor[2] = colors[45];
				}
				
				for (int index = 0; index < chars.length; index++)
				{
					g.setColor(borderColor[0]);
					g.graphics.fillRect(cx + 1, cy + 1, boxWidth - 2, boxHeight - 2);
					g.drawBox(cx, cy, boxWidth, boxHeight, 0, false);
					g.setColor(borderColor[1]);
					g.graphics.drawLine(cx + 1, cy + 1, cx + boxWidth - 2, cy + 1);
					g.setColor(borderColor[2]);
					g.drawString(new String(chars, index, 1), cx, cy, boxWidth, boxHeight, 2, 2, false);
					cx += boxWidth + 3;
				}
			}
			itemIndex++;

			if (node.sibling != null)
			{
				// The arrow tip sits 3 pixels inside the right border, pointing right.
				int arrowX = cursorX + columnWidth - 6 + 3;
				int arrowY = cursorY + (itemHeight >> 1);
				g.save();
				g.setColor(isSelected ? colors[32] : (isMostRightColumn ? colors[33] : colors[34]));
				g.graphics.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
				g.restore();
			}
			cursorY += itemHeight;
		}

		// draw the down arrow
		if (overflows)
		{
			int ax = cursorX + (columnWidth >> 1);
			int ay = cursorY + (itemHeight >> 2);
			g.setColor(isMostRightColumn ? colors[33] : colors[34]);
			g.graphics.drawLine(ax, ay, ax, ay);
			g.graphics.drawLine(ax - 1, ay - 1, ax + 1, ay - 1);
			g.graphics.drawLine(ax - 2, ay - 2, ax + 2, ay - 2);
			g.graphics.drawLine(ax - 3, ay - 3, ax + 3, ay - 3);
		}

		// Hands the next column its start: key-navigation layouts keep this column's left edge,
		// others move to its right edge minus 2, and both use the highlighted row's top, or this
		// column's top when no row was highlighted.
		if (navKeyLayout)
		{
			cursorX = ox;
			cursorY = oy;
		}else{
			cursorX = ox + columnWidth - 2;
			cursorY = oy;
		}
		items.removeAllElements();

	}

	/**
	 * Handles events 0, 1 and 2 alike for hit testing, which may already move the selection; only
	 * event 2 then acts: a miss closes the menu, 998 and 999 step up or down, and 1000 chooses the
	 * entry under the pointer.
	 */
	public final void handlePointer(int x, int y, int eventId)
	{
		switch(eventId)
		{
			case 0:
			case 1:
			case 2:
				if (selected != null)
				{
					int clickResult = -1;
					boolean outOfBounds = false;
					Vector allItems = new Vector();
					// Starts from the deepest list (the selection, or the first entry of its list
					// when the parent button is selected) and climbs toward the top level.
					TreeNode currentMenu = (selected.state != 16) ? selected : selected.parent.sibling;
					do
					{
						allItems.addElement(currentMenu);
					}
					while (((currentMenu = currentMenu.parent) != null) && (currentMenu != root));
				
					// In touch mode the grid also offers the parent button and a layer covering
					// the panel from originY to the bottom bar, so taps between cells return 1001
					// instead of closing the menu.
					if (AppResources.touchMode == 1)
					{
						if ((selected.parent != null) && (selected.parent != root))
						{
							allItems.addElement(screen.parentButton);
						}

						TreeNode layer = new TreeNode();
						layer.x = (short) originX;
						layer.y = (short) originY;
						layer.width = (short) AppContext.screenWidth;
						layer.height = (short) (AppContext.bottomBarBounds[0] - layer.y);
						layer.state = 32;
						allItems.addElement(layer);
					}
				
					// Tests candidates in order and stops at the first hit; a hit after any miss
					// means the pointer landed outside the deepest list, which sets
					// mostRightRemove.
					boolean mostRightRemove = false;
					while (allItems.size() != 0)
					{
						clickResult = hitTest((TreeNode) allItems.elementAt(0), x, y);
						if (!outOfBounds && (clickResult == -1))
						{
							outOfBounds = true;
						}
						if (clickResult >= 0)
						{
							if (outOfBounds)
							{
								mostRightRemove = true;
							}
							break;
						}else{
							allItems.removeElementAt(0);
						}
					}
					allItems.removeAllElements();
				
					int[] result = new int[] { clickResult, mostRightRemove ? 1 : 0 };
				
					if ((result[0] == -1) && (eventId == 2))
					{
						close();
						result[1] = 1;
					}
					else if ((result[0] == 998) && (eventId == 2))
					{
						handleKey(1);
					}else if ((result[0] == 999) && (eventId == 2))
					{
						handleKey(6);
					}else if ((result[0] == 1000) && (eventId == 2))
					{
						handleKey(8);
					}
				
					// A hit outside the deepest list, or a close, requests flags 62 (bits 2, 4, 8,
					// 16 and 32); otherwise only 16.
					screen.repaintFlags |= result[1] == 0 ? 16 : 62;
					screen.processRepaint();			
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Returns -1 for a miss, 1000 for an enabled entry (also making it the selection), 1001 for a
	 * disabled entry or the touch layer, and 998, 999 or 10001 for the arrow zones of a scrolled
	 * list. For ordinary nodes the whole list containing node is tested, not node alone.
	 */
	private final int hitTest(TreeNode node, int x, int y)
	{
		if (node == null)
		{
			return -1;
		}

		int result = -1;

		if (node.state == 16)
		{
			if (StorageState.contains(x, y, node.x, node.y, node.width, node.height))
			{
				result = 1000;
				selected = node;
				noneVisible = false;
			}
			return result;
		}
		else if (node.state == 32)
		{
			if (StorageState.contains(x, y, node.x, node.y, node.width, node.height))
			{
				result = 1001;
			}
			return result;
		}
		
		TreeNode item = node.parent.sibling;
		TreeNode first = item;
		boolean needPageUp = node.parent.state == 1;
		boolean shouldUp = true;
		// Each arrow zone is half a default-font line tall.
		int arrowHeight = StorageState.fontHeight(AppContext.defaultFont) >> 1;

		do
		{
			// Inside a do-while, continue still runs the loop test, so item moves on. Items with x
			// < 0 were not laid out this frame, because resetNodes sets -1 and paintColumn skips
			// rows scrolled out of view.
			if (item.x < 0)
			{
				continue;
			}

			if (needPageUp)
			{
				// The up zone lies just above the first laid-out entry; shouldUp limits this test
				// to that entry.
				if (shouldUp && ((y >= (item.y - arrowHeight)) && (y < item.y)))
				{
					// When node's own child list is also laid out, an arrow hit reports 10001,
					// which handlePointer counts as a hit without acting on it.
					return ((node.sibling != null) && (node.sibling.x >= 0)) ? 10001 : 998;
				}

				// The down zone lies just below a laid-out entry whose next entry was not drawn.
				if ((item.lastChild.x < 0) && ((y >= (item.y + item.height)) && (y < ((item.y + item.height) + arrowHeight))))
				{
					return ((node.sibling != null) && (node.sibling.x >= 0)) ? 10001 : 999;
				}

				shouldUp = false;
			}
			
			if (StorageState.contains(x, y, item.x, item.y, item.width, item.height))
			{
				if (item.visible)
				{
					result = 1000;
					selected = item;
					noneVisible = false;
				}else{
					result = 1001;
				}
				return result;
			}
		}
		while ((item = item.lastChild) != first);

		return result;
	}

	/**
	 * Routes a key by menu state: a missing selection closes an open menu, an empty list accepts
	 * only back or close, numeric keys pick entries by position, and other keys navigate the touch
	 * grid or the columns. Unless a branch returns early, it ends with the screen's repaint.
	 */
	public final void handleKey(int key)
	{
		if (selected == null)
		{
			if (active == 1)
			{
				close();
			}

			return;
		}
		
		boolean update = true;

		if (noneVisible)
		{			
			// Keys 2 and 42 go back to the parent level; -7 closes.
			if ((key == 2) || (key == 42))
			{
				moveSelection(-1);
				noneVisible = false;
			}

			if (-7 == key)
			{
				close();
				noneVisible = false;
			}
		}else if (PlatformHandler.isNumericKey(key))
		{
			// Outside mode -125, '*' (42) goes back a level and '#' (35) opens the selected
			// entry's submenu.
			if ((mode != -125) && ((key == 35) || (key == 42)))
			{
				moveSelection((key == 42) ? -1 : 1);
			}else{
				Vector siblings = collectSiblings(selected);
				// Maps the key code to a list position: in other modes '3' (51) is index 2 of
				// "123456789", the third entry; in mode -125 '0' is index 0 and '*' index 10 of
				// keyChars.
				int index = (mode == -125) ? keyChars.indexOf(key) : "123456789".indexOf(key);

				// Unknown keys, positions past the end and disabled entries return without a
				// repaint.
				if ((index == -1) || (index >= siblings.size()))
				{
					return;
				}
				TreeNode node = (TreeNode) siblings.elementAt(index);
				if (!node.visible)
				{
					return;
				}
				selected = node;
				if (mode == -125)
				{
					close();
					screen.currentWindow().invokeCommand(selected.hits);
				}else{
					byte id = selected.depth;
					if (selected.sibling == null) // It is a leaf node
					{
						close();
						// An id of -128 closes the menu without running a command.
						if (id != -128)
						{
							if (mode >= 0)
							{
								screen.handleCommand(id);
							}else{
								screen.handleMenuCommand(mode, id, null);
							}
						}
					}else{
						// An entry with children opens its submenu instead of running.
						moveSelection(1);
					}
				}
				siblings.removeAllElements();
			}
		}else if (AppResources.touchMode == 1)
		{
			// Grid moves: 1 and 6 step backward or forward around the ring to the nearest enabled
			// entry in the same grid column (same x), 2 and 5 to the nearest enabled entry in
			// either direction; with no match the selection stays.
			if (!noneVisible && (selected != null))
			{
				TreeNode t;
				switch(key)
				{				
					case 1:
						t = selected.firstChild;    
						while (selected != t)
						{
							if ((t.x == selected.x) && t.visible)
							{
								selected = t;
								break;
							}
							t = t.firstChild;
						}
					break;    
					case 6:  
						t = selected.lastChild;    
						while (selected != t)
						{
							if ((t.x == selected.x) && t.visible)
							{
								selected = t;
								break;
							}
							t = t.lastChild;
						}
					break;    
					case 2:   
						t = selected.firstChild;    
						while (selected != t)
						{
							if (t.visible)
							{
								selected = t;
								break;
							}
							t = t.firstChild;
						}
					break;
					case 5:
						t = selected.lastChild;
						while (selected != t)
						{
							if (t.visible)
							{
								selected = t;
								break;
							}
							t = t.lastChild;
						}
					break;
					case 8:  
					case -6:  
						selectCurrent();
					break;
					case -7: 
						close();
					break;
				}
				screen.repaintFlags |= 16;
			}
		}else{
			// Column moves: 1 and 6 move within the list, 2 goes back, 5 opens a submenu, 8 and -6
			// choose, -7 closes, and each case also accepts a second key code.
			switch(key)
			{
			case 1: 
			case 50:
				// Moves that set flag 16 themselves skip the wider flags 62; going back, choosing
				// and closing keep them because columns may disappear.
				moveVertical(-1); 
				update = false; 
				break;
			case 2:
			case 52:
				moveSelection(-1);
				break;
			case 5:
			case 54:
				moveSelection(1);
				update = false; 
				break;
			case 6:
			case 56:
				moveVertical(1); 
				update = false; 
				break;
			case 8:
			case 53:
			case -6: selectCurrent(); break;
			case -7: close(); break;
			}			
		}
		if (update)
		{
			screen.repaintFlags |= 62;
		}
		
		screen.processRepaint();
	}

	/**
	 * Acts on the selection: mode -125 closes and performs its hits command, the parent button
	 * (state 16) goes back a level, a leaf closes the menu and runs its id, and any other entry
	 * opens its submenu. Disabled entries do nothing.
	 */
	private void selectCurrent()
	{				
		if ((selected == null) || !selected.visible)
		{
			return;
		}

		if (mode == -125)
		{
			close();
			screen.currentWindow().performCommand(selected.hits, new int[1]);
			return;
		}

		byte id = selected.depth;
		if (selected.state == 16)
		{
			moveSelection(-1);
		}else if (selected.sibling == null) // a leaf node
		{
			close();
			if (id != -128)
			{
				if (mode >= 0)
				{
					screen.handleCommand(id);
				}else{
					screen.handleMenuCommand(mode, id, null);
				}

				// Example: choosing id 23 in mode 0 matches index 4 and shows string 399, the same
				// string id 28 maps to.
				if (mode == 0)
				{
			   // show a one-time hint for some commands
			   if (hintPending)
			   {
					// hintCommands and hintStrings are parallel: command hintCommands[i] shows string hintStrings[i]. Only one hint
					// is shown per instance, whichever command comes first.
					int[] hintCommands = new int[] {
1, 11, 12, 14, 23, 21, 4, 28, 13     };
					
					int[] hintStrings = new int[] {
395, 396, 397, 398, 399, 400, 401, 399, 402   };

			      boolean found = false;
			      int index = -1;
			      for (int i = 0; i < hintCommands.length; i++)
			      {
				 if (id == hintCommands[i])
				 {
					index = i;
					found = true;
					break;
				 }
			      }
			      if (found)
			      {
				 screen.showHint(StringTable.getString(hintStrings[index]));
				 hintPending = false;
			      }
			   }
			}
		  }
		}else{
			 moveSelection(1);
		}
	}

	/**
	 * Direction 1 descends into the selection's submenu and refresh then re-evaluates that list
	 * and picks its first enabled entry; -1 climbs to the parent entry without refresh, closing
	 * the menu when the parent is root. Other directions are ignored.
	 */
	private void moveSelection(int direction)
	{
		if (((direction != -1)) && (direction != 1) || (selected == null))
		{
			return;
		}

		if (direction == 1)
		{
			if (selected.sibling != null)
			{
				selected = selected.sibling;
			}
			refresh();
			screen.repaintFlags |= 16;
		}else if (direction == -1)
		{
			if (selected.parent != null)
			{
				if (selected.parent != root)
				{
					selected = selected.parent;
				}else
				{
					close();
					screen.repaintFlags |= 62;
				}
			}
		}
		// Ties the parent button to the list now shown, so choosing it climbs from there.
		if (AppResources.touchMode == 1)
		{
			screen.parentButton.parent = selected.parent;
		}
	}

	/**
	 * Steps backward (-1) or forward (1) around the ring past disabled entries, so moving beyond
	 * the last entry wraps to the first.
	 */
	private void moveVertical(int direction)
	{
		if (noneVisible)
		{
			return;
		}

		if (((direction != -1)) && (direction != 1) || (selected == null))
		{
			return;
		}

		// Without the noneVisible check above, this do-while would circle forever. noneVisible is set exactly
		// when refresh found no visible item in this list.
		do
		{
			if (direction == 1)
			{
				selected = selected.lastChild;
			}else if (direction == -1)
			{
				selected = selected.firstChild;
			}
		}while(selected.visible == false);

		screen.repaintFlags |= 16;
	}

	/**
	 * Detaches the menu: restores the soft keys saved by open, releases the painter's current task
	 * if it is this menu, and resets the anchor so the next opening gets default placement. open
	 * must have run first, because window is read here.
	 */
	public final void close()
	{
		active = 0;
		window.setSoftKeys(savedLeftKey, savedRightKey);
		if (window.currentTask == this)
		{
			window.currentTask = null;
		}

		window = null;
		originY = -1;
		originX = -1;
	}

	/**
	 * Attaches the menu to target, starting at the first top-level entry; the left soft key is
	 * kept and the right becomes the cancel key. refresh then reads the document of the window
	 * just set.
	 */
	public final void open(ItemPainter target)
	{
		window = target;
		selected = root.sibling;

		savedLeftKey = target.getLeftSoftKey();
		savedRightKey = target.getRightSoftKey();
		target.setSoftKeys(savedLeftKey, screen.cancelSoftKey);
		active = 1;

		refresh();
	}

	private final void resetNodes()
	{
		resetNode(root);
	}

	/**
	 * Clears bounds for node, then recurses into its child list through sibling and on to its next
	 * entry through lastChild until the ring wraps to the head, so recursion depth grows with list
	 * length. The null test on lastChild runs before parent is read.
	 */
	private final void resetNode(TreeNode node)
	{
		if (node == null)
		{
			return;
		}
		
		if (node.sibling != null) 
		{
			resetNode(node.sibling);
		}

		if ((node.lastChild != null) && (node.lastChild != node.parent.sibling))
		{
			resetNode(node.lastChild);
		}

		node.width = -1;
		node.height = -1;
		node.y = -1;
		node.x = -1;
	}

	/**
	 * Closes an open menu, unlinks every node made by addItem and empties the top-level list;
	 * addItem can fill the instance again afterwards.
	 */
	public final void dispose()
	{
		if (active == 1)
		{
			close();
		}

		for (int i = 0; i < nodes.size(); i++)
		{
			TreeNode node = (TreeNode) nodes.elementAt(i);
			node.key = null;
			node.lastChild = null;
			node.sibling = null;
			node.parent = null;
		}
		nodes.removeAllElements();
		root.sibling = null;

		active = 0;
	}

	/**
	 * Returns the whole list containing node, in order from its head, node included.
	 */
	private static Vector collectSiblings(TreeNode node)
	{
		Vector siblings = new Vector(10);
		TreeNode current = node.parent.sibling;

		do
		{
			siblings.addElement(current);
		}while ((current = current.lastChild) != node.parent.sibling);

		return siblings;
	}

	/**
	 * Recomputes visibility of every entry in the selection's list using the rules of the current
	 * mode, then moves the selection to the first enabled entry. Modes without a case leave
	 * visibility as it was.
	 */
	private final void refresh()
	{
		Vector siblings = collectSiblings(selected);

		Document doc = window.getDocument();

		for (int i = 0; i < siblings.size(); i++)
		{
			TreeNode node = (TreeNode) siblings.elementAt(i);

			switch (mode)
			{
			// Entries 1, 3 and 5 are hidden while there is no status text and statusState is not
			// 2.
			case -126:
				node.visible = true;

				switch (node.depth)
				{
				case 1:
				case 3:
				case 5:
					if ((screen.statusText.length() <= 0) && (screen.statusState != 2))
					{
						node.visible = false;
					}
				break;
				}
			break;

			// Each entry's type comes from commandType of its hits value.
			case -125:
				updateState(node, doc, AppHandler.commandType(node.hits));
			break;

			case -122:
			{
				node.visible = true;

				ItemInfo item = ((FileTaskPage) screen.homeWindow.view).selectedItem();
				// -2 marks the absence of a selected file item; it matches none of the state
				// values tested below.
				byte itemState = -2;
				if(item != null)
				{
					itemState = item.state;
				}

				switch (node.depth)
				{
					case 1:
					case 3:
						if (item == null)
						{
							node.visible = false;
						}
					break;
					// Ids 10 and 11 split by state: 10 is hidden in states 1 and 3, 11 in states
					// -1 and 0, and both without an item.
					case 10:
						if ((item == null) || (itemState == 1) || (itemState == 3))
						{
							node.visible = false;
						}
					break;
					case 11:
						if ((item == null) || (itemState == -1) || (itemState == 0))
						{
							node.visible = false;
						}
					break;
					case 13:
						if (item == null)
						{
							node.visible = false;
						}
					break;
					case 14:
						if (!FileTaskPage.hasItemOfType(2))
						{
							node.visible = false;
						}
					break;
					case 17:
					case 18:
						if (!FileTaskPage.hasItemOfType(1))
						{
							node.visible = false;
						}
					break;
					case 32:
					case 33:
						if ((item == null) || (itemState == -1) || (itemState == 0))
						{
							node.visible = false;
						}
					break;
					case 34:
						// Shown only for an item in state 2 when isUctFile reports true or the
						// platform can install.
						if ((itemState != 2) || (!((FileTaskPage) screen.homeWindow.view).isUctFile(null) && !Platform.canInstall()))
						{
							node.visible = false;
						}
					break;
					// Both checks must pass: downloadSafeFlag must be 1 and the current name must
					// be isolatable.
					case 63:
						if (NaviManager.downloadSafeFlag != 1)
						{
							node.visible = false;
						}
						
						if(!AppContext.isIsolatable(((FileTaskPage) screen.homeWindow.view).currentName()))
						{
							node.visible = false;
						}
					break;
				}
			}
			break;

			case -121:
				node.visible = true;
				switch(node.depth)
				{
					case 0:
					case 102:
						if (!((FileBrowser) screen.currentWindow().view).canModifySelected())
						{
							node.visible = false;
						}
					break;
					case 3:
						if (!((FileBrowser) screen.currentWindow().view).hasPendingCopy())
						{
							node.visible = false;
						}
					break;
					// Shown only when the focused element has bytes and ResourceResolver.resolve
					// returns a result for them with argument 2.
					case 103:
					{
						Document current = screen.currentWindow().getDocument();
						byte[] nodeBytes = current.getFocusedBytes();
						if (nodeBytes == null)
						{
							node.visible = false;
						} 
						
						if (ResourceResolver.resolve(current.baseUrl, nodeBytes, 2) == null)
						{
							node.visible = false;
						} 
					}
					break;
				}			
			break; 

			case -120:
				node.visible = true;
				TreeNode entry = null;

				// entry is the current node of a CodecTimer view, dropped when its state has flag
				// 2; the rules below hide entries that need it.
				if ((doc.view instanceof CodecTimer) && ((entry = ((CodecTimer) doc.view).getCurrentNode()) != null))
				{
					if ((StorageState.hasFlag(entry.state, 2)))
					{
						entry = null;
					}
				}
			
				switch(node.depth)
				{
				case 2:
				case 13:
					if ((entry == null) || (CodecTimer.findEntry(entry, -1) == null))
					{
						node.visible = false;
					}
				break;
				case 3:
				case 14:
					// Needs another child after focusIndex. Example: childCount 3 with focusIndex
					// 2 hides it; focusIndex 1 shows it.
					if ((entry == null) || (doc.focusNode.childCount <= 1) 
					|| (doc.focusIndex >= (doc.focusNode.childCount - 1) ))
					{
						node.visible = false;
					}
				break;
				case 4:
					if (CodecTimer.bookmarks.size() < 2)
					{
						node.visible = false;
					}
				break;
				case 6:
					if ((entry == null) || StorageState.hasFlag(entry.state, 1))
					{
						node.visible = false;
					}
				break;
				case 7:
					if (window.isBusy() || (window.zoomStep(-1) == -1))
					{
						node.visible = false;
					}
				break;
				case 8:
					if ((entry == null) 
					|| StorageState.hasFlag(entry.state, 1)
					|| StorageTimer.isSpecialUrl(entry.label))
					{
						node.visible = false;
					}
				break;
				case 9:
					if ((entry == null) 
					|| (entry.label == null) 
					|| StorageTimer.isInternalUrl(entry.label)
					|| StorageState.hasFlag(entry.state, 1))
					{
						node.visible = false;
					}
				break;
				case 11:
				case 12:
				case 15:
					if (entry == null)
					{
						node.visible = false;
					}
				break;
				}				
			break;

			// Modes 0 and 1 use each entry's id as its type.
			case 0:
			case 1:
				updateState(node, doc, -1);
			break;

			default:
			break;
		}

	 }   

	 // After visibility is recomputed, the selection always jumps to the first visible item, even
	 // if the old one is still visible. noneVisible marks a list with nothing selectable.
	 int found = 0;
	 for (int i = 0; i < siblings.size(); i++)
	 {
		if (((TreeNode) siblings.elementAt(i)).visible)
		{
			selected = (TreeNode) siblings.elementAt(i);
			found = 1;
			break;
		}
	}
	
	noneVisible = (found == 0);
	siblings.removeAllElements();
}

	/**
	 * Sets node.visible by the type's rule, starting enabled; -1 means use node.depth as the type.
	 * Most rules also hide the entry while the window is locked.
	 */
	private final void updateState(TreeNode node, Document doc, int originalType)
	{
		node.visible = true;
		
		// Read before the switch; case 47 tests its first byte.
		byte[] focused = Document.nodeBytesAt(doc.focusNode, doc.focusIndex);

		if (originalType == -1)
		{
			originalType = node.depth;
		}
		
		switch (originalType)
		{
		// always enabled
		case -127:
		// Types listed here keep the visible state set above, even in a locked window.
		case -103:
		case 0:
		case 5:
		case 23:
		case 33:
		case 34:
		case 38:
		case 45:
		case 66:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 102:
		break;
		case -104:
				if (!window.canForward() || window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 8:
				if ((AppContext.backStack.size() <= 0) || window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 9:
				// Shown only for a non-null URL outside the ext: scheme while safeServerUrls[2] is
				// not empty.
				if ((doc.url != null) 
				&& !doc.url.startsWith("ext:") 
				&& !StorageState.isEmpty(NaviManager.safeServerUrls[2])
				)
				{
				}else{
					node.visible = false;
				}
		break;
		case 11:
				if ((window.isBusy())
				|| ((doc.pageBytes == null)
				&& (window.zoomStep(1) == -1))
				|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 12:
				if (window.isBusy() || (window.zoomStep(-1) == -1)
				|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 14:
				if (window.isBusy()
					|| (doc == null) || (doc.attributes == null)
					|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 21:
		case 22:
				if (screen.windows.size() <= 1)
				{
					node.visible = false;
				}
		break;
		// Shown with two or more windows unless exactly two exist, the current index is 0 and the
		// second is the home window. Example: windows [A, home] with index 0 hide it; with index 1
		// they show it.
		case 24:
				if (screen.windows.size() > 1 && ((screen.windows.size() != 2)
				|| (screen.currentIndex != 0)
				|| !screen.windows.elementAt(1).equals(
				screen.homeWindow)))
				{					
				}
				else
				{
					node.visible = false;
				}
		break;
		// Shown with more than one window while the current one is not home.
		case 25:
				if (screen.windows.size() > 1 && (screen.currentWindow() != screen.homeWindow))
				{					
				}
				else 
				{
					node.visible = false;
				}
		break;
		// When the window is not locked, this case goes on to the link check of case 28.
		case 91:
				if (window.isLocked())
				{
					node.visible = false;
					break;
				}
				// fall through
		case 28:
				// Shown only when the document yields non-empty link text that isValidUrl accepts.
				String link;
				if (((link = doc.getLinkText()) == null)
				|| !StorageTimer.isValidUrl(link)
				|| (link.length() == 0))
				{
					node.visible = false;
				}
		break;
		case 36:
				if ((doc == null) || (doc.focusNode == null)
				|| (doc.focusIndex == -1)
				|| (window.isLocked()))
				{
					node.visible = false;
				}else{
					Vector images;
					images = doc.childrenOf(doc.focusNode, doc.focusIndex, 0);

					if ((images == null)
					|| (images.size() <= 0))
					{
						node.visible = false;
					}
					else
					{
						byte[] imageBytes;
						imageBytes = (byte[]) images.elementAt(0);
						int sizeVal = LayoutNode.getHigh12(imageBytes, 5);

						// Shown only when the first entry from childrenOf has a value type, bit 3
						// is clear, imageMode is not 0, and either large images are allowed or the
						// size read at offset 5 exceeds the screen width.
						if (!Document.isValueType(imageBytes[0])
							|| doc.hasBit(3)
							|| (AppResources.imageMode == 0)
							|| (!doc.allowsLargeImages() && (window.isLocked() || (sizeVal <= AppContext.screenWidth))))
						{
							node.visible = false;
						}
					}
				}
		break;
		case 47:
				if ((doc == null) || (doc.focusNode == null)
				|| (doc.focusIndex == -1)
				|| (focused[0] != 14)
				|| window.isLocked()
				|| doc.hasBit(14)
				|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 48:
				if ((doc.url == null) || (doc.focusNode == null)
				|| (doc.focusIndex == -1)
				|| doc.url.startsWith("ext:")
				|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		// One option per setting value is hidden: 56 at fontSizeSetting 2, 57 at 1, 58 at 0.
		case 56:
				if ((AppResources.fontSizeSetting == 2) || window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 57:
				if ((AppResources.fontSizeSetting == 1) || window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 58:
				if ((AppResources.fontSizeSetting == 0) || window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 61:
				if ((AppResources.imageMode == 0) || (doc == null)
				|| (doc.focusNode == null) || (doc.focusIndex == -1)
				|| (window.isLocked()))
				{
					node.visible = false;
				}
				else if ((Document.nodeBytesAt(doc.focusNode, doc.focusIndex)[0] != 14) 
					 || !doc.canRotate(doc.focusNode,
					 doc.focusIndex))
				{
					node.visible = false;
				}
		break;
		case 63:
				String url;
				if (((url = doc.url) == null)
				|| StorageTimer.isInternalUrl(url)
				|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		case 64:
				if (window.isBusy()
					|| (doc == null) || (doc.attributes == null)
					|| window.isLocked())
				{
					node.visible = false;
				}
		break;
		// 67/68 and 72/73 are pairs: for a setting of 0 or 1, exactly one entry of each pair is
		// shown.
		case 67:
				if (AppResources.autoFitMode == 0)
				{
					node.visible = false;
				}
		break;
		case 68:
				if (AppResources.autoFitMode == 1)
				{
					node.visible = false;
				}
		break;
		case 72:
				if (AppResources.splitMode == 0)
				{
					node.visible = false;
				}
		break;		
		case 73:
				if (AppResources.splitMode == 1)
				{
					node.visible = false;
				}
		break;
		case 89:
				if (!CodecHandler.getInstance()
				.isEnabled() || window.isLocked())
				{
					node.visible = false;
				}
		break;
		// Starts hidden and is shown only by the matches below. A locked window returns with it
		// still hidden.
		case 90:
		{
				node.visible = false;
				if (window.isLocked())
				{
					return;
				}
				
				// Only a visible focus can enable it: type 14 needs attribute 32769 found with
				// first byte 0, types 7 and 8 need findFieldOffset to return anything but 3, and
				// other types stay hidden.
				if (doc.isNodeVisible(doc.focusNode, doc.focusIndex))
				{
					focused = Document.nodeBytesAt(doc.focusNode, doc.focusIndex);
					if ((focused[0] != 8) && (focused[0] != 7))
					{
						if (focused[0] == 14)
						{
							LayoutNode[] lastVisitedNode = new LayoutNode[] 
							{
							doc.focusNode
							};
							
							int[] lastVisitedIndex = new int[] 
							{
							doc.focusIndex
							};
							
							byte[] linkAttrs;
							linkAttrs = doc.nodeCache.findAttribute(doc.focusNode,
								32769L,
								lastVisitedNode,
								lastVisitedIndex);
							if ((linkAttrs != null) && (linkAttrs[0] == 0))
							{
								node.visible = true;
							}
						}
					}
					else
					{
						int attr = LayoutNode.findFieldOffset(
						focused,
						Document.imageButtonKeyBytes,
						2);

						if (attr == 3)
						{
							node.visible = false;
						} else
						{
							node.visible = true;
						}
					}
				}
		}
		break;		
		case 96:
				String encoding = CodecHandler.getInstance().getEncoding();
				if (!StorageState.isSupportedEncoding(encoding))
				{
					node.visible = false;
				}
		break;
		
		// Any type not listed is hidden while the window is locked.
		default:
				if (window.isLocked())
				{
					node.visible = false;
				}
		}
	}
	/**
	 * Sets the static defaults; keyChars holds the twelve key characters that mode -125 maps to
	 * list positions.
	 */
	public static void cinitclone()
	{
		itemWidth=60;
		keyChars="0123456789*#";
	}
	/**
	 * Nulls keyChars and zeroes itemWidth; cinitclone restores them.
	 */
	public static void clears()
	{
		keyChars=null;
		itemWidth=0;
	}
}

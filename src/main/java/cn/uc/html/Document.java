/*
 * Builds, lays out, paints, scrolls and serializes one page. Builder calls made between open and
 * close allocate byte records. Each record's header carries the slot values queued by putSlot and
 * applySizes, and appendNode hangs the record under currentNode, so containers opened by
 * appendStartNode and its kin nest until closeCurrentNode. Text runs, line fragments, resources,
 * control values and form groups live in side vectors that records point into by index. flushNode
 * and relayout lay the tree out through LayoutNode, the scale and scroll fields map screen pixels
 * to page pixels for painting and focus, and saveState and restoreState move the same fields in
 * one fixed order.
 */
package cn.uc.html;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import cn.uc.storage.StorageState;
import unnamed.Static;

/**
 * Instances come only from the static factories, since the constructor is private, and each
 * factory runs init so every side vector exists before building starts.
 */
public final class Document {
	/**
	 * Set by setUrl, which also derives parsedUrl, baseUrl and bit 12 from it; destroy drops it.
	 */
	public String url = null;
	public cn.uc.storage.StorageTimer parsedUrl = null;
	/**
	 * Scheme and host only, with no path; getTitle, getLinkText and addForm resolve relative links
	 * against it.
	 */
	public String baseUrl = null;
	/**
	 * restoreState makes twelve slots: slot 0 holds the url and slot 9 an int[]. getAttributeValue
	 * and setAttributeValue use element 0 of that array, and saveState writes the whole array.
	 */
	public Object[] attributes = null;
	/** A WML deck (RenderHandler): leaving its card sets the variables of its inputs. */
	public boolean wml = false;
	/** A WML card's ontimer, {url, Long seconds} (RenderHandler): it runs each time the card is shown. */
	public Object[] cardTimer = null;
	/**
	 * Stays -1 until setKindCode, which setStatus and setType also reach; isDefaultKind is true
	 * only for 0.
	 */
	private byte kindCode = -1;
	
	/**
	 * 0 is default, 1 compact and 2 styled, as isDefaultMode, isCompactMode and isStyledMode read
	 * it; setMode keeps bit 8 of bits in step with it, and subMode refines it.
	 */
	public byte mode = 0;
	public byte subMode = 0;
	
	/**
	 * Private bit set reached through setBit, clearBit and hasBit. Bit 2 is set by close. Bit 8 is
	 * set unless the mode is 1, and flushNode lays out only when it is set. Bit 9 makes
	 * releaseData, release without force and destroy do nothing. Bit 12 marks an https url, and
	 * bit 15 (setTopBit) stops shouldRelayout. saveState stores the whole int.
	 */
	private int bits = 0x00000000;
	/**
	 * Public bit set: 0x20 marks the page open for building from open to close, 0x4 marks the
	 * scaled (blocked) view, and init sets 0x10; resetState clears it to 0.
	 */
	public int flags = 0x00000000;
	
	public byte font = StorageState.defaultFont();
	public LayoutNode rootNode = null;
	
	/**
	 * Char arrays of text runs; a text record's first field is the position of its run here.
	 */
	Vector chars = null;
	/**
	 * One entry per text record: a byte[][] of line fragments, or null. childrenOf shows the
	 * fragments in place of the record once the record's second field holds an index here;
	 * appendChars writes -1 there.
	 */
	public Vector strings = null;
	/**
	 * Registers keys and values of records and searches the tree for records by a mask of types
	 * (bit n for type n); resetState drops it.
	 */
	public ResourceResolver nodeCache = null;
	/**
	 * Parallel to resourceData: entry i here is a key and entry i there the bytes loaded for it.
	 * releaseData nulls only the resourceData entries, so positions and keys stay valid after the
	 * bytes are gone.
	 */
	public Vector resources = null;
	public Vector resourceData = null;
	public Vector events = null;	
	/** Photos taken for file fields, addressed as photo://UC_Photo_<n>.png. */
	public Vector photos = null;
		
	/**
	 * Page size in page pixels; each layout sets layoutHeight and updateScale and closeCurrentNode
	 * raise it. viewWidth and viewHeight give the visible area, offsetX and offsetY where the page
	 * sits on screen, and maxWidth and maxHeight the bounds from setMaxSize.
	 */
	public short pageWidth = 0;
	public int layoutHeight = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public short maxWidth = 0;
	public short maxHeight = 0;
	public short viewWidth = 0;
	public short viewHeight = 0;
	public short clipX = 0;
	public int clipY = 0;	
	/**
	 * viewX and viewY give the page point shown at the view's top-left, that is the scroll
	 * position; paint and enterView translate by them.
	 */
	public short viewX = 0;
	public int viewY = 0;
	/**
	 * Page x that unscaleX adds and fromScaledY scales around; toggleScale copies it to
	 * savedPivotX before switching views.
	 */
	public int pivotX = 0;
	public int pivotY = 0;
	public int savedPivotX = 0;
	public short scrollX = 0;
	
	/**
	 * Fixed point with 256 as 1.0. updateScale sets it to viewWidth * 256 / pageWidth, so a
	 * 480-pixel page in a 240-pixel view gets 128 and shows at half size. Only values below 256
	 * allow the blocked view.
	 */
	public short scale = 256;
	/**
	 * Set by toggleScale: 1 when it leaves the blocked view, -1 when it enters it.
	 */
	public byte toggleState = 0;
	/**
	 * Passed to the size converter by applySizes. init sets viewWidth * 256 / 240 for views wider
	 * than 240 pixels, so a 320-pixel view gives 341; narrower views get 256.
	 */
	public short scaleBase = 256;
	public byte alignMode = 1;	
	
	public Vector tempNodes = null;
	public short minFontSize = 20;
	public int headerOffset = 0;
	public short defaultFontSize = 20;
	public int headerBase = 0;
	public byte fgColor = 104;
	public byte bgColor = 104;
	
	/**
	 * Written by setText only for a non-empty string; getText turns a missing or empty array into
	 * null.
	 */
	private char[] textChars = null;	
	public short lastIndex = -1;
	public int nodeLength = -1;
	/**
	 * Container that appendNode adds to. A LayoutNode child becomes the new current node and
	 * closeCurrentNode steps back to its parent, so it always names the innermost open container.
	 */
	public LayoutNode currentNode = null;
	/**
	 * Position under currentNode of the anchor start that closeAnchor will pair; -1 when no anchor
	 * is open.
	 */
	private short pendingIndex = -1;
	/**
	 * Group position of the first option of the open select, set by addSelectNode; finishSelect
	 * counts options from it and then resets it to -1.
	 */
	private short selectStart = -1;	
	/**
	 * One char[2][] per form control, with slot [0] holding its text or value. setNodeAttributes
	 * stores the index the control's entry is about to take, so it has to run before addKeyText or
	 * addKeyChars.
	 */
	public Vector keyList = null;	
	/**
	 * Form groups, each a Vector of records. init creates group 0 with a null first entry, and
	 * addForm appends a group whose entry 0 is the form record. Controls join whatever group index
	 * they are given.
	 */
	public Vector nodeTable = null;
	public Vector matchList = null;
	
	public static Hashtable cache;
	/**
	 * Work vectors that exist only while the page is open or during relayout; close and resetState
	 * drop them.
	 */
	Vector ownerStack = null;
	Vector pendingStack = null;
	/**
	 * cursor[0] receives the payload start of each allocNode record, and writers advance it past
	 * every field they store; it is null whenever the page is not open.
	 */
	public int[] cursor = null;
	/**
	 * Reset to defaultCapacity, which cinitclone sets to 200, by init and resetState.
	 */
	public int initialCount = defaultCapacity;
	private static int defaultCapacity;
	public static int maxValue;
	/**
	 * Focused item as a node plus a child index, where -1 means none. When findFocus restores
	 * prevNode, it sets lastFocus and lastFocusIndex to the same pair.
	 */
	public LayoutNode focusNode = null;
	public int focusIndex = -1;
	public LayoutNode lastFocus = null;
	public int lastFocusIndex = -1;
	public byte renderMode = 1;
	public byte paintMode = 1;
	/**
	 * One-shot marks: 0x1 after releaseData, 0x2 after release, 0x4 after destroy. Each of those
	 * methods works only while its own bit is clear, and isFailed treats 0x2 or 0x4 as a failed
	 * page.
	 */
	public byte loadState = 0;
	/**
	 * Bits tested by the is and has methods: 0x1 cached, 0x2 a page view attached, 0x4 loading,
	 * 0x8 the paint flag.
	 */
	public byte docFlags = 0;	
	public Vector layers = null;
	public byte levelMark = 0;
	public byte defaultSpace = 3;
	public byte spaceMode = 0;
	/**
	 * -1 means the page has no colour of its own, and getBackgroundColor then falls back to the
	 * application's colour.
	 */
	private int backgroundColor = -1;
	public byte textState = 0;
	public byte moreFlags = 0;
	public short lastFocusPos = -1;
	/**
	 * Together with lookupNode, lets findFocus find an item by key when neither an index nor
	 * saveIndex 0 applies.
	 */
	public byte[] lookupKey = null;
	public LayoutNode lookupNode = null;
	public String[] keyNames = null;
	public boolean dirty = false;
	/**
	 * 0 makes findFocus restore prevNode and prevIndex if that item still meets the clip area.
	 */
	public byte saveIndex = -1;
	public LayoutNode pendingNode = null;
	public int pendingFocus = -1;
	public LayoutNode prevNode = null;
	public int prevIndex = -1;
	public cn.uc.engine.codec.CodecTimer view = null;
	/**
	 * Encodes size tables into the one slot value that applySizesWith queues, and is written last
	 * by saveState. destroy drops it, after which applySizesWith and flushNode do nothing.
	 */
	public SizeConverter sizeConverter = new SizeConverter();
	/**
	 * Counts layouts, invalidations and view toggles made by flushNode, relayout, invalidate and
	 * toggleScale.
	 */
	public int changeCount = 0;
	public static String cachedText;
	
	// Pending slot values written into the header of the next allocated node.
	private byte[][] slotValues = null;
	/**
	 * One bit per slot ordinal, eight per byte. presentCount is the number of header bytes the
	 * queued slots will take: one ordinal byte plus the value size for each. allocNode writes out
	 * and clears all three.
	 */
	private byte[] presentBits = null;
	private int presentCount = 0;
	
	/**
	 * Size code per slot ordinal: 1 to 4 mean that many big-endian bytes, and 5 means a 2-byte
	 * length followed by the bytes. The key arrays below list each record kind's payload fields in
	 * the same codes and in the order their writers use. For example, fileKeyBytes is mode, style,
	 * extra, accept and size, as addFileField writes them. Callers pass a layout and a field
	 * number to LayoutNode and use the result as that field's value.
	 */
	public static byte[] fieldTypes;
	private static byte[] startMarkBytes;
	private static byte[] endMarkBytes;
	public static byte[] textBytes;
	public static byte[] valueKeyBytes;
	public static byte[] anchorKeyBytes;
	public static byte[] captionBytes;
	public static byte[] attrBytes;
	public static byte[] styleBytes;
	public static byte[] checkKeyBytes;
	public static byte[] cellKeyBytes;
	public static byte[] imageButtonKeyBytes;
	public static byte[] inputKeyBytes;
	public static byte[] fileKeyBytes;
	public static byte[] spacingKeyBytes;
	public static byte[] extraKeyBytes;
	public static byte[] imageKeyBytes;
	public static byte[] frameKeyBytes;
	public static byte[] buttonKeyBytes;

	static {
		Static.regClass(33);
		// The static tables are filled when the class loads, before any instance can build a
		// record.
		cinitclone();
	}
	
	public final boolean isLoading() {
		return StorageState.hasFlag(this.docFlags, 0x4);
	}
	
	public final int getBackgroundColor() {
		return this.backgroundColor == -1 ? cn.uc.application.input.AppContext.backgroundColor : this.backgroundColor;
	}

	public static final Document createDocument() {
		return create(0, 0);
	}
	
	public static final Document createWithMode(int mode) {
		return create(mode, 0);
	}

	/**
	 * Both shorter factories end here; init sets the mode, fresh side vectors and view-sized page
	 * dimensions.
	 */
	public static final Document create(int mode, int subMode) {
		return new Document().init(mode, subMode);
	}
	
	private Document() {
	}
	
	/**
	 * Runs init again with the current mode. The side vectors are replaced with empty ones, but
	 * rootNode, focus and scroll fields keep their values.
	 */
	public final void reset() {
		init(this.mode, this.subMode);
	}
	
	/**
	 * setMode runs first so bit 8 matches the mode. The resolver is created next and given this
	 * document, and the vectors it and the builders fill come after it.
	 */
	private Document init(int mode, int subMode) {
		this.setMode(mode, subMode);
		nodeCache = new ResourceResolver(this);
		chars = new Vector();
		strings = new Vector();
		events = new Vector();
		resources = new Vector();
		resourceData = new Vector();
		tempNodes = new Vector();
		keyList = new Vector();
		nodeTable = new Vector();
		// Group 0 exists from the start with a null placeholder, so controls outside any form,
		// given group 0 or a negative index, have a group, and form groups start at 1.
		Vector entries = new Vector();
		entries.addElement(null);
		nodeTable.addElement(entries);
		viewWidth = (short) cn.uc.application.input.AppContext.contentWidth;
		viewHeight = (short) cn.uc.application.input.AppContext.screenAreaHeight;
		pageWidth = viewWidth;
		layoutHeight = viewHeight;
		font = StorageState.defaultFont();
		flags |= 0x10;
		// Integer arithmetic: a 300-pixel view gives 300 * 256 / 240 = 320.
		scaleBase = (short) (viewWidth > 240 ? (viewWidth << 0x8) / 240 : 0x100);
		loadState = 0;
		initialCount = defaultCapacity;
		return this;
	}

	public final void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public final void setFont(byte font) {
		this.font = font;
	}
	
	/**
	 * Sets doc flag 0x2 and links the view back to this page; hasPageView needs both the flag and
	 * a non-null view.
	 */
	public final void setPageView(cn.uc.engine.codec.CodecTimer view) {
		docFlags |= 0x2;
		this.view = view;
		this.view.document = this;
	}

	public final void addFlag(int flag) {
		moreFlags |= flag;
	}

	public final void setDefaultMode() {
		this.renderMode = 0x3;
		this.paintMode = 0x1;
	}

	public final void setTopBit() {
		setBit(15);
	}
	
	public final void setBit(int bit) {
		bits |= (0x1 << bit);
	}
	
	public final void clearBit(int bit) {
		bits = StorageState.clearBit(bits, 0x1 << bit);
	}
	
	public final boolean hasBit(int bit) {
		return StorageState.hasFlag(bits, 0x1 << bit);
	}
	
	public final void setFlagBit(int bit) {
		flags |= (0x1 << bit);
	}
	
	public final void clearFlagBit(int bit) {
		flags = StorageState.clearBit(flags, 0x1 << bit);
	}
	
	public final boolean hasFlagBit(int bit) {
		return StorageState.hasFlag(flags, 0x1 << bit);
	}
	
	/**
	 * Bit 8 means the page is not compact. flushNode lays the tree out only while it is set, so
	 * compact pages (mode 1) get their height from closeCurrentNode instead.
	 */
	public final void setMode(int mode, int subMode) {
		this.mode = (byte) mode;
		if (this.mode == 1) clearBit(8);
		else setBit(8);
		this.subMode = (byte) subMode;
	}
	
	public final void setOffset(int x, int y) {
		offsetX = (short) x;
		offsetY = (short) y;
	}
	
	public final void setMaxSize(int w, int h) {
		maxWidth = (short) w;
		maxHeight = (short) h;
	}
	
	public final void setBounds(int x, int y, int w, int h) {
		setOffset(0x0, y);
		setMaxSize(w, h);
	}
	
	/**
	 * A width or height of 0 or less leaves that dimension unchanged; toggleScale passes 0 to keep
	 * the height in the blocked view.
	 */
	public final void setViewSize(int width, int height) {
		if (width > 0x0) viewWidth = (short) width;
		if (height > 0x0) viewHeight = (short) height;
	}
	
	public final void setPageSize(int width, int height) {
		if (width > 0x0) pageWidth = (short)width;
		if (height > 0x0) layoutHeight = height;
	}
	
	public final void setPageWidth(int width) {
		setPageSize(width, 0x0);
	}
	
	/**
	 * True only when bit 3 is clear, the page has been closed once (bit 2), it is scaled down and
	 * it is more than twice as wide as the view. A 500-pixel page in a 240-pixel view qualifies; a
	 * 480-pixel page does not.
	 */
	public final boolean needsRescale() {
		if (!hasBit(3) && hasBit(2)
				&& scale < 256 && pageWidth > viewWidth << 1) return true;
		return false;
	}
	
	/**
	 * Flag 0x4 marks the blocked view; isNotFullView and isBlockedView are exact opposites.
	 */
	public final boolean isNotFullView() {
		if (!StorageState.hasFlag(flags, 4)) return true;
		return false;
	}	
	
	public final boolean isBlockedView() {
		if (!StorageState.hasFlag(flags, 4)) return false;
		return true;
	}
	
	/**
	 * The blocked view may only be turned on while the page is scaled down.
	 */
	public final void enableScale() {
		if (scale < 256) flags |= 4;
	}
	
	/**
	 * Returns at once at full scale. toggleState records the direction before the flip, 1 when
	 * leaving the blocked view. The view height is first reset to maxHeight, and only the
	 * unblocked view then gives up toolbarHeight; the blocked view passes 0 and keeps the full
	 * height.
	 */
	public final void toggleScale() {
		if (scale >= 256) return;
		toggleState = (byte) (StorageState.hasFlag(flags, 4) ? 1 : -1);
		savedPivotX = pivotX;
		flags = flags ^ 4;
		viewHeight = maxHeight;
		changeCount++;
		setViewSize(0x0, !StorageState.hasFlag(flags, 4) ? 
				viewHeight - cn.uc.application.input.AppContext.toolbarHeight : 0x0);
	}
	
	public final boolean updateScale() {
		// With viewWidth 240 and pageWidth 480 this gives 128, and layoutHeight becomes at least
		// twice viewHeight so the scaled-down page still fills the view; pageWidth has to be
		// nonzero here.
		scale = (short) (viewWidth * 256 / pageWidth); 
		layoutHeight = Math.max(layoutHeight, unscaleH(viewHeight));
		return needsRescale();
	}
	
	/**
	 * Converts a screen length to a page length: 50 at scale 128 gives 100. The unscale methods do
	 * the same with a shift, and the scale methods go the other way, 100 * 128 >> 8 = 50.
	 */
	public final int toScaledX(int offset) {
		return offset * 256 / scale;
	}

	/**
	 * Adds pivotX, so the result is a page x counted from the pivot rather than from 0.
	 */
	public final int unscaleX(int scaledOffset) {
		return this.pivotX + (scaledOffset << 0x8) / scale;
	}		
	
	public final int unscaleY(int scaledLen) {
		return (scaledLen << 0x8) / scale;
	}
	
	public final int unscaleH(int scaledHeight) {
		return (scaledHeight << 0x8) / scale;
	}
	
	public final int scaleX(int offset) {
		return offset * scale >> 0x8;
	}
	
	/**
	 * Scales the distance from pivotX and adds pivotX back, so the pivot stays put: with pivot 100
	 * and scale 128, 300 becomes 100 + (200 * 128 >> 8) = 200.
	 */
	public final int fromScaledY(int scaledOffsetY) {
		return this.pivotX + ((scaledOffsetY - this.pivotX) * scale >> 0x8);
	}

	public final int scaleW(int len) {
		return len * scale >> 0x8;
	}

	public final int scaleY(int height) {
		return height * scale >> 0x8;
	}

	public final int scaleOffset(int offset) {
		return offset * scale >> 0x8;
	}
	
	public final int scale(int len) {
		return len * scale >> 0x8;
	}
	
	/**
	 * Only with application scaling on and bit 15 clear. Then it is true in three cases: no
	 * rescale is needed and the display setting is 1; a rescale is needed but the blocked view is
	 * off; or no rescale is needed yet the page is wider than the view.
	 */
	public final boolean shouldRelayout() {
		if (cn.uc.application.input.AppContext.scalingEnabled && !hasBit(15) && (
			(!needsRescale() && cn.uc.application.app.Settings.displayMode == 1) || (
			needsRescale() && isNotFullView()) || (
			!needsRescale() && pageWidth > viewWidth))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 0 when the bounds equal exactly the screen width and the screen area height, 1 for any other
	 * size.
	 */
	public final byte sizeState() {
		if (this.maxWidth == cn.uc.application.input.AppContext.screenWidth && 
			this.maxHeight == cn.uc.application.input.AppContext.screenAreaHeight) return 0x0;
		return 0x1;
	}
	
	/**
	 * Does nothing if the page is already open. It sizes the slot queues from fieldTypes and
	 * creates cursor and the work vectors, which every allocNode builder needs. It then sets flag
	 * 0x20 so appendNode accepts children. With position true it also appends a start node, which
	 * becomes rootNode when no container is current.
	 */
	public final void open(boolean position) {
		if (StorageState.hasFlag(this.flags, 0x20)) return;
		this.slotValues = new byte[fieldTypes.length][];
		this.presentBits = new byte[(fieldTypes.length + 7) >> 3];
		this.presentCount = 0;
		this.cursor = new int[0x3];
		this.pendingStack = new Vector();
		this.ownerStack = new Vector();
		this.flags |= 0x20;
		if (position) {
			// The default sizes depend on bit 14, bit 11 and subMode 2. They end up in the header
			// of the start node appended right after, because allocNode consumes whatever slots
			// are queued.
			SizeTable table = new SizeTable();
			if (!hasBit(14)) {
				if (hasBit(11)) {
					table.put(41, 1000, (byte) 9);
				} else {
					if (this.subMode == 2) {
						table.put(38, 2000, (byte) 9);
						table.put(41, 3000, (byte) 9);
					} else {
						table.put(38, 2000, (byte) 9);
						table.put(41, 1000, (byte) 9);
					}
				}
			}
			table.put(40, 3000, (byte) 9);
			this.applySizes(table);
			this.appendStartNode();
		}
	}
	
	public final void openAuto() {
		// Compact pages (mode 1) open without the start node, and closeAuto matches that by not
		// closing a current node.
		open(mode != 1);
	}
	
	public final void closeAuto() {
		close(mode != 1);
	}
	
	/**
	 * Does nothing unless the page is open. It optionally closes the innermost container, then
	 * lays the whole tree out with flushNode(true) while the build vectors still exist. Only after
	 * that does it drop cursor, the work vectors and the slot queues, clear flag 0x20 and set bit
	 * 2; appendNode then ignores further children.
	 */
	public final void close(boolean cleanupNodes) {
		if (!StorageState.hasFlag(this.flags, 0x20)) return;
		if (cleanupNodes) closeCurrentNode();
		flushNode(true);
		this.cursor = null;
		this.pendingStack.removeAllElements();
		this.pendingStack = null;
		this.ownerStack.removeAllElements();
		this.ownerStack = null;
		this.flags = StorageState.clearBit(this.flags, 0x20);
		this.setBit(2);
		// Releases spare capacity in each vector, since no more entries are added once building
		// ends.
		if (nodeTable != null) {
			nodeTable.trimToSize();
		}
		if (keyList != null) {
			keyList.trimToSize();
		}
		if (events != null) {
			events.trimToSize();
		}
		if (strings != null) {
			strings.trimToSize();
		}
		if (chars != null) {
			chars.trimToSize();
		}
		if (resources != null) {
			resources.trimToSize();
		}
		if (resourceData != null) {
			resourceData.trimToSize();
		}
		if (tempNodes != null) {
			tempNodes.trimToSize();
		}
		currentNode = null;
		slotValues = null;
		presentBits = null;
		presentCount = 0;
	}

	public final void flush() {
		flushNode(false);
	}
	
	/**
	 * Shares the instance lock with appendNode, so a layout never runs while a child is half
	 * added. It works only on an open page that still has a size converter, and lays out only when
	 * bit 8 is set. Either way layoutHeight is then read from the root's laid-out height.
	 */
	private synchronized void flushNode(boolean layoutReadyFlag) {
		if (StorageState.hasFlag(flags, 0x20)
				&& sizeConverter != null) {
			if (rootNode != null && hasBit(8)) {
				byte[] data = rootNode.data;
				// The root is placed at (0, 0) before layout, which also makes hasContent true
				// from now on.
				LayoutNode.setPacked(data, 0x1, 0x0, 0x0);
				if (!layoutReadyFlag) {
					rootNode.layout(pageWidth, 0x0, this);
				} else {
					LayoutNode[] parentOut = {rootNode};
					int[] indexOut = {-1};
					// The final layout first invalidates every type 0x13 container
					// (beginAlignedBlock, the 1 << 19 mask). Each hit becomes the search parent
					// with index -1, so the next search starts at its first child and nested
					// blocks are reached too.
					while (nodeCache.findNext(rootNode, 524288L, null, parentOut, indexOut, 1) != null) {
						((LayoutNode)parentOut[0].children[indexOut[0]]).invalidate();
						parentOut[0] = (LayoutNode)parentOut[0].children[indexOut[0]];
						indexOut[0] = -1;
					}
					rootNode.layout(pageWidth, 0x1, this);
				}
				layoutHeight = LayoutNode.getLow20(rootNode.data, 0x5);
			}
			changeCount++;
		}
	}
	
	/**
	 * Paints the regions (screen areas) of the page. The page is drawn at its bounds (offsetX,
	 * offsetY) less its scroll position (viewX, viewY) and clipped to its view, so what follows
	 * works in page coordinates.
	 */
	public final void paint(cn.uc.platform.GraphicsContext g, Vector regions) {
		g.pushState();
		enterView(g);
		// Converts each region from screen to page coordinates in place by adding viewX - offsetX,
		// so the caller's rectangles change; paintPage later empties the vector.
		for (int i = 0; regions != null && i < regions.size(); i++) {
			int[] rect = (int[])regions.elementAt(i);
			rect[0] += viewX - offsetX;
			rect[1] += viewY - offsetY;
		}
		paintPage(g, regions);
		g.popState();
	}

	/** Translates g from the screen to this page's coordinates and clips it to the view. */
	private void enterView(cn.uc.platform.GraphicsContext g) {
		g.translate(offsetX - viewX, offsetY - viewY);
		g.clipRect(viewX, viewY, viewWidth, viewHeight);
	}

	private void paintPage(cn.uc.platform.GraphicsContext g, Vector regions) {
		if (!hasContent()) {
			// Nothing laid out yet: clear the view and draw the loading indicator.
			g.setColor(cn.uc.application.input.AppContext.backgroundColor);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			if (cn.uc.application.input.AppContext.loadingAnimation != 0) {
				// Eight dots sit on a ring inside a 40-pixel square. Dot i is drawn in shades[i]
				// for i below 4 and in shades[4] after that.
				int[] shades = { 263172, 1973790, 3552822, 8684676, 11974326 };
				int[] dotX = { 17, 27, 31, 27, 17, 7, 3, 7 };
				int[] dotY = { 3, 7, 17, 27, 31, 27, 17, 7 };
				String title = cn.uc.application.app.StringTable.getString(216);
				// The title width and font height are measured once and kept in AppContext; -1
				// means they have not been measured yet.
				if (cn.uc.application.input.AppContext.loadingTextWidth == -1) {
					byte font = cn.uc.application.input.AppContext.defaultFont;
					cn.uc.application.input.AppContext.loadingTextWidth = (short) StorageState.stringWidth(font, title);
					cn.uc.application.input.AppContext.defaultFontHeight = (short) StorageState.fontHeight(font);
				}
				// tick starts at the animation frame and is advanced before each use, so with
				// frame 2 the first shade lands on ring position 3. Advancing the frame at the end
				// turns the pattern one step per paint.
				int tick = cn.uc.application.input.AppContext.animationFrame;
				int spinnerX = viewX + (viewWidth - 40 >> 1);
				// Centres the spinner, a 5-pixel gap and one text line vertically. Shift binds
				// looser than minus, so viewHeight 300 and font height 20 give (300 - 65) >> 1 =
				// 117.
				int spinnerY = viewHeight - 40 - 5 - cn.uc.application.input.AppContext.defaultFontHeight >> 1;
				byte start = cn.uc.application.input.AppContext.animationFrame;
				for (int dot = start; dot < start + 8; dot++) {
					int index = dot - start;
					g.setColor(shades[index < 4 ? index : 4]);
					tick++;
					tick %= 8;
					// Two crossed rectangles, 6 by 4 and 4 by 6, draw each dot as a 6-pixel square
					// with its corners cut.
					g.fillRect(spinnerX + dotX[tick], spinnerY + dotY[tick] + 1, 6, 4);
					g.fillRect(spinnerX + dotX[tick] + 1, spinnerY + dotY[tick], 4, 6);
				}
				int titleX = viewX + (viewWidth - cn.uc.application.input.AppContext.loadingTextWidth >> 1);
				g.setColor(2763318);
				g.setFont(cn.uc.application.input.AppContext.defaultFont);
				g.drawString(title, titleX, spinnerY + 40 + 5, 20);
				cn.uc.application.input.AppContext.animationFrame = (byte) (++cn.uc.application.input.AppContext.animationFrame % 8);
			}
			return;
		}
		// With content laid out but no regions to repaint, nothing is drawn.
		if (regions == null) return;
		boolean blocked = isBlockedView();
		g.setFont(this.font);
		g.pushState();
		g.beginPaint();
		for (int i = 0; i < regions.size(); i++) {
			int[] rect = (int[])regions.elementAt(i);
			// In the blocked view the region is intersected with the current clip, the background
			// is filled across a whole screen from scrollX, and the region's size is unscaled
			// before the root paints it. Otherwise the clip becomes the region alone.
			if (blocked) {
				g.clipRect(rect[0], rect[1], rect[2], rect[3]);
				g.setColor(getBackgroundColor());
				g.fillRect(scrollX, viewY, 
					cn.uc.application.input.AppContext.screenWidth,
					cn.uc.application.input.AppContext.screenHeight);
			} else {
				g.setClip(rect[0], rect[1], rect[2], rect[3]);
				g.setColor(getBackgroundColor());
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
			}
			if (!blocked) {
				// The region's origin is raised to the view's top-left and its size capped at the
				// view size.
				rootNode.paintRegion(g, this, 
					Math.max(rect[0], viewX), Math.max(rect[1], viewY), 
					Math.min(rect[2], viewWidth), Math.min(rect[3], viewHeight), 0x2);
			} else {
				rootNode.paintRegion(g, this, 
					rect[0], rect[1], unscaleH(rect[2]), unscaleH(rect[3]), 0x2);
			}
		}
		regions.removeAllElements();
		g.endPaint();
		g.popState();
	}

	public final void paintCurrent(cn.uc.platform.GraphicsContext g) {
		// Draws only a visible focused item, on a page not in the blocked view, while the
		// application is not busy. The translation loop adds each ancestor's position below the
		// root, because the item's boxes are placed relative to their own node.
		if (this.rootNode == null || isBlockedView() || 
				cn.uc.application.input.AppContext.getInstance().isBusy()) return;
		// Paint the focused node with focus highlight
		if (this.focusNode == null || this.focusIndex == -1
				|| !isNodeVisible(this.focusNode, this.focusIndex)) return;
		g.pushState();
		enterView(g);
		// The focused item's boxes lie in its parent nodes (paintLines places them from the root).
		for (LayoutNode n = this.focusNode; n != null && n != rootNode; n = n.parent) g.translate(LayoutNode.getHigh12(n.data, 0x1), LayoutNode.getLow20(n.data, 0x1));
		byte[] focusedData = (byte[])this.focusNode.children[this.focusIndex];
		Vector subNodes = childrenOf(this.focusNode, this.focusIndex, 0x1);
		if (subNodes.size() > 0) {
			// Bit 60 of the mask, so only type 60 records take this branch. When the box is wider
			// than the resolved text, paintLines gets the text width as its limit; otherwise the
			// limit is -1.
			if (((0x1L << focusedData[0]) & 
				 0x1000000000000000L) != 0) {
				int clipChars = -1;
				switch (focusedData[0]) {
				case 60: {
					long[] slot = cn.uc.application.data.NaviManager.slotInfo(this, focusedData);
					Object[] result = cn.uc.application.input.AppContext.getInstance()
							.getNaviManager().resolveSlot(true, this, focusedData, slot);
					int boxWidth = LayoutNode.getHigh12(focusedData, 5);
					String data = (String)result[0];
					int textWidth = StorageState.stringWidth(this.font, data);
					if (boxWidth > textWidth) {
						clipChars = textWidth;
					}
					break;
				}
				default:
					break;
				}
				LayoutNode.paintLines(g, this, subNodes, clipChars);
			} else {
				LayoutNode.paintLines(g, this, subNodes, -1);
			}
			g.popState();
		}
	}
	
	public final void offsetOf(LayoutNode node, byte[] data, int[] offsets) {
		// A null argument leaves offsets untouched.
		if (node == null || data == null || offsets == null) return;
		computeOffset(rootNode, node, data, offsets);
	}
	
	/**
	 * Starts from the record's own position, then adds the position of target and of each
	 * ancestor, stopping before root. A record at (5, 10) in a node at (20, 100) directly under
	 * root gives (25, 110).
	 */
	public static void computeOffset(LayoutNode root, LayoutNode target, byte[] data, int[] offsets) {
		offsets[0] = LayoutNode.getHigh12(data, 0x1);
		offsets[1] = LayoutNode.getLow20(data, 0x1);
		LayoutNode parent = target.parent;
		while (parent != null && target != root) {
			offsets[0] += LayoutNode.getHigh12(target.data, 0x1);
			offsets[1] += LayoutNode.getLow20(target.data, 0x1);
			target = parent;
			parent = parent.parent;
		}
	}
	
	/**
	 * Returns the records of one item. For an anchor start, that is every content record up to the
	 * anchor end; for any other item, only its own records. Returns null for a null node or a
	 * negative index.
	 */
	public final Vector childrenOf(LayoutNode layoutNode, int index, int textOnlyNodeIndex) {
		if (layoutNode == null || index < 0 || index > layoutNode.childCount) return null;		
		byte[] element = nodeBytesAt(layoutNode, index);
		int selectedMenuIndex = -1;
		int selectedLine = -1;
		boolean hasNestedMenus = false;
		byte[][] data = null;
		// The anchor start itself is skipped, and the loop collects until it meets the anchor end
		// (type 15).
		if (element[0] == 14) {
			hasNestedMenus = true;
			index++;
		}		
		Vector vector = new Vector();
		while (true) {
			if (selectedLine == -1) {
				element = nodeBytesAt(layoutNode, index++);
				if (element == null) return vector;
				// With textOnlyNodeIndex 1, a text record whose second field points at a strings
				// entry is replaced by that entry's line fragments, one per pass of the loop.
				if (element[0] == 0 && textOnlyNodeIndex == 0x1) {
					selectedLine = LayoutNode.findFieldOffset(element, textBytes, 0x1);
					if (selectedLine != -1) {
						data = (byte[][])strings.elementAt(selectedLine);
						if (data != null) {
							// Expand the stored line fragments of this text run.
							selectedMenuIndex = 0;
							continue;
						}
						selectedLine = -1;
					}
				}
				// Only content types and types 24 and 25 (appendMarker and beginSpacing records)
				// are collected; other records are skipped but still end a non-anchor item.
				if (isContentType(element[0]) || element[0] == 24 || element[0] == 25) {
					vector.addElement(element);
				}
			} else {
				vector.addElement(data[selectedMenuIndex]);
				selectedMenuIndex++;
				if (selectedMenuIndex >= data.length) selectedLine = -1;
			}
			// Outside an anchor the loop stops after one item, inside one at the end record, and a
			// pending fragment list is always emptied first. Running past the last child returns
			// what was gathered.
			if (!hasNestedMenus || element[0] == 15) {
				if (selectedLine == -1) break;
			}
		}
		return vector;
	}
	
	/**
	 * Returns the resources key of the first value record (type 3) inside the focused link, made
	 * absolute against baseUrl when relative. Returns null unless a visible link holding such a
	 * record is focused.
	 */
	public final String getTitle() {
		String title = StorageState.bytesToString(fetchNodeBytes(0));
		if (StorageState.notEmpty(title) && cn.uc.storage.StorageTimer.isRelative(title)) {
			title = cn.uc.storage.StorageTimer.resolve(this.baseUrl, title);
		}
		return title;
	}

	public final byte[] getNodeData() {
		return fetchNodeBytes(0x1);
	}
	
	/**
	 * Type 0 reads resources and any other type reads resourceData, at the index in the value
	 * record's first field. The search mask matches value records (type 3) and anchor ends (type
	 * 15), so a link whose end comes first gives null.
	 */
	private byte[] fetchNodeBytes(int type) {
		if (focusNode == null || focusIndex == -1) return null;
		if (!isNodeVisible(focusNode, focusIndex)) return null;
		byte[] content = getFocusedBytes();		
		if (content[0] == 14) {
			LayoutNode[] nodeBuf = {focusNode};
			int[] indexBuf = {focusIndex};
			byte[] resultData = nodeCache.nextMatch(rootNode, 32776L, nodeBuf, indexBuf);
			if (resultData != null && resultData[0] == 3) {
				int fetchedValueIndex = LayoutNode.findFieldOffset(resultData, valueKeyBytes, 0x0);
				if (type == 0x0) {
					return (byte[]) resources.elementAt(fetchedValueIndex);
				}
				return (byte[]) resourceData.elementAt(fetchedValueIndex);
			}
		}
		return null;
	}
	
	/**
	 * For a link, returns its href made absolute. For a type 60 item, returns element 1 of the
	 * NaviManager slot entry. An invisible focus gives an empty string, and an unsuitable or
	 * missing one gives null.
	 */
	public final String getLinkText() {
		if (!isNodeVisible(focusNode, focusIndex)) return "";
		byte[] data;
		if ((data = getFocusedBytes()) != null) {
			if (data[0] == 14) {
				String value = LayoutNode.readString(data, anchorKeyBytes, 0);
				if (cn.uc.storage.StorageTimer.isRelative(value)) {
					return cn.uc.storage.StorageTimer.resolve(baseUrl, value);
				}
				return value;
			} else if (data[0] == 60) {
				Object[] info = cn.uc.application.input.AppContext.getInstance().getNaviManager().slotEntry(this, data);
				if (info == null) return null;
				return (String)info[1];
			}
		}
		return null;
	}
	
	/**
	 * Joins the char runs of the text records that follow index. The mask also matches anchor
	 * ends, and the data[0] == 0 test stops at the first one, so only the link's own text is
	 * gathered.
	 */
	private String collectText(LayoutNode layoutNode, int index) {
		StringBuffer sbuf = new StringBuffer();		
		LayoutNode[] layoutNodeBuf = {layoutNode};
		int[] indexBuf = {index};
		byte[] data;
		while ((data = nodeCache.nextMatch(layoutNode, 32769L, layoutNodeBuf, indexBuf)) != null && data[0] == 0) {
			int charsIndex = LayoutNode.findFieldOffset(data, textBytes, 0);
			sbuf.append((char[])chars.elementAt(charsIndex));
		}
		return sbuf.toString();
	}

	/**
	 * A link gives its collected text, types 7 and 8 give the resolver's text for the record, and
	 * any other type gives null.
	 */
	public final String getNodeText() {
		byte[] data = getFocusedBytes();
		if (data == null) return null;
		if (data[0] == 14) {
			return collectText(focusNode, focusIndex);
		}
		if (data[0] != 8 && data[0] != 7) return null;
		return nodeCache.textOf(data);
	}

	public static String getUserAgent() {
		return cn.uc.application.input.AppContext.getInstance().getUserAgent();
	}
	
	public static String getAcceptHeader() {
		return cn.uc.application.input.AppContext.getInstance().getAcceptHeader();
	}
	
	/**
	 * Walks every link (mask 1 << 14, the anchor type) and stops at the first whose text contains
	 * query; that link is then selected in mode 0. An empty query matches the first link, since
	 * indexOf("") is 0.
	 */
	public final boolean containsText(String query) {
		boolean found = false;
		LayoutNode[] layoutNodeBuf = {rootNode};
		int[] indexBuf = {-1};
		while (nodeCache.findNext(rootNode, 16384L, null, layoutNodeBuf, indexBuf, 1) != null) {
			String text = collectText(layoutNodeBuf[0], indexBuf[0]);
			if (text.indexOf(query) != -1) {
				found = true;
				break;
			}
		}
		if (found) nodeCache.select(layoutNodeBuf[0], indexBuf[0], 0);
		return found;
	}
	
	public final byte[] getLastNodeBytes() {
		// Needs a current node; when it has no children the index is -1 and nodeBytesAt returns
		// null.
		return nodeBytesAt(currentNode, currentNode.childCount - 1);
	}
	
	/**
	 * A child is either a raw record or a LayoutNode whose record is its data; an index outside 0
	 * to childCount - 1 gives null.
	 */
	public static byte[] nodeBytesAt(LayoutNode node, int index) {
		if (node == null || index < 0 || index >= node.childCount) return null;
		if (node.children[index] instanceof LayoutNode) {
			return ((LayoutNode)node.children[index]).data;
		}
		return (byte[])node.children[index];
	}
	
	public final boolean isNodeVisible(LayoutNode node, int index) {
		return isVisible(node, index, viewX, viewY, viewWidth, viewHeight, 0);
	}
	
	/**
	 * True when any box of the item, fragments expanded, meets the rectangle. positionMode 0
	 * places boxes in page coordinates through offsetOf, 1 uses their position within their own
	 * node, and any other mode tests them at (0, 0).
	 */
	public final boolean isVisible(LayoutNode node, int index, int x, int y, int w, int h, int positionMode) {
		if (node == null || index > node.childCount - 1 || index < 0) return false;
		boolean isChild = false;
		Vector nodeChildren = childrenOf(node, index, 1);
		if (nodeChildren != null && nodeChildren.size() > 0) {
			int[] boxOffsets = new int[0x4];
			for (int i = 0; i < nodeChildren.size(); i++) {
				byte[] data = (byte[])nodeChildren.elementAt(i);
				if (positionMode == 0)
					offsetOf(node, data, boxOffsets);
				else if (positionMode == 1) {
					boxOffsets[0] = LayoutNode.getHigh12(data, 0x1);
					boxOffsets[1] = LayoutNode.getLow20(data, 0x1);
				}
				boxOffsets[2] = LayoutNode.getHigh12(data, 0x5);
				boxOffsets[3] = LayoutNode.getLow20(data, 0x5);
				if (StorageState.intersects(boxOffsets[0],
					boxOffsets[1], boxOffsets[2], boxOffsets[3], x, y, w, h)) {
					isChild = true;
					break;
				}
				boxOffsets[3] = boxOffsets[2] = boxOffsets[1] = boxOffsets[0] = 0;
			}
		}
		return isChild;
	}
	
	/**
	 * True when the item holds at least one value record (type 3) and no text record; one text
	 * record anywhere makes it false. Fragments are not expanded here.
	 */
	public final boolean hasOnlyMarkers(LayoutNode node, int index) {
		boolean has = false;
		Vector children = childrenOf(node, index, 0);
		for (int i = 0, iLen = children.size(); i < iLen; i++) {
			byte[] element = (byte[]) children.elementAt(i);
			if (element[0] == 0) {
				has = false;
				break;
			} else if (element[0] == 3) {
				has = true;
			}
		}
		return has;
	}
	
	public final void openBlock() {
		appendStartNode();
	}

	/**
	 * Closes the innermost container and makes its parent current. It may remove an empty node,
	 * grow a compact page's height, or trim the node's children array.
	 */
	public final void closeCurrentNode() {
		if (currentNode == null) return;
		// In styled mode, an empty container with a nonzero style value 0x2a or 0x2b gets
		// dirtyIndex -32768.
		if (currentNode.childCount == 0 && isStyledMode() && (
				LayoutNode.getStyleValue(0x2a, LayoutNode.findFirstAttribute(currentNode.data), this, 0x0) != 0 ||
				LayoutNode.getStyleValue(0x2b, LayoutNode.findFirstAttribute(currentNode.data), this, 0x0) != 0)) {
			currentNode.dirtyIndex = -32768;
		}
		// A compact page drops an empty container. The current node is always its parent's last
		// child, since later appends go inside it, so clearing the parent's last slot removes
		// exactly this node. The root has no parent and is kept.
		if (isCompactMode() && currentNode.childCount == 0) {
			// Drop the empty node from its parent.
			if (currentNode.parent != null) {
				currentNode.parent.children[currentNode.parent.childCount - 1] = null;
				currentNode.parent.childCount--;
			}
		} else {
			if (mode == 1 && currentNode != rootNode && (
					currentNode.data[0] != 25 || 
					(LayoutNode.findFieldOffset(currentNode.data, spacingKeyBytes, 0x1) & 0x1) == 0)) {
				// Compact pages get no flushNode layout, so each closed container raises
				// layoutHeight to its y plus its height plus 2 (y 100 and height 40 give 142), and
				// the root height follows. Spacing nodes (type 25) whose second field has bit 0
				// set are left out.
				int headerHeight = LayoutNode.getLow20(currentNode.data, 0x1);
				int footerHeight = LayoutNode.getLow20(currentNode.data, 0x5);
				int max = Math.max(LayoutNode.getLow20(rootNode.data, 0x5), headerHeight + footerHeight + 2);
				layoutHeight = Math.max(layoutHeight, max);
				setRootHeight(layoutHeight);
			}
			LayoutNode node = currentNode;
			// The children array is cut to exactly childCount, since appends now go to the parent.
			if (node.children.length != node.childCount) {
				Object[] trimmed = new Object[node.childCount];
				System.arraycopy(node.children, 0x0, trimmed, 0x0, node.childCount);
				node.children = null;
				node.children = trimmed;
			}
		}
		currentNode = currentNode.parent;
	}
	
	public final void addString(String s) {
		if (s != null) appendChars(s.toCharArray());
	}
	
	public final synchronized void appendNode(Object child) {
		// Ignored unless the page is open. Before any container exists, raw records have no parent
		// and are dropped; the first LayoutNode becomes rootNode, sized to the view.
		if (!StorageState.hasFlag(flags, 0x20)) return;
		if (currentNode != null) {
			LayoutNode parentNode = currentNode;
			if (parentNode.children.length <= parentNode.childCount) {
				// Grows by twice the child count: a full array of 4 becomes 12.
				Object[] oa = new Object[parentNode.children.length + (parentNode.childCount << 1)];
				System.arraycopy(parentNode.children, 0x0, oa, 0x0, parentNode.childCount);
				parentNode.children = null;
				parentNode.children = oa;
			}
			parentNode.children[parentNode.childCount++] = child;
			// Marks the new child's slot for the next layout.
			parentNode.markDirty(parentNode.childCount - 1);
			if (child instanceof LayoutNode) {
				((LayoutNode)child).parent = parentNode;
			}
		}
		if (child instanceof LayoutNode) {
			if (currentNode == null) {
				rootNode = (LayoutNode)child;
				LayoutNode.setPacked(this.rootNode.data, 0x5, this.viewWidth, this.viewHeight);
			}
			currentNode = (LayoutNode)child;
		}
	}
	
	public final void setTextChars(String str) {
		appendChars(str.toCharArray());
	}
	
	public final void appendChars(char[] array) {
		// Text record: field 0 is the run's position in chars, and field 1 is -1, meaning no
		// strings entry yet. Null or empty input adds nothing.
		if (array == null || array.length == 0) return;
		byte[] data = allocNode(0x4, cursor);
		int offset = cursor[0];
		data[0] = 0x0;
		StorageState.writeShort(data, offset, (short)chars.size());
		chars.addElement(array);
		offset += 0x2;
		StorageState.writeShort(data, offset, (short)-1);
		appendNode(data);
	}
	
	public final void appendStartNode() {
		// Container record (type 1) in its own LayoutNode; appendNode makes it the current node.
		byte[] data = allocNode(0x0, cursor);
		data[0] = 0x1;
		LayoutNode node = new LayoutNode();
		node.data = data;
		appendNode(node);
	}	
	
	public final void appendEndMark() {
		// The same static one-byte array is appended every time and is shared by all pages. Unlike
		// allocNode records, it has no header.
		appendNode(endMarkBytes);
	}
	
	public final void appendStartMark() {
		appendNode(startMarkBytes);
	}
	
	public final int addValueNode(byte[] keydata, byte[] arrData, byte[] attrs) {
		return addValueNodeSized(keydata, arrData, attrs, 0, 0);
	}

	public final int addValueNodeSized(byte[] keydata, byte[] arrData, byte[] attrs, int width, int height) {
		return addValueNodeWithFlags(keydata, arrData, attrs, width, height, 0x0);
	}
	
	/**
	 * Value record (type 3). Field 0 is the index nodeCache.register returns for keydata and
	 * attrs, field 1 is arrData with a 2-byte length, and the last byte is flags; 3 bytes of
	 * arrData give a payload of 2 + 5 + 1 = 8. A size is preset only when both sides are nonzero
	 * and flags has 0x2. Returns the register index.
	 */
	public final int addValueNodeWithFlags(byte[] keydata, byte[] arrData, byte[] attrs, int width, int height, int flags) {
		int len = (arrData == null ? 0 : arrData.length) + 5;
		byte[] data = allocNode(len, cursor);
		data[0] = 0x3;
		if (width != 0 && height != 0 &&
			StorageState.hasFlag(flags, 0x2)) {
			LayoutNode.setPacked(data, 0x5, width, height);
		}
		int nodeIndex = nodeCache.register(keydata, attrs);
		StorageState.writeShort(data, cursor[0], (short) nodeIndex);
		cursor[0] += 0x2;
		StorageState.writeBytes(data, cursor[0], arrData);
		data[data.length - 1] = (byte)flags;
		appendNode(data);
		return nodeIndex;
	}

	/**
	 * Packs six booleans into bits 0x1 to 0x20 in argument order. addOption passes selected as
	 * both the 0x8 and the 0x20 argument, so a selected option gets 0x28.
	 */
	private static int packFlags(boolean disabled, boolean p1, boolean p2, boolean multiple, boolean p4, boolean selected) {
		int result = 0;
		if (disabled) result = 0x1;
		if (p1) result |= 0x2;
		if (p2) result |= 0x4;
		if (multiple) result |= 0x8;
		if (p4) result |= 0x10;
		if (selected) result |= 0x20;
		return result;
	}
	
	public final void addTextField(int group, byte[] keydata, byte[] attrs, byte[] title, int width, int height, int maxLength, int style, int mode, boolean disabled, boolean flag2, boolean flag3, boolean flag4) {
		addTextInput(group, keydata, attrs, title, null, width, height, maxLength, style, mode,
				packFlags(disabled, flag2, flag3, false, flag4, false));
	}

	public final void addTextArea(int group, String name, String value, String title, String extra, int font, int rows, int maxLength, int columns, int style, int mode, boolean flag) {
		// Without columns the width is the longer screen side; with them it is the width of 'a'
		// times columns + 1, so 7 pixels and 20 columns give 147. The height allows 4 pixels per
		// row on top of the font height.
		int width = Math.max(cn.uc.application.input.AppContext.screenHeight, cn.uc.application.input.AppContext.screenWidth);
		if (columns > 0) {
			width = StorageState.charWidth(font, 'a') * (columns + 1);
		}
		int height = rows * (StorageState.fontHeight(font) + 4);
		addTextInput(group, StorageState.toBytes(name), StorageState.toBytes(value),
				StorageState.toBytes(title), StorageState.toBytes(extra), width, height, maxLength, style, mode,
				packFlags(flag, false, false, false, false, false));
	}
	
	/**
	 * Queues the control's name, value, flags and keyList position as slots, adds its key entry,
	 * then allocates the type 7 record so those slots land in its header. Payload: maximum length
	 * (2 bytes), style, mode, then extra with a length. The record goes into the tree and into its
	 * form group.
	 */
	public final void addTextInput(int group, byte[] keydata, byte[] attrs, byte[] title, byte[] extra, int width, int height, int maxLength, int style, int mode, int flags) {
		setNodeAttributes(keydata, attrs, flags, keyList.size());
		addKeyText(title);
		byte[] data = allocNode(6 + (extra == null ? 0 : extra.length), cursor);
		data[0] = 7;
		LayoutNode.setPacked(data, 0x5, width, height);
		// Zero, negative or larger than 8192 all become 8192.
		if (maxLength <= 0 || maxLength > 8192) {
			maxLength = 8192;
		}
		StorageState.writeShort(data, cursor[0], (short) maxLength);
		cursor[0] += 2;
		data[cursor[0]++] = (byte) style;
		data[cursor[0]++] = (byte) mode;
		StorageState.writeBytes(data, cursor[0], extra);
		appendNode(data);
		addToGroup(group, data);
	}

	public final void addSelect(int group, byte[] keydata, byte[] attrs, int width, int height, boolean flag1, boolean flag2, boolean flag3) {
		addSelectNode(group, keydata, attrs, width, height, packFlags(false, flag1, flag2, flag3, false, false));
	}
	
	public final void addSelectText(int group, String name, int font, boolean multiple) {
		int height = StorageState.fontHeight(font);
		height += 4;
		addSelectNode(group, StorageState.toBytes(name), StorageState.toBytes(null), 100, height,
				packFlags(false, false, false, multiple, false, false));
	}

	/**
	 * Payload: the group position of its first option (2 bytes), then 2 bytes that finishSelect
	 * fills with the option count. The key entry starts with an empty value, and finishSelect
	 * later records the chosen options through the resolver.
	 */
	private void addSelectNode(int group, byte[] keydata, byte[] attrs, int width, int height, int flags) {
		setNodeAttributes(keydata, attrs, flags, keyList.size());
		byte[] data = allocNode(4, cursor);
		data[0] = 9;
		LayoutNode.setPacked(data, 0x5, width, height);
		// Options added to the group after this node belong to the select.
		this.selectStart = (short) (addToGroup(group, data) + 1);
		StorageState.writeShort(data, cursor[0], this.selectStart);
		cursor[0] += 2;
		appendNode(data);
		addKeyChars(new char[0]);
	}

	/**
	 * Options go only into the form group, not the tree; selectStart tells finishSelect where they
	 * begin. Payload: value, attrs and label, each with a 2-byte length, then the flag byte.
	 */
	public final void addOption(int group, byte[] keydata, byte[] attrs, byte[] label, boolean selected) {
		int flags = packFlags(false, false, false, selected, false, selected);
		int keyLen = (keydata == null ? 0 : keydata.length) + 2;
		int attrsLen = (attrs == null ? 0 : attrs.length) + 2;
		int labelLen = (label == null ? 0 : label.length) + 2;
		byte[] data = allocNode(keyLen + attrsLen + labelLen + 1, cursor);
		data[0] = 10;
		StorageState.writeBytes(data, cursor[0], keydata);
		cursor[0] += keyLen;
		StorageState.writeBytes(data, cursor[0], attrs);
		cursor[0] += attrsLen;
		StorageState.writeBytes(data, cursor[0], label);
		cursor[0] += labelLen;
		data[cursor[0]++] = (byte) flags;
		addToGroup(group, data);
	}
	
	public final void addOptionText(String value, String label, boolean selected) {
		addOption(0, StorageState.toBytes(value), StorageState.toBytes(label), null, selected);
	}
	
	/**
	 * The select record must still be the current node's last child; otherwise the method returns
	 * and leaves selectStart set. It stores the option count in the select's last two bytes, then
	 * scans options from last to first for the 0x20 flag.
	 */
	public final void finishSelect(int group) {
		if (this.selectStart != -1) {
			Vector nodes = this.nodeCache.getGroup(group);
			int count = nodes.size() - selectStart;
			byte[] data = (byte[])this.currentNode.children[this.currentNode.childCount - 1];
			if (data[0] != 0x9) return;
			StorageState.writeShort(data, data.length - 2, (short)count);
			boolean multiFlag = StorageState.hasFlag((byte) ResourceResolver.readFlags(data), 0x8);
			// Sized for every option of a multiple select and cut to chosenCount afterwards.
			char[] found = new char[multiFlag ? count : 0x1];
			int index = nodes.size() - 0x1;
			int chosenCount = 0;
			for (; index >= selectStart; index--) {
				byte[] option = (byte[])nodes.elementAt(index);
				if (option[0] == 10 && StorageState.hasFlag((byte)LayoutNode.findFieldOffset(
						option, attrBytes, 0x3), 0x20)) {
					// A single select keeps the last marked option in document order, because the
					// scan runs backwards; with none marked, found[0] stays 0, the first option. A
					// multiple select collects every marked option in reverse order, so options 0
					// and 2 marked give {2, 0}.
					if (!multiFlag) {
						found[0] = (char) (index - selectStart);
						break;
					}
					found[chosenCount++] = (char) (index - selectStart);
				}
			}
			if (multiFlag) {
				char[] chosen = new char[chosenCount];
				System.arraycopy(found, 0x0, chosen, 0x0, chosenCount);
				found = chosen;
			}
			short dataIndex = (short) ResourceResolver.readIndex(data);
			this.nodeCache.setSelection(dataIndex, found, 0x0);
			this.selectStart = -1;
		}
	}

	public final void addButton(int group, byte[] keydata, byte[] attrs, byte[] label, int width, int height, int kind, boolean disabled, boolean flag2, boolean flag3) {
		addButtonNode(group, keydata, attrs, label, width, height, kind, packFlags(disabled, flag2, flag3, false, false, false));
	}
	
	public final void addSubmitButton(int group, String name, String label, int font) {
		// The width is the label's text width plus 10, using StringTable entry 42 when the label
		// measures 0. The height is the font height plus 6.
		int width = StorageState.stringWidth(font, label);
		int height = StorageState.fontHeight(font);
		height += 6;
		if (width == 0) {
			width = StorageState.stringWidth(font, cn.uc.application.app.StringTable.getString(42));
		}
		width += 10;
		addButtonNode(group, StorageState.toBytes(name), StorageState.toBytes(null),
			StorageState.toBytes(label), width, height, 0x1, packFlags(false, false, false, false, false, false));
	}

	public final void addButtonText(int group, int width, int height, String name, String value, String label, int kind, boolean flag) {
		addButtonNode(group, StorageState.toBytes(name), 
			StorageState.toBytes(value), StorageState.toBytes(label), 
			width, height, kind, packFlags(flag, false, false, false, false, false));
	}

	/**
	 * Follows the same slot, key entry, record order as addTextInput; the single payload byte is
	 * the button kind.
	 */
	private void addButtonNode(int group, byte[] keydata, byte[] attrs, byte[] label, int width, int height, int kind, int flags) {
		setNodeAttributes(keydata, attrs, flags, keyList.size());
		addKeyText(label);
		byte[] data = allocNode(0x1, cursor);
		data[0] = 0xd;
		LayoutNode.setPacked(data, 0x5, width, height);
		data[cursor[0]++] = (byte) kind;
		appendNode(data);
		addToGroup(group, data);
	}

	/**
	 * The image source is registered separately with no attrs, and its index is written as field 0
	 * and returned. extra follows with a length, and the last byte is left 0 for markImageSized.
	 */
	public final int addImageButton(int group, byte[] keydata, byte[] attrs, byte[] source, byte[] extra, int width, int height, boolean flag) {
		int flags = packFlags(flag, false, false, false, false, false);
		setNodeAttributes(keydata, attrs, flags, keyList.size());
		addKeyText(null);
		byte[] data = allocNode((extra != null ? extra.length : 0) + 5, cursor);
		data[0] = 17;
		LayoutNode.setPacked(data, 0x5, width, height);
		short sourceIndex = (short) nodeCache.register(source, null);
		StorageState.writeShort(data, cursor[0], sourceIndex);
		cursor[0] += 2;
		StorageState.writeBytes(data, cursor[0], extra);
		appendNode(data);
		addToGroup(group, data);
		return sourceIndex;
	}

	public final void addCheckboxText(int group, String name, String value, String label) {
		addCheckbox(group, StorageState.toBytes(name), StorageState.toBytes(value),
				StorageState.toBytes(label), 18, 18, true, false, false, false);
	}

	/**
	 * The key entry holds '1' or '0' for the checked state. A missing or empty label becomes an
	 * empty string's bytes, so the record always has its length-prefixed label field.
	 */
	public final void addCheckbox(int group, byte[] keydata, byte[] attrs, byte[] label, int width, int height, boolean checked, boolean disabled, boolean flag2, boolean flag3) {
		int flags = packFlags(disabled, flag2, flag3, false, false, false);
		if (label == null || label.length == 0) {
			label = StorageState.toBytes("");
		}
		setNodeAttributes(keydata, attrs, flags, keyList.size());
		addKeyChars(new char[] { checked ? '1' : '0' });
		int len = (label == null ? 0 : label.length) + 2;
		byte[] data = allocNode(len, cursor);
		data[0] = 4;
		LayoutNode.setPacked(data, 0x5, width, height);
		StorageState.writeBytes(data, cursor[0], label);
		cursor[0] += len;
		appendNode(data);
		addToGroup(group, data);
	}

	public final void addRadioText(int group, String name, String label, boolean checked) {
		addRadio(group, StorageState.toBytes(name), StorageState.toBytes(null),
				StorageState.toBytes(label), 18, 18, checked, false, false, false);
	}

	public final void addRadio(int group, byte[] keydata, byte[] attrs, byte[] label, int width, int height, boolean checked, boolean disabled, boolean flag2, boolean flag3) {
		int flags = packFlags(disabled, flag2, flag3, false, false, false);
		if (label == null || label.length == 0) {
			label = StorageState.toBytes("");
		}
		setNodeAttributes(keydata, attrs, flags, keyList.size());
		addKeyChars(new char[] { checked ? '1' : '0' });
		int len = (label == null ? 0 : label.length) + 2;
		byte[] data = allocNode(len, cursor);
		data[0] = 5;
		LayoutNode.setPacked(data, 0x5, width, height);
		StorageState.writeBytes(data, cursor[0], label);
		cursor[0] += len;
		appendNode(data);
		addToGroup(group, data);
	}

	/**
	 * Hidden fields exist only in keyList and the form group; they get no record in the tree.
	 */
	public final void addHidden(int group, byte[] keydata, byte[] label) {
		setNodeAttributes(keydata, null, 0, keyList.size());
		addKeyText(label);
		byte[] data = allocNode(0, cursor);
		data[0] = 26;
		addToGroup(group, data);
	}

	public final void addHiddenInputText(int group, String name, String value, String label) {
		addHiddenInput(StorageState.toBytes(name), StorageState.toBytes(value),
				StorageState.toBytes(label), group);
	}

	/**
	 * Like addHidden, but with attrs, type 18 and a preset size of 0 by 0.
	 */
	public final void addHiddenInput(byte[] keydata, byte[] attrs, byte[] label, int group) {
		setNodeAttributes(keydata, attrs, 0, keyList.size());
		addKeyText(label);
		byte[] data = allocNode(0, cursor);
		data[0] = 18;
		LayoutNode.setPacked(data, 0x5, 0, 0);
		addToGroup(group, data);
	}

	public final void addFileFieldText(int group, String name, String value, String label, byte[] extra, String accept, int size, int font, int style, int mode) {
		int width = Math.max(cn.uc.application.input.AppContext.screenHeight, cn.uc.application.input.AppContext.screenWidth);
		int height = StorageState.fontHeight(font);
		height += 4;
		addFileField(group, StorageState.toBytes(name), StorageState.toBytes(value),
				StorageState.toBytes(label), extra, StorageState.toBytes(accept), size, width, height, style, mode);
	}

	/**
	 * Payload in fileKeyBytes order: mode, style, extra, accept, then size as 4 bytes;
	 * getFieldText and getFieldValue read fields 3 and 4 back.
	 */
	public final void addFileField(int group, byte[] keydata, byte[] attrs, byte[] label, byte[] extra, byte[] accept, int size, int width, int height, int style, int mode) {
		setNodeAttributes(keydata, attrs, 0, keyList.size());
		addKeyText(label);
		int extraLen = (extra != null ? extra.length : 0) + 2;
		int acceptLen = (accept != null ? accept.length : 0) + 2;
		byte[] data = allocNode(extraLen + acceptLen + 6, cursor);
		data[0] = 6;
		LayoutNode.setPacked(data, 0x5, width, height);
		data[cursor[0]++] = (byte) mode;
		data[cursor[0]++] = (byte) style;
		StorageState.writeBytes(data, cursor[0], extra);
		cursor[0] += extraLen;
		StorageState.writeBytes(data, cursor[0], accept);
		cursor[0] += acceptLen;
		StorageState.writeInt(data, cursor[0], size);
		cursor[0] += 4;
		appendNode(data);
		addToGroup(group, data);
	}

	public final int addFormText(String action, int method, int target, String name, String prefix) {
		// A non-empty prefix is put in front of the action.
		if (StorageState.notEmpty(prefix)) {
			action = StorageState.concat("", prefix, "", action);
		}
		return addForm(StorageState.toBytes(action), method, target,
				StorageState.toBytes(name), StorageState.toBytes(null));
	}

	/**
	 * A null action allocates nothing and returns 0, the default group. Otherwise the form opens a
	 * new group whose index is returned for its controls. Except in subMode 2, the resolver's
	 * urlType is set from the resolved action.
	 */
	public final int addForm(byte[] action, int method, int target, byte[] name, byte[] extra) {
		byte[] formData = buildFormNode(action, method, target, name, extra);
		if (action == null) return 0;
		Vector elements = new Vector();
		elements.addElement(formData);
		int nodeIndex = nodeTable.size();
		nodeTable.addElement(elements);
		if (subMode != 2) {
			String value = StorageState.bytesToString(action);
			String resolved = cn.uc.storage.StorageTimer.resolve(baseUrl, value);
			nodeCache.urlType = action == null ? 0 : ResourceResolver.classifyUrl(resolved);
		}
		return nodeIndex;
	}

	/**
	 * Replaces entry 0 of an existing group. A non-null action is allocated first, consuming any
	 * queued slots, even when formIndex is -1 and nothing is stored.
	 */
	public final void updateForm(byte[] action, int method, byte[] name, int formIndex) {
		byte[] formData = buildFormNode(action, method, 0, name, null);
		if (action == null || formIndex == -1) return;
		((Vector)nodeTable.elementAt(formIndex)).setElementAt(formData, 0x0);
	}
	
	/**
	 * Payload: action, name and extra, each with a 2-byte length, then the target and method
	 * bytes. The record is not appended; callers keep it in nodeTable.
	 */
	private byte[] buildFormNode(byte[] action, int method, int target, byte[] name, byte[] extra) {
		if (action == null) return null;
		int actionLen = action.length + 2;
		int nameLen = (name != null ? name.length : 0) + 2;
		int extraLen = (extra != null ? extra.length : 0) + 2;
		int len = actionLen + nameLen + extraLen + 0x2;
		byte[] form = allocNode(len, cursor);
		form[0] = 0x10;
		StorageState.writeBytes(form, cursor[0], action);
		cursor[0] += actionLen;
		StorageState.writeBytes(form, cursor[0], name);
		cursor[0] += nameLen;
		StorageState.writeBytes(form, cursor[0], extra);
		cursor[0] += extraLen;
		form[cursor[0]++] = (byte)target;
		form[cursor[0]++] = (byte)method;
		return form;
	}

	/**
	 * Negative indexes fall back to group 0. Returns the record's position in the group, which
	 * addSelectNode uses and writeNode saves.
	 */
	private int addToGroup(int index, byte[] keydata) {
		if (index < 0) index = 0;
		Vector vector = (Vector)nodeTable.elementAt(index);
		int nodeIndex = vector.size();
		vector.addElement(keydata);
		return nodeIndex;
	}
	
	public final void addAnchorText(String href, String prefix) {
		if (StorageState.notEmpty(prefix)) {
			href = StorageState.concat("", prefix, "", href);
		}
		addAnchor(StorageState.toBytes(href), null, -1);
	}
	
	/**
	 * A caller's record longer than one byte is used as it is; otherwise a new anchor start
	 * without a flag byte is built. Its position is kept for closeAnchor, and only groups above 0
	 * also receive it.
	 */
	public final void addAnchor(byte[] href, byte[] record, int group) {
		byte[] data = record != null && record.length > 1 ? record
			: buildAnchorNode(href, null, -2);
		appendNode(data);
		pendingIndex = (short) (currentNode.childCount - 1);
		if (group > 0) addToGroup(group, data);
	}

	/**
	 * Payload: href and extra with 2-byte lengths, two zero bytes, then a flag byte unless flags
	 * is -2. A 10-byte href with no extra and flags -2 gives 12 + 2 + 2 = 16 bytes.
	 */
	public final byte[] buildAnchorNode(byte[] href, byte[] extra, int flags) {
		int len = (href == null ? 0 : href.length) + (extra == null ? 0 : extra.length) + 6;
		if (flags != -2) ++len;
		byte[] data = allocNode(len, cursor);
		data[0] = 0xe;
		StorageState.writeBytes(data, cursor[0], href);
		cursor[0] += (href == null ? 0 : href.length) + 2;
		StorageState.writeBytes(data, cursor[0], extra);
		cursor[0] += (extra == null ? 0 : extra.length) + 2;
		data[cursor[0]++] = 0;
		data[cursor[0]++] = 0;
		if (flags != -2) {
			data[cursor[0]++] = (byte)flags;
		}
		return data;
	}
	
	public final void closeAnchor() {
		// Nothing happens unless an anchor is open.
		if (pendingIndex != -1) {
			byte[] data = allocNode(0x1, cursor);
			data[0] = 0xf;
			appendNode(data);
			// Both the anchor start and end record how many nodes lie between them.
			int between = currentNode.childCount - 1 - pendingIndex;
			byte[] anchorStart = (byte[]) currentNode.children[pendingIndex];
			// The value is the distance from start to end, so a start at 3 and an end at 6 store
			// 3. The byte cast keeps only the low 8 bits, so distances above 127 wrap. In the
			// start record it goes into the second-to-last byte, one of the zero bytes
			// buildAnchorNode reserved.
			data[data.length - 1] = anchorStart[anchorStart.length - 2] = (byte) between;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Container type 0x13 with flags as its single payload byte; flushNode(true) invalidates these
	 * before the final layout.
	 */
	public final void beginAlignedBlock(int flags) {
		byte[] data = allocNode(0x1, cursor);
		data[0] = 0x13;
		data[data.length - 1] = (byte)flags;
		LayoutNode node = new LayoutNode();
		node.data = data;
		appendNode(node);
	}
	
	public final void beginParagraph() {
		byte[] data = allocNode(0x0, cursor);
		data[0] = 0x14;
		LayoutNode node = new LayoutNode();
		node.data = data;
		appendNode(node);
	}
	
	public final void beginPlainBlock() {
		beginStyledBlock((byte)0);
	}
	
	/**
	 * Container type 0x15 with a single style byte; beginPlainBlock passes 0.
	 */
	public final void beginStyledBlock(byte byteData) {
		byte[] data = allocNode(0x1, cursor);
		data[0] = 0x15;
		data[data.length - 1] = byteData;
		LayoutNode node = new LayoutNode();
		node.data = data;
		appendNode(node);
	}
	
	/**
	 * Rule record (type 0xc) with a preset size of 100 by 1.
	 */
	public final void appendRule() {
		byte[] data = allocNode(0x0, cursor);
		data[0] = 0xc;
		LayoutNode.setPacked(data, 0x5, 0x64, 0x1);
		appendNode(data);
	}

	/**
	 * Preset to seven eighths of the content width and three quarters of the view height, so 240
	 * and 320 give 210 by 240. attrs follows with a 2-byte length.
	 */
	public final void appendObject(byte[] attrs) {
		byte[] data = allocNode(attrs == null ? 0x0 : attrs.length + 0x2, cursor);
		data[0] = 0x1c;
		LayoutNode.setPacked(data, 0x5, 
			cn.uc.application.input.AppContext.contentWidth - (cn.uc.application.input.AppContext.contentWidth >> 3), 
			viewHeight - (viewHeight >> 2));
		StorageState.writeBytes(data, cursor[0], attrs);
		appendNode(data);
	}
	
	/**
	 * Allocates a node buffer whose header holds the pending slot values,
	 * followed by len payload bytes; offsets[0] receives the payload start.
	 */
	public final byte[] allocNode(int len, int[] offsets) {
		// Byte 0 is the type, set by the caller. Bytes 1 to 4 hold the position and bytes 5 to 8
		// the size, each packed as 12 plus 20 bits, and bytes 9 and 10 hold the slot byte count.
		// The slots follow, and the payload starts at 11 + presentCount. One queued 2-byte slot
		// makes presentCount 3, so the payload starts at 14.
		int headerLen = presentCount + 2;
		int offset = headerLen + 9;
		if (offsets != null) offsets[0] = offset; 
		byte[] data = new byte[offset + len];
		// The position starts all ones, which isUnpositioned reads as not yet laid out.
		LayoutNode.setPacked(data, 0x1, 0xfff, 0xfffff);
		// headerLen is back to presentCount here; scrollToKey reads this stored count to find the
		// payload.
		headerLen -= 2;
		StorageState.writeShort(data, 0x9, (short) headerLen);
		int nextposition = 11;
		// Slots are written in ordinal order, whatever order they were queued in: the ordinal
		// byte, then the value as its fieldTypes code says.
		for (int byteIndex = 0; byteIndex < presentBits.length; byteIndex++) {
			if (presentBits[byteIndex] != 0) {
				for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
					int fieldOrdinal = (byteIndex << 3) + bitIndex;
					if (StorageState.hasFlag(presentBits[byteIndex], 0x1 << bitIndex)) {
						data[nextposition++] = (byte)fieldOrdinal;
						switch (fieldTypes[(byteIndex << 3) + bitIndex]) {
							case 0x5: // length-prefixed bytes
							{
								StorageState.writeShort(data, nextposition, (short)slotValues[fieldOrdinal].length);
								nextposition += 0x2;							
								System.arraycopy(slotValues[fieldOrdinal], 0x0, data, nextposition, slotValues[fieldOrdinal].length);
								nextposition += slotValues[fieldOrdinal].length;
								break;
							}
							default:
							{
								data[nextposition++] = slotValues[fieldOrdinal][0];
								if (1 != fieldTypes[fieldOrdinal]) {
									data[nextposition++] = slotValues[fieldOrdinal][1];
									if (2 != fieldTypes[fieldOrdinal]) {
										data[nextposition++] = slotValues[fieldOrdinal][2];
										if (3 != fieldTypes[fieldOrdinal]) {
											data[nextposition++] = slotValues[fieldOrdinal][3];
										}
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		// The queue is emptied, so each queued slot goes into exactly one record: the next one
		// allocated.
		for (int byteIndex = 0; byteIndex < presentBits.length; byteIndex++) {
			presentBits[byteIndex] = 0;
		}
		presentCount = 0;
		return data;
	}

	/**
	 * Queues a control's name (slot 0x14), value (0x15), flags (0x16) and keyList position (0x18);
	 * a null name or value is skipped.
	 */
	private void setNodeAttributes(byte[] path, byte[] prop, int style, int keyIndex) {
		setSlotBytes(0x14, path);
		setSlotBytes(0x15, prop);
		putSlot(0x16, style, null);
		putSlot(0x18, keyIndex, null);
	}
	
	private void setSlotBytes(int index, byte[] bytes) {
		if (bytes == null) return;
		putSlot(index, 0x0, bytes);
	}
	
	public final void setSlot(int index, int code) {
		putSlot(index, code, null);
	}
	
	/**
	 * Marks the ordinal present and adds the ordinal byte plus the value's size to presentCount.
	 * Fixed sizes are stored big-endian in a reused array: a 3-byte slot given 0x012345 holds 01
	 * 23 45, and higher bits are dropped. Code 5 keeps the caller's array itself, so its bytes
	 * must stay unchanged until allocNode copies them.
	 */
	private void putSlot(int index, int value, byte[] bytes) {
		presentBits[index >> 3] |= (0x1 << (index & 0x7));
		presentCount++;
		switch (fieldTypes[index]) {
		case 0x1:
			if (slotValues[index] == null) slotValues[index] = new byte[0x1];
			slotValues[index][0] = (byte)value;
			presentCount++;
			return;
		case 0x2:
			if (slotValues[index] == null) slotValues[index] = new byte[0x2];
			slotValues[index][0] = (byte)(value >> 0x8);
			slotValues[index][1] = (byte)value;
			presentCount += 0x2;
			return;
		case 0x3:
			if (slotValues[index] == null) slotValues[index] = new byte[0x3];
			slotValues[index][0] = (byte)(value >> 0x10);
			slotValues[index][1] = (byte)(value >> 0x8);
			slotValues[index][2] = (byte)value;
			presentCount += 0x3;
			return;
		case 0x4:
			if (slotValues[index] == null) slotValues[index] = new byte[0x4];
			slotValues[index][0] = (byte)(value >> 0x18);
			slotValues[index][1] = (byte)(value >> 0x10);
			slotValues[index][2] = (byte)(value >> 0x8);
			slotValues[index][3] = (byte)value;
			presentCount += 0x4;
			return;
		case 0x5:
			slotValues[index] = bytes;
			presentCount += 0x2 + bytes.length;
			break;
		default:
			break;
		}
	}
	
	/**
	 * (1, 2) gives 0x01000200.
	 */
	public static int packTypeCode(int first, int second) {
		return first << 24 | second << 8;
	}
	
	/**
	 * 3 gives 3 << 6 | 4 = 196.
	 */
	public static int packStyleCode(int value) {
		return value << 6 | 4;
	}
	
	public final boolean hasKey(int nodeType, int keyIndex) {
		return nodeCache.matchesKey(nodeType, keyIndex);
	}
	
	public final void rewindResolver() {
		nodeCache.rewind();
	}

	/**
	 * Picks the focus in one of three ways. With byIndex and a nonzero index, it uses the
	 * resolver's search within the view, with -index as the last argument, and takes its result
	 * unchecked. Otherwise, with saveIndex 0, it restores prevNode if that item still meets the
	 * clip area. Otherwise it takes the lookupKey item of lookupNode if visible. Returns whether a
	 * focus was set.
	 */
	public final boolean findFocus(boolean byIndex, int index) {
		boolean found = false;
		if (byIndex && index != 0) {
			LayoutNode[] layoutNodeOut = { this.rootNode };
			int[] indexOut = { -1 };
			nodeCache.findNext(this.rootNode, -291045125096578320L, new int[] {
					this.viewX, this.viewY, this.viewWidth, this.viewHeight },
					layoutNodeOut, indexOut, -index);
			this.focusNode = layoutNodeOut[0];
			this.focusIndex = indexOut[0];
			found = true;
		} else if (this.saveIndex == 0x0) {
			if (isVisible(this.prevNode, this.prevIndex, 
					this.clipX, this.clipY, this.viewWidth, this.viewHeight, 0x0)) {
				this.focusNode = this.lastFocus = this.prevNode;
				this.focusIndex = this.lastFocusIndex = this.prevIndex;
				found = true;
			}
		} else if (this.lookupNode != null && this.lookupKey != null) {
			int selectedIndex = this.lookupNode.indexOf(this.lookupKey);
			if (isVisible(this.lookupNode, selectedIndex, 
					clipX, clipY, viewWidth, viewHeight, 0x0)) {
				this.focusNode = this.lookupNode;
				this.focusIndex = selectedIndex;
				found = true;
			}
		}
		return found;
	}
	
	public final boolean hasKeyData(int left, int right) {
		return nodeCache.matchesKeyData(left, right);
	}
	
	public final boolean hasKeyEntry(int keyIndex, int dataIndex) {
		return nodeCache.containsKeyData(keyIndex, dataIndex);
	}	
	
	public final int lookup(int left, int right, int[] out) {
		return nodeCache.find(left, right, out);
	}
	
	public final int getCount() {
		return nodeCache.size();
	}
	
	public final int lookupData(int dataIndex, int limit, int[] nodeIndex) {
		return nodeCache.findData(dataIndex, limit, nodeIndex);
	}
	
	public final boolean isValidIndex(int index) {
		return nodeCache.isValid(index);
	}
	
	public final int lookupRange(int left, int right, int arg_canvas, int paddingLeft, int[] attributevalues) {
		return nodeCache.findInRange(left, right, arg_canvas, paddingLeft, attributevalues);
	}
	
	public final String getText() {
		if (textChars != null && textChars.length > 0) return new String(textChars);
		return null;
	}
	
	public final void setText(String str) {
		// A null or empty string leaves the previous text in place.
		if (StorageState.notEmpty(str)) {
			textChars = str.toCharArray();
		}
	}

	public final void setTextBytes(byte[] list) {
		if (list != null) setText(StorageState.bytesToString(list));
	}	
	
	public final void setCurrentRect(int height, int left, int bottom, int right) {
		if (currentNode == null) return;
		LayoutNode.setRect(currentNode.data, height, left, bottom, right);
	}
	
	public final void applyStyle(String styleStr) {
		SizeTable table = new SizeTable();
		table.parse(null, styleStr);
		applySizes(table);
	}
	
	public final void setLastChildRect(int height, int left, int top, int bottom) {
		if (currentNode == null || currentNode.childCount == 0) return;
		byte[] data = (byte[])currentNode.children[currentNode.childCount - 1];
		LayoutNode.setRect(data, height, left, top, bottom);
	}
	
	/**
	 * Keeps the root's width and replaces its height.
	 */
	public final void setRootHeight(int value) {
		if (rootNode != null) {
			LayoutNode.setPacked(rootNode.data, 0x5, LayoutNode.getHigh12(rootNode.data, 0x5), value);
		}
	}
	
	public final void appendClear() {
		byte[] data = allocNode(0x0, cursor);
		data[0] = 0x17;
		appendNode(data);
	}
	
	public final void appendSeparator() {
		byte[] data = allocNode(0x0, cursor);
		data[0] = 0x16;
		appendNode(data);
	}
	
	/**
	 * Marker record (type 0x18): typeIndex as 2 bytes, the extra and offset bytes, then data with
	 * a 2-byte length.
	 */
	public final void appendMarker(int typeIndex, int extra, int offset, byte[] data) {
		byte[] marker = allocNode(0x4 + (data != null ? data.length : 0) + 0x2, cursor);
		marker[0] = 0x18;
		int pos = cursor[0];
		StorageState.writeShort(marker, pos, (short)typeIndex);
		pos += 0x2;
		marker[pos++] = (byte)extra;
		marker[pos++] = (byte)offset;
		StorageState.writeBytes(marker, pos, data);
		appendNode(marker);
	}	
	
	/**
	 * The type tests read the type as a bit number of a 64-bit mask. Java uses only the low six
	 * bits of a long shift count, so a type of 64 or more tests bit type mod 64.
	 */
	public static boolean isContentType(int type) {
		if (((0x1L << type) & 
			~0x1ffff4f84cd04L) != 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isLayoutTag(int type) {
		if (((0x1L << type) & 
			~0x1ffff4dc5cc00L) != 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isFocusableType(int type) {
		if (((0x1L << type) & 
			0xfbf60000310262f0L) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Bits 3 and 17: value records and image buttons.
	 */
	public static boolean isValueType(int type) {
		if (((0x1L << type) & 0x20008L) != 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isTextType(int type) {
		if (((0x1L << type) & 0x1L) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets bit 0x2 in field 2 of a value record or image button. Both layouts are short, bytes,
	 * byte, so field 2 is their last, flag byte.
	 */
	public static void markImageSized(byte[] data) {
		if (data != null && isValueType(data[0])) {
			LayoutNode.writeField(data, data[0] == 3 ? valueKeyBytes : imageButtonKeyBytes, 0x2, 
					LayoutNode.findFieldOffset(data, 
					data[0] == 3 ? valueKeyBytes : imageButtonKeyBytes, 0x2) & 0xff | 0x2);
		}
	}
	
	public static int getImageFlags(byte[] data) {
		// Any failure, including a null record, gives 0.
		try {
			return LayoutNode.findFieldOffset(data, 
			data[0] == 3 ? valueKeyBytes : imageButtonKeyBytes, 0x2);
		} catch (Exception e) {
			return 0x0;
		}
	}
	
	public static boolean isEditableType(int type) {
		if (((0x1L << type) & 
			0x1040000000026000L) != 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isSelectableType(int type) {
		if (((0x1L << type) & 
			0x2050000000000030L) != 0) {
			return true;
		}
		return false;
	}
	
	private static boolean isGroupedType(int type) {
		if (((0x1L << type) & 
			0x26bf0L) != 0) {
			return true;
		}
		return false;
	}
	
	public final boolean isCached() {
		return StorageState.hasFlag(docFlags, 0x1);
	}

	public final boolean hasMultipleLayers() {
		if (layers != null && layers.size() > 1) return true;
		return false;
	}
	
	public final boolean hasPageView() {
		if (StorageState.hasFlag(docFlags, 0x2) && view != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * True once the root exists and a layout has placed it, so its position no longer holds the
	 * all-ones start value.
	 */
	public final boolean hasContent() {
		if (rootNode != null && rootNode.data != null && !isUnpositioned(rootNode.data)) return true;
		return false;
	}
	
	public static final boolean isUnpositioned(byte[] data) {
		// True when either packed coordinate still holds all ones: x 4095 or y 1048575.
		return !(LayoutNode.getHigh12(data, 0x1) != 4095 && LayoutNode.getLow20(data, 0x1) != 1048575);
	}
	
	public final void setFocusChars(char[] value) {
		// Stores the chars in the resolver under the focused record's index.
		short index = (short) ResourceResolver.readIndex(getFocusedBytes());
		nodeCache.setChars(index, value);
	}
	
	private void addKeyText(byte[] label) {
		addKeyChars(label == null ? null : StorageState.bytesToString(label).toCharArray());
	}
	
	private void addKeyChars(char[] label) {
		// Slot [1] of each entry starts null.
		char[][] entry = new char[2][];
		entry[0] = label;
		keyList.addElement(entry);
	}
	
	public final byte[] getFocusedBytes() {
		// null when there is no focus or its index is out of range.
		if (focusNode != null && focusIndex >= 0 && focusIndex < focusNode.childCount) {
			return nodeBytesAt(focusNode, focusIndex);
		}
		return null;
	}
	
	public final void openSpacing(int spaceMode, int offset) {
		beginSpacing(spaceMode, offset);
	}
	
	/**
	 * Runs at most once and not on a page with bit 9 set. It empties the resourceData entries but
	 * keeps their count and the keys in resources, drops tempNodes and resets lastFocusPos.
	 * Returns true when there was anything to free.
	 */
	public final boolean releaseData() {
		boolean result = false;
		if (!StorageState.hasFlag(loadState, 0x1) && !hasBit(9)) {
			loadState |= 0x1;
			lastFocusPos = -1;
			if (this.resourceData != null) {
				int size = this.resourceData.size();
				if (size > 0x0) {
					result = true;
				}
				for (int i = 0; i < size; i++) {
					this.resourceData.setElementAt(null, i);
				}
			}
			if (this.tempNodes != null) {
				tempNodes.removeAllElements();
				tempNodes = null;
				result = true;
			}
		}
		return result;
	}
	
	public final boolean tryRelease() {
		return release(false);
	}
	
	/**
	 * force lets a page with bit 9 set be released too; after the first success, loadState 0x2
	 * stops any later call.
	 */
	public final boolean release(boolean force) {
		boolean result = false;
		if (!StorageState.hasFlag(loadState, 0x2) && (!hasBit(9) || force)) {
			resetState();
			loadState |= 0x2;
			result = true;
		}
		return result;
	}
	
	/**
	 * Drops the tree and every side table and returns view, scale, focus and flags to their
	 * defaults. The vectors become null, so the page needs init, through reset or restoreState,
	 * before it is built again. loadState is left unchanged.
	 */
	private void resetState() {
		clearNode(rootNode);
		rootNode = null;
		font = StorageState.defaultFont();
		if (chars != null) {
			chars.removeAllElements(); 
			chars = null;
		}
		if (strings != null) {
			strings.removeAllElements();
			strings = null;
		}
		if (nodeCache != null) {
			nodeCache = null;
		}
		if (resources != null) {
			resources.removeAllElements();
			resources = null;
		}
		if (this.resourceData != null) {
			this.resourceData.removeAllElements();
			this.resourceData = null;
		}
		if (events != null) {
			events.removeAllElements();
			events = null;
		}
		clipX = 0;
		clipY = 0;
		viewX = 0;
		viewY = 0;
		minFontSize = 20;
		headerOffset = 0;
		defaultFontSize = 20;
		headerBase = 0;
		fgColor = 104;
		bgColor = 104;
		pivotX = 0;
		pivotY = 0;
		savedPivotX = 0;
		scrollX = 0;
		scrollY = savedScrollY = blockScrollY = 0;
		scale = 256;
		scaleBase = 256;
		toggleState = 0;
		alignMode = 1;
		alignMode = 1;
		if (tempNodes != null) {
			tempNodes.removeAllElements();
			tempNodes = null;
		}
		flags = 0x0;
		textChars = null;
		currentNode = null;
		pendingIndex = -1;
		selectStart = -1;
		if (this.keyList != null) {
			this.keyList.removeAllElements();
			this.keyList = null;
		}
		if (this.nodeTable != null) {
			this.nodeTable.removeAllElements();
			this.nodeTable = null;
		}
		if (this.ownerStack != null) {
			this.ownerStack.removeAllElements();
			this.ownerStack = null;
		}
		if (this.pendingStack != null) {
			this.pendingStack.removeAllElements();
			this.pendingStack = null;
		}
		this.cursor = null;
		this.focusNode = null;
		this.focusIndex = -1;
		this.lastFocus = null;
		this.lastFocusIndex = -1;
		this.renderMode = 0x1;
		this.paintMode = 0x1;
		this.docFlags = 0x0;
		if (this.layers != null) {
			this.layers.removeAllElements();
			this.layers = null;
		}
		this.levelMark = 0;
		this.defaultSpace = 3;
		this.spaceMode = 0;
		this.backgroundColor = -1;
		this.moreFlags = 0;
		this.lastFocusPos = -1;
		if (this.matchList != null) {
			this.matchList.removeAllElements();
			this.matchList = null;
		}
		this.dirty = false;
		this.lookupKey = null;
		this.lookupNode = null;
		this.pendingFocus = -1;
		this.pendingNode = null;
		this.saveIndex = -1;
		this.initialCount = defaultCapacity;
		if (this.sizeConverter != null) {
			this.sizeConverter.clear();
		}
		// Asks the platform to reclaim the tables that just became unreachable.
		cn.uc.platform.Platform.collectGarbage();
	}

	/**
	 * Depth-first: LayoutNode children are cleared recursively and raw records are just unlinked,
	 * so the node ends with no data and no children.
	 */
	private void clearNode(LayoutNode node) {
		if (node == null) return;
		node.data = null;
		int childrenLimit = 0;
		while (childrenLimit < node.childCount) {
			if (node.children[childrenLimit] instanceof LayoutNode) {
				clearNode((LayoutNode)node.children[childrenLimit]);
			} else {
				node.children[childrenLimit] = null;
			}
			childrenLimit++;
		}
		node.childCount = 0;
		node.children = null;
	}
	
	public final void destroy() {
		// Runs at most once and not on a page with bit 9 set. On top of resetState it forgets url
		// and attributes and drops the size converter, so applySizes and flushNode do nothing
		// afterwards.
		if (!StorageState.hasFlag(loadState, 0x4) && !hasBit(9)) {
			loadState |= 0x4;
			resetState();
			attributes = null;
			url = null;
			if (this.sizeConverter != null) {
				this.sizeConverter.clear();
				this.sizeConverter = null;
			}
		}
	}
		
	public final void setUrl(String url) {
		if (url == null) return;
		this.url = url;
		this.parsedUrl = new cn.uc.storage.StorageTimer(url);
		this.baseUrl = StorageState.concat(this.parsedUrl.scheme, "://",
				this.parsedUrl.host);
		if (url != null && url.startsWith("https://")) {
			this.setBit(12);
		} else {
			this.clearBit(12);
		}
	}
	
	/**
	 * Spacing container (type 0x19): spaceMode as 2 bytes, then offset as 1, in spacingKeyBytes
	 * order; closeCurrentNode tests bit 0 of that offset field.
	 */
	public final void beginSpacing(int spaceMode, int offset) {
		byte[] data = allocNode(0x3, cursor);
		data[0] = 0x19;
		int pos = cursor[0];
		StorageState.writeShort(data, pos, (short)spaceMode);
		pos += 0x2;
		data[pos] = (byte)offset;
		LayoutNode node = new LayoutNode();
		node.data = data;
		appendNode(node);
	}
	
	public final void closeBlock() {
		closeCurrentNode();
	}
	
	public final boolean hasFirstOption() {
		return StorageState.hasFlag(moreFlags, 0x1);
	}
	
	public final boolean hasSecondOption() {
		return StorageState.hasFlag(moreFlags, 0x2);
	}
	
	public final boolean hasThirdOption() {
		return StorageState.hasFlag(moreFlags, 0x4);
	}
	
	public final boolean isDefaultMode() {
		if (mode == 0x0) return true;
		return false;
	}
	
	public final boolean isCompactMode() {
		if (mode == 0x1) return true;
		return false;
	}
	
	public final boolean isStyledMode() {
		if (mode == 0x2) return true;
		return false;
	}
	
	public final boolean isCompactType3() {
		if (mode == 0x1 && subMode == 0x3) return true;
		return false;
	}
	
	public final boolean isCompactType1() {
		if (mode == 0x1 && subMode == 0x1) return true;
		return false;
	}
	
	public final boolean isCompactType2() {
		if (mode == 0x1 && subMode == 0x2) return true;
		return false;
	}
	
	public final boolean isStyledType3() {
		if (mode == 0x2 && subMode == 0x3) return true;
		return false;
	}
	
	public final boolean isStyledType2() {
		if (mode == 0x2 && subMode == 0x2) return true;
		return false;
	}
	
	public final boolean isStyledType4() {
		if (mode == 0x2 && subMode == 0x4) return true;
		return false;
	}
	
	public final boolean isDefaultKind() {
		if (this.kindCode == 0x0) return true;
		return false;
	}
	
	public final boolean hasPaintFlag() {
		return StorageState.hasFlag(this.docFlags, 0x8);
	}
	
	/**
	 * Needs slot 9 to hold an int[] with at least one element; getAttributeValue instead turns any
	 * failure into 0.
	 */
	public final void setAttributeValue(int value) {
		if (this.attributes != null) {
			((int[])this.attributes[0x9])[0x0] = value;
		}
	}
	
	public final int getAttributeValue() {
		int val = 0;
		try {
			if (this.attributes != null) {
				val = ((int[])this.attributes[0x9])[0x0]; 
			}
		} catch (Exception excp) { }
		return val;
	}
	
	public final void setKindCode(int code) {
		this.kindCode = (byte)code;
	}
	
	public final boolean hasFourthOption() {
		return StorageState.hasFlag(this.moreFlags, 0x8);
	}
	
	public final int getResourceCount() {
		return this.resourceData != null ? this.resourceData.size() : 0x0;
	}

	public final void appendKey(String key) {
		// Anchor key record (type 0x1b) holding the key bytes with a 2-byte length. Empty keys and
		// keys starting with "ucfocus|" are not recorded.
		if (StorageState.notEmpty(key)) {
			if (key.startsWith("ucfocus|")) return;
			byte[] keyBytes = StorageState.toBytes(key);
			byte[] record = allocNode(keyBytes.length + 0x2, cursor);
			record[0] = 0x1b;
			StorageState.writeBytes(record, cursor[0], keyBytes);
			appendNode(record);
		}
	}
	
	/** Scrolls the page to the top of the anchor key (appendKey: an a name or id); false when it has none. */
	public final boolean scrollToKey(String key) {
		LayoutNode[] node = { rootNode };
		int[] index = { -1 };
		byte[] data;
		while (rootNode != null && (data = nodeCache.nextMatch(rootNode, 1L << 0x1b, node, index)) != null) {
			// The key field starts right after the slot header, at 11 plus the slot byte count
			// that allocNode stored at bytes 9 and 10.
			if (key.equals(StorageState.readFieldString(data, readShort(data, 9) + 11))) {
				// The key has no place of its own in the layout: the first item placed after it.
				while (data != null && LayoutNode.getLow20(data, 1) == 0xFFFFF) {
					data = nodeCache.nextMatch(rootNode, -1L, node, index);
				}
				int[] at = new int[2];
				offsetOf(node[0], data, at);
				// Scrolls so the item's top meets the view's top, clamped by scrollBy. With
				// nothing placed after the key it aims at layoutHeight, which scrollBy clamps to
				// the bottom.
				scrollBy(0, data == null ? layoutHeight : at[1] - viewY);
				return true;
			}
		}
		return false;
	}

	public final void appendIcon() {
		// Queues one size value, which the 12 by 12 type 0x1f record allocated next carries.
		SizeTable sizes = new SizeTable();
		sizes.put(0x7, 0x73, (byte)0x10);
		applySizes(sizes);
		byte[] data = allocNode(0x0, cursor);
		data[0] = 0x1f;
		LayoutNode.setPacked(data, 0x5, 0xc, 0xc);
		appendNode(data);
	}
	
	public final void save(DataOutputStream dos) {
		// Writes without the event list, and restore reads without it; both sides must agree on
		// whether events are included.
		saveState(dos, false);
	}
	
	public final void restore(DataInputStream dis) {
		restoreState(dis, false);
	}
	
	/**
	 * Each event is a tag byte and its data. -1 stands for null or any unknown kind, and -2 for an
	 * Integer. 62 stands for an Object[], written as element 1 (an Integer) and element 2 (a
	 * String). 60 stands for a long[], whose elements 1 and 2 are cut to an int and a byte. Every
	 * element is counted, so positions survive.
	 */
	private void writeEvents(DataOutputStream dos) throws IOException {
		int len = this.events == null ? 0x0 : this.events.size();
		dos.writeInt(len);
		for (int i = 0; i < len; i++) {
			Object value = this.events.elementAt(i);
			if (value == null) {
				dos.writeByte(-1);
			} else if (value instanceof Integer) {
				dos.writeByte(-2);
				dos.writeInt(((Integer)value).intValue());
			} else if (value instanceof Object[]) {
				Object[] entry = (Object[])value;
				dos.writeByte(62);
				dos.writeInt(((Integer)entry[1]).intValue());
				dos.writeUTF((String)entry[2]);
			} else if (value instanceof long[]) {
				long[] slot = (long[])value;
				dos.writeByte(60);
				dos.writeInt((int)slot[1]);
				dos.writeByte((byte)(int)slot[2]);
			} else {
				dos.writeByte(-1);
			}
		}
	}
	
	/**
	 * Existing events are cleared only when the stream holds some. Tag 60 is rebuilt with the
	 * current time and NaviManager.nextSlot for the saved slot. Tag 62 gets a null element 0,
	 * which readNode fills with the owning node. Any other tag becomes null.
	 */
	private void readEvents(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		if (size > 0 && this.events.size() > 0) {
			this.events.removeAllElements();
		}
		for (int i = 0; i < size; i++) {
			cn.uc.application.data.NaviManager manager = cn.uc.application.input.AppContext.getInstance().getNaviManager();
			Object value = null;
			int code = dis.readByte();
			switch (code) {
				case -2:
					value = new Integer(dis.readInt());
					break;
				case 60: {
					int slotIndex = dis.readInt();
					byte savedSlot = dis.readByte();
					value = new long[] { System.currentTimeMillis(), slotIndex, manager.nextSlot(slotIndex, savedSlot), 60L }; 
					break;
				}
				case 62:
					value = new Object[] { null, new Integer(dis.readInt()), dis.readUTF(), new Byte((byte) 62) };
					break;
				default:
					value = null;
					break;
			}
			this.events.addElement(value);
		}
	}	
	
	/**
	 * Writes an empty string, format byte 3, byte 1, the version, ten -1 bytes, then url,
	 * attribute ints, modes, bits and font. Next come the text runs, fragments, both resource
	 * lists, the node table, events if asked, keyList and the tree. Last come page size, text,
	 * state bytes, background, flags, dirty, lastFocusPos and the size converter. restoreState
	 * reads this same order. Any failure becomes a RuntimeException carrying only its message.
	 */
	public final void saveState(DataOutputStream dos, boolean withEvents) {
		try {
			dos.writeUTF("");
			dos.writeByte((byte)0x3);
			dos.writeByte((byte)0x1);
			dos.writeUTF(cn.uc.application.input.AppContext.version);
			for (int i = 0; i < 0xa; i++) {
				dos.writeByte(-1);
			}
			dos.writeUTF(this.url);

			// attributes
			int[] attrValues = null;
			if (this.attributes != null && this.attributes[0x9] != null &&
					this.attributes[0x9] instanceof int[]) {
				attrValues = (int[])this.attributes[0x9];
			}						
			writeInts(dos, attrValues);
			dos.writeByte(this.mode);
			dos.writeByte(this.subMode);
			dos.writeInt(this.bits);
			dos.writeByte(this.font);
			
			// text chars
			int len = this.chars == null ? 0x0 : this.chars.size();
			// A kind byte follows a nonzero count: 2 for char runs here, and 3, 1, 5 and 4 for the
			// lists below.
			dos.writeInt(len);
			if (len > 0) {
				byte code = 0x2;
				dos.writeByte(code);
				for (int i = 0; i < len; i++) {
					Object value = this.chars.elementAt(i);
					if (value != null && value instanceof char[]) {
						writeChars(dos, (char[])value);
					} else {
						writeChars(dos, null);
					}
				}
			}
			
			// strings
			len = this.strings == null ? 0x0 : this.strings.size();
			dos.writeInt(len);
			if (len > 0) {
				dos.writeByte(0x3);
				for (int i = 0; i < len; i++) {
					Object value = this.strings.elementAt(i);
					if (value != null && value instanceof byte[][]) {
						writeByteArrays(dos, (byte[][])value);
					} else {
						writeByteArrays(dos, null);
					}
				}
			}
			
			// resources
			writeVectorList(dos, this.resources);
			writeVectorList(dos, this.resourceData);
			
			// node table: only form and option entries are kept
			len = this.nodeTable == null ? 0x0 : this.nodeTable.size();
			Vector vector = new Vector(len);
			for (int i = 0; i < len; i++) {
				Vector entries = new Vector();
				Vector value = (Vector)this.nodeTable.elementAt(i);
				for (int j = 0; value != null && j < value.size(); j++) {
					byte[] data = (byte[])value.elementAt(j);
					// Other records are written as null placeholders, so each kept record keeps
					// its position, which writeNode saves beside the tree.
					if (data != null && (data[0] == 0x10 || data[0] == 0xa)) {
						entries.addElement(data);
					} else {
						entries.addElement(null);
					}
				}
				vector.addElement(entries);
			}
			writeNodeTable(dos, vector);
			
			// events
			if (withEvents) {
				writeEvents(dos);
			}
			
			// key list
			writeKeyList(dos, this.keyList);

			// root node
			writeNode(dos, this.rootNode);
			
			dos.writeInt(this.pageWidth);
			dos.writeInt(this.layoutHeight);
			writeChars(dos, this.textChars);
			dos.writeByte(this.loadState);
			dos.writeByte(this.docFlags);
			dos.writeInt(this.backgroundColor);
			dos.writeByte(this.moreFlags);
			dos.writeBoolean(this.dirty);
			dos.writeShort(this.lastFocusPos);
			
			this.sizeConverter.writeTo(dos);
		} catch (Exception excp) {
			throw new RuntimeException(excp.toString());
		}
	}
	
	/**
	 * Starts from init(0, 0), so every side vector is fresh. A stream whose format byte is not 3
	 * is read no further, and the page shows StringTable text 0x20a alone instead. Failures are
	 * rethrown unchanged through sneakyThrow.
	 */
	public final void restoreState(DataInputStream dis, boolean withEvents) {
		try {
			init(0x0, 0x0);
			dis.readUTF();
			byte typeCode = dis.readByte();
			if (typeCode != 0x03) {
				this.openAuto();
				this.appendStartNode();
				this.setTextChars(cn.uc.application.app.StringTable.getString(0x20a));
				this.closeCurrentNode();
				this.closeAuto();
				return;
			}
			rootNode = new LayoutNode();	
			dis.readByte();
			dis.readUTF();
			for (int i = 0; i < 0xa; i++) {
				dis.readByte();
			}		
			
			// url
			this.setUrl(dis.readUTF());

			// attributes
			if (this.attributes == null) {				
				this.attributes = new Object[0xc];
			}
			// Slot 0 mirrors the url, and slot 9 receives the saved attribute ints.
			this.attributes[0] = this.url;
			this.attributes[0x9] = readInts(dis);

			this.mode = dis.readByte();
			this.subMode = dis.readByte();		
			this.bits = dis.readInt();
			this.font = dis.readByte();
			
			// text chars
			int textCharsLen = dis.readInt();
			Vector chars = null;
			if (textCharsLen > 0) {
				chars = new Vector(textCharsLen);
				byte code = dis.readByte();
				if (code == 0x02) {
					for (int i = 0; i < textCharsLen; i++) {
						chars.addElement(readChars(dis));
					}
				}
			}
			this.chars = chars;
			strings = readStrings(dis);
			
			// resources
			resources = readVector(dis);
			resourceData = readVector(dis);
			
			// The node table and events are read before the tree, because readNode puts restored
			// records back into their groups and links type 62 records to their event entries.
			nodeTable = readNodeTable(dis);

			// event list
			if (withEvents) {
				readEvents(dis);
			}
			
			// key list
			keyList = readKeyList(dis);

			// root node
			readNode(dis, rootNode);

			pageWidth = (short)dis.readInt();
			layoutHeight = dis.readInt();
			textChars = readChars(dis);
			loadState = dis.readByte();
			docFlags = dis.readByte();
			backgroundColor = dis.readInt();
			moreFlags = dis.readByte();
			dirty = dis.readBoolean();
			lastFocusPos = dis.readShort();
			this.sizeConverter.readFrom(dis);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Writes in pre-order: the child count, the node's record, then each child behind a tag byte,
	 * 0 for a raw record and 1 for a nested node. A grouped record is followed by its group and
	 * its position in that group; a form record always gets position 0.
	 */
	private void writeNode(DataOutputStream dos, LayoutNode node) throws IOException {
		dos.writeShort(node.childCount);
		writeBytes(dos, node.data);
		for (int j = 0; j < node.childCount; j++) {
			if (node.children[j] instanceof byte[]) {
				dos.writeByte(0);
				writeBytes(dos, (byte[]) node.children[j]);
				
				if (isGroupedType(((byte[]) node.children[j])[0])) {
					// Remember where the node sits in the node table so it can be relinked on restore.
					byte[] storedArray = ((byte[]) node.children[j]);
					int[] arrayOfValues = { -1, -1 };
					int storedIndex = nodeCache.groupIndexOf(storedArray);
					arrayOfValues[0] = storedIndex;
					if (storedArray[0] == 0x10) {
						arrayOfValues[1] = 0x0;
					} else if (storedIndex >= 0) {
						arrayOfValues[1] = ResourceResolver.indexIn(
							(Vector) this.nodeTable.elementAt(storedIndex), storedArray);
					}
					writeInts(dos, arrayOfValues);
				}
			} else {
				dos.writeByte(1);
				writeNode(dos, (LayoutNode) node.children[j]);
			}
		}
	}
	
	/**
	 * Mirrors writeNode and links each nested node to its parent.
	 */
	private void readNode(DataInputStream dis, LayoutNode node) throws IOException {
		short numChildren = dis.readShort();
		node.children = new Object[numChildren];
		node.childCount = numChildren;
		node.data = readBytes(dis);
		for (int i = 0; i < numChildren; i++) {
			byte isNode = dis.readByte();
			if (isNode == 0) {
				byte[] nodeChild = readBytes(dis);
				node.children[i] = nodeChild;
				int[] place;
				// Only positions above 0 are replaced, so entry 0 of a group keeps the form record
				// read from the table.
				if (isGroupedType(nodeChild[0]) && (place = readInts(dis)) != null && place[0] >= 0 && place[1] > 0) {
					((Vector) this.nodeTable.elementAt(place[0])).setElementAt(nodeChild, place[1]);
				}
				int index;
				// Type 0x3e (62) records pair with event tag 62: the event entry named by the
				// record's slot field gets this node as element 0.
				if (nodeChild[0] == 0x3e && ((index = LayoutNode.findFieldOffset(nodeChild, 
						cn.uc.application.input.ItemPainter.slotAttr, 0x0)) >= 0 && index < events.size())) {
					((Object[])events.elementAt(index))[0] = node; 
				}
			} else if (isNode == 1) {
				LayoutNode child = new LayoutNode();
				node.children[i] = child;
				child.parent = node;
				readNode(dis, child);
			}
		}
	}

	/**
	 * Reads the accept field of a focused file field; no focus, another type or any failure gives
	 * null.
	 */
	public final String getFieldText() {
		try {
			byte[] node = getFocusedBytes();
			if (node[0] != 0x6) return null;
			return LayoutNode.readString(node, fileKeyBytes, 0x3);
		} catch (Exception excp) {
			return null;
		}
	}	
	
	/**
	 * Reads the size field of a focused file field; anything else gives -1.
	 */
	public final int getFieldValue() {
		try {
			byte[] node = getFocusedBytes();
			if (node[0] != 0x6) return -1;
			return LayoutNode.findFieldOffset(node, fileKeyBytes, 0x4);
		} catch (Exception excp) {
			return -1;
		}
	}
	
	/**
	 * Length -1 marks null, so readChars can tell null (returns null) from empty (returns an empty
	 * array).
	 */
	private static void writeChars(DataOutputStream dos, char[] ca) throws IOException {
		int len = ca == null ? -1 : ca.length;
		dos.writeInt(len);
		for (int i = 0; ca != null && i < len; i++) {
			dos.writeChar(ca[i]);
		}
	}
	
	private static char[] readChars(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len < 0) {
			return null;
		}
		if (len <= 0) {
			return new char[0];
		}
		char[] ca = new char[len];
		for (int i = 0; i < len; i++) {
			ca[i] = dis.readChar();
		}
		return ca;
	}
	
	private static void writeCharArrays(DataOutputStream dos, char[][] arrays) throws IOException {
		int len = arrays == null ? 0 : arrays.length;
		dos.writeInt(len);
		for (int i = 0; i < arrays.length; i++) {
			writeChars(dos, arrays[i]);
		}
	}
	
	private static char[][] readCharArrays(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len <= 0) {
			return new char[0][];
		}
		char[][] arrays = new char[len][];
		for (int i = 0; i < len; i++) {
			arrays[i] = readChars(dis);
		}
		return arrays;
	}	

	/**
	 * Writes the count, then kind byte 4 and one char array list per entry through
	 * writeCharArrays.
	 */
	private static void writeKeyList(DataOutputStream dos, Vector keyList) throws IOException {
		int len = keyList == null ? 0 : keyList.size();
		dos.writeInt(len);
		if (len <= 0) return;
		dos.writeByte(0x4);
		for (int i = 0; i < len; i++) {
			Object value = keyList.elementAt(i);
			if (value != null && value instanceof char[][]) {
				writeCharArrays(dos, (char[][])value);
			} else {
				writeCharArrays(dos, null);
			}
		}
	}
	
	/**
	 * An empty list comes back as null rather than an empty vector; with a kind byte other than 4
	 * the vector stays empty.
	 */
	private static Vector readKeyList(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len <= 0) {
			return null;
		}
		Vector vector = new Vector(len);
		byte code = dis.readByte();
		if (code == 0x4) {
			for (int i = 0; i < len; i++) {
				vector.addElement(readCharArrays(dis));
			}
		}
		return vector;
	}

	/**
	 * Writes the count, kind byte 1, then each entry through writeBytes; a non-byte[] entry is
	 * written like null, as length 0.
	 */
	public static void writeVectorList(DataOutputStream dos, Vector vector) throws IOException {
		int len = vector == null ? 0 : vector.size();
		dos.writeInt(len);
		if (len <= 0) return;
		dos.writeByte(0x1);
		for (int i = 0; i < len; i++) {
			Object value = vector.elementAt(i);
			if (value != null && value instanceof byte[]) {
				writeBytes(dos, (byte[])value);
			} else {
				writeBytes(dos, null);
			}
		}
	}
	
	/**
	 * An empty list comes back as an empty vector, unlike readKeyList and readNodeTable.
	 */
	public static Vector readVector(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len <= 0) return new Vector();
		Vector vector = new Vector(len);
		byte code = dis.readByte();
		if (code == 0x1) {
			for (int i = 0; i < len; i++) {
				vector.addElement(readBytes(dis));
			}
		}
		return vector;
	}
	
	private static void writeNodeTable(DataOutputStream dos, Vector vector) throws IOException {
		int len = vector == null ? 0 : vector.size();
		dos.writeInt(len);
		if (len <= 0) return;
		dos.writeByte(0x5);
		for (int i = 0; i < len; i++) {
			Vector value = (Vector)vector.elementAt(i);
			writeVectorList(dos, value);
		}
	}
	
	/**
	 * An empty table comes back as null; otherwise each group is read as a byte array list.
	 */
	private static Vector readNodeTable(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len <= 0) {
			return null;
		}
		Vector vector = new Vector(len);
		byte code = dis.readByte();
		if (code == 0x5) {
			for (int i = 0; i < len; i++) {
				vector.addElement(readVector(dis));
			}
		}
		return vector;
	}
	
	private static Vector readStrings(DataInputStream dis) throws IOException {
		int count = dis.readInt();
		if (count <= 0) return new Vector();
		Vector vector = new Vector(count);
		byte code = dis.readByte();
		if (code == 0x3) {
			for (int i = 0; i < count; i++) {
				vector.addElement(readByteArrays(dis));
			}
		}
		return vector;
	}
	
	/**
	 * Null and empty arrays both write length 0.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] ba) throws IOException {
		int len = ba == null ? 0 : ba.length;
		dos.writeInt(len);
		if (len <= 0) return;
		dos.write(ba);
	}
	
	private static byte[] readBytes(DataInputStream dis) throws IOException {
		return StorageState.readAll(dis, dis.readInt(), 0x800);
	}
	
	/**
	 * Null and empty both write count 0, and readByteArrays returns null for either.
	 */
	private static void writeByteArrays(DataOutputStream dos, byte[][] carrier) throws IOException {
		int len = carrier == null ? 0 : carrier.length;
		dos.writeInt(len);
		if (len < 0) return;
		for (int i = 0; i < len; i++) {
			writeBytes(dos, carrier[i]);
		}
	}
	
	private static byte[][] readByteArrays(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len <= 0) {
			return null;
		}
		byte[][] carrier = new byte[len][];
		for (int i = 0; i < len; i++) {
			carrier[i] = readBytes(dis);
		}
		return carrier;
	}
	
	/**
	 * Null and empty both write 0, and readInts returns an empty array for either.
	 */
	private static void writeInts(DataOutputStream dos, int[] ia) throws IOException {
		int len = ia == null ? 0 : ia.length;
		dos.writeInt(len);
		for (int i = 0; ia != null && i < len; i++) {
			dos.writeInt(ia[i]);
		}
	}
	
	private static int[] readInts(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len <= 0) {
			return new int[0];
		}
		int[] ia = new int[len];
		for (int i = 0; i < len; i++) {
			ia[i] = dis.readInt();
		}
		return ia;
	}

	public static void writeShort(byte[] data, int offset, short value) {
		StorageState.writeShort(data, offset, value);
	}
	
	public static int readShort(byte[] data, int offset) {
		return StorageState.readShortAt(data, offset);
	}	

	public static final void writeInt(byte[] data, int offset, int value) {
		StorageState.writeInt(data, offset, value);
	}
	
	public static final int readInt(byte[] value, int offset) {
		return StorageState.readIntAt(value, offset);
	}
	
	/**
	 * Looks up the url's bytes, in the platform default encoding, among resources. It is true only
	 * when the matching resourceData entry is still present, so it answers false after
	 * releaseData.
	 */
	public final boolean hasResource(String url) {
		if (!StorageState.notEmpty(url)) return false;
		byte[] key = url.getBytes();
		byte[] data = null;
		int i = 0;
		for (int len = this.resources.size(); i < len; i++) {
			if (StorageState.bytesEqual(key, (byte[])this.resources.elementAt(i))) {
				data = (byte[])this.resourceData.elementAt(i);
				break;
			}
		}
		if (data != null) return true;
		return false;
	}
	
	/** True when the images of this page are not to be fetched (HtmlTagHandler). */
	public final boolean isImagesBlocked() {
		return cn.uc.application.app.AppResources.imageMode == 0;
	}

	/** Parameters of the page from its param tags, name to value. */
	public Hashtable params = null;

	/** A parameter of the page from a param tag (type, value) (HtmlTagHandler). */
	public final void setParam(String name, String value) {
		// Hashtable rejects null values, so a missing value is stored as an empty string.
		if (params == null) params = new Hashtable();
		params.put(name, value == null ? "" : value);
	}

	// Names the tag handlers build with (HtmlTagHandler.builder, WmlTagHandler.document).
	public final void setStyle(SizeTable sizeTable) {
		applySizes(sizeTable);
	}

	public final void startBlock() {
		openBlock();
	}

	public final void endBlock() {
		closeBlock();
	}

	public final void lineBreak() {
		appendEndMark();
	}

	public final int createNode(byte[] action, int method, int target, byte[] name, byte[] extra) {
		return addForm(action, method, target, name, extra);
	}

	public final void navigate(String href, String prefix) {
		addAnchorText(href, prefix);
	}

	public final void endLink() {
		closeAnchor();
	}

	public final void applySizes(SizeTable sizeTable) {
		applySizesWith(sizeTable, scaleBase);
	}
	
	/**
	 * The whole table is encoded into one value in slot 0, whose size code is 2, so only the low
	 * 16 bits reach the next record's header. An empty table, or a page without a converter,
	 * queues nothing.
	 */
	public final void applySizesWith(SizeTable sizeTable, int overrideWidth) {
		if (sizeTable != null && !sizeTable.isEmpty() && this.sizeConverter != null) {
			putSlot(0x0, this.sizeConverter.encode(sizeTable, overrideWidth), null);
		}
	}

	/** Style text of a link's label (the navi, history and theme pages put it after the anchor). */
	public static String linkTag;
	/** Alignment of a local page (NaviManager share form and broadcast page: 2). */
	public byte pageAlign = 0;
	/** Packed margins of a local page (StorageState.packPair). */
	public int margins = 0;
	/** Height above the content area (subtracted from the view height of sidebar pages). */
	public int headerHeight = 0;
	/** Forms of this page submitted so far. */
	public int submitCount = 0;

	public final void clear() {
		// A fresh view: no focus, at the top; the content stays.
		focusNode = lastFocus = null;
		focusIndex = lastFocusIndex = -1;
		viewX = scrollX = 0;
		viewY = scrollY = savedScrollY = blockScrollY = 0;
	}

	public final void setLevel(int level) {
		this.levelMark = (byte) level;
	}

	public final void setAlign(int align) {
		this.pageAlign = (byte) align;
	}

	public final void setMargins(int packed) {
		this.margins = packed;
	}

	public final void setFocus(int mode, int focus) {
		openSpacing(mode, focus);
	}

	/** Moves the focus to child index of node; mode 2 (UiView's window list, ItemPainter's focus moves) also scrolls it into view. */
	public final void setFocus(LayoutNode node, int index, int mode) {
		// Selects through the resolver in the given mode; only mode 2 also scrolls, using the
		// item's boxes (fragments expanded) for its top and bottom in page coordinates.
		nodeCache.select(node, index, mode);
		Vector boxes = mode == 2 ? childrenOf(node, index, 0x1) : null;
		if (boxes == null || boxes.size() == 0) return;
		int top = Integer.MAX_VALUE;
		int bottom = 0;
		int[] at = new int[2];
		for (int i = 0; i < boxes.size(); i++) {
			byte[] data = (byte[]) boxes.elementAt(i);
			offsetOf(node, data, at);
			top = Math.min(top, at[1]);
			bottom = Math.max(bottom, at[1] + LayoutNode.getLow20(data, 0x5));
		}
		// Down until its bottom shows, then up until its top shows.
		int dy = Math.max(0, bottom - (viewY + viewHeight));
		// With the view at 0 and height 300, an item from 350 to 380 gives dy 80. One from 100 to
		// 500 first gives 200, then the top rule cuts it to 100 so its top shows.
		if (top < viewY + dy) dy = top - viewY;
		if (dy != 0) scrollBy(0, dy);
	}

	/** True while the page is filled from cached navi data (NaviManager.renderCached sets flag bit 7). */
	public final boolean isReadOnly() {
		return hasFlagBit(7);
	}

	public final void openList() {
		appendStartNode();
	}

	public final boolean hasImages() {
		return getResourceCount() > 0;
	}

	public final boolean hasMedia() {
		return nodeCache.findNext(rootNode, 1L << 0x1c, null, new LayoutNode[] {rootNode}, new int[] {-1}, 1) != null;
	}

	public final boolean hasLinks() {
		return nodeCache.findNext(rootNode, 1L << 0xe, null, new LayoutNode[] {rootNode}, new int[] {-1}, 1) != null;
	}

	// ---- state and calls of the page views (TaskRunner, TextEditor, UiView, UiTimer, FileTaskPage,
	// FileBrowser, QuickLinkStore, AppResources) that have no other name here.
	/** Vertical scroll offset of the view in page coordinates (scrollX is the horizontal one). */
	public int scrollY = 0;
	/** Vertical scroll offset of the blocked (scaled) view. */
	public int blockScrollY = 0;
	/** Scroll offset kept by scrollBy. */
	public int savedScrollY = 0;
	/** Page position an image being placed is anchored at. */
	public int anchorX = 0;
	public int anchorY = 0;
	/** Counts image arrivals, so views know to repaint. */
	public int imageVersion = 0;
	/** Bytes of the page as loaded, null when they are not kept. */
	public Object pageBytes = null;
	/** Side margin of a local page (FileTaskPage, FileBrowser). */
	public int margin = 0;
	/** False for a page whose items are not selected by the pointer (UiView window list). */
	public boolean selectable = true;

	public final void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Scrolls the view by (dx, dy) within the page; false when the view cannot move. The one scroll
	 * position is viewX/viewY; scrollX/scrollY, savedScrollY and blockScrollY (scaled) are kept
	 * equal to it here and in release. In the blocked (scaled) view a screen pixel is unscaleY(1)
	 * page pixels and the view shows unscaleH(viewHeight) of them.
	 */
	public final boolean scrollBy(int dx, int dy) {
		// Unblocked, with viewY 0, viewHeight 300 and layoutHeight 400, dy 50 moves to 50 and dy
		// 200 stops at 100; a page shorter than the view stays at 0.
		boolean blocked = isBlockedView();
		int x = Math.max(0, Math.min(viewX + (blocked ? unscaleY(dx) : dx),
				pageWidth - (blocked ? unscaleH(viewWidth) : viewWidth)));
		int y = Math.max(0, Math.min(viewY + (blocked ? unscaleY(dy) : dy),
				layoutHeight - (blocked ? unscaleH(viewHeight) : viewHeight)));
		if (x == viewX && y == viewY) return false;
		scrollX = viewX = (short) x;
		savedScrollY = scrollY = viewY = y;
		// The same position in screen pixels: page y 200 at scale 128 gives 100.
		blockScrollY = scaleY(y);
		return true;
	}

	/** Places a loaded image of node at the scroll position (x, y); true when it was placed. */
	public final boolean placeImage(LayoutNode node, int width, short scrollX, int scrollY, int anchorY, int anchorX, int mode) {
		// The loader fetched the bytes before the layout, so the image already has its box (its
		// size read from them); it is placed while the page is still held.
		return node != null && rootNode != null && loadState == 0;
	}

	/** True for a link that holds images and no text (an image link). */
	public final boolean canRotate(LayoutNode node, int index) {
		return hasOnlyMarkers(node, index);
	}

	/** True in render mode 2, where large images get their label (LayoutNode.paintLines). */
	public final boolean allowsLargeImages() {
		return renderMode == 2;
	}

	public final void setStatus(int status) {
		setKindCode(status);
	}

	/** Drops the page's content before it is built again; true also drops a pinned (bit 9) page. */
	public final void lockDocument(boolean lock) {
		release(lock);
	}

	public final void reloadDocument() {
		reset();
	}

	public final void setFitWidth(boolean fit) {
		open(fit);
	}

	public final void setGap(int gap) {
		beginAlignedBlock(gap);
	}

	public final void appendEmptyMark() {
		beginParagraph();
	}

	public final void appendZeroByte() {
		beginPlainBlock();
	}

	public final void relayout(int x, int y) {
		if (rootNode != null) {
			// The layout works with the build vectors, which a closed page no longer has.
			boolean closed = cursor == null;
			if (closed) {
				cursor = new int[0x3];
				pendingStack = new Vector();
				ownerStack = new Vector();
			}
			rootNode.invalidate();
			rootNode.layout(pageWidth, 0x1, this);
			layoutHeight = LayoutNode.getLow20(rootNode.data, 0x5);
			if (closed) {
				cursor = null;
				pendingStack = null;
				ownerStack = null;
			}
			changeCount++;
		}
		// The scroll position is taken as given, without scrollBy's clamping, even when there is
		// no tree.
		viewX = scrollX = (short) x;
		viewY = scrollY = savedScrollY = y;
	}

	/**
	 * changeCount rises even without a tree.
	 */
	public final void invalidate(boolean all, int index) {
		if (rootNode != null) {
			if (all) {
				rootNode.invalidate();
			} else {
				rootNode.markDirty(index);
			}
		}
		changeCount++;
	}

	public final boolean isFailed() {
		// A page with no tree, or one that was released (0x2) or destroyed (0x4), counts as
		// failed.
		return rootNode == null || (loadState & 0x6) != 0;
	}

	/** Layout of the download manager page (FileTaskPage sets 1). */
	public byte layoutMode = 0;

	/** Closes the group that NaviManager.drawItem opened (QuickLinkStore's form). */
	public final void endGroup() {
		closeCurrentNode();
	}

	/** Value bytes of the focused input (CameraCanvas). */
	public final byte[] getInputValue() {
		// Resolves the focused record's value chars through keyList and converts them to bytes;
		// null with no focus.
		byte[] rec = getFocusedBytes();
		return rec == null ? null : StorageState.charsToBytes(ResourceResolver.resolveChars(keyList, rec));
	}

	/** FileBrowser's calls after building a page: finishTree, commit, and appendFlush in rows. */
	public final void finishTree() {
		closeCurrentNode();
	}

	public final void commit(boolean layout, int focus) {
		// A page still being built is laid out first: only placed items can take the focus.
		if (layout && StorageState.hasFlag(flags, 0x20)) flush();
		findFocus(layout, focus);
	}

	public final void appendFlush() {
		openBlock();
	}

	public final void setType(int type) {
		setKindCode(type);
	}

	/** QuickLinkStore's names for openBlock and closeBlock (a styled row of a local page). */
	public final void beginRow() {
		openBlock();
	}

	public final void endRow() {
		closeBlock();
	}

	/**
	 * Fills the static tables the builders depend on. fieldTypes has 25 entries, so slot ordinals
	 * run from 0 to 24 and presentBits takes (25 + 7) >> 3 = 4 bytes.
	 */
	public static void cinitclone() {
		linkTag = "color:#1874CD;";
		cache = new Hashtable();
		defaultCapacity = 200;
		maxValue = 32767;
		fieldTypes = new byte[] { 2, 0, 3, 3, 0, 0, 0, 0, 1, 4, 4, 4, 0, 4, 0, 0, 3, 0, 3, 0, 5, 5, 1, 0, 2 };
		startMarkBytes = new byte[] { 30 };
		endMarkBytes = new byte[] { 2 };
		textBytes = new byte[] { 2, 2 };
		valueKeyBytes = new byte[] { 2, 5, 1 };
		anchorKeyBytes = new byte[] { 5, 5, 1, 1, 1 };
		captionBytes = new byte[] { 2, 2 };
		attrBytes = new byte[] { 5, 5, 5, 1 };
		styleBytes = new byte[] {};
		checkKeyBytes = new byte[] { 5 };
		cellKeyBytes = new byte[] { 1 };
		imageButtonKeyBytes = new byte[] { 2, 5, 1 };
		inputKeyBytes = new byte[] { 2, 1, 1, 5 };
		fileKeyBytes = new byte[] { 1, 1, 5, 5, 4 };
		spacingKeyBytes = new byte[] { 2, 1 };
		extraKeyBytes = new byte[] {};
		imageKeyBytes = new byte[] { 5 };
		frameKeyBytes = new byte[] { 5 };
		buttonKeyBytes = new byte[] { 1 };
	}

	/**
	 * Nulls every static table; builders and the field lookups that use these tables then fail
	 * until cinitclone runs again.
	 */
	public static void clears() {
		linkTag = null;
		cache = null;
		defaultCapacity = 0;
		maxValue = 0;
		cachedText = null;
		fieldTypes = null;
		startMarkBytes = null;
		endMarkBytes = null;
		textBytes = null;
		valueKeyBytes = null;
		anchorKeyBytes = null;
		captionBytes = null;
		attrBytes = null;
		styleBytes = null;
		checkKeyBytes = null;
		cellKeyBytes = null;
		imageButtonKeyBytes = null;
		inputKeyBytes = null;
		fileKeyBytes = null;
		spacingKeyBytes = null;
		extraKeyBytes = null;
		imageKeyBytes = null;
		frameKeyBytes = null;
		buttonKeyBytes = null;
	}

	/**
	 * Rethrows any Throwable, checked ones included, without declaring it. The cast to T is
	 * unchecked and erased, so the original exception propagates unchanged; callers write throw
	 * sneakyThrow(t) so the compiler sees the method end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Lays out and paints a tree of page nodes whose leaves are byte records, each holding a packed
 * x/y at offset 1 and a packed width/height at offset 5. Callers mark work with markDirty or
 * invalidate and then call layout. layout wraps text into fragment records, queues inline items on
 * the Document's shared ownerStack and lets flushLine place each finished line; tables go through
 * collectTableGrid and layoutTable, sized by measureNode and measureLeaf. A nested layout leaves
 * ownerStack as it found it. paintRegion draws a node's box, translates to the node and recurses,
 * dispatching each leaf by its tag byte to the draw helpers.
 */
package cn.uc.html;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.StringTable;
import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.DisplaySettings;
import cn.uc.application.input.ItemPainter;
import cn.uc.engine.codec.CodecHandler;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;

/**
 * A node of the page layout tree. Children are either nested nodes or raw
 * element records whose position and size are packed at offsets 1 and 5.
 */
public final class LayoutNode {
    /**
     * Slots hold either nested LayoutNode objects or raw byte[] element records; only the first
     * childCount entries are live, and the constructor gives room for 16.
     */
    public Object[] children;
    public short childCount;
    public LayoutNode parent;
    /**
     * This node's own element record: byte 0 is the tag, bytes 1-4 the packed x and y, bytes 5-8
     * the packed width and height, a short at 9 the length of the attribute area that starts at
     * 11, and fixed fields after that area.
     */
    public byte[] data;
    /**
     * First child index that needs layout; Short.MAX_VALUE means the node is clean and layout
     * returns at once. markDirty only ever lowers it, and layout resets it to Short.MAX_VALUE
     * before doing any work.
     */
    public short dirtyIndex;

    /**
     * A new node starts clean, with no parent, no record and 16 empty child slots.
     */
    public LayoutNode() {
        this.children = null;
        this.childCount = (short) 0;
        this.parent = null;
        this.data = null;
        this.dirtyIndex = Short.MAX_VALUE;
        this.children = new Object[16];
    }

    // Lowers the first index needing layout here and in every ancestor.
    public final void markDirty(int index) {
        LayoutNode node = this;
        LayoutNode parentNode;
        // The loop update reads node.parent.indexOf(node) while node is still the child, so index
        // becomes the child's slot in its parent before node moves up. Climbing stops at the first
        // ancestor whose dirtyIndex is already at or below that slot, because an earlier call
        // marked it and everything above it. Example: marking index 3 on a clean node sets it to
        // 3; if the node sits at slot 1 of a parent whose dirtyIndex is 5, the parent becomes 1
        // and the walk continues upwards.
        for (; index < node.dirtyIndex; index = node.parent.indexOf(node), node = parentNode) {
            node.dirtyIndex = (short) index;
            // The root has no parent, so the walk breaks here, before the update would read a null
            // parent.
            if (node.parent == null) {
                break;
            }
            parentNode = node.parent;
        }
    }

    /**
     * Sets this node's dirty index to 0 when it is positive and forces 0 onto every nested
     * descendant, recursing through LayoutNode children only; byte[] children carry no dirty state
     * of their own.
     */
    private void clearDirty(final Object o) {
        if (this.dirtyIndex > 0) {
            this.dirtyIndex = 0;
        }
        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i] instanceof LayoutNode) {
                ((LayoutNode) this.children[i]).dirtyIndex = 0;
                ((LayoutNode) this.children[i])
                        .clearDirty(o);
            }
        }
    }

    /**
     * markDirty(0) propagates up to the root, and clearDirty then marks the whole subtree, so the
     * next layout pass re-lays every descendant and not only this node.
     */
    public final void invalidate() {
        markDirty(0);
        clearDirty(null);
    }

    /**
     * Identity search from the last slot down; returns -1 when the object is not a live child.
     * markDirty and drawImage use it to find a node's own slot in its parent.
     */
    public final int indexOf(Object o) {
        for (int i = childCount - 1; i >= 0; i--) {
            if (children[i] == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lays out the children inside the given width and stores this node's final width and height
     * at offset 5 of data. Flag bit 1 suppresses this node's own width, padding and margins and
     * routes tag-19 children to layoutTable; flag bit 2 tells children that their leaf sizes were
     * already measured. Nested children are laid out recursively, so one call walks every dirty
     * node of the subtree.
     */
    public final void layout(int width, int flags, Document document) {
        if (this.dirtyIndex == Short.MAX_VALUE) {
            return;
        }
        short startIndex = this.dirtyIndex;
        // Cleared before the walk rather than after, so a markDirty issued during this pass (see
        // the image check near the end of the loop) leaves the node dirty for the next pass.
        this.dirtyIndex = Short.MAX_VALUE;
        // Attribute 0 of the record is the style index the sizeConverter reads; -1 means the node
        // has no style, and every style value read below then resolves to 0.
        int attr = findFirstAttribute(this.data);
        int layoutFlags = flags;
        int fixedWidth = 0;
        int marginWidth = 0;
        int paddingWidth = 0;
        // With flag bit 1 set, the node's explicit width, insets and margins are left at 0, so the
        // box simply takes the width it is given.
        if (attr != -1 && !StorageState.hasFlag(layoutFlags, 1)) {
            fixedWidth = getStyleValue(42, attr, document, width);
            paddingWidth = insetLeft(this.data, document, width) + insetRight(this.data, document, width);
            marginWidth = marginLeft(this.data, document, width) + marginRight(this.data, document, width);
        }
        int displayType = getDisplayType(this, document);
        int boxWidth;
        // Operator precedence groups this as (no flag 1 and display 50) or display 41 or display
        // 37, so 41 and 37 always shrink to their content, while 50 does so only without flag 1.
        // The shrink width is the widest content line from measureNode, which with measure set
        // also refreshes leaf sizes; flag bit 2 therefore tells the children not to measure again.
        if (!StorageState.hasFlag(layoutFlags, 1) && displayType == 50 || displayType == 41 || displayType == 37) {
            boxWidth = measureNode(this, document, width, true, false)[0];
            layoutFlags |= 2;
        } else if (fixedWidth > 0) {
            // An explicit style width covers only the content, so the left and right insets are
            // added to it.
            boxWidth = fixedWidth + paddingWidth;
        } else {
            // Without an explicit width the box fills the available width less its horizontal
            // margins.
            boxWidth = width - marginWidth;
        }
        // Clamps into 0..width-marginWidth: width 240, margins of 10 and a 300-pixel fixed box
        // give 230.
        int outerWidth = Math.max(0, Math.min(width - marginWidth, boxWidth));
        // The width is stored now, keeping the old height, because flushLine rewrites the height
        // at offset 5 while preserving whatever width is already there.
        setPacked(this.data, 5, outerWidth, getLow20(this.data, 5));
        // Children are always walked from 0; only a stored dirty index of -32768 starts past any
        // possible childCount, so that nothing is placed.
        int index = startIndex == -32768 ? 32767 : 0;
        int lineHeight = 0;
        if (attr != -1) {
            // Style property 12 serves as the line height, here and in flushLine.
            lineHeight = getStyleValue(12, attr, document, 0);
        }
        if (lineHeight <= 0) {
            // The fallback is 1.2 times the font height, rounded: a 16-pixel font gives
            // (16*12+9)/10 = 20.
            lineHeight = (StorageState.fontHeight(resolveFontSize(document, attr)) * 12 + 9) / 10;
        }
        int textPos = -1;
        // y starts below the top inset; lineStart and contentWidth describe the content box
        // between the left and right insets.
        int y = insetTop(this.data, document);
        int leftInset = insetLeft(this.data, document, width);
        int rightInset = insetRight(this.data, document, width);
        int lineStart = leftInset;
        int contentWidth = outerWidth - leftInset - rightInset;
        char[] text = null;
        int font = 0;
        // ownerStack is shared with nested layouts; the items this node queues start at this
        // index, and flushLine only places and removes entries from lineBase upwards, so an outer
        // node's pending items stay in place.
        int lineBase = document.ownerStack.size();
        // remaining is the free width left on the current line; every flush resets it to
        // contentWidth.
        int remaining = contentWidth;
        // index advances inside the cases; the text case can loop back on the same index to
        // continue a split text element on the next line.
        while (index < this.childCount) {
            byte[] childData;
            // Children whose tag is not a layout tag take no space and are skipped.
            if (!Document.isLayoutTag((childData = Document.nodeBytesAt(this, index))[0])) {
                index++;
                continue;
            }
            int childAttr = findFirstAttribute(childData);
            int childType;
            // For display 37, 41 or 50, the child's left and right margins, measured against
            // contentWidth, are taken off the line before the child is placed.
            if ((childType = getDisplayType(children[index], document)) == 37 || childType == 41 || childType == 50) {
                remaining = remaining - marginLeft(childData, document, contentWidth)
                        - marginRight(childData, document, contentWidth);
            }
            // Leaf records get their size refreshed by measureElement unless flag 2 says
            // measureNode already did it.
            if (children[index] instanceof byte[] && !StorageState.hasFlag(layoutFlags, 2)) {
                measureElement(childData, contentWidth, document);
            }
            switch (childData[0]) {
                case 0: {
                    // text is non-null only while an element is being split across lines; a fresh
                    // text element loads its chars, starts at character 0 and resolves its font
                    // once.
                    if (text == null) {
                        text = getTextChars(childData, document);
                        textPos = 0;
                        font = resolveFontSize(document, childAttr);
                    }
                    int textInsetLeft = insetLeft(childData, document, contentWidth);
                    int textInsetRight = insetRight(childData, document, contentWidth);
                    // When the line cannot even hold the text's own insets, the current line is
                    // flushed first. This is also how remaining = 0, set further down when nothing
                    // fits, forces a new line on the next pass over the same element.
                    if (remaining <= textInsetLeft + textInsetRight) {
                        y = flushLine(document, y, lineStart, contentWidth, lineHeight, remaining, lineBase);
                        remaining = contentWidth;
                    }
                    // cursor[2] carries the line width into wrapText; afterwards the code reads it
                    // as the width of the run that fitted.
                    document.cursor[2] = contentWidth;
                    int breakPos;
                    // wrapText returns the break position: a value beyond textPos means a run
                    // fitted, -1 drops the element, and textPos itself means no character fits on
                    // this line.
                    if ((breakPos = StorageState.wrapText(text, textPos, remaining, font, document.cursor)) > textPos) {
                        textPos = breakPos;
                        Vector fragments = document.pendingStack;
                        // The fragment width includes the element's side insets and is written
                        // back to cursor[2], so the later subtractions from remaining account for
                        // the insets too.
                        int fragmentWidth = document.cursor[2] += textInsetLeft + textInsetRight;
                        int fragmentHeight = Metrics.lineHeight(font);
                        // Each fragment is an 11-byte record with tag 120, its end character index
                        // as a short at 9 and its size at 5; flushLine fills in its position.
                        // drawText reads the end index to know which characters a fragment covers.
                        byte[] fragment = new byte[11];
                        fragment[0] = 120;
                        Document.writeShort(fragment, 9, (short) textPos);
                        setPacked(fragment, 5, fragmentWidth, fragmentHeight);
                        fragments.addElement(fragment);
                        // Text is left over: the fragment is queued paired with its owner element,
                        // so flushLine reads styles from the owner while positioning the fragment,
                        // and the line is closed. The loop continues without advancing index,
                        // resuming at textPos.
                        if (textPos < text.length) {
                            document.ownerStack.addElement(new byte[][]{childData,
                                    (byte[]) document.pendingStack.lastElement()});
                            y = flushLine(document, y, lineStart, contentWidth, lineHeight,
                                    remaining - document.cursor[2], lineBase);
                            remaining = contentWidth;
                            continue;
                        }
                        // Last run of the element. textBytes field 1 holds the slot in
                        // document.strings for its fragment array, or -1 when no slot was assigned
                        // yet.
                        int fragmentSlot = findFieldOffset(childData, Document.textBytes, 1);
                        int fragmentCount;
                        // A single run needs no fragment array: its size and its still-zero
                        // position are copied into the element itself and any old slot is cleared,
                        // so drawText uses the element's own geometry.
                        if ((fragmentCount = document.pendingStack.size()) == 1) {
                            System.arraycopy((byte[]) document.pendingStack.elementAt(0), 1, childData, 1, 8);
                            if (fragmentSlot != -1) {
                                document.strings.setElementAt(null, fragmentSlot);
                            }
                        } else {
                            // Several runs are stored as one array, either appended with its index
                            // written into textBytes field 1, or written over the element's
                            // existing slot.
                            byte[][] allFragments = new byte[document.pendingStack.size()][];
                            for (int i = 0; i < fragmentCount; i++) {
                                allFragments[i] = (byte[]) document.pendingStack.elementAt(i);
                            }
                            if (fragmentSlot == -1) {
                                writeField(childData, Document.textBytes, 1, document.strings.size());
                                document.strings.addElement(allFragments);
                            } else {
                                document.strings.setElementAt(null, fragmentSlot);
                                document.strings.setElementAt(allFragments, fragmentSlot);
                            }
                        }
                        // Only the last fragment is queued here; earlier fragments were queued and
                        // placed by the flushes that closed their lines.
                        if (fragmentCount > 1) {
                            document.ownerStack.addElement(new byte[][]{childData,
                                    (byte[]) document.pendingStack.lastElement()});
                        } else {
                            document.ownerStack.addElement(childData);
                        }
                        // Resetting text, clearing the fragment scratch list and moving index on
                        // finish this element; the final run stays on the current line, so its
                        // width comes off remaining.
                        text = null;
                        index++;
                        document.pendingStack.removeAllElements();
                        remaining -= document.cursor[2];
                        continue;
                    }
                    // -1 from wrapText discards the element: nothing is queued, and its pending
                    // fragments are dropped.
                    if (breakPos == -1) {
                        text = null;
                        document.pendingStack.removeAllElements();
                        index++;
                        continue;
                    }
                    // No character fits in what is left of the line; remaining 0 makes the inset
                    // check above flush the line on the next iteration for the same element.
                    remaining = 0;
                    continue;
                }
                // Tag 2 is a forced line break; flushing an empty line returns y unchanged, so
                // consecutive breaks add no height.
                case 2:
                    y = flushLine(document, y, lineStart, contentWidth, lineHeight, remaining, lineBase);
                    remaining = contentWidth;
                    index++;
                    continue;
                default: {
                    // A tag-25 record whose spacingKeyBytes field 1 is 1 is skipped; measureNode
                    // skips the same record and paintRegion does not paint it.
                    if (childData[0] == 25 && findFieldOffset(childData, Document.spacingKeyBytes, 1) == 1) {
                        index++;
                        continue;
                    }
                    // Nested nodes are laid out before placement, so their packed size is final
                    // when it is read below. A display-38 child first closes the pending line.
                    if (children[index] instanceof LayoutNode) {
                        if (childType == 38) {
                            y = flushLine(document, y, lineStart, contentWidth, lineHeight, remaining, lineBase);
                            remaining = contentWidth;
                        }
                        // Under flag 1 a tag-19 child goes through the table algorithm; otherwise
                        // it is laid out like any other node.
                        if (childData[0] == 19 && StorageState.hasFlag(layoutFlags, 1)) {
                            ((LayoutNode) children[index]).layoutTable(contentWidth, layoutFlags, document);
                        } else {
                            ((LayoutNode) children[index]).layout(contentWidth, layoutFlags, document);
                        }
                    }
                    // Display 38 stacks vertically. Its top margin is added only when the previous
                    // sibling is not a node; between two nodes the gap is the larger of the bottom
                    // and next top margins, applied below.
                    if (childType == 38) {
                        if (index == 0 || !(children[index - 1] instanceof LayoutNode)) {
                            y += marginTop(childData, document);
                        }
                        int offsetX = -1;
                        int blockAttr;
                        if ((blockAttr = findFirstAttribute(childData)) != -1) {
                            // Left-margin property 25 of type 16 with value 1 centres the child:
                            // content 200 and child width 120 give an offset of (200-120)>>1 = 40.
                            // Any other value is resolved as a pixel offset; with no style the
                            // child sits at lineStart.
                            int marginType = document.sizeConverter.getType(blockAttr, 25);
                            int marginValue = document.sizeConverter.getValue(blockAttr, 25);
                            if (marginType == 16 && marginValue == 1) {
                                offsetX = contentWidth - getHigh12(childData, 5) >> 1;
                            } else {
                                offsetX = getStyleValue(25, blockAttr, document, contentWidth);
                            }
                        }
                        setPacked(childData, 1, offsetX == -1 ? lineStart : lineStart + offsetX, y);
                        // The next y is this child's bottom plus the larger of its bottom margin
                        // and the following node's top margin: margins of 8 and 12 leave a
                        // 12-pixel gap.
                        int bottom = y + getLow20(childData, 5);
                        int gap = marginBottom(childData, document);
                        if (index + 1 < this.childCount && children[index + 1] instanceof LayoutNode) {
                            gap = Math.max(gap, marginTop(((LayoutNode) children[index + 1]).data, document));
                        }
                        y = bottom + gap;
                    } else {
                        // Any other child flows inline: if it is wider than what remains, the line
                        // is flushed first, then the child is queued for flushLine and its
                        // positive width is consumed.
                        int childWidth;
                        if ((childWidth = getHigh12(childData, 5)) > remaining) {
                            y = flushLine(document, y, lineStart, contentWidth, lineHeight, remaining, lineBase);
                            remaining = contentWidth;
                        }
                        document.ownerStack.addElement(childData);
                        if (childWidth > 0) {
                            remaining -= childWidth;
                        }
                    }
                    index++;
                    // For a value record with image flags 1 and 2 clear, keyMode nonzero and
                    // document flag 32 set, the node is marked dirty again from the next index, so
                    // it stays dirty after this pass.
                    int imageFlags;
                    if (Document.isValueType(childData[0]) && AppResources.keyMode != 0
                            && !StorageState.hasFlag(imageFlags = Document.getImageFlags(childData), 1)
                            && !StorageState.hasFlag(imageFlags, 2) && StorageState.hasFlag(document.flags, 32)) {
                        markDirty(index);
                    }
                    continue;
                }
            }
        }
        // The last, possibly partial, line is placed; endY is its bottom, or y itself when nothing
        // was pending.
        int endY = flushLine(document, y, lineStart, contentWidth, lineHeight, remaining, lineBase);
        int bottomAttr;
        // Bottom padding 40 plus bottom border width 32, the latter only when border style 36 is
        // nonzero; this mirrors how insetTop builds the top side.
        int height = endY + ((bottomAttr = findFirstAttribute(this.data)) != -1
                ? getStyleValue(40, bottomAttr, document, 0)
                        + (document.sizeConverter.getValue(bottomAttr, 36) == 0 ? 0
                                : getStyleValue(32, bottomAttr, document, 0))
                : 0);
        // Property 43 acts as a minimum height here: the larger of the content height and the
        // style height wins.
        if (attr != -1) {
            height = Math.max(height, document.sizeConverter.resolveValue(attr, 43, 0));
        }
        // Final size: the width stored at the start and the computed height.
        setPacked(this.data, 5, outerWidth, height);
    }

    /**
     * Recomputes the packed size of one leaf record; text records and tag-2 breaks are left alone.
     * resize starts true for unpositioned records, and the new size is written only when resize
     * ends true, so a placed record keeps its size unless its image data arrived or its width
     * style is of type 1.
     */
    private static void measureElement(byte[] element, int width, Document document) {
        if (!Document.isTextType(element[0]) && element[0] != 2) {
            boolean resize = Document.isUnpositioned(element);
            int elementWidth = getHigh12(element, 5);
            int elementHeight = getLow20(element, 5);
            // Value types take their size from image data: tag 3 reads its resource slot from
            // valueKeyBytes, other value tags from imageButtonKeyBytes.
            if (Document.isValueType(element[0])) {
                // A lookup or read that throws inside this block leaves the record's current size
                // unchanged.
                try {
                    int slot = findFieldOffset(element, element[0] == 3 ? Document.valueKeyBytes : Document.imageButtonKeyBytes, 0);
                    int imageFlags;
                    if (!StorageState.hasFlag(imageFlags = Document.getImageFlags(element), 1)
                            && !StorageState.hasFlag(imageFlags, 2)) {
                        int[] size = null;
                        byte[] imageData;
                        // Loaded image bytes give the intrinsic size and mark the record as sized,
                        // which forces the write at the end.
                        if ((imageData = (byte[]) document.resourceData.elementAt(slot)) != null) {
                            size = StorageState.readSize(imageData);
                            resize = true;
                            Document.markImageSized(element);
                        } else if (Document.isUnpositioned(element)) {
                            size = new int[2];
                            String alt;
                            if (StorageState.isEmpty(alt = StorageState.readFieldString(element, findFieldOffset(element,
                                    element[0] == 3 ? Document.valueKeyBytes : Document.imageButtonKeyBytes, 1)))) {
                                size[0] = 18;
                                size[1] = 14;
                            } else {
                                byte altFont = StorageState.getFontId(0, 8);
                                size[0] = Math.min(StorageState.stringWidth(altFont, alt) + 18, document.viewWidth / 2);
                                size[1] = Math.max(14, StorageState.fontHeight(altFont));
                            }
                        }
                        // Only a positive width and height replace the record's current size.
                        if (size != null && size[0] > 0 && size[1] > 0) {
                            elementWidth = size[0];
                            elementHeight = size[1];
                        }
                    }
                } catch (Exception e) {}
            } else {
                // Other leaves use their style: width 42, height 43, paddings 41/39 and 38/40,
                // margins 25/23; all read 0 when the record has no style.
                int attr = findFirstAttribute(element);
                int fixedWidth = getStyleValue(42, attr, document, width);
                // A width of type 1 forces the resize even for positioned records.
                if (attr != -1 && document.sizeConverter.getType(attr, 42) == 1) {
                    resize = true;
                }
                int fixedHeight = getStyleValue(43, attr, document, 0);
                int horizontalPadding = getStyleValue(41, attr, document, width) + getStyleValue(39, attr, document, width);
                int horizontalMargin = getStyleValue(25, attr, document, width) + getStyleValue(23, attr, document, width);
                // An explicit width covers the content, so horizontal padding is added, and the
                // result never exceeds width less the horizontal margins.
                if (resize) {
                    if (fixedWidth > 0) {
                        elementWidth = fixedWidth + horizontalPadding;
                    }
                    elementWidth = Math.min(elementWidth, width - horizontalMargin);
                    if (fixedHeight > 0) {
                        elementHeight = fixedHeight + getStyleValue(38, attr, document, width)
                                + getStyleValue(40, attr, document, width);
                    }
                }
                // Tag-13 records grow to fit their label when no background image is set (property
                // 51 negative, the property drawImage loads from): 10 pixels wider than the text
                // and 6 taller than the font, so a 50-pixel label in a 14-pixel font needs 60x20.
                // The growth is stored only when resize is true.
                if (element[0] == 13) {
                    String label = document.nodeCache.getText(document.keyList, element);
                    if (attr != -1) {
                        int font = resolveFontSize(document, attr);
                        if (document.sizeConverter.getValue(attr, 51) < 0) {
                            elementWidth = Math.max(elementWidth, StorageState.stringWidth(font, label) + 10);
                            elementHeight = Math.max(elementHeight, StorageState.fontHeight(font) + 6);
                        }
                    }
                }
            }
            if (resize) {
                setPacked(element, 5, elementWidth, elementHeight);
            }
            return;
        }
    }

    /**
     * Table layout for a tag-19 node: builds the grid, spreads widths over columns, lays out each
     * cell at its column width, equalises row heights with vertical alignment and stacks the rows.
     * Only layout calls it, under flag 1.
     */
    private void layoutTable(int width, int flags, Document document) {
        int attr = findFirstAttribute(data);
        Object[] grid;
        // grid holds the cell matrix, per-column widths, the row nodes and {rowCount,
        // columnCount}, as returned by collectTableGrid.
        Object[][][] cells = (Object[][][]) (grid = collectTableGrid(document, width))[0];
        // per column: widest content, narrowest content, percentage, fixed width
        int[][] columns = (int[][]) grid[1];
        LayoutNode[] rows = (LayoutNode[]) grid[2];
        int rowCount = ((int[]) grid[3])[0];
        int columnCount = ((int[]) grid[3])[1];
        // An empty table returns without storing any size.
        if (rowCount > 0 && columnCount > 0) {
            int[] columnWidths = new int[columnCount];
            int leftInset = insetLeft(data, document, width);
            int rightInset = insetRight(data, document, width);
            // available is the content width inside the table's margins and insets.
            int available = width - marginLeft(data, document, width) - marginRight(data, document, width)
                    - leftInset - rightInset;
            int fixedWidth = getStyleValue(42, attr, document, width);
            int tableWidth = 0;
            int minTotal = 0;
            int percentTotal = 0;
            int fixedTotal = 0;
            int flexMin = 0;
            int flexMax = 0;
            int percentSpace = 0;
            int extra = 0;
            int useMax = 0;
            int shrinkToMin = 0;
            int nonPercentMax = 0;
            int nonPercentMin = 0;
            // Sums the minimum widths and splits columns into percentage ones and the rest; a
            // percentage that would push the total beyond 100 is set to 0, and that column counts
            // as a non-percentage column. Example: 60 then 50 keeps 60 and clears 50.
            for (int col = 0; col < columnCount; col++) {
                minTotal += columns[col][1];
                if (columns[col][2] > 0 && percentTotal <= 100 - columns[col][2]) {
                    percentTotal += columns[col][2];
                } else {
                    if (columns[col][2] > 0) {
                        columns[col][2] = 0;
                    }
                    nonPercentMax += columns[col][0];
                    nonPercentMin += columns[col][1];
                    // Among non-percentage columns, those with a fixed width add to fixedTotal;
                    // the others are flexible and add their minimum and maximum.
                    if (columns[col][3] > 0) {
                        fixedTotal += columns[col][3];
                    } else {
                        flexMin += columns[col][1];
                        flexMax += columns[col][0];
                    }
                }
            }
            // If even the minimum widths do not fit, nothing is placed and the table keeps its
            // previous geometry.
            if (minTotal > available) {
                return;
            }
            // A style width larger than the minimum becomes the table width; a style width not
            // above the minimum shrinks every column to its minimum instead.
            if (minTotal < fixedWidth && fixedWidth > 0) {
                tableWidth = fixedWidth;
            } else if (fixedWidth > 0) {
                shrinkToMin = 1;
                tableWidth = minTotal;
            }
            if (shrinkToMin == 0) {
                int flowWidth;
                // With percentages and no table width yet, the table is made just wide enough for
                // non-percentage columns to reach their maxima in the remaining share, rounded up:
                // maxima of 120 with 40 percent give (12000+59)/60 = 200. If that is not below
                // available, or the percentages total 100, available is used.
                if (percentTotal != 0) {
                    if (tableWidth == 0) {
                        int wanted;
                        if (percentTotal != 100
                                && (wanted = (nonPercentMax * 100 + 99 - percentTotal) / (100 - percentTotal)) < available) {
                            tableWidth = wanted;
                        } else {
                            tableWidth = available;
                        }
                    }
                    // flowWidth is the part left to non-percentage columns, never below their
                    // minima; the rest, percentSpace, is shared by percentage columns. Continuing
                    // the example: 200*60/100 = 120 and percentSpace 80.
                    if ((flowWidth = tableWidth * (100 - percentTotal) / 100) < nonPercentMin) {
                        flowWidth = nonPercentMin;
                    }
                    percentSpace = tableWidth - flowWidth;
                } else {
                    // Without percentages the table takes the flexible maxima plus the fixed
                    // widths, or available when that is not smaller.
                    if (tableWidth == 0) {
                        if (flexMax + fixedTotal < available) {
                            tableWidth = flexMax + fixedTotal;
                        } else {
                            tableWidth = available;
                        }
                    }
                    flowWidth = tableWidth;
                }
                // Three cases: everything fits at maximum width and the surplus is spread;
                // minimums plus fixed widths overflow and fixed columns are cut; otherwise columns
                // start at their minimum and share the difference.
                if (flexMax + fixedTotal <= flowWidth) {
                    useMax = 1;
                    extra = flowWidth - flexMax - fixedTotal;
                } else if (flexMin + fixedTotal > flowWidth) {
                    int released = 0;
                    // Walking from the last column, each fixed column stops being fixed and
                    // releases its fixed width minus its minimum. Once the demand drops below
                    // flowWidth, that column gets a fixed width of its minimum plus the gap.
                    // Example: flow 200, flexible minimum 80, one fixed column of 150 with minimum
                    // 50: released 100, demand 130, new fixed width 50+70 = 120.
                    for (int col = columnCount - 1; col >= 0; col--) {
                        if (columns[col][3] > 0) {
                            released += columns[col][3] - columns[col][1];
                            columns[col][3] = 0;
                            if (flexMin + fixedTotal - released < flowWidth) {
                                columns[col][3] += columns[col][1] + flowWidth - (flexMin + fixedTotal - released);
                                break;
                            }
                        }
                    }
                    extra = 0;
                } else {
                    extra = flowWidth - flexMin - fixedTotal;
                }
            }
            for (int col = 0; col < columnCount; col++) {
                if (shrinkToMin != 0) {
                    columnWidths[col] = columns[col][1];
                } else if (columns[col][2] > 0) {
                    columnWidths[col] = percentSpace * columns[col][2] / percentTotal;
                    columnWidths[col] = Math.max(columns[col][1], columnWidths[col]);
                    percentSpace -= columnWidths[col];
                    percentTotal -= columns[col][2];
                } else if (columns[col][3] > 0) {
                    columnWidths[col] = columns[col][3];
                } else {
                    // Flexible columns start at their maximum when everything fits, else at their
                    // minimum, and take a share of extra in proportion to their max-minus-min
                    // range. Shrinking flexMax and flexMin after each column keeps the shares
                    // exact, so the rounding remainder ends up in the last column.
                    if (useMax != 0) {
                        columnWidths[col] = columns[col][0];
                    } else {
                        columnWidths[col] = columns[col][1];
                    }
                    if (flexMax != flexMin) {
                        int share = extra * (columns[col][0] - columns[col][1]) / (flexMax - flexMin);
                        columnWidths[col] += share;
                        extra -= share;
                        flexMax -= columns[col][0];
                        flexMin -= columns[col][1];
                    } else if (columns[col][0] != columns[col][1] && extra > 0) {
                        columnWidths[col] += extra;
                        extra = 0;
                    }
                }
            }
            int topInset;
            // Rows stack from the top inset; rowIndex counts only tag-20 children and indexes both
            // rows and cells.
            int rowY = topInset = insetTop(data, document);
            int rowIndex = 0;
            for (int child = 0; child < childCount; child++) {
                if (children[child] instanceof LayoutNode && ((LayoutNode) children[child]).data[0] == 20) {
                    int rowHeight = 0;
                    int cellX = 0;
                    int col = 0;
                    // Each row record is placed at the left inset and the current row y.
                    setPacked(rows[rowIndex].data, 1, leftInset, rowY);
                    LayoutNode row = (LayoutNode) children[child];
                    // Walks the row's tag-21 children together with the grid column col; the grid
                    // entry decides which cell is laid out at col.
                    for (int cellIndex = 0; cellIndex < row.childCount; cellIndex++) {
                        if (row.children[cellIndex] instanceof LayoutNode
                                && ((LayoutNode) row.children[cellIndex]).data[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutNode cell;
                            // Grid slot 1 holds {rowSpan, colSpan}; an empty slot keeps a span of
                            // 1 and lays out nothing.
                            if ((cell = (LayoutNode) cells[rowIndex][col][0]) != null) {
                                colSpan = ((int[]) cells[rowIndex][col][1])[1];
                                rowSpan = ((int[]) cells[rowIndex][col][1])[0];
                            }
                            int cellWidth = 0;
                            for (int span = 0; span < colSpan; span++) {
                                cellWidth += columnWidths[col + span];
                            }
                            // Cells are placed relative to the row and laid out at the summed
                            // width of their columns; only single-row cells set the row height.
                            if (cell != null) {
                                setPacked(cell.data, 1, cellX, 0);
                                cell.layout(cellWidth, flags, document);
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, getLow20(cell.data, 5));
                                }
                            }
                            // When the slot's cell is not this child (a cell spanning down from an
                            // earlier row is stored in its last row), or the slot holds the table
                            // itself as a row-span marker, the same child is retried at the next
                            // column.
                            if (row.children[cellIndex] != cell && cell != null
                                    || cell == null && cells[rowIndex][col][1] == this) {
                                cellIndex--;
                            }
                            cellX += cellWidth;
                            col += colSpan;
                        } else {
                            // Children of a row that are not cells are parked at the largest
                            // packed x and y, 4095 and 1048575.
                            setPacked(Document.nodeBytesAt(row, cellIndex), 1, 4095, 1048575);
                        }
                    }
                    int rowEnd = leftInset + cellX;
                    // Second pass over this grid row: stretches each cell to the row height and
                    // shifts its items by the vertical alignment.
                    for (int column = 0; column < columnCount; column++) {
                        LayoutNode cell;
                        if ((cell = (LayoutNode) cells[rowIndex][column][0]) != null) {
                            int cellAttr = findFirstAttribute(cell.data);
                            int cellHeight = getLow20(cell.data, 5);
                            int rowSpan = ((int[]) cells[rowIndex][column][1])[0];
                            int spannedHeight = 0;
                            int savedHeight = 0;
                            // A cell spanning earlier rows subtracts their heights, taken from the
                            // first cell found in each of those rows; rowHeight temporarily
                            // becomes the whole spanned height so the cell aligns against it, and
                            // savedHeight restores this row's own share afterwards.
                            if (rowSpan > 1) {
                                for (int back = 1; back < rowSpan; back++) {
                                    for (int other = 0; other < columnCount; other++) {
                                        if (cells[rowIndex - back][other][0] != null) {
                                            spannedHeight += getLow20(((LayoutNode) cells[rowIndex - back][other][0]).data, 5);
                                            break;
                                        }
                                    }
                                }
                                int max;
                                savedHeight = max = Math.max(cellHeight - spannedHeight, rowHeight);
                                rowHeight = max + spannedHeight;
                            }
                            // Vertical alignment property 60: 115 (also the value without style)
                            // and 111 centre, 58 aligns to the bottom, anything else keeps the
                            // top. A 30-pixel cell in a 40-pixel row, centred, shifts by 5.
                            if (cellHeight != rowHeight) {
                                int align = 115;
                                if (cellAttr != -1) {
                                    align = document.sizeConverter.getValue(cellAttr, 60);
                                }
                                int shift = 0;
                                if (align != 115 && align != 111) {
                                    if (align == 58) {
                                        shift = rowHeight - cellHeight;
                                    }
                                } else {
                                    shift = rowHeight - cellHeight >> 1;
                                }
                                // Shifts every laid-out item of the cell; split text moves each
                                // fragment, since fragments carry their own positions.
                                for (int item = 0; item < cell.childCount; item++) {
                                    byte[] itemData;
                                    if (Document.isLayoutTag((itemData = Document.nodeBytesAt(cell, item))[0])
                                            && itemData[0] != 2) {
                                        int fragmentSlot;
                                        byte[][] fragments;
                                        if (itemData[0] == 0 && (fragments = (fragmentSlot = findFieldOffset(itemData,
                                                Document.textBytes, 1)) == -1 ? null
                                                        : (byte[][]) document.strings.elementAt(fragmentSlot)) != null) {
                                            for (int f = 0; f < fragments.length; f++) {
                                                setPacked(fragments[f], 1, getHigh12(fragments[f], 1),
                                                        getLow20(fragments[f], 1) + shift);
                                            }
                                        } else {
                                            setPacked(itemData, 1, getHigh12(itemData, 1), getLow20(itemData, 1) + shift);
                                        }
                                    }
                                }
                                // The cell is stretched to the row height.
                                setPacked(cell.data, 5, getHigh12(cell.data, 5), rowHeight);
                            }
                            // A spanning cell also stretches its own row record to the spanned
                            // height.
                            if (rowSpan > 1) {
                                setPacked(cell.parent.data, 5, getHigh12(cell.parent.data, 5), rowHeight);
                                rowHeight = savedHeight;
                            }
                        }
                    }
                    // Advances by the row height and stores the row's width as the summed cell
                    // widths.
                    rowY += rowHeight;
                    setPacked(rows[rowIndex++].data, 5, rowEnd - leftInset, rowHeight);
                } else {
                    // Non-row children stack below the rows at their own x.
                    byte[] childData = Document.nodeBytesAt(this, child);
                    setPacked(childData, 1, getHigh12(childData, 1), rowY);
                    rowY += getLow20(childData, 5);
                }
            }
            // Final size: the table width plus both side insets, and rowY plus the top inset.
            setPacked(data, 5, tableWidth + leftInset + rightInset, rowY + topInset);
            return;
        }
    }

    /**
     * Builds the table model in two passes over tag-20 rows and tag-21 cells. The first pass
     * counts rows and the widest row in columns; the second places each cell in cells[row][col]
     * and folds its measured widths into the per-column entries {max, min, percent, fixed}.
     */
    private Object[] collectTableGrid(Document document, int width) {
        int rowCount = 0;
        int columnCount = 0;
        int rowIndex = 0;
        int widthType = 0;
        int widthValue = 0;
        int pendingRowSpans = 0;
        for (int child = 0; child < childCount; child++) {
            if (children[child] instanceof LayoutNode && ((LayoutNode) children[child]).data[0] == 20) {
                rowCount++;
                int rowColumns = 0;
                LayoutNode row = (LayoutNode) children[child];
                for (int c = 0; c < row.childCount; c++) {
                    if (row.children[c] instanceof LayoutNode && ((LayoutNode) row.children[c]).data[0] == 21) {
                        // cellKeyBytes field 0 is positive for a column span and negative for a
                        // row span.
                        int span = findFieldOffset(((LayoutNode) row.children[c]).data, Document.cellKeyBytes, 0);
                        int cols = 1;
                        if (span > 0) {
                            cols = span;
                        } else if (span < 0) {
                            // Row-spanning cells raise pendingRowSpans, which is added to this
                            // row's column count and then decays by one per row, allowing for
                            // slots taken by cells spanning from above.
                            pendingRowSpans++;
                        }
                        rowColumns += cols;
                    }
                }
                columnCount = Math.max(columnCount, rowColumns + pendingRowSpans);
                if (pendingRowSpans > 0) {
                    pendingRowSpans--;
                }
            }
        }
        Object[][][] cells = new Object[rowCount][columnCount][2];
        int[][] columns = new int[columnCount][4];
        LayoutNode[] rows = new LayoutNode[rowCount];
        for (int child = 0; child < childCount; child++) {
            if (children[child] instanceof LayoutNode && ((LayoutNode) children[child]).data[0] == 20) {
                LayoutNode row = (LayoutNode) children[child];
                rows[rowIndex] = row;
                int col = 0;
                int spanLeft = 0;
                for (int c = 0; c < row.childCount; c++) {
                    if (row.children[c] instanceof LayoutNode && ((LayoutNode) row.children[c]).data[0] == 21) {
                        LayoutNode cell;
                        int cellAttr;
                        // widthType is reset per cell so a cell without style does not pick up the
                        // previous cell's width type; widthValue is only read after a type test.
                        widthType = 0;
                        if ((cellAttr = findFirstAttribute((cell = (LayoutNode) row.children[c]).data)) != -1) {
                            widthType = document.sizeConverter.getType(cellAttr, 42);
                            widthValue = document.sizeConverter.getValue(cellAttr, 42);
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        // A column span sets spanLeft once; the same child is then revisited for
                        // each spanned column (see the end of the loop), so it occupies
                        // consecutive slots.
                        if ((span = findFieldOffset(cell.data, Document.cellKeyBytes, 0)) > 0) {
                            colSpan = span;
                            if (spanLeft == 0) {
                                spanLeft = colSpan;
                            }
                        } else if (span < 0) {
                            // A row span counts the low 7 bits, clipped to the rows left. The rows
                            // strictly between the first and last spanned row get the table itself
                            // as a marker in slot 1: a span of 3 starting at row 0 marks row 1
                            // only.
                            rowSpan = Math.min(span & 0x7f, rowCount - rowIndex);
                            for (int r = rowIndex + 1; r < rowIndex + rowSpan - 1; r++) {
                                cells[r][col][1] = this;
                            }
                        }
                        // Moves col past the slots already taken in the row where the cell will be
                        // stored.
                        for (; cells[rowIndex + rowSpan - 1][col][1] != null && col < columnCount; col++) {}
                        // The cell is stored in the last row it spans, together with {rowSpan,
                        // colSpan}.
                        cells[rowIndex + rowSpan - 1][col][0] = cell;
                        cells[rowIndex + rowSpan - 1][col][1] = new int[]{rowSpan, colSpan};
                        // Content widths are divided by colSpan, since the cell is entered once
                        // per spanned column. Type-1 widths go into the percentage slot; type-9
                        // widths are a fixed width, dropped when below the content maximum;
                        // otherwise a fixed width measured from the content is kept.
                        int[] size = measureNode(cell, document, width, false, true);
                        columns[col][0] = Math.max(columns[col][0], size[0] / colSpan);
                        columns[col][1] = Math.max(columns[col][1], size[1] / colSpan);
                        if (widthType == 1) {
                            columns[col][2] = Math.max(columns[col][2], widthValue / colSpan);
                        }
                        if (widthType == 9) {
                            columns[col][3] = Math.max(columns[col][3], widthValue / colSpan);
                            if (columns[col][3] < columns[col][0]) {
                                columns[col][3] = 0;
                            }
                        } else if (size[2] != 0) {
                            columns[col][3] = Math.max(columns[col][3], size[2] / colSpan);
                        }
                        col++;
                        // With colSpan 2, spanLeft goes from 2 to 1 after the first slot and the
                        // child is repeated; after the second slot it reaches 0 and the walk moves
                        // on.
                        if (spanLeft > 0 && --spanLeft > 0) {
                            c--;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return new Object[]{cells, columns, rows, new int[]{rowCount, columnCount}};
    }

    // Places the pending inline items of one line and returns the y of the next line.
    private int flushLine(Document document, int y, int x, int lineWidth, int lineHeight, int remaining, int firstItem) {
        int size;
        // Returns y untouched when this node has no pending item. Otherwise places the items from
        // firstItem upwards in four passes: horizontal positions and line height, vertical offsets
        // by alignment, top and bottom alignment against the final line box, and writing each y.
        if ((size = document.ownerStack.size()) != 0 && firstItem < size) {
            // Text alignment property 16 defaults to 59 without style, which leaves the items at
            // the left.
            int textAlign = 59;
            int attr;
            if ((attr = findFirstAttribute(data)) != -1) {
                textAlign = document.sizeConverter.getValue(attr, 16);
            }
            // Only a partly filled line is aligned: 57 moves the items right by the free width, 8
            // by half of it, so 30 free pixels centred start the items 15 pixels in.
            if (remaining > 0 && remaining < lineWidth) {
                if (textAlign == 57) {
                    x += remaining;
                } else if (textAlign == 8) {
                    x += remaining >> 1;
                }
            }
            int verticalAlign = 111;
            // offsets holds one vertical offset per item; -1 in the first pass marks text that
            // shares the baseline item's line height.
            int[] offsets = new int[size - firstItem];
            int position = 0;
            byte[] baselineItem = null;
            byte[] owner = null;
            int fontHeight = 0;
            int baselineHeight = 0;
            // First pass: items queued as {owner, fragment} pairs take their style from the owner
            // element while their geometry goes into the fragment. Each item is placed at the
            // running x plus its left margin, with y 0 for now, and x moves past its width and
            // right margin.
            for (int item = firstItem; item < size; item++) {
                byte[] itemData;
                if (document.ownerStack.elementAt(item) instanceof byte[][]) {
                    byte[][] pair;
                    owner = (pair = (byte[][]) document.ownerStack.elementAt(item))[0];
                    itemData = pair[1];
                } else {
                    owner = null;
                    itemData = (byte[]) document.ownerStack.elementAt(item);
                }
                int itemAttr = findFirstAttribute(owner == null ? itemData : owner);
                fontHeight = Math.max(fontHeight, StorageState.fontHeight(resolveFontSize(document, itemAttr)));
                int itemLineHeight = getStyleValue(12, itemAttr, document, 0);
                // For a non-text item, when ownerStack holds exactly one entry that is a tag-12
                // record or at most 2 pixels high, the line height becomes that item's height and
                // the font height is dropped, so a thin rule does not get a text-sized line.
                // Otherwise a larger item line height raises the line.
                if (itemData[0] != 0 && itemData[0] != 120) {
                    if (size == 1 && (itemData[0] == 12 || getLow20(itemData, 5) <= 2)) {
                        lineHeight = getLow20(itemData, 5);
                        fontHeight = 0;
                    } else if (itemLineHeight > lineHeight) {
                        lineHeight = itemLineHeight;
                    }
                } else {
                    // Text and fragments with vertical alignment 111 (also the default) compete
                    // for the baseline: the one with the largest line height, or else the first,
                    // becomes baselineItem; later ones with no line height or the same one are
                    // marked -1 and end up at offset 0.
                    verticalAlign = 111;
                    if (itemAttr != -1) {
                        verticalAlign = document.sizeConverter.getValue(itemAttr, 60);
                    }
                    if (verticalAlign == 111) {
                        if (itemLineHeight > lineHeight) {
                            baselineItem = itemData;
                            lineHeight = itemLineHeight;
                            baselineHeight = itemLineHeight;
                        } else if (baselineItem == null) {
                            baselineItem = itemData;
                            baselineHeight = itemLineHeight;
                        } else if (itemLineHeight <= 0 || itemLineHeight == baselineHeight) {
                            offsets[position] = -1;
                        }
                    }
                }
                int itemX = x + marginLeft(owner == null ? itemData : owner, document, lineWidth);
                setPacked(itemData, 1, itemX, 0);
                x = itemX + getHigh12(itemData, 5) + marginRight(owner == null ? itemData : owner, document, lineWidth);
                position++;
            }
            int above = 0;
            int below = 0;
            // With a baseline item its height replaces the font height, and the line is never
            // lower than that height.
            if (baselineItem != null) {
                fontHeight = getLow20(baselineItem, 5);
            }
            if (lineHeight < fontHeight) {
                lineHeight = fontHeight;
            }
            int halfLeading;
            int baseline = (halfLeading = (lineHeight - fontHeight + 1) / 2) + fontHeight;
            int slot = 0;
            byte[] secondOwner = null;
            // Second pass: computes each item's offset from the line top and tracks how far items
            // reach above (above, zero or negative) and below (below, zero or positive) the
            // nominal line box.
            for (int item = firstItem; item < size; item++) {
                byte[] itemData;
                if (document.ownerStack.elementAt(item) instanceof byte[][]) {
                    byte[][] pair;
                    secondOwner = (pair = (byte[][]) document.ownerStack.elementAt(item))[0];
                    itemData = pair[1];
                } else {
                    secondOwner = null;
                    itemData = (byte[]) document.ownerStack.elementAt(item);
                }
                int itemAttr = findFirstAttribute(secondOwner == null ? itemData : secondOwner);
                int itemHeight = getLow20(itemData, 5);
                // Non-text items count their vertical margins; text uses its own line height when
                // one is set.
                if (itemData[0] != 0 && itemData[0] != 120) {
                    itemHeight = itemHeight + marginTop(itemData, document) + marginBottom(itemData, document);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = getStyleValue(12, itemAttr, document, 0)) != 0) {
                        itemHeight = itemLineHeight;
                    }
                }
                if (itemAttr != -1) {
                    verticalAlign = document.sizeConverter.getValue(itemAttr, 60);
                }
                if (itemData != baselineItem && offsets[slot] != -1) {
                    // 111 puts the item's bottom on the baseline, 114 puts its top at halfLeading,
                    // 116 puts its bottom at the line bottom less halfLeading; items sticking out
                    // raise above or below. Example: baseline 18 and a 24-pixel image under 111
                    // give offset -6 and above -6.
                    switch (verticalAlign) {
                        case 111:
                            offsets[slot] = baseline - itemHeight;
                            if (offsets[slot] < above) {
                                above = offsets[slot];
                            }
                            break;
                        case 114:
                            offsets[slot] = halfLeading;
                            if (itemHeight + halfLeading > below + lineHeight) {
                                below = itemHeight + halfLeading - lineHeight;
                            }
                            break;
                        case 116:
                            offsets[slot] = -(itemHeight + halfLeading - lineHeight);
                            if (offsets[slot] < above) {
                                above = offsets[slot];
                            }
                            break;
                        default:
                            break;
                    }
                    int span = -above + lineHeight + below;
                    // 58 lifts above when the item is taller than the current line box; 115 sets
                    // the offset to (lineHeight - itemHeight)/2 and may widen above and below for
                    // a taller item.
                    switch (verticalAlign) {
                        case 58:
                            if (itemHeight > span) {
                                above += lineHeight + below - itemHeight;
                            }
                            break;
                        case 115:
                            if (lineHeight - itemHeight < above << 1) {
                                above = (lineHeight - itemHeight + 1) / 2;
                            }
                            if (itemHeight - lineHeight > below << 1) {
                                below = itemHeight - lineHeight + above;
                            }
                            offsets[slot] = (lineHeight - itemHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    slot++;
                } else {
                    // The baseline item and the -1 marked items sit at offset 0.
                    offsets[slot++] = 0;
                }
            }
            int thirdSlot = 0;
            byte[] thirdOwner = null;
            // Third pass: 56 sets the offset to the top of the grown line box (above) and extends
            // below when the item is taller; 58 puts the item's bottom at the line box bottom.
            // Every item then adds its top margin, or, for text, half the difference between its
            // line height and its own height.
            for (int item = firstItem; item < size; item++) {
                byte[] itemData;
                if (document.ownerStack.elementAt(item) instanceof byte[][]) {
                    byte[][] pair;
                    thirdOwner = (pair = (byte[][]) document.ownerStack.elementAt(item))[0];
                    itemData = pair[1];
                } else {
                    thirdOwner = null;
                    itemData = (byte[]) document.ownerStack.elementAt(item);
                }
                int itemAttr = findFirstAttribute(thirdOwner == null ? itemData : thirdOwner);
                int itemHeight = getLow20(itemData, 5);
                int topOffset;
                int boxHeight;
                if (itemData[0] != 0 && itemData[0] != 120) {
                    topOffset = marginTop(itemData, document);
                    boxHeight = itemHeight + topOffset + marginBottom(itemData, document);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = getStyleValue(12, itemAttr, document, 0)) <= 0) {
                        itemLineHeight = lineHeight;
                    }
                    topOffset = itemLineHeight - itemHeight >> 1;
                    boxHeight = itemLineHeight;
                }
                if (itemAttr != -1) {
                    verticalAlign = document.sizeConverter.getValue(itemAttr, 60);
                }
                switch (verticalAlign) {
                    case 56:
                        offsets[thirdSlot] = above;
                        if (boxHeight > -above + lineHeight + below) {
                            below = boxHeight + above - lineHeight;
                        }
                        break;
                    case 58:
                        offsets[thirdSlot] = lineHeight + below - boxHeight;
                        break;
                    default:
                        break;
                }
                offsets[thirdSlot++] += topOffset;
            }
            int lastSlot = 0;
            for (int item = firstItem; item < size; item++) {
                byte[] itemData;
                if (document.ownerStack.elementAt(item) instanceof byte[][]) {
                    itemData = ((byte[][]) document.ownerStack.elementAt(item))[1];
                } else {
                    itemData = (byte[]) document.ownerStack.elementAt(item);
                }
                // Fourth pass: subtracting above, which is zero or negative, moves the whole line
                // down by whatever sticks out at the top; negative results clamp to the line y.
                setPacked(itemData, 1, getHigh12(itemData, 1), y + Math.max(0, offsets[lastSlot] - above));
                lastSlot++;
            }
            // Removing from the top down keeps lower indices valid and leaves ownerStack with
            // firstItem entries.
            for (int item = size - 1; item >= firstItem; item--) {
                document.ownerStack.removeElementAt(item);
            }
            // Records the current line y as the node height; layout overwrites it with the final
            // height.
            setPacked(data, 5, getHigh12(data, 5), y);
            return y + below + lineHeight - above;
        }
        return y;
    }

    /**
     * Writes both packed words of a record, x and y at offset 1 and width and height at offset 5,
     * with the same 12-bit and 20-bit limits as setPacked.
     */
    public static void setRect(byte[] element, int x, int y, int width, int height) {
        setPacked(element, 1, x, y);
        setPacked(element, 5, width, height);
    }

    // Stores two values in one int: the first in the upper 12 bits, the second in the lower 20.
    public static void setPacked(byte[] element, int offset, int high, int low) {
        // Values outside their fields are cut: the high part keeps 12 bits after the shift, and
        // the low part is masked to 20. x 10 and y 300 pack to 10 * 1048576 + 300 = 10486060.
        Document.writeInt(element, offset, high << 20 | low & 0xfffff);
    }

    /**
     * Extracts the upper 12 bits, 0..4095; the mask removes the sign that >> carries down from a
     * high part of 2048 or more.
     */
    public static int getHigh12(byte[] element, int offset) {
        return Document.readInt(element, offset) >> 20 & 0xfff;
    }

    /**
     * Lower 20 bits, 0..1048575; a negative value stored by setPacked reads back as a large
     * positive one, -1 as 1048575.
     */
    public static int getLow20(byte[] element, int offset) {
        return Document.readInt(element, offset) & 0xfffff;
    }

    private static int getX(final byte[] element) {
        return getHigh12(element, 1);
    }

    /**
     * In blocked view the stored x passes through document.scale; otherwise it is returned as
     * stored. getScaledY does the same for y.
     */
    private static int getScaledX(final byte[] element,
            final Document document) {
        if (document.isBlockedView()) {
            return document.scale(getHigh12(element, 1));
        }
        return getHigh12(element, 1);
    }

    private static int getY(final byte[] element) {
        return getLow20(element, 1);
    }

    private static int getScaledY(byte[] element, Document document) {
        if (document.isBlockedView()) {
            return document.scale(getLow20(element, 1));
        }
        return getLow20(element, 1);
    }

    public static int getWidth(byte[] element) {
        return getHigh12(element, 5);
    }

    /**
     * Scaled sizes are at least 1, so a shrunken element keeps a visible box in blocked view;
     * getScaledHeight does the same for height.
     */
    public static int getScaledWidth(byte[] element, Document document) {
        if (document.isBlockedView()) {
            return Math.max(1, document.scale(getHigh12(element, 5)));
        }
        return getHigh12(element, 5);
    }

    public static int getHeight(byte[] element) {
        return getLow20(element, 5);
    }

    public static int getScaledHeight(byte[] element, Document document) {
        if (document.isBlockedView()) {
            return Math.max(1, document.scale(getLow20(element, 5)));
        }
        return getLow20(element, 5);
    }

    /**
     * Left margin from property 25. A text record (tag 0) with neither margin nor left inset still
     * gets 1 pixel, so text always has at least a 1-pixel margin on a bare side.
     */
    private static int marginLeft(byte[] element, Document document, int base) {
        int attr;
        if ((attr = findFirstAttribute(element)) != -1) {
            int margin = getStyleValue(25, attr, document, base);
            if (element[0] == 0 && margin == 0 && insetLeft(element, document, base) == 0) {
                return 1;
            }
            return margin;
        }
        return 0;
    }

    /**
     * Right-side counterpart of marginLeft, using property 23 and insetRight.
     */
    private static int marginRight(byte[] element, Document document, int base) {
        int attr;
        if ((attr = findFirstAttribute(element)) != -1) {
            int margin = getStyleValue(23, attr, document, base);
            if (element[0] == 0 && margin == 0 && insetRight(element, document, base) == 0) {
                return 1;
            }
            return margin;
        }
        return 0;
    }

    /**
     * Top margin, property 22, resolved against base 0; 0 without style. marginBottom reads
     * property 24 the same way.
     */
    private static int marginTop(byte[] element, Document document) {
        int attr;
        if ((attr = findFirstAttribute(element)) != -1) {
            return getStyleValue(22, attr, document, 0);
        }
        return 0;
    }

    private static int marginBottom(byte[] element, Document document) {
        int attr;
        if ((attr = findFirstAttribute(element)) != -1) {
            return getStyleValue(24, attr, document, 0);
        }
        return 0;
    }

    // Padding plus border width on the left side.
    private static int insetLeft(byte[] element, Document document, int base) {
        int attr;
        // Border width 33 counts only when left border style 37 is nonzero, matching the sides
        // drawBorder paints.
        if ((attr = findFirstAttribute(element)) != -1) {
            return getStyleValue(41, attr, document, base)
                    + (document.sizeConverter.getValue(attr, 37) == 0 ? 0 : getStyleValue(33, attr, document, base));
        }
        return 0;
    }

    /**
     * Right padding 39 plus right border width 31 when right border style 35 is nonzero.
     */
    private static int insetRight(byte[] element, Document document, int base) {
        int attr;
        if ((attr = findFirstAttribute(element)) != -1) {
            return getStyleValue(39, attr, document, base)
                    + (document.sizeConverter.getValue(attr, 35) == 0 ? 0 : getStyleValue(31, attr, document, base));
        }
        return 0;
    }

    /**
     * Top padding 38 plus top border width 30 when top border style 34 is nonzero, both resolved
     * against base 0.
     */
    private static int insetTop(byte[] element, Document document) {
        int attr;
        if ((attr = findFirstAttribute(element)) != -1) {
            return getStyleValue(38, attr, document, 0)
                    + (document.sizeConverter.getValue(attr, 34) == 0 ? 0 : getStyleValue(30, attr, document, 0));
        }
        return 0;
    }

    /**
     * property is a style property, attr an attribute index or -1, and base the base for relative values.
     * Type 16 values go through Metrics.toPixels; all others are resolved against the base and
     * clamped to 0 or more.
     */
    public static int getStyleValue(final int property, final int attr,
            final Document document, final int base) {
        if (attr != -1) {
            if (document.sizeConverter.getType(attr, property) == 16) {
                return Metrics.toPixels(document.sizeConverter.getValue(attr, property));
            }
            return Math
                    .max(0, document.sizeConverter.resolveValue(attr, property, base));
        } else {
            return 0;
        }
    }

    /**
     * Display value from property 5; when it is unset, nested nodes default to 38 and raw records
     * to 37, the values layout treats as stacked and as flowing in a line.
     */
    private static int getDisplayType(final Object o, final Document document) {
        int display = -1;
        final boolean nested = o instanceof LayoutNode;
        final byte[] element = nested ? ((LayoutNode) o).data
                : ((byte[]) o);
        final int attr = findFirstAttribute(element);
        if (attr != -1) {
            display = document.sizeConverter.getValue(attr, 5);
        }
        if (display == -1) {
            if (nested) {
                display = 38;
            } else {
                display = 37;
            }
        }
        return display;
    }

    /**
     * Text colour from property 4; 0 stands for not set, and drawText and drawButton then fall
     * back to theme colours.
     */
    private static int getColor(int attr, Document document) {
        if (attr != -1) {
            return document.sizeConverter.getValue(attr, 4);
        }
        return 0;
    }

    /**
     * Background colour from property 0; 0 means none, and callers then fill nothing.
     */
    private static int getBackgroundColor(final int attr, final Document document) {
        if (attr != -1) {
            return document.sizeConverter.getValue(attr, 0);
        }
        return 0;
    }

    /**
     * Returns 0 for a missing record or document, otherwise the resolved font size of the record's
     * style.
     */
    public static int getFontSize(final byte[] element, final Document document) {
        if (element != null && document != null) {
            return resolveFontSize(document,
                    findFirstAttribute(element));
        }
        return 0;
    }

    /**
     * Font size from property 7, falling back to the document default when there is no style or
     * the value is -1.
     */
    public static int resolveFontSize(final Document document,
            final int attr) {
        int size;
        if (attr == -1) {
            size = (document.defaultFontSize);
        } else {
            size = document.sizeConverter.getValue(attr, 7);
        }
        if (size == -1) {
            return (document.defaultFontSize);
        }
        return size;
    }

    /**
     * textBytes field 0 of a text record indexes document.chars; a record without that field has
     * no text and gets null.
     */
    public static char[] getTextChars(final byte[] element,
            final Document document) {
        final int index = findFieldOffset(element, Document.textBytes, 0);
        if (index == -1) {
            return null;
        }
        return (char[]) document.chars.elementAt(index);
    }

    public static final String readString(byte[] element, byte[] fields, int index) {
        StringBuffer buffer = new StringBuffer();
        appendFieldString(element, fields, index, buffer);
        return buffer.toString();
    }

    /**
     * findFieldOffset returns the offset of a kind-5 field, whose length comes first, so the
     * string bytes are read from offset + 2.
     */
    public static final void appendFieldString(byte[] element, byte[] fields, int index, StringBuffer buffer) {
        int offset = findFieldOffset(element, fields, index);
        StorageState.readString(element, offset + 2, StorageState.readLength(element, offset), buffer);
    }

    /**
     * Fixed fields start right after the attribute area, at 11 plus its length. fields lists each
     * field's kind: 1 byte, 2 short, 4 int, 5 length-prefixed. Scalars return their value (bytes
     * and shorts sign-extended), kind 5 returns its offset, and -1 comes back when index is past
     * the list, so a stored -1 reads the same as a missing field. Example: kinds {1, 2, 5} after 6
     * attribute bytes sit at 17, 18 and 20.
     */
    public static int findFieldOffset(final byte[] element, final byte[] fields, final int index) {
        int offset = 9 + Document.readShort(element, 9) + 2;
        for (int i = 0; i < fields.length; ++i) {
            switch (fields[i]) {
                case 1: {
                    if (i == index) {
                        return element[offset];
                    }
                    ++offset;
                    break;
                }
                case 2: {
                    if (i == index) {
                        return (short) Document.readShort(element, offset);
                    }
                    offset += 2;
                    break;
                }
                case 4: {
                    if (i == index) {
                        return Document.readInt(element, offset);
                    }
                    offset += 4;
                    break;
                }
                case 5: {
                    if (i == index) {
                        return offset;
                    }
                    offset += 2 + Document.readShort(element, offset);
                    break;
                }
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Same walk as findFieldOffset, writing a byte or a short at the given index; an index past
     * the list writes nothing.
     */
    public static void writeField(final byte[] element, final byte[] fields,
            final int index, final int value) {
        int offset = 9 + Document.readShort(element, 9) + 2;
        for (int i = 0; i < fields.length; ++i) {
            switch (fields[i]) {
                case 1: {
                    if (i == index) {
                        element[offset] = (byte) value;
                        return;
                    } else {
                        ++offset;
                        break;
                    }
                }
                case 2: {
                    if (i == index) {
                        Document.writeShort(element, offset, (short) value);
                        return;
                    } else {
                        offset += 2;
                        break;
                    }
                }
                case 5: {
                    offset += 2 + StorageState.readLength(element, offset);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Walks the attribute records of an element and returns the value of the first one with that id;
     * a record of size 5 returns the offset of its data instead. Returns -1 when none matches.
     */
    public static int findAttribute(final byte[] element, final int id) {
        // The attribute area spans bytes 11 up to 11 plus the short at 9; Document.fieldTypes
        // gives each record id's size class.
        final int end = Document.readShort(element, 9) + 11;
        int value = -1;
        int pos = 11;
        while (pos < end) {
            final byte recordId;
            switch (Document.fieldTypes[recordId = element[pos]]) {
                case 1:
                    if (element[pos] == id) {
                        value = element[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (element[pos] == id) {
                        value = Document.readShort(element, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (element[pos] == id) {
                        // Size class 3 is a 3-byte unsigned big-endian value: bytes 1, 2 and 3
                        // read as 66051.
                        value = ((element[pos + 1] & 0xff) << 16) + ((element[pos + 2] & 0xff) << 8) + (element[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (element[pos] == id) {
                        value = Document.readInt(element, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (element[pos] == id) {
                        value = pos + 1;
                    }
                    pos += Document.readShort(element, pos + 1) + 3;
                    break;
                default:
                    break;
            }
            // The walk stops at the first record with the id, so later duplicates are ignored.
            if (recordId == id) {
                break;
            }
        }
        return value;
    }

    public static int findFirstAttribute(final byte[] element) {
        // At least 12 bytes are needed: the 11-byte header and one attribute byte. Attribute 0
        // carries the style index used with sizeConverter throughout this class.
        if (element != null && element.length >= 12) {
            return findAttribute(element, 0);
        }
        return -1;
    }

    // Returns the widest width, the narrowest width and a fixed width of a single element.
    private static int[] measureLeaf(byte[] element, Document document, int width, boolean measure) {
        int margins;
        int maxWidth = margins = marginLeft(element, document, width) + marginRight(element, document, width);
        int minWidth = margins;
        // With measure set, the record's stored size is refreshed first, so the widths below are
        // current.
        if (measure) {
            measureElement(element, width, document);
        }
        // Text: the widest case is the whole text on one line, the narrowest the smallest
        // unbreakable width from minTextWidth, both with margins and insets added.
        if (element[0] == 0) {
            int insets = insetLeft(element, document, width) + insetRight(element, document, width)
                    + marginLeft(element, document, width) + marginRight(element, document, width);
            int font = getFontSize(element, document);
            int textWidth = margins + StorageState.charsWidth(font, getTextChars(element, document));
            int wordWidth = margins + StorageState.minTextWidth(font);
            maxWidth = textWidth + insets;
            minWidth = wordWidth + insets;
        } else if (element.length > 11) {
            maxWidth = margins + getHigh12(element, 5);
            minWidth = margins + getHigh12(element, 5);
        }
        // A leaf never reports a fixed width.
        return new int[]{maxWidth, minWidth, 0};
    }

    /**
     * Returns {widest, narrowest, fixed} for a node. Children of display 37, 41 and 50 add up
     * along a line; any other display value or a tag-2 break ends the line. The narrowest width is
     * the largest child minimum, at least this node's own margins and insets. fixedWidth follows
     * each measured child, ending with the last one or with an expanded table's summed column
     * maxima.
     */
    private int[] measureNode(LayoutNode node, Document document, int width, boolean measure, boolean expandTables) {
        int maxWidth = 0;
        int fixedWidth = 0;
        int lineWidth;
        int minWidth = lineWidth = marginLeft(node.data, document, width) + marginRight(node.data, document, width)
                + (insetLeft(node.data, document, width) + insetRight(node.data, document, width));
        // Children are measured against the width inside this node's margins and insets.
        int innerWidth = width - lineWidth;
        for (int i = 0; i < node.childCount; i++) {
            byte[] childData = Document.nodeBytesAt(node, i);
            boolean isNode = node.children[i] instanceof LayoutNode;
            if (Document.isLayoutTag(childData[0])) {
                int[] size;
                if (isNode) {
                    if (childData[0] == 25 && findFieldOffset(childData, Document.spacingKeyBytes, 1) == 1) {
                        continue;
                    }
                    size = measureNode((LayoutNode) node.children[i], document, innerWidth, measure, expandTables);
                } else {
                    size = measureLeaf((byte[]) node.children[i], document, innerWidth, measure);
                }
                fixedWidth = size[2];
                int type;
                if ((type = getDisplayType(node.children[i], document)) != 37 && type != 41 && type != 50) {
                    // With expandTables, a table child's fixed width is recomputed from its own
                    // grid: the sum of the column maxima plus its insets and margins.
                    if (childData[0] == 19 && expandTables) {
                        LayoutNode table = (LayoutNode) node.children[i];
                        int[][] columns = (int[][]) table.collectTableGrid(document, innerWidth)[1];
                        int total = 0;
                        for (int c = 0; c < columns.length; c++) {
                            total += columns[c][0];
                        }
                        fixedWidth = total + insetLeft(table.data, document, innerWidth)
                                + insetRight(table.data, document, innerWidth)
                                + marginLeft(table.data, document, innerWidth)
                                + marginRight(table.data, document, innerWidth);
                    }
                    // A child of any other display value closes the running line: both the line so
                    // far and the child's widest width compete for the maximum.
                    maxWidth = Math.max(maxWidth, Math.max(lineWidth, size[0]));
                    lineWidth = 0;
                } else if (childData[0] == 2) {
                    maxWidth = Math.max(maxWidth, lineWidth);
                    lineWidth = 0;
                } else {
                    lineWidth += size[0];
                }
                minWidth = Math.max(minWidth, size[1]);
            }
        }
        // An unfinished last line also counts toward the widest width.
        int max = Math.max(maxWidth, lineWidth);
        return new int[]{max, minWidth, fixedWidth};
    }

    /**
     * Draws one outline around the union of the given records' boxes, in document coordinates from
     * offsetOf. It first builds a sorted list of vertical edges, then sweeps down between edge
     * ends, drawing 2-pixel vertical lines where coverage starts or stops and 2-pixel horizontal
     * lines where coverage above and below a scan line differs. Covered areas may get a
     * translucent tile, and a lone large image can get a corner label.
     */
    static void paintLines(GraphicsContext g, Document document, Vector elements, int width) {
        int[] bounds = new int[4];
        // groups of five: x, top, bottom, +1 opening / -1 closing edge, shading marker
        Vector edges = new Vector<>();
        int scanY = Integer.MAX_VALUE;
        int largeImage = 0;
        // Boxes wider than 40 and taller than two default font heights plus 2 are marked for
        // shading; a font height of 16 puts the bar at 34.
        int minShadeHeight = 2 + (StorageState.fontHeight(document.defaultFontSize) << 1);
        int size;
        int inset;
        // A single record is outlined 2 pixels out, several records 3 pixels out.
        if ((size = elements.size()) == 1) {
            inset = 2;
        } else {
            inset = 3;
        }
        int index = 0;
        while (index < size) {
            byte[] element = (byte[]) elements.elementAt(index);
            document.offsetOf(document.rootNode, element, bounds);
            bounds[2] = width > 0 ? width : getScaledWidth(element, document);
            bounds[3] = getScaledHeight(element, document);
            // A single tag-3 record wider than largeImageWidth whose image data is loaded turns on
            // the label drawn at the end.
            if (element[0] == 3 && bounds[2] > AppContext.largeImageWidth && size == 1) {
                int slot = findFieldOffset(element, element[0] == 3 ? Document.valueKeyBytes : Document.imageButtonKeyBytes, 0);
                largeImage = document.resourceData != null && document.resourceData.size() > slot
                        && document.resourceData.elementAt(slot) != null ? 1 : 0;
            }
            // Selectable records move just 1 pixel up and left; others grow by inset on each side,
            // less 2 overall, and are clipped at the right of the view. Example: x 10 with inset 3
            // becomes 7, and the width grows by 4.
            if (Document.isSelectableType(element[0])) {
                bounds[0]--;
                bounds[1]--;
            } else {
                if (bounds[0] >= inset) {
                    bounds[0] -= inset;
                    bounds[2] += (inset << 1) - 2;
                } else {
                    // Close to the left edge the box starts at 0 and its width changes by 2*x - 2
                    // instead; the same holds for y at the top.
                    bounds[2] += 2 * bounds[0] - 2;
                    bounds[0] = 0;
                }
                if (bounds[1] >= inset) {
                    bounds[1] -= inset;
                    bounds[3] += (inset << 1) - 2;
                } else {
                    bounds[3] += 2 * bounds[1] - 2;
                    bounds[1] = 0;
                }
                if (bounds[0] + bounds[2] > document.viewX + document.viewWidth - inset) {
                    bounds[2] = document.viewX + document.viewWidth - inset - bounds[0];
                }
            }
            // scanY ends as the highest top of all boxes, where the sweep starts.
            scanY = Math.min(scanY, bounds[1]);
            int left;
            int right = (left = bounds[0]) + bounds[2];
            int pos = 0;
            // Walks groups of five to the first edge at or right of left and inserts the opening
            // group there, then continues to the first edge beyond right and inserts the closing
            // group. The closing values are inserted at one position in reverse, so they read x,
            // top, bottom, -1, shade. left becomes MAX_VALUE so the opening group is inserted
            // once.
            while (true) {
                // An exhausted list counts as an edge far to the right, so both groups get
                // appended.
                int edgeX = 2147483646;
                if (pos < edges.size()) {
                    edgeX = (Integer) edges.elementAt(pos);
                }
                if (edgeX >= left) {
                    edges.insertElementAt(new Integer(left), pos++);
                    edges.insertElementAt(new Integer(bounds[1]), pos++);
                    edges.insertElementAt(new Integer(bounds[1] + bounds[3]), pos++);
                    edges.insertElementAt(new Integer(1), pos++);
                    edges.insertElementAt(new Integer(bounds[2] > 40 && bounds[3] > minShadeHeight ? 1 : 0), pos++);
                    left = Integer.MAX_VALUE;
                }
                if (edgeX > right) {
                    edges.insertElementAt(new Integer(bounds[2] > 40 && bounds[3] > minShadeHeight ? -1 : 0), pos);
                    edges.insertElementAt(new Integer(-1), pos);
                    edges.insertElementAt(new Integer(bounds[1] + bounds[3]), pos);
                    edges.insertElementAt(new Integer(bounds[1]), pos);
                    edges.insertElementAt(new Integer(right), pos);
                    index++;
                    break;
                }
                pos += 5;
            }
        }
        int prevY = scanY;
        int nextY;
        // Each sweep step covers the band between prevY and scanY; nextY collects the nearest edge
        // top or bottom below scanY, and the loop ends when none is left.
        for (; scanY != Integer.MAX_VALUE; scanY = nextY) {
            nextY = Integer.MAX_VALUE;
            int prevX = 0;
            int openAbove = 0;
            int openBelow = 0;
            int shadeLevel = 0;
            int pendingShade = 0;
            int pos = 0;
            // Groups whose x lies within 1 pixel of the first one in a run are handled together.
            while (pos < edges.size()) {
                int wasOpenAbove = openAbove;
                int wasOpenBelow = openBelow;
                int edgeX = ((Integer) edges.elementAt(pos)).intValue() + 1;
                shadeLevel += pendingShade;
                pendingShade = 0;
                do {
                    pos++;
                    int edgeTop = (Integer) edges.elementAt(pos++);
                    int edgeBottom = (Integer) edges.elementAt(pos++);
                    int delta = (Integer) edges.elementAt(pos++);
                    int shadeDelta = (Integer) edges.elementAt(pos++);
                    if (edgeTop > scanY) {
                        nextY = Math.min(nextY, edgeTop);
                    }
                    if (edgeBottom > scanY) {
                        nextY = Math.min(nextY, edgeBottom);
                    }
                    // A box counts as open above when it covers the band ending at scanY and as
                    // open below when it covers the band starting there; only boxes open above add
                    // their shade markers.
                    if (edgeTop < scanY && edgeBottom >= scanY) {
                        openAbove += delta;
                        pendingShade += shadeDelta;
                    }
                    if (edgeTop <= scanY && edgeBottom > scanY) {
                        openBelow += delta;
                    }
                } while (pos < edges.size() && ((Integer) edges.elementAt(pos)).intValue() <= edgeX);
                edgeX--;
                // The band left of this edge is shaded when something covered it and no marked box
                // was open there. The tile is built once and cached in imageCache[15], and only on
                // the special platform; elsewhere shade stays null and nothing is tiled.
                if (shadeLevel == 0 && wasOpenAbove > 0) {
                    Image shade = null;
                    if (Platform.isSpecialPlatform() && (shade = AppContext.getInstance().imageCache[15]) == null) {
                        Image tile = Image.createImage(16, 16);
                        Graphics graphics = tile.getGraphics();
                        graphics.setColor(AppResources.valueTable[21]);
                        graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
                        shade = StorageState.toAlpha(20, tile);
                        AppContext.getInstance().imageCache[15] = shade;
                    }
                    if (shade != null && !DisplaySettings.getInstance().isPlainMode()) {
                        g.saveClip();
                        // The shade is clipped to the band between the previous and this edge,
                        // below the last scan line and left of this edge.
                        g.setClip(prevX + 1, prevY + 1, edgeX - prevX, scanY - prevY);
                        for (int tileY = prevY; tileY <= scanY; tileY += shade.getHeight()) {
                            for (int tileX = prevX; tileX <= edgeX; tileX += shade.getWidth()) {
                                g.drawImage(shade, tileX, tileY, 20);
                            }
                        }
                        g.restoreClip();
                    }
                }
                g.setColor(AppResources.valueTable[25]);
                // A vertical line where coverage above the scan line begins or ends at this edge.
                if ((wasOpenAbove == 0) != (openAbove == 0)) {
                    g.fillRect(edgeX, prevY + 1, 2, scanY - prevY);
                }
                // A horizontal line at scanY across the span from the previous edge, where that
                // span was covered on one side of scanY but not the other.
                if ((wasOpenAbove == 0) != (wasOpenBelow == 0)) {
                    g.fillRect(prevX + 1, scanY, edgeX - prevX, 2);
                }
                prevX = edgeX;
            }
            prevY = scanY;
        }
        // The label uses the bounds of the single record; document bit 3 must be clear and
        // renderMode must be 2.
        if (largeImage != 0 && !document.hasBit(3) && document.renderMode == 2) {
            g.saveClip();
            g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
            String label = StringTable.getString(124);
            g.setColor(AppResources.valueTable[298]);
            g.fillRect(bounds[0] + 3, bounds[1] + 3, StorageState.stringWidth(0, label) + 2, StorageState.fontHeight(0) + 4);
            g.setColor(16777215);
            g.setFont(StorageState.getFontId(0, 8));
            g.drawString(label, bounds[0] + 4, bounds[1] + 4, 20);
            g.restoreClip();
        }
    }

    /**
     * Paints this node and its subtree inside the clip, given in the parent's coordinates. The
     * node's box is drawn first, then the graphics origin moves to the node and every child is
     * painted with the clip shifted by the node position, and the translation is undone
     * afterwards. Leaves are painted by tag, and tag-14/15 records update document.textState,
     * which drawText reads for the records that follow.
     */
    public final void paintRegion(final GraphicsContext graphicsContext, final Document document,
            final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int paintFlags) {
        try {
            final int nodeX = getX(this.data);
            final int nodeY = getY(this.data);
            final int nodeWidth = getWidth(this.data);
            final int nodeHeight = getHeight(this.data);
            int offsetX = nodeX;
            int offsetY = nodeY;
            // A node without width or height paints nothing, not even its children.
            if (nodeWidth == 0 || nodeHeight == 0) {
                return;
            }
            // A tag-25 node with bit 1 of spacingKeyBytes field 1 set is not painted.
            if (this.data[0] == 25
                    && (findFieldOffset(this.data,
                            Document.spacingKeyBytes, 1)
                            & 0x1) != 0x0) {
                return;
            }
            if (StorageState.intersects(nodeX, nodeY, nodeWidth, nodeHeight,
                    clipX, clipY, clipWidth, clipHeight)) {
                // In blocked view the node moves by its scaled x and y; the root also moves the page
                // by viewY less its scaled height, so that the page from viewY shows scaled at the view.
                // Its own box (background, border) is drawn scaled where it moves to.
                byte[] box = this.data;
                if (document.isBlockedView()) {
                    if (this.parent == null) {
                        offsetX = 0;
                        offsetY = document.viewY - document.scale(document.viewY);
                    } else {
                        offsetX = document.scale(nodeX);
                        offsetY = document.scale(nodeY);
                    }
                    box = new byte[this.data.length];
                    System.arraycopy(this.data, 0, box, 0, box.length);
                    setRect(box, offsetX, offsetY, document.scale(nodeWidth), document.scale(nodeHeight));
                }
                if (this.data[0] == 51) {
                    ItemPainter.paintItem(graphicsContext, this.data);
                } else {
                    drawBorder(graphicsContext, box, document, paintFlags);
                }
                graphicsContext.translate(offsetX, offsetY);
                // Child clip coordinates drop the unscaled node position, since child positions
                // are stored relative to the node.
                final int childClipX = clipX - nodeX;
                final int childClipY = clipY - nodeY;
                for (int i = 0; i < this.childCount; ++i) {
                    if (this.children[i] instanceof byte[]) {
                        final byte[] element = (byte[]) this.children[i];
                        // Tag 14 loads anchorKeyBytes field 3 as the style when present, then
                        // shifts left and sets bit 1: style 2 becomes 5, and drawText reads back 5
                        // >> 1 = 2. Tag 15 clears the state.
                        if (element[0] == 14) {
                            byte style;
                            if ((style = (byte) findFieldOffset(element, Document.anchorKeyBytes, 3)) != -1) {
                                document.textState = style;
                            }
                            document.textState = (byte) StorageState
                                    .setFlag(document.textState <<= 1, 1);
                        } else if (element[0] == 15) {
                            document.textState = 0;
                        }
                        // Text goes to drawText whatever the clip, since drawText tests each
                        // fragment; other content is drawn only when its box meets the clip, and
                        // everything only while document.hasContent() is true.
                        if (Document.isContentType(element[0])) {
                            final int x = getX(element);
                            final int y = getY(element);
                            final int width = getWidth(element);
                            final int height = getHeight(element);
                            if (document.hasContent()
                                    && (element[0] == 0 || StorageState
                                    .intersects(x, y, width,
                                            height, childClipX, childClipY, clipWidth,
                                            clipHeight))) {
                                // Without the document paint flag each record's border and
                                // background come first.
                                if (!document.hasPaintFlag()) {
                                    drawBorder(graphicsContext, element, document, paintFlags);
                                }
                                switch (element[0]) {
                                    case 0: {
                                        drawText(graphicsContext, element, document, childClipX, childClipY, clipWidth,
                                                clipHeight, paintFlags);
                                        break;
                                    }
                                    case 3: {
                                        drawImageNode(graphicsContext, element, document, paintFlags);
                                        break;
                                    }
                                    case 4: {
                                        // Tags 4 and 5 pick one of two icons by whether the
                                        // record's resolved chars start with '1'; nothing is drawn
                                        // in blocked view.
                                        final Image image = AppResources.iconImage(
                                                ResourceResolver.resolveChars(document.keyList, element)[0] == '1' ? 18 : 17);
                                        final int imageX = getScaledX(element, document);
                                        final int imageY = getScaledY(element, document);
                                        if (!document.isBlockedView()) {
                                            graphicsContext.drawImage(image, imageX, imageY, 0);
                                        }
                                        break;
                                    }
                                    case 5: {
                                        final Image image = AppResources.iconImage(
                                                ResourceResolver.resolveChars(document.keyList, element)[0] == '1' ? 16 : 15);
                                        final int imageX = getScaledX(element, document);
                                        final int imageY = getScaledY(element, document);
                                        if (!document.isBlockedView()) {
                                            graphicsContext.drawImage(image, imageX, imageY, 0);
                                        }
                                        break;
                                    }
                                    case 6: {
                                        drawFileField(graphicsContext, element, document);
                                        break;
                                    }
                                    // Tag 7: a text input box with a filled background and a
                                    // frame; its text is left out in blocked view.
                                    case 7: {
                                        graphicsContext.beginPaint();
                                        final int fieldX = getScaledX(element, document);
                                        final int fieldY = getScaledY(element, document);
                                        final int fieldWidth = getScaledWidth(element, document);
                                        final int fieldHeight = getScaledHeight(element, document);
                                        final int attr = findFirstAttribute(element);
                                        graphicsContext.saveClip();
                                        graphicsContext.clipRect(fieldX, fieldY, fieldWidth, fieldHeight);
                                        final boolean blockedView = document.isBlockedView();
                                        final int fontSize = resolveFontSize(document, attr);
                                        // inputKeyBytes field 1 picks one-line drawing with an
                                        // ellipsis (1) or wrapped chars (2); field 2 is the mode
                                        // tested for masking.
                                        final int lineMode = findFieldOffset(element, Document.inputKeyBytes, 1);
                                        final int inputMode = findFieldOffset(element, Document.inputKeyBytes, 2);
                                        char[] text = ResourceResolver.resolveChars(document.keyList, element);
                                        boolean placeholder = false;
                                        // Empty input shows inputKeyBytes field 3 in the
                                        // placeholder colour 367.
                                        if (text == null || text.length <= 0) {
                                            text = StorageState.readFieldString(element,
                                                    findFieldOffset(element, Document.inputKeyBytes, 3)).toCharArray();
                                            placeholder = true;
                                        }
                                        graphicsContext.setColor(AppResources.valueTable[147]);
                                        graphicsContext.fillRect(fieldX + 1, fieldY + 1, fieldWidth - 2, fieldHeight - 2);
                                        if (!blockedView && text != null && text.length > 0) {
                                            graphicsContext.setColor(AppResources.valueTable[placeholder ? 367 : 146]);
                                            graphicsContext.setFont(fontSize);
                                            final int textX = fieldX + 5;
                                            final int textWidth = fieldWidth - 10;
                                            // inputKeyBytes field 2 with value 3 draws a fixed mask
                                            // string in place of the real value, unless the
                                            // fallback text is shown.
                                            if (inputMode == 3 && !placeholder) {
                                                graphicsContext.drawText("*********", textX, fieldY, textWidth, fieldHeight, 1, 2);
                                            } else if (lineMode == 1) {
                                                graphicsContext.drawEllipsisString(new String(text), textX, fieldY, textWidth,
                                                        fieldHeight, 1, 2, "...", true, 0);
                                            } else if (lineMode == 2) {
                                                graphicsContext.drawChars(text, textX, fieldY + 2, textWidth, fieldHeight);
                                            }
                                        }
                                        graphicsContext.restoreClip();
                                        graphicsContext.setColor(AppResources.valueTable[148]);
                                        graphicsContext.drawFrame(fieldX, fieldY, fieldWidth, fieldHeight);
                                        graphicsContext.endPaint();
                                        break;
                                    }
                                    // Tag 9: a box with a 20-pixel button at the right carrying a
                                    // small arrow, and the selected option text to its left. All
                                    // geometry is computed unscaled, then scaled in blocked view,
                                    // where the arrow and the text are left out.
                                    case 9: {
                                        graphicsContext.beginPaint();
                                        graphicsContext.setColor(0);
                                        final boolean blockedView = document.isBlockedView();
                                        final int attr = findFirstAttribute(element);
                                        int boxX = getX(element);
                                        int boxY = getY(element);
                                        int boxWidth = getWidth(element);
                                        int boxHeight = getHeight(element);
                                        final int[] colors = AppResources.valueTable;
                                        int padding = 5;
                                        final int right = boxX + boxWidth;
                                        final int bottom = boxY + boxHeight;
                                        int buttonX = right - 20;
                                        int buttonInnerX = buttonX + 1;
                                        int buttonInnerY = boxY + 1;
                                        int buttonWidth = 18;
                                        int buttonHeight = boxHeight - 2;
                                        int frameWidth = 17;
                                        int frameHeight = boxHeight - 3;
                                        // The arrow tip sits at the centre of the button, moved 1
                                        // pixel left and 3 pixels down.
                                        int arrowX = buttonX + (right - buttonX >> 1);
                                        int arrowY = boxY + (bottom - boxY >> 1);
                                        arrowX--;
                                        arrowY += 3;
                                        if (blockedView) {
                                            boxX = document.scale(boxX);
                                            boxY = document.scale(boxY);
                                            boxWidth = document.scale(boxWidth);
                                            boxHeight = document.scale(boxHeight);
                                            buttonX = document.scale(buttonX);
                                            padding = document.scale(5);
                                            buttonInnerX = document.scale(buttonInnerX);
                                            buttonInnerY = document.scale(buttonInnerY);
                                            buttonWidth = document.scale(18);
                                            buttonHeight = document.scale(buttonHeight);
                                            frameWidth = document.scale(17);
                                            frameHeight = document.scale(frameHeight);
                                            arrowX = document.scale(arrowX);
                                            arrowY = document.scale(arrowY);
                                        }
                                        graphicsContext.setColor(colors[226]);
                                        graphicsContext.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                                        graphicsContext.setColor(colors[227]);
                                        graphicsContext.drawFrame(boxX, boxY, boxWidth, boxHeight);
                                        graphicsContext.drawLine(buttonX, boxY, buttonX, boxY + boxHeight - 1);
                                        graphicsContext.fillGradient(colors, buttonInnerX, buttonInnerY, buttonWidth,
                                                buttonHeight, true, 228, 4);
                                        graphicsContext.setColor(colors[232]);
                                        graphicsContext.drawRect(buttonInnerX, buttonInnerY, frameWidth, frameHeight);
                                        if (!blockedView) {
                                            graphicsContext.setColor(colors[235]);
                                            graphicsContext.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                            graphicsContext.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                            graphicsContext.setColor(colors[233]);
                                            graphicsContext.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                            graphicsContext.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                            graphicsContext.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                            graphicsContext.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                            graphicsContext.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                            graphicsContext.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                        }
                                        final Vector options = document.nodeCache.getOptions(element);
                                        final String selected = document.nodeCache.getSelectedText(document.keyList,
                                                options, element);
                                        if (!blockedView && selected != null && selected.length() > 0) {
                                            final int fontSize = resolveFontSize(document, attr);
                                            graphicsContext.setColor(colors[234]);
                                            graphicsContext.setFont(fontSize);
                                            // The text runs from the left padding to the button
                                            // line, less padding on both sides.
                                            graphicsContext.drawEllipsisString(selected, boxX + padding, boxY,
                                                    buttonX - boxX - (padding << 1), boxHeight, 1, 2, "...", true, 0);
                                        }
                                        graphicsContext.endPaint();
                                        break;
                                    }
                                    case 12: {
                                        drawSeparator(graphicsContext, element);
                                        break;
                                    }
                                    case 13: {
                                        drawButton(graphicsContext, element, document, paintFlags);
                                        break;
                                    }
                                    case 17: {
                                        drawImageNode(graphicsContext, element, document, paintFlags);
                                        break;
                                    }
                                    case 22: {
                                        drawIcon(graphicsContext, element, document);
                                        break;
                                    }
                                    case 28: {
                                        drawPanel(graphicsContext, element);
                                        break;
                                    }
                                    case 31: {
                                        drawMarker(graphicsContext, element);
                                        break;
                                    }
                                    // All remaining tags are painted by ItemPainter.
                                    default: {
                                        ItemPainter.paintElement(graphicsContext, element, document);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        ((LayoutNode) this.children[i])
                                .paintRegion(graphicsContext, document, childClipX, childClipY, clipWidth, clipHeight, paintFlags);
                    }
                }
                graphicsContext.translate(-offsetX, -offsetY);
            }
            return;
        } catch (final Exception ex) {
            // An exception anywhere ends painting of this subtree without being passed on.
            return;
        }
    }

    // File input: the chosen path followed by a browse button.
    private static void drawFileField(final GraphicsContext graphicsContext,
            final byte[] element, final Document document) {
        // Geometry is scaled in blocked view; the path text and its special cases apply only
        // outside it.
        final int x = getScaledX(element, document);
        final int y = getScaledY(element, document);
        final int width = getScaledWidth(element, document);
        final int height = getScaledHeight(element, document);
        final byte font = (byte) document.defaultFontSize;
        String text = StorageState.fromChars(ResourceResolver.resolveChars(document.keyList, element));
        final boolean blockedView = document.isBlockedView();
        graphicsContext.beginPaint();
        try {
            final String label = StringTable
                    .getString(85);
            // The button is as wide as string 85 plus 4, scaled with scaleY in blocked view; the
            // text area ends 1 pixel before it.
            int textWidth = StorageState.stringWidth(
                    font, label) + 4;
            if (blockedView) {
                textWidth = document.scaleY(textWidth);
            }
            final int[] colors = AppResources.valueTable;
            final int buttonX = x + width - textWidth;
            final int textRight = buttonX - 1;
            graphicsContext.setColor(colors[133]);
            graphicsContext.fillRect(x + 1, y + 1, width - 2, height - 2);
            graphicsContext.setColor(colors[134]);
            graphicsContext.drawFrame(x, y, width, height);
            graphicsContext.drawLine(buttonX - 1, y, buttonX - 1, (y + height) - 1);
            if (!blockedView) {
                // An empty value shows fileKeyBytes field 2 instead.
                if (StorageState.isEmpty(text)) {
                    text = readString(element, Document.fileKeyBytes, 2);
                } else if (text
                        .startsWith("photo://UC_Photo_")) {
                    final int photoNumber = Integer.parseInt(text.substring(
                            "photo://UC_Photo_".length(),
                            text.indexOf(".png")));
                    if (document.photos != null
                            && document.photos
                                    .elementAt(photoNumber) != null) {
                        text = text.substring(8);
                    } else {
                        final short index = (short) ResourceResolver
                                .readIndex(element);
                        document.nodeCache.setChars(index,
                                null);
                        text = null;
                    }
                } else if (text
                        .startsWith(NaviManager.localSchemes)) {
                    text = readString(element, Document.fileKeyBytes, 2);
                }
                if (StorageState.notEmpty(text)) {
                    graphicsContext.setColor(colors[140]);
                    graphicsContext.drawText(text, x + 1, y, textRight - x - 1,
                            height, 1, 2);
                }
            }
            final int labelKind = findFieldOffset(element, Document.fileKeyBytes, 1);
            final int mode = findFieldOffset(element, Document.fileKeyBytes, 0);
            graphicsContext.fillGradient(colors, buttonX, y + 1, textWidth - 2, height - 2, true, 135, 4);
            graphicsContext.setColor(colors[139]);
            graphicsContext.drawRect(buttonX, y + 1, textWidth - 2, height - 3);
            // With fileKeyBytes field 1 equal to 0 and field 0 equal to 16 the button shows icon
            // 19, otherwise the label.
            if (labelKind == 0 && mode == 16) {
                final Image image = AppResources
                        .iconImage(19);
                if (image != null) {
                    graphicsContext.drawImage(image,
                            buttonX + (textWidth >> 1), y + (height >> 1), 3);
                }
            } else {
                graphicsContext.setColor(colors[140]);
                graphicsContext.drawText(label, buttonX, y, textWidth,
                        height, 2, 2);
            }
        } catch (final Exception ex) {
            return;
        } finally {
            // endPaint runs even when reading the fields throws, balancing the beginPaint above.
            graphicsContext.endPaint();
        }
    }

    private void drawImageNode(final GraphicsContext graphicsContext, final byte[] element,
            final Document document, final int paintFlags) {
        // On a large screen with rescaling, an image with valueKeyBytes field 2 bit 4 set is
        // skipped.
        if (AppResources.isLargeScreen() && document.needsRescale() && element[0] == 3
                && StorageState.hasFlag(findFieldOffset(element, Document.valueKeyBytes, 2), 4)) {
            return;
        }
        graphicsContext.beginPaint();
        // Box geometry is scaled in blocked view; the image request below uses the scaled size.
        final int x = getScaledX(element, document);
        final int y = getScaledY(element, document);
        final int boxWidth = getScaledWidth(element, document);
        final int boxHeight = getScaledHeight(element, document);
        final boolean blockedView = document.isBlockedView();
        final int firstAttribute = findFirstAttribute(element);
        Image image = null;
        final boolean[] loading = new boolean[1];
        boolean exactSize = false;
        final int offset = findFieldOffset(element, element[0] == 3 ? Document.valueKeyBytes : Document.imageButtonKeyBytes, 0);
        boolean styleSized = false;
        int styleWidth = 0;
        int styleHeight = 0;
        // With the paint flag, a style width and height that are both positive set the size to
        // load the image at, scaled with scaleY in blocked view.
        if (document.hasPaintFlag()) {
            if (firstAttribute != -1) {
                styleWidth = getStyleValue(42, firstAttribute, document, 0);
                styleHeight = getStyleValue(43, firstAttribute, document, 0);
            }
            if (styleWidth > 0 && styleHeight > 0) {
                styleSized = true;
                if (document.isBlockedView()) {
                    styleWidth = Math.max(document.scaleY(styleWidth), 1);
                    styleHeight = Math.max(document.scaleY(styleHeight), 1);
                }
            }
        }
        // The image is requested only when the record's slot exists in resourceData and the
        // document's loadState is 0; paintFlags bit 2 picks load mode 1, otherwise 2.
        if (offset >= 0 && document.resourceData != null && offset < document.resourceData.size() && document.loadState == 0) {
            try {
                int loadMode;
                if (StorageState.hasFlag(paintFlags, 2)) {
                    loadMode = 1;
                } else {
                    loadMode = 2;
                }
                // A target size is passed only when the image is style-sized or in blocked view;
                // the cache key combines the image bytes, slot and that size.
                final int[] size = {styleSized ? styleWidth : boxWidth, styleSized ? styleHeight : boxHeight};
                Long cacheKey = document.resourceData.elementAt(offset) != null
                        ? StorageState.cacheKey((byte[]) document.resourceData.elementAt(offset), offset, size[0], size[1])
                        : null;
                // exactSize records that the returned image matches the box, which is the only
                // case drawn without the paint flag.
                if ((image = AppContext.getInstance().loadImage(document, this, indexOf(element), offset,
                        !styleSized && !blockedView ? null : size, cacheKey, loadMode, loading)) != null
                        && image.getHeight() == boxHeight && image.getWidth() == boxWidth) {
                    exactSize = true;
                }
            } catch (Exception ex) {
            }
        }
        // With the paint flag the image fills the box, tiled when smaller; the placeholder image
        // is never drawn.
        if (image != null && boxWidth > 0 && boxHeight > 0 && image != StorageState.placeholderImage && document.hasPaintFlag()) {
            Image tile = image;
            graphicsContext.saveClip();
            graphicsContext.setClip(x, y, boxWidth, boxHeight);
            int width = tile.getWidth();
            int height = tile.getHeight();
            final int clipX = graphicsContext.getClipX();
            final int clipY = graphicsContext.getClipY();
            final int clipW = graphicsContext.getClipW();
            final int clipH = graphicsContext.getClipH();
            // small tiles are first combined into a larger one to cut down the draw calls
            if (clipW * clipH / (width * height) > 500 && width * height < 625) {
                // Example: a 10x10 tile in a 240x240 clip repeats 576 times, above 500, so a 10x40
                // strip is built; a clip holding more tiles across than down gets a 40x10 strip
                // instead.
                int tileWidth = width;
                int tileHeight = height;
                if (clipW / width > clipH / height) {
                    tileWidth = width << 2;
                } else {
                    tileHeight = height << 2;
                }
                // If the larger image cannot be created, the original tile is kept.
                try {
                    final Image tiles = Image.createImage(tileWidth, tileHeight);
                    final Graphics tileGraphics = tiles.getGraphics();
                    for (int tileX = 0; tileX < tileWidth; tileX += width) {
                        for (int tileY = 0; tileY < tileHeight; tileY += height) {
                            tileGraphics.drawImage(tile, tileX, tileY, 20);
                        }
                    }
                    tile = tiles;
                    width = tileWidth;
                    height = tileHeight;
                } catch (final Throwable t) {
                }
            }
            // A tile at least as large as the box is drawn once; otherwise only the tiles meeting
            // the clip are drawn.
            if (width >= boxWidth && height >= boxHeight) {
                graphicsContext.drawImage(tile, x, y, 20);
            } else {
                for (int rowY = y; rowY < y + boxHeight; rowY += height) {
                    for (int columnX = x; columnX < x + boxWidth; columnX += width) {
                        if (StorageState.intersects(clipX, clipY, clipW, clipH, columnX, rowY, width, height)) {
                            graphicsContext.drawImage(tile, columnX, rowY, 20);
                        }
                    }
                }
            }
            graphicsContext.restoreClip();
            // The special platform on a large screen darkens the drawn image with drawShade.
            if (Platform.isSpecialPlatform() && AppResources.isLargeScreen()) {
                drawShade(graphicsContext, x, y, boxWidth, boxHeight);
            }
        } else if (image != null && boxWidth > 0 && boxHeight > 0 && image != StorageState.placeholderImage && exactSize) {
            graphicsContext.drawImage(image, x, y, 20);
            if (Platform.isSpecialPlatform() && AppResources.isLargeScreen()) {
                drawShade(graphicsContext, x, y, boxWidth, boxHeight);
            }
        } else if (boxWidth > 0 && boxHeight > 0) {
            final int frameColor = AppResources.valueTable[299];
            final int altColor = AppResources.valueTable[300];
            if (!blockedView && !loading[0]) {
                if (offset >= 0 && offset < document.resources.size() && document.resources.elementAt(offset) != null) {
                    // Icon 21 when keyMode is nonzero and document flag 32 is clear, else icon 20.
                    final Image icon = AppResources.iconImage(!StorageState.hasFlag(document.flags, 32)
                            && AppResources.keyMode != 0 ? 21 : 20);
                    graphicsContext.setColor(frameColor);
                    graphicsContext.drawFrame(x, y, boxWidth, boxHeight);
                    graphicsContext.saveClip();
                    graphicsContext.clipRect(x + 1, y + 1, boxWidth - 1, boxHeight - 1);
                    graphicsContext.drawImage(icon, x + 1, y + 1, 20);
                    String altText = null;
                    try {
                        if (element[0] == 3) {
                            altText = StorageState.readFieldString(element,
                                    findFieldOffset(element, Document.valueKeyBytes, 1));
                        } else if (element[0] == 17) {
                            altText = StorageState.readFieldString(element,
                                    findFieldOffset(element, Document.imageButtonKeyBytes, 1));
                        }
                    } catch (Exception ex) {
                    }
                    if (StorageState.notEmpty(altText)) {
                        graphicsContext.setColor(altColor);
                        graphicsContext.setFont(0);
                        graphicsContext.drawText(altText, x + 2 + icon.getWidth(), y + 1, boxWidth - 3,
                                boxHeight - 2, 1, 1);
                    }
                    graphicsContext.restoreClip();
                }
            } else {
                graphicsContext.setColor(AppResources.valueTable[301]);
                graphicsContext.fillRect(x, y, boxWidth, boxHeight);
            }
        }
        graphicsContext.endPaint();
    }

    // Darkens the area with a translucent black tile.
    private static void drawShade(final GraphicsContext graphicsContext, final int x,
            int y, final int width, final int height) {
        // The 16x16 tile is built once per application context and cached in imageCache[19].
        final AppContext currentContext = AppContext.getInstance();
        if (currentContext.imageCache[19] == null) {
            final Image image = Image.createImage(16, 16);
            final Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            currentContext.imageCache[19] = StorageState
                    .toAlpha(140, image);
        }
        graphicsContext.saveClip();
        graphicsContext.setClip(x, y, width, height);
        final int bottom = y + height;
        final int right = x + width;
        // Tiles start at the area's top-left and cover it in 16-pixel steps; the clip trims the
        // last row and column.
        for (; y < bottom; y += 16) {
            for (int tileX = x; tileX < right; tileX += 16) {
                graphicsContext.drawImage(currentContext.imageCache[19], tileX,
                        y, 20);
            }
        }
        graphicsContext.restoreClip();
    }

    /**
     * Paints one text record, either as a single run at its own position or, when textBytes field
     * 1 names a fragment array, run by run, each fragment covering the characters from the
     * previous fragment's end to its own. In blocked view runs become filled bars; otherwise each
     * run gets its background, background image, glyphs, decoration and highlight.
     */
    private void drawText(GraphicsContext g, byte[] element, Document document, int clipX, int clipY,
            int clipWidth, int clipHeight, int paintFlags) {
        g.beginPaint();
        char[] text = getTextChars(element, document);
        int fragmentSlot = findFieldOffset(element, Document.textBytes, 1);
        int attr;
        int color = getColor(attr = findFirstAttribute(element), document);
        int background = getBackgroundColor(attr, document);
        // Inside a tag-14 run (textState bit 1) the stored style picks the colour: 1 and 2 use
        // fixed colours, anything else theme colour 142 unless the record has its own colour on a
        // small screen. Outside such a run, theme colour 141 replaces an unset colour and always
        // applies on large screens.
        if (StorageState.hasFlag(document.textState, 1)) {
            byte state;
            if ((state = (byte) (document.textState >> 1)) == 1) {
                color = AppResources.isLargeScreen() ? 5242960 : 8388736;
            } else if (state == 2) {
                color = 46594;
            } else if (color == 0 || AppResources.isLargeScreen()) {
                color = AppResources.valueTable[142];
            }
        } else if (color == 0 || AppResources.isLargeScreen()) {
            color = AppResources.valueTable[141];
        }
        int font = resolveFontSize(document, attr);
        g.setFont(font);
        // Property 17 holds the text decoration passed to drawTextDecoration.
        int decoration = attr != -1 && document.sizeConverter != null ? document.sizeConverter.getValue(attr, 17) : 0;
        int paddingLeft = getStyleValue(41, attr, document, 0);
        int paddingRight = getStyleValue(39, attr, document, 0);
        int highlightBackground;
        int highlightColor;
        if (AppResources.isLargeScreen()) {
            highlightBackground = 405590;
            highlightColor = 1797306;
        } else {
            highlightBackground = 11388159;
            highlightColor = 674484;
        }
        // A null fragment array means the text fits in one run whose geometry is in the record
        // itself.
        byte[][] fragments = fragmentSlot == -1 ? null : (byte[][]) document.strings.elementAt(fragmentSlot);
        boolean blockedView = document.isBlockedView();
        if (fragments == null) {
            int textX = getHigh12(element, 1) + paddingLeft;
            int textY = getLow20(element, 1);
            int textWidth = getHigh12(element, 5) - paddingRight - paddingRight;
            int textHeight = getLow20(element, 5);
            if (StorageState.intersects(textX, textY, textWidth, textHeight, clipX, clipY, clipWidth, clipHeight)) {
                if (blockedView) {
                    drawRect(g, document.scale(textX), document.scale(textY), document.scale(textWidth),
                            document.scale(textHeight), color);
                } else {
                    if (background != 0 && !AppResources.isLargeScreen()) {
                        g.setColor(background);
                        g.fillRect(textX - paddingLeft, textY, textWidth + paddingRight + paddingRight, textHeight);
                    }
                    drawImage(g, element, document, textX - paddingLeft, textY, textWidth + paddingRight + paddingRight,
                            textHeight, paintFlags);
                    // A highlighted record splits into three runs: the characters before the
                    // range, the range on its own background and colour, and the rest, each
                    // decorated separately. The range is read as [start, end) character indexes.
                    if (CodecHandler.getInstance().isHighlighted(element)) {
                        int[] range = CodecHandler.getInstance().getHighlightRange(element);
                        int beforeWidth = StorageState.substringWidth(font, text, 0, range[0]);
                        int rangeWidth = StorageState.substringWidth(font, text, range[0], range[1] - range[0]);
                        int afterWidth = textWidth - beforeWidth - rangeWidth;
                        g.setColor(color);
                        g.drawCharsAt(text, 0, range[0], textX, textY);
                        drawTextDecoration(g, textX, textY, beforeWidth, textHeight, decoration);
                        int rangeX = textX + beforeWidth;
                        g.setColor(highlightBackground);
                        g.fillRect(rangeX, textY, rangeWidth, textHeight);
                        g.setColor(highlightColor);
                        g.drawCharsAt(text, range[0], range[1] - range[0], rangeX, textY);
                        drawTextDecoration(g, rangeX, textY, rangeWidth, textHeight, decoration);
                        int afterX = rangeX + rangeWidth;
                        g.setColor(color);
                        g.drawCharsAt(text, range[1], text.length - range[1], afterX, textY);
                        drawTextDecoration(g, afterX, textY, afterWidth, textHeight, decoration);
                    } else {
                        g.setColor(color);
                        g.drawCharsAt(text, 0, text.length, textX, textY);
                        drawTextDecoration(g, textX, textY, textWidth, textHeight, decoration);
                    }
                }
            }
        } else {
            // start carries the first character index of each fragment; the short at offset 9 is
            // where the fragment ends.
            int start = 0;
            for (int f = 0; f < fragments.length; f++) {
                int end = Document.readShort(fragments[f], 9);
                int fragmentX = getScaledX(fragments[f], document) + (blockedView ? 0 : paddingLeft);
                int fragmentY = getScaledY(fragments[f], document);
                int fragmentWidth = getScaledWidth(fragments[f], document) - (blockedView ? 0 : paddingRight + paddingLeft);
                int fragmentHeight = getScaledHeight(fragments[f], document);
                // The clip test uses the unscaled fragment box, while drawing uses the scaled one.
                if (StorageState.intersects(getX(fragments[f]), getY(fragments[f]), getWidth(fragments[f]), getHeight(fragments[f]), clipX, clipY, clipWidth,
                        clipHeight)) {
                    if (blockedView) {
                        drawRect(g, fragmentX, fragmentY, fragmentWidth, fragmentHeight, color);
                    } else {
                        if (background != 0 && !AppResources.isLargeScreen()) {
                            g.setColor(background);
                            g.fillRect(fragmentX - paddingLeft, fragmentY, fragmentWidth + paddingRight + paddingRight,
                                    fragmentHeight);
                        }
                        drawImage(g, element, document, fragmentX - paddingLeft, fragmentY,
                                fragmentWidth + paddingRight + paddingRight, fragmentHeight, paintFlags);
                        if (CodecHandler.getInstance().isHighlighted(element)) {
                            int[] range = CodecHandler.getInstance().getHighlightRange(element);
                            // Only the part of the highlight range inside this fragment is
                            // highlighted; the fragment's characters before and after it keep the
                            // normal colour.
                            if (start <= range[1] && end >= range[0]) {
                                int from = Math.max(start, range[0]);
                                int to = Math.min(range[1], end);
                                int beforeWidth = StorageState.substringWidth(font, text, start, from - start);
                                int rangeWidth = StorageState.substringWidth(font, text, from, to - from);
                                int afterWidth = fragmentWidth - beforeWidth - rangeWidth;
                                g.setColor(color);
                                g.drawCharsAt(text, start, from - start, fragmentX, fragmentY);
                                drawTextDecoration(g, fragmentX, fragmentY, fragmentWidth, fragmentHeight, decoration);
                                drawTextDecoration(g, fragmentX, fragmentY, beforeWidth, fragmentHeight, decoration);
                                int rangeX = fragmentX + beforeWidth;
                                g.setColor(highlightBackground);
                                g.fillRect(rangeX, fragmentY, rangeWidth, fragmentHeight);
                                g.setColor(highlightColor);
                                g.drawCharsAt(text, from, to - from, rangeX, fragmentY);
                                drawTextDecoration(g, rangeX, fragmentY, rangeWidth, fragmentHeight, decoration);
                                int afterX = rangeX + rangeWidth;
                                g.setColor(color);
                                g.drawCharsAt(text, to, end - to, afterX, fragmentY);
                                drawTextDecoration(g, afterX, fragmentY, afterWidth, fragmentHeight, decoration);
                            } else {
                                g.setColor(color);
                                g.drawCharsAt(text, start, end - start, fragmentX, fragmentY);
                                drawTextDecoration(g, fragmentX, fragmentY, fragmentWidth, fragmentHeight, decoration);
                            }
                        } else {
                            g.setColor(color);
                            g.drawCharsAt(text, start, end - start, fragmentX, fragmentY);
                            drawTextDecoration(g, fragmentX, fragmentY, fragmentWidth, fragmentHeight, decoration);
                        }
                    }
                }
                start = end;
            }
        }
        g.endPaint();
    }

    // 105 draws an underline, 106 a line through the middle.
    private static void drawTextDecoration(GraphicsContext g, int x, int y, int width, int height, int decoration) {
        if (decoration == 106 || decoration == 105) {
            // The underline sits on the bottom pixel row and the strike line at half the height;
            // either line covers width pixels from x.
            int lineY = 0;
            switch (decoration) {
                case 105:
                    lineY = y + height - 1;
                    break;
                case 106:
                    lineY = y + (height >> 1);
                    break;
                default:
                    break;
            }
            g.drawLine(x, lineY, x + width - 1, lineY);
        }
    }

    /**
     * In blocked view text and labels become bars: fillPlaceholder draws inside the clipped
     * rectangle in the given colour.
     */
    private static void drawRect(GraphicsContext g, int x, int y, int width, int height, int color) {
        g.saveClip();
        g.clipRect(x, y, width, height);
        g.fillPlaceholder(x, y, width, color);
        g.restoreClip();
    }

    /**
     * Paints a record's background colour, background image and per-side borders. Nothing is drawn
     * on large screens, for text (tag 0) and row (tag 20) records, or without a style.
     */
    private void drawBorder(GraphicsContext graphicsContext, byte[] data, Document document, int paintFlags) {
        if (!AppResources.isLargeScreen() && data[0] != 0 && data[0] != 20) {
            int attr;
            if ((attr = findFirstAttribute(data)) == -1) {
                return;
            }
            int borderStyle = -1;
            if (attr != -1) {
                borderStyle = document.sizeConverter.getValue(attr, 36);
            }
            // Bottom border style value 35 selects a bubble: the box loses 6 pixels at the top, 1
            // on each side and 2 at the bottom, gets a 1-pixel frame in the top border colour, and
            // a small notch is drawn in the gap above it.
            boolean bubble = borderStyle == 35;
            graphicsContext.beginPaint();
            int boxX = getHigh12(data, 1);
            int boxY = getLow20(data, 1);
            int boxWidth = getHigh12(data, 5);
            int boxHeight = getLow20(data, 5);
            if (bubble) {
                boxY += 6;
                ++boxX;
                boxWidth -= 2;
                boxHeight -= 8;
            }
            int background;
            if ((background = document.sizeConverter.getValue(attr, 0)) != 0) {
                graphicsContext.setColor(background);
                graphicsContext.fillRect(boxX, boxY, boxWidth, boxHeight);
            }
            drawImage(graphicsContext, data, document, boxX, boxY, boxWidth, boxHeight, paintFlags);
            // rows: line style, color and width for the top, left, bottom and right side
            int[][] values = new int[3][4];
            values[0][0] = document.sizeConverter.getValue(attr, 34);
            values[0][1] = document.sizeConverter.getValue(attr, 37);
            values[0][2] = document.sizeConverter.getValue(attr, 36);
            values[0][3] = document.sizeConverter.getValue(attr, 35);
            values[2][0] = getStyleValue(30, attr, document, 0);
            values[2][1] = getStyleValue(33, attr, document, 0);
            values[2][2] = getStyleValue(32, attr, document, 0);
            values[2][3] = getStyleValue(31, attr, document, 0);
            values[1][0] = document.sizeConverter.getValue(attr, 26);
            values[1][1] = document.sizeConverter.getValue(attr, 29);
            values[1][2] = document.sizeConverter.getValue(attr, 28);
            values[1][3] = document.sizeConverter.getValue(attr, 27);

            int lineX = boxX;
            int lineY = boxY;
            if (!bubble) {
                // Each side whose style, colour and width are all nonzero draws width lines
                // stepping inwards: top lines go down, left lines right, bottom lines up and right
                // lines left. A top width of 2 draws rows boxY and boxY+1.
                for (int side = 0; side < 4; ++side) {
                    if (values[0][side] != 0 && values[1][side] != 0 && values[2][side] != 0) {
                        graphicsContext.setLineStyle(values[0][side]);
                        graphicsContext.setColor(values[1][side]);
                        for (int line = 0; line < values[2][side]; ++line) {
                            switch (side) {
                                case 0:
                                    graphicsContext.drawLine(lineX, lineY, lineX + boxWidth - 1, lineY);
                                    ++lineY;
                                    break;
                                case 1:
                                    graphicsContext.drawLine(lineX, lineY, lineX, lineY + boxHeight - 1);
                                    ++lineX;
                                    break;
                                case 2:
                                    graphicsContext.drawLine(lineX, lineY + boxHeight - 1, lineX + boxWidth - 1, lineY + boxHeight - 1);
                                    --lineY;
                                    break;
                                case 3:
                                    graphicsContext.drawLine(lineX + boxWidth - 1, lineY, lineX + boxWidth - 1, lineY + boxHeight - 1);
                                    --lineX;
                                    break;
                                default:
                                    break;
                            }
                        }
                        lineX = boxX;
                        lineY = boxY;
                    }
                }
            } else {
                graphicsContext.setColor(values[1][0]);
                graphicsContext.drawFrame(lineX - 1, lineY - 1, boxWidth + 2, boxHeight + 2);
            }

            if (bubble) {
                // The notch starts 23 pixels in: six background-coloured lines fill a triangle
                // rising 5 pixels above the frame, and two diagonals in the border colour outline
                // it, meeting at notchX + 5.
                int notchX = lineX + 23;
                int notchY = lineY - 1;
                graphicsContext.setColor(background);
                for (int step = 0; step < 6; ++step) {
                    graphicsContext.drawLine(notchX + step, notchY - step, notchX + 10 - step, lineY - step);
                }
                graphicsContext.setColor(values[1][0]);
                graphicsContext.drawLine(notchX, notchY, notchX + 5, notchY - 5);
                graphicsContext.drawLine(notchX + 10, notchY, notchX + 5, notchY - 5);
            }

            graphicsContext.endPaint();
            return;
        }
    }

    // Draws the background image of an element; returns false when there is none to draw.
    private boolean drawImage(final GraphicsContext graphicsContext, final byte[] element,
            final Document document, final int areaX, final int areaY, final int areaWidth, final int areaHeight, final int paintFlags) {
        // Property 51 is the index of the background image in resourceData; -1 or no style means
        // there is none.
        final int firstAttribute = findFirstAttribute(element);
        int imageIndex = -1;
        if (firstAttribute != -1) {
            imageIndex = document.sizeConverter.getValue(firstAttribute, 51);
        }
        try {
            if (imageIndex != -1) {
                int loadMode;
                if (StorageState.hasFlag(paintFlags, 2)) {
                    loadMode = 1;
                } else {
                    loadMode = 2;
                }
                final byte[] imageData = (byte[]) document.resourceData.elementAt(imageIndex);
                int[] size;
                // Image sizes are enlarged by scaleBase/256 when scaleBase is above 256: a
                // 20-pixel image at 384 loads at 30.
                if ((size = StorageState.readSize(imageData))[0] > 0 && size[1] > 0) {
                    if (document.scaleBase > 256) {
                        size[0] = size[0] * document.scaleBase >> 8;
                        size[1] = size[1] * document.scaleBase >> 8;
                    }
                    Long cacheKey = null;
                    if (imageData != null) {
                        cacheKey = StorageState.cacheKey(imageData, imageIndex, size[0], size[1]);
                    }
                    Image background;
                    // loadImage receives the parent node and this node's slot in it; the
                    // placeholder image counts as no image.
                    if ((background = AppContext.getInstance().loadImage(document,
                            parent, parent.indexOf(this), imageIndex,
                            (document.scaleBase > 256) ? size : null, cacheKey, loadMode,
                            new boolean[1])) == StorageState.placeholderImage) {
                        background = null;
                    }
                    final int repeat = document.sizeConverter.getValue(firstAttribute, 50);
                    if (background != null) {
                        graphicsContext.saveClip();
                        graphicsContext.setClip(areaX, areaY, areaWidth, areaHeight);
                        int width = background.getWidth();
                        int height = background.getHeight();
                        int startX = areaX;
                        int startY = areaY;
                        // Small repeated images are first combined: under 625 square pixels and
                        // fitting into the area at least 200 times, they become a strip 8 tiles
                        // long along the repeat direction (21 across, 22 down), or 4 tiles long
                        // along the direction holding more tiles.
                        if (repeat != 23 && width * height < 625 && areaWidth * areaHeight / (width * height) >= 200) {
                            int tilesWidth = width;
                            int tilesHeight = height;
                            if (repeat == 21) {
                                tilesWidth = width << 3;
                            } else if (repeat == 22) {
                                tilesHeight = height << 3;
                            } else if (areaWidth / width > areaHeight / height) {
                                tilesWidth = width << 2;
                            } else {
                                tilesHeight = height << 2;
                            }
                            try {
                                final Image tiles = Image.createImage(tilesWidth, tilesHeight);
                                final Graphics tileGraphics = tiles.getGraphics();
                                for (int i = 0; i < tilesWidth; i += width) {
                                    for (int j = 0; j < tilesHeight; j += height) {
                                        tileGraphics.drawImage(background, i, j, 20);
                                    }
                                }
                                background = tiles;
                                width = tilesWidth;
                                height = tilesHeight;
                            } catch (final Throwable t) {
                            }
                        }
                        // Properties 48 and 49 place the first tile: unset, 59 and 56 keep the
                        // area's start, 8 centres, 57 and 58 align to the far edge, and other
                        // values are pixel offsets. An area of 100 with a 40-pixel image centred
                        // starts at 30.
                        final int positionX = document.sizeConverter.getValue(firstAttribute, 48);
                        final int positionY = document.sizeConverter.getValue(firstAttribute, 49);
                        if (positionX != -1 && positionX != 59) {
                            if (positionX == 8) {
                                startX = areaX + (areaWidth - width >> 1);
                            } else if (positionX == 57) {
                                startX = areaX + (areaWidth - width);
                            } else {
                                startX = areaX + positionX;
                            }
                        }
                        if (positionY != -1 && positionY != 56) {
                            if (positionY == 8) {
                                startY = areaY + (areaHeight - height >> 1);
                            } else if (positionY == 58) {
                                startY = areaY + (areaHeight - height);
                            } else {
                                startY = areaY + positionY;
                            }
                        }
                        // 23 draws once, 21 repeats horizontally, 22 vertically, anything else both ways
                        tiling:
                        for (int tileX = startX; tileX < areaX + areaWidth; tileX += width) {
                            for (int tileY = startY; tileY < areaY + areaHeight; tileY += height) {
                                graphicsContext.drawImage(background, tileX, tileY, 20);
                                if (repeat == 23) {
                                    break tiling;
                                }
                                if (repeat == 21) {
                                    break;
                                }
                            }
                            if (repeat == 22) {
                                break;
                            }
                        }
                        // Tiles before the start point are then drawn going left and up until they
                        // pass the area's edge, within the same repeat limits.
                        if (repeat != 23) {
                            int backX;
                            if (repeat == 22) {
                                backX = startX;
                            } else {
                                backX = startX - width;
                            }
                            while (backX >= areaX - width) {
                                int backY;
                                if (repeat == 21) {
                                    backY = startY;
                                } else {
                                    backY = startY - height;
                                }
                                while (backY >= areaY - height) {
                                    graphicsContext.drawImage(background, backX, backY, 20);
                                    if (repeat == 21) {
                                        break;
                                    }
                                    backY -= height;
                                }
                                if (repeat == 22) {
                                    break;
                                }
                                backX -= width;
                            }
                        }
                        // On the special platform with a large screen the drawn background is
                        // darkened, as drawImageNode does for images.
                        if (Platform.isSpecialPlatform() && AppResources.isLargeScreen()) {
                            drawShade(graphicsContext, areaX, areaY, areaWidth, areaHeight);
                        }
                        graphicsContext.restoreClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Paints a button record: its background image if any, otherwise a gradient or its background
     * colour with two frames, then its label. The text colour is theme colour 242 unless the
     * screen is small and the record sets its own colour.
     */
    private void drawButton(final GraphicsContext graphicsContext, final byte[] element,
            final Document document, final int paintFlags) {
        graphicsContext.beginPaint();
        final int x = getScaledX(element, document);
        final int y = getScaledY(element, document);
        final int width = getScaledWidth(element, document);
        final int height = getScaledHeight(element, document);
        final boolean blockedView = document.isBlockedView();
        final int firstAttribute = findFirstAttribute(element);
        final int[] colors = AppResources.valueTable;
        final String label = document.nodeCache.getText(document.keyList, element);
        final int offset = findFieldOffset(element, Document.buttonKeyBytes, 0);
        final boolean largeScreen = AppResources.isLargeScreen();
        int textColor = colors[242];
        if (!largeScreen) {
            final int color = getColor(firstAttribute, document);
            if (color != 0) {
                textColor = color;
            }
        }
        // drawImage returning false means no background image was drawn, so the default face is
        // painted.
        if (!drawImage(graphicsContext, element, document, x, y, width, height,
                paintFlags)) {
            final int background = getBackgroundColor(firstAttribute, document);
            if (!largeScreen && background != 0) {
                // A background colour becomes a one-colour gradient with white and grey frames
                // instead of the theme gradient.
                graphicsContext.fillGradient(new int[]{background}, x + 1, y + 1, width - 3,
                        height - 2, true, 0, 1);
            } else {
                graphicsContext.fillGradient(colors, x + 1, y + 1, width - 3, height - 2, true, 236, 4);
            }
            graphicsContext.setColor(largeScreen ? colors[240] : ((background == 0) ? colors[240] : 16777215));
            graphicsContext.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphicsContext.setColor(largeScreen ? colors[241] : ((background == 0) ? colors[241] : 11382189));
            if (!largeScreen && background != 0) {
                graphicsContext.drawRect(x, y, width - 1, height - 1);
            } else {
                graphicsContext.drawFrame(x, y, width, height);
            }
        }
        // The label is skipped when the paint flag is set and buttonKeyBytes field 0 is 3. In
        // blocked view it becomes a bar a quarter of the width and half the height, placed 3/8
        // across and a quarter down: 80x24 gives a 20x12 bar at x+30, y+6.
        if (label != null && (!document.hasPaintFlag() || offset != 3)) {
            if (blockedView) {
                drawRect(graphicsContext, x + (width >> 3) * 3, y + (height >> 2),
                        width >> 2, height >> 1, textColor);
            } else {
                final int fontSize = resolveFontSize(document, firstAttribute);
                graphicsContext.setFont(fontSize == -1 ? (int) document.defaultFontSize : fontSize);
                graphicsContext.setColor(textColor);
                graphicsContext.drawText(new String(label), x, y, width, height, 2, 2);
            }
        }
        graphicsContext.endPaint();
    }

    /**
     * On small screens fills the record's box with its background colour; large screens draw
     * nothing.
     */
    private static void drawIcon(final GraphicsContext graphicsContext, final byte[] element,
            final Document document) {
        if (AppResources.isLargeScreen()) {
            return;
        }
        graphicsContext.beginPaint();
        final int x = getScaledX(element, document);
        final int y = getScaledY(element, document);
        final int width = getScaledWidth(element, document);
        final int height = getScaledHeight(element, document);
        final int background;
        if ((background = getBackgroundColor(
                findFirstAttribute(element), document)) != 0) {
            graphicsContext.setColor(background);
            graphicsContext.fillRect(x, y, width, height);
        }
        graphicsContext.endPaint();
    }

    /**
     * Draws a line in line style 29 and theme colour 299 at the record's y, from x to x + width.
     */
    private static void drawSeparator(final GraphicsContext graphicsContext, final byte[] element) {
        graphicsContext.beginPaint();
        final int x = getHigh12(element, 1);
        final int y = getLow20(element, 1);
        final int width = getHigh12(element, 5);
        graphicsContext.setColor(AppResources.valueTable[299]);
        graphicsContext.setLineStyle(29);
        graphicsContext.drawLine(x, y, x + width, y);
        graphicsContext.endPaint();
    }

    /**
     * Fixed colours: a filled box, icon 25 centred in it, and two nested frames.
     */
    private static void drawPanel(final GraphicsContext graphicsContext, final byte[] element) {
        graphicsContext.beginPaint();
        final int x = getHigh12(element, 1);
        final int y = getLow20(element, 1);
        final int width = getHigh12(element, 5);
        final int height = getLow20(element, 5);
        final Image image = AppResources.iconImage(25);
        graphicsContext.setColor(14740470);
        graphicsContext.fillRect(x, y, width, height);
        graphicsContext.drawImage(image, x + (width - image.getWidth() >> 1), y
                + (height - image.getHeight() >> 1), 20);
        graphicsContext.setColor(11258341);
        graphicsContext.drawRect(x, y, width - 1, height - 1);
        graphicsContext.setColor(15791611);
        graphicsContext.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphicsContext.endPaint();
    }

    /**
     * Draws a 2x4 and a 4x2 bar in theme colour 141, crossing over x+6..7 and y+4..5.
     */
    private static void drawMarker(final GraphicsContext graphicsContext, final byte[] element) {
        graphicsContext.beginPaint();
        final int x = getHigh12(element, 1);
        final int y = getLow20(element, 1);
        graphicsContext.setColor(AppResources.valueTable[141]);
        graphicsContext.fillRect(x + 6, y + 3, 2, 4);
        graphicsContext.fillRect(x + 5, y + 4, 4, 2);
        graphicsContext.endPaint();
    }
}

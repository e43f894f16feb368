/*
 * Edits one line of text in place over a focused document field, with multi-tap entry on keypad
 * digits, a full-screen TextBox as an alternative, and a list of stored entries for pasting.
 * openEditor reads the field's position, size and font, saves the window's soft keys and menu,
 * sets the active flag, and starts a helper thread or notifies this object to wake runCursorLoop.
 * handleKey and deleteChar then change the shared text buffer and cursor, and paint and
 * paintKeyPopup draw them inside bounds. closeEditor commits the text to the document, puts the
 * saved soft keys and menu back and clears all editing state. commandAction serves both the
 * TextBox and the paste lists, using previousScreens to return to the screen beneath.
 */
package cn.uc.application.input;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TaskThread;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.List;
import lib.TextBox;

import unnamed.Static;

/**
 * 文本编辑器
 */

public final class TextEditor implements CommandListener {

    /**
     * Bit 1 is the active flag. openEditor sets it, closeEditor resets the whole byte to 0, and
     * isActive tests it.
     */
    private byte flags = 0;
    /**
     * Is 1 while the character before the cursor is a multi-tap candidate that another press of
     * the same key replaces, and 0 otherwise. Cursor moves, deletions, direct characters and two
     * idle ticks in runCursorLoop reset it to 0.
     */
    private byte editMode = 0;
    /**
     * Insertion index into text, from 0 to text.length(). Typed characters go in at this index,
     * and deleteChar removes the character just before it.
     */
    private int cursorPos = 0;
    /**
     * Horizontal pixel shift of the text that paint recomputes on each draw so the caret stays
     * inside the box.
     */
    private int scrollOffset = 0;
    /**
     * Created on the first openEditor only; later openings notify this object instead of starting
     * another thread.
     */
    private Thread blinkThread = null;
    private StringBuffer text = null;
    /**
     * Menu built by initMenu whose item ids 1 to 5 are the handleAction cases.
     */
    private UiTimer keyMenu = null;
    /**
     * The right soft key shows clearButton while text is non-empty and backButton while it is
     * empty; okButton on the left opens keyMenu.
     */
    private cn.uc.platform.ActionCommand clearButton = null;
    private cn.uc.platform.ActionCommand backButton = null;
    private cn.uc.platform.ActionCommand okButton = null;
    /**
     * Screen rectangle of the box as x, y, width, height; null while the editor is closed.
     */
    private short[] bounds;
    private int fontId;
    /**
     * Previous raw key code. A different code restarts the multi-tap cycle, and paintKeyPopup
     * picks its row from it.
     */
    private int lastKey = 0;
    /**
     * One-element array holding the next position within the pressed key's character row; it is
     * masked to 0..127 after each use.
     */
    private short[] multiTapIndex;
    /**
     * Counts idle passes of runCursorLoop; each key press resets it to 0, and reaching 2 ends the
     * pending candidate.
     */
    private byte idleTicks = 0;
    /**
     * Alternates between -1 and 1; paint draws the caret line only in phase 1.
     */
    private int cursorBlink;
    /**
     * Result of the scroll check in openEditor, read through isVisible.
     */
    private boolean visible;
    private boolean keyChanged;
    /**
     * Character rows indexed by digit code minus 48; a multi-tap press cycles through the row of
     * its digit.
     */
    private static char[][] lowerKeyMap;
    private static char[][] upperKeyMap;
    private int maxLength;
    /**
     * Bit 65536 masks characters as '*' in paint and removes symbolCommand in showEditor; bit 2
     * makes showEditor strip non-digits when the TextBox rejects the text.
     */
    private int echoMode;
    /**
     * 0 selects lowerKeyMap and 1 selects upperKeyMap; menu item 4 toggles it.
     */
    private byte caseMode = 0;
    /**
     * Commands of the TextBox built by showEditor, matched by identity in commandAction;
     * clearCommands sets them to null so showEditor creates them again.
     */
    private Command confirmCommand;
    private Command insertCommand;
    private Command eraseCommand;
    private Command cancelCommand;
    private Command symbolCommand;
    /**
     * Screens to return to when a paste list or edit box closes. Each list or box opening pushes
     * one, and each exit path pops it or pushes it back.
     */
    private Stack previousScreens;
    private AppContext displayManager;
    /**
     * Soft keys and menu of the window as they were before openEditor, restored by closeEditor.
     */
    private cn.uc.platform.ActionCommand savedLeftKey = null;
    private cn.uc.platform.ActionCommand savedRightKey = null;
    private UiTimer savedMenu = null;
    private static TextEditor instance;


    static {
        // The key tables and the singleton are built when the class loads, so getInstance is
        // non-null from then until clears runs.
        Static.regClass(19);
        cinitclone();
    }

    private TextEditor() {
        // The multi-tap counter starts at 0 and the caret starts in the hidden blink phase.
        multiTapIndex = new short[]{0};
        cursorBlink = -1;
        visible = true;
        keyChanged = false;
        previousScreens = new Stack();
        displayManager = AppContext.getInstance();
    }

    /** 获取实例 */
    public static TextEditor getInstance() {
        // Returns null before cinitclone has run or after clears.
        return instance;
    }

    /** 是否激活 */
    public final boolean isActive() {
        return cn.uc.storage.StorageState.hasFlag(flags, 1);
    }

    /** 绘制编辑框 */
    public final void paint(cn.uc.platform.GraphicsContext g) {
        // Nothing is drawn while the editor is closed, since bounds and text are null then.
        if (!isActive()) return;
        // The graphics state is saved before the clip changes and restored after the try block, so
        // a Throwable while drawing still leaves the caller's clip and colour intact.
        g.save();

        int clipX = this.bounds[0],
            clipY = this.bounds[1],
            clipW = this.bounds[2],
            clipH = this.bounds[3];
        g.graphics.setClip(clipX, clipY, clipW, clipH);

        try {
            // 背景
            g.setColor(16711585);
            // The fill is inset by one pixel on each side so the border drawn next is not covered.
            g.graphics.fillRect(clipX + 1, clipY + 1, clipW - 2, clipH - 2);
            // 边框
            g.setColor(AppResources.valueTable[148]);
            g.drawBox(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, false);
            
            int left = this.bounds[0];
            // Text may use the box width minus 5 pixels of padding on each side, because drawing
            // starts at bounds[0] + 5.
            int maxWidth = this.bounds[2] - 10;
            int caretOffset = 0;
            if (this.cursorPos > 0) {
                // caretOffset is the pixel width of the text in front of the cursor, i.e. the
                // caret's distance from the text start.
                caretOffset = cn.uc.storage.StorageState.stringWidth(this.fontId, this.text.toString().substring(0, this.cursorPos));
            }

            // When the caret fits, the text scrolls back to 0, or to -caretOffset if it had
            // scrolled further than that. Otherwise it shifts so the caret sits at the right edge.
            // With maxWidth 90 and caretOffset 120, scrollOffset becomes -30; moving the cursor
            // back to caretOffset 40 then gives -30 + 40 = 10, which is not negative, so
            // scrollOffset returns to 0.
            if (this.scrollOffset + caretOffset < maxWidth && caretOffset < maxWidth) {
                if (this.scrollOffset + caretOffset < 0) {
                    this.scrollOffset = -caretOffset;
                } else if (caretOffset < maxWidth) {
                    this.scrollOffset = 0;
                }
            } else {
                this.scrollOffset = maxWidth - caretOffset;
            }

            int x = this.bounds[0] + this.scrollOffset + 5;
            int lineHeight = cn.uc.storage.StorageState.fontHeight(this.fontId);
            // Centres one line vertically: with height 20 and lineHeight 13, (20 - 13 + 1) >> 1 =
            // 4 pixels below the top.
            int y = this.bounds[1] + (this.bounds[3] - lineHeight + 1 >> 1);
            int cursorX = 5;
            int textLen = this.text == null ? 0 : this.text.length();
            g.setFont(this.fontId);

            for (int i = 0; i < textLen; i++) {
                char c = this.text.charAt(i);
                // A candidate still being chosen by multi-tap is shown as typed even when echo
                // masking turns every other character into '*'.
                if ((this.echoMode & 65536) != 0) {
                    c = '*';
                }
                if (i == this.cursorPos - 1 && this.editMode == 1) {
                    c = this.text.charAt(i);
                }
                int charWidth = cn.uc.storage.StorageState.charWidth(this.fontId, c);
                // Characters ending left of the box are skipped but still advance x, so later
                // characters keep their positions.
                if (x + charWidth < left) {
                    x += charWidth;
                } else {
                    g.setColor(AppResources.valueTable[170]);
                    if (i == this.cursorPos - 1 && this.editMode == 1) {
                        g.setColor(AppResources.valueTable[173]);
                        g.graphics.fillRect(x, y, charWidth, lineHeight);
                        g.setColor(AppResources.valueTable[171]);
                        c = this.text.charAt(i);
                    }
                    // The anchor is BASELINE plus LEFT of MIDP Graphics, so y plus the font's
                    // ascent is the baseline of the centred line.
                    g.graphics.drawChar(c, x, y + cn.uc.storage.StorageState.ascents[this.fontId], 68);
                    x += charWidth;
                    // The caret goes one pixel left of the right edge of the character just before
                    // the cursor.
                    if (i == this.cursorPos - 1) {
                        cursorX = x - 1;
                    }
                }
            }

            // With the cursor at the start, the caret sits at the left padding regardless of
            // scrolling.
            if (this.cursorPos == 0) {
                cursorX = this.bounds[0] + 5;
            }
            ++cursorX;
            // The caret is hidden while a multi-tap candidate is highlighted and during the off
            // phase of the blink.
            if (this.editMode != 1 && this.cursorBlink == 1) {
                g.setColor(AppResources.valueTable[186]);
                g.graphics.drawLine(cursorX, y, cursorX, y + lineHeight);
            }
        } catch (Throwable e) {
        }
        g.restore();
    }

    /** 初始化软键 */
    private void initMenu() {
        // The menu is rebuilt whenever caseMode changes so that item 4 shows the label for the
        // current case.
        if (keyMenu != null) keyMenu.dispose();

        keyMenu = new UiTimer(5, -119, displayManager);
        keyMenu.addItem(StringTable.getString(145), (byte) 1, null);
        keyMenu.addItem(StringTable.getString(381), (byte) 2, null);
        keyMenu.addItem(StringTable.getString(13), (byte) 3, null);
        keyMenu.addItem(StringTable.getString(caseMode == 1 ? 411 : 410), (byte) 4, null);
        keyMenu.addItem(StringTable.getString(18), (byte) 5, null);
        // The soft key buttons are created once per editing session and set to null again by
        // closeEditor.
        if (okButton == null) okButton = new cn.uc.platform.ActionCommand(StringTable.getString(3), (short) -1);
        if (clearButton == null) clearButton = new cn.uc.platform.ActionCommand(StringTable.getString(18), (short) -1);

        // The menu replaces the window's own one until closeEditor puts savedMenu back.
        displayManager.currentWindow().menuBox = keyMenu;
        if (backButton == null) backButton = new cn.uc.platform.ActionCommand(StringTable.getString(8), (short) -1);
        updateSoftKeys();
    }

    private void clearCommands() {
        confirmCommand = null;
        insertCommand = null;
        eraseCommand = null;
        cancelCommand = null;
        symbolCommand = null;
    }

    /** 处理文本框软键事件 */
    public final void handleAction(int command) {
        // Ids 1 to 5 come from keyMenu; 3 opens the full TextBox with the current text and limits,
        // and 5 empties the text.
        switch (command) {
            case 1: closeEditor(); break;
            case 2: showPasteList(displayManager.display.getCurrent()); break;
            case 3: showEditor(text.toString(), maxLength, echoMode); break;
            case 4: if (caseMode == 0) {caseMode = 1; initMenu();}else {caseMode = 0; initMenu();} break;
            case 5: setText(""); break;
            case 6: deleteChar(); break;
        }
    }

    /** 设置文本 */
    private void setText(String text) {
        // Replaces the whole content, puts the cursor at the end and ends any candidate. The soft
        // keys are refreshed because the right key depends on whether the text is empty.
        this.text.setLength(0);
        this.text.append(text);
        this.cursorPos = this.text.length();
        this.editMode = 0;
        updateSoftKeys();
        displayManager.repaint();
    }

    /** 提交文本 */
    private void commitText(String text) {
        // Text entered in the full TextBox while the inline editor is open goes back into the
        // inline buffer; otherwise it is written into the document's focused node. goBack follows
        // in both cases.
        if (displayManager.display.getCurrent() instanceof TextBox && isActive()) {
            setText(text);
        } else {
            displayManager.currentWindow().getDocument().setFocusChars(text.toCharArray());
        }
        displayManager.goBack();
    }

    /** 处理文本框键入事件 */
    private boolean handleEditKey(int keyCode) {
        // Only these codes are consumed; for any other code the method returns false and handleKey
        // treats the code as character input.
        if (keyCode == 1 || keyCode == 2 || keyCode == 5 ||
            keyCode == 6 || keyCode == 8 || keyCode == 10 ||
            keyCode == 13 || keyCode == 42) {

            switch (keyCode) {
                case 1:
                case 6:
                    closeEditor(); break;
                case 2:
                case 5:
                    // Cursor moves wrap around: with text "abc", moving left from 0 gives 3, and
                    // moving right from 3 gives 0.
                    if (keyCode == 2) {
                        --cursorPos;
                        if (cursorPos < 0) {
                            cursorPos = text.length();
                        }
                    } else {
                        ++cursorPos;
                        if (cursorPos > text.length()) {
                            cursorPos = 0;
                        }
                    }
                    editMode = 0;
                    break;
                case 8:
                case 10:
                case 13:
                    // These codes close the editor just like menu item 1, committing the text.
                    handleAction(1); editMode = 0; break;
                case 42:
                    handleAction(3); break;
            }

            // Any consumed key ends a pending candidate, so the next press inserts a new
            // character.
            editMode = 0;
            displayManager.processRepaint();
            return true;
        }
        return false;
    }

    /** 响应文本框按键事件 */
    public final void handleKey(int keyCode, int event) {
        // newKey must be worked out before lastKey is overwritten on the next lines.
        boolean newKey = lastKey != keyCode;
        idleTicks = 0;
        keyChanged = lastKey != keyCode;
        lastKey = keyCode;

        int code;
        // When the right soft key currently shows clearButton, its code -7 is turned into -8 so it
        // acts as backspace.
        if ((code = displayManager.mapKey(keyCode, false)) == -7 && displayManager.currentWindow().getRightSoftKey() == clearButton) {
            code = -8;
        }

        switch(event) {
            case 1:
            case 2:
                // An event 2 of the right soft key while it shows backButton is dropped.
                if (event == 2 && code == -7 && displayManager.currentWindow().getRightSoftKey() == backButton) {
                    return;
                }
                boolean isBackspace = code == -8 || code == 127;
                if (isBackspace) {
                    deleteChar();
                    break;
                }

                boolean found = false;
                // Soft keys -6 and -7, and any key while the menu is open, go to the window
                // dispatcher instead of the text.
                if (code == -6 || (code == -7) || this.displayManager.currentWindow().menuBox.active == 1) {
                    this.displayManager.dispatchKey(code);
                    found = true;
                }
                if (!found) {
                    if (!handleEditKey(code)) {
                        boolean printable = false;
                        // Input is accepted below maxLength; at maxLength it is accepted only
                        // while a candidate is pending and the same key is pressed again, so that
                        // key can still cycle the last character.
                        if (text.length() <= this.maxLength && ((this.text.length() != this.maxLength || this.editMode != 0))
                            && (this.text.length() != this.maxLength || !this.keyChanged)) {
                            // Digit codes leave printable false because the second test is skipped
                            // by short-circuit evaluation; only non-digit codes from 32 to 126 set
                            // it.
                            if ( (code >= 48 && code < 58) || (printable = code >= 32 && code <= 126) ) {
                                // 可直接输入的字符不走多击切换
                                boolean direct = printable || code >= 48 && code < 58 && cn.uc.platform.Platform.isQwerty();
                                char[][] keys = this.caseMode == 0 ? lowerKeyMap : upperKeyMap;
                                char ch;
                                if (event == 1 || direct) {
                                    if (newKey) multiTapIndex[0] = 0;
                                    // On lowercase key '2' pressed quickly five times, the index
                                    // runs 0, 1, 2, 3, 4 and gives 'a', 'b', 'c', '2', then wraps
                                    // to 'a' since 4 % 4 is 0.
                                    ch = direct ? (char) code : keys[code - 48][multiTapIndex[0]++ % keys[code - 48].length];
                                    multiTapIndex[0] &= 127;
                                    // A repeated press of the same key overwrites the candidate
                                    // before the cursor instead of inserting.
                                    if (this.editMode == 1 && !newKey && !direct) {
                                        this.text.setCharAt(this.cursorPos - 1, ch);
                                    } else if (this.text.length() < this.maxLength) {
                                        this.text.insert(this.cursorPos, ch);
                                        ++this.cursorPos;
                                        this.keyChanged = false;
                                    }
                                    // Direct characters are final at once; multi-tap characters
                                    // stay candidates until another key or the idle timeout.
                                    this.editMode = (byte) (direct ? 0 : 1);
                                    this.updateSoftKeys();
                                    this.displayManager.repaintFlags |= 516;
                                } else if (event == 2 && this.editMode == 1) {
                                    // Event 2 on a pending candidate sets it to the last character
                                    // of the key's row, which is the digit itself, e.g. '2' for
                                    // key '2'.
                                    ch = keys[code - 48][keys[code - 48].length - 1];
                                    char previous = this.text.charAt(this.cursorPos - 1);
                                    this.text.setCharAt(this.cursorPos - 1, ch);
                                    this.updateSoftKeys();
                                    if (previous != ch) {
                                        this.displayManager.repaintFlags |= 516;
                                    }
                                    this.editMode = 1;
                                }
                                this.displayManager.processRepaint();
                            }
                            break;
                        }

                        // When input is not accepted, the pending candidate ends.
                        this.editMode = 0;
                        break;
                    }
                }
                break;
            default:
                break;
        }

        displayManager.processRepaint();
    }

    /** 处理文本框命令事件 */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            String label = command.getLabel();
            // An empty-label command of type 1 on a ListScreen whose listType is not 2 is swapped
            // for that list's defaultCommand.
            if (label.length() == 0 && command.getCommandType() == 1 && displayable instanceof cn.uc.platform.ListScreen) {
                if (((cn.uc.platform.ListScreen) displayable).listType != 2) {
                    command = ((cn.uc.platform.ListScreen) displayable).defaultCommand;
                }
            }

            // Ids 600 to 606 come from the paste list and the entry edit box; any other command
            // falls through to the TextBox handling further down.
            if (command instanceof cn.uc.platform.ActionCommand) {
                cn.uc.platform.ActionCommand cmd = (cn.uc.platform.ActionCommand) command;
                short id = cmd.id;
                switch(id) {
                    case 600:
                        int selectedIndex;
                        // With nothing selected the list just closes back to the screen below.
                        if ((selectedIndex = ((List) displayable).getSelectedIndex()) == -1) {
                            this.displayManager.display.setCurrent((Displayable) this.previousScreens.pop());
                            return;
                        }
                        String entry = (String) AppContext.entries.elementAt(selectedIndex);
                        Displayable previousScreen = (Displayable) this.previousScreens.pop();

                        try {
                            if (previousScreen instanceof TextBox) {
                                TextBox textBox = (TextBox) previousScreen;
                                try {
                                    // An entry longer than the free room is refused and the screen
                                    // is pushed back, because the list stays shown. With maxSize
                                    // 100 and size 90, room is 10, so a 12-character entry is
                                    // refused.
                                    int room = textBox.getMaxSize() - textBox.size();
                                    if (entry.length() > room) {
                                        this.displayManager.showMessage(StringTable.getString(127), displayable);
                                        this.previousScreens.push(previousScreen);
                                        return;
                                    }
                                    textBox.insert(entry, textBox.getCaretPosition());
                                } catch (Exception e) {
                                    // If inserting at the caret fails, the entry is appended to
                                    // the end instead.
                                    textBox.setString(new StringBuffer().append(textBox.getString()).append(entry).toString());
                                }
                            } else {
                                int room = this.maxLength - this.text.length();
                                if (entry.length() > room) {
                                    this.displayManager.showMessage(StringTable.getString(127), displayable);
                                    this.previousScreens.push(previousScreen);
                                    return;
                                }
                                // The entry goes in at the cursor, which moves past it: cursor 3
                                // plus entry "xy" gives cursor 5.
                                this.text.insert(this.cursorPos, entry);
                                this.cursorPos += entry.length();
                                this.editMode = 0;
                            }
                        } catch (Exception e) {
                            // The screen below has already been popped here, so only the error is
                            // shown.
                            this.displayManager.showError();
                            return;
                        }

                        this.displayManager.display.setCurrent(previousScreen);
                        return;
                    case 601:
                        int row;
                        if ((row = ((List) displayable).getSelectedIndex()) != -1) {
                            // The entry is removed from both the store and the list so row indexes
                            // stay aligned.
                            AppContext.entries.removeElementAt(row);
                            ((List) displayable).delete(row);
                        }
                        return;
                    case 602:
                        if (!AppContext.entries.isEmpty()) {
                            // The confirm dialog is only shown when there are entries.
                            cn.uc.storage.StorageState.showDialog(this.displayManager.display, StringTable.getString(143), displayable, 0, 0, this.displayManager.nextScreen);
                            return;
                        }
                        return;
                    case 603:
                        this.displayManager.display.setCurrent((Displayable) this.previousScreens.pop());
                        return;
                    case 604:
                        if ((row = ((List) displayable).getSelectedIndex()) != -1) {
                            this.previousScreens.push(displayable);
                            String value = (String) AppContext.entries.elementAt(row);
                            // The box allows 512 characters beyond the current entry, capped by
                            // the platform's maximum text length.
                            int size = Math.min(value.length() + 512, cn.uc.platform.Platform.getInstance().maxTextLength);
                            TextBox editBox;
                            (editBox = new TextBox(new StringBuffer().append("[").append(row).append("]").toString(), value, size, 0))
                                .addCommand(new cn.uc.platform.ActionCommand(StringTable.getString(28), (short) 605));
                            editBox.addCommand(new cn.uc.platform.ActionCommand(StringTable.getString(8), (short) 606, 3, 3));
                            editBox.setCommandListener(this);
                            this.displayManager.display.setCurrent(editBox);
                        } else {
                            this.displayManager.showMessage(StringTable.getString(73), displayable);
                        }
                        return;
                    case 605:
                        TextBox box;
                        String title = (box = (TextBox) displayable).getTitle();
                        String content = box.getString();
                        // The row index is read back from the "[row]" title set when the box
                        // opened, e.g. "[3]" gives row 3.
                        row = Integer.parseInt(title.substring(1, title.length() - 1));
                        List list = (List) this.previousScreens.pop();

                        // Saving blank content deletes the entry; otherwise the full text is
                        // stored and only its first 100 characters are shown in the list.
                        if (cn.uc.storage.StorageState.isBlank(content)) {
                            AppContext.entries.removeElementAt(row);
                            list.delete(row);
                        } else {
                            AppContext.entries.setElementAt(content, row);
                            if (content.length() > 100) content = content.substring(0, 100);
                            list.set(row, content, null);
                        }

                        this.displayManager.display.setCurrent(list);
                        return;
                    case 606:
                        this.displayManager.display.setCurrent((List) this.previousScreens.pop());
                        return;
                }
                return;
            }
        } catch (Exception e) {
            // Any exception while handling list commands returns to the previous screen.
            this.displayManager.goBack();
        }

        try {
            if (displayable instanceof TextBox) {
                TextBox textBox;
                String text = (textBox = (TextBox) displayable).getString();
                // Committing closes the TextBox. If the inline editor is not active afterwards,
                // the commands are dropped so showEditor creates new ones next time.
                if (command == confirmCommand) {
                    this.commitText(text);
                    if (!isActive()) {
                        clearCommands();
                    }
                } else if (command == cancelCommand) {
                    displayManager.goBack();
                } else if (command == eraseCommand) {
                    textBox.setString("");
                } else if (command == insertCommand) {
                    showPasteList(textBox);
                } else if (command == symbolCommand) {
                    displayManager.sendText(text, textBox);
                }
                displayManager.repaint();
                return;
            }

            // A cancel from a screen other than a TextBox only goes back.
            if (command == cancelCommand) {
                displayManager.goBack();
            }
        } catch (Exception e) {
            displayManager.goBack();
        }
    }

    /** 更新软键 */
    private void updateSoftKeys() {
        // text is null once the editor has closed, which falls into the back-button branch.
        if (text != null && text.length() > 0) {
            displayManager.currentWindow().setSoftKeys(okButton, clearButton);
            displayManager.repaintFlags |= 8;
        } else {
            displayManager.currentWindow().setSoftKeys(okButton, backButton);
            displayManager.repaintFlags |= 8;
        }
        displayManager.processRepaint();
    }

    /** 删除字符 */
    private void deleteChar() {
        // Removes the character before the cursor. At position 0 nothing is removed and the cursor
        // stays at 0; "abc" with cursor 2 becomes "ac" with cursor 1.
        if (editMode == 0 || editMode == 1) {
            if (cursorPos - 1 >= 0) {
                text.deleteCharAt(cursorPos - 1);
            }
            --cursorPos;
            if (cursorPos < 0) {
                cursorPos = 0;
            }
            displayManager.repaintFlags |= 512;
        }

        editMode = 0;
        updateSoftKeys();
        displayManager.processRepaint();
    }

    /** 显示符号列表 */
    private void showPasteList(Displayable current) {
        // The screen the list is opened over is pushed before the empty check; that path takes it off again.
        previousScreens.push( current );

        // With no stored entries a message is shown over the current screen, and no list opens.
        if (AppContext.entries.size() == 0) {
            previousScreens.pop();
            displayManager.showMessage(StringTable.getString(73), current);
            return;
        }

        cn.uc.platform.ListScreen pasteList = new cn.uc.platform.ListScreen(StringTable.getString(74), 3);
        for (int i = 0; i < AppContext.entries.size(); i++) {
            // Only the list labels are cut to 100 characters; the stored entries keep their full
            // text.
            String text = cn.uc.storage.StorageState.toDisplayText((String) AppContext.entries.elementAt(i));
            if (text.length() > 100) {
                text = text.substring(0, 100);
            }
            pasteList.append(text, null);
        }
        pasteList.setSelectedIndex(0, true);
        // The ids match the ActionCommand cases in commandAction: paste, edit, delete, delete all
        // and back.
        pasteList.addCommand(new cn.uc.platform.ActionCommand( StringTable.getString(28), (short) 600, 4, 1));
        pasteList.addCommand(new cn.uc.platform.ActionCommand( StringTable.getString(13), (short) 604, 4, 1));
        pasteList.addCommand(new cn.uc.platform.ActionCommand( StringTable.getString(18), (short) 601, 4, 1));
        pasteList.addCommand(new cn.uc.platform.ActionCommand( StringTable.getString(19), (short) 602, 4, 1));
        pasteList.addCommand(new cn.uc.platform.ActionCommand(StringTable.getString(8), (short) 603, 3, 1));	
        pasteList.setCommandListener(this);
        displayManager.display.setCurrent(pasteList);
    }

    /** 显示文本框 */
    public final void showEditor(String text, int maxLength, int echoMode) {
        // The commands are made once and reused by later TextBoxes until clearCommands sets them
        // to null.
        if (confirmCommand == null) {
            confirmCommand = new Command(StringTable.getString(145), 4, 1);
            insertCommand = new Command(StringTable.getString(381), 4, 3);
            eraseCommand = new Command(StringTable.getString(18), 4, 3);
            cancelCommand = new Command(StringTable.getString(146), 3, 99);
            symbolCommand = new Command(StringTable.getString(74), 4, 3);
        }

        TextBox input = null;
        try {
            // The MIDP TextBox constructor throws IllegalArgumentException when the text is longer
            // than maxLength or does not fit the constraints.
            input = new TextBox(StringTable.getString(128), text, maxLength, echoMode);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // When the TextBox rejects the initial text and echo bit 2 is set, every character
            // outside codes 48 to 57 is removed and the box is built again; the index steps back
            // after each deletion so no character is skipped.
            if ((echoMode & 2) != 0) {
                StringBuffer sb = new StringBuffer(text);
                for (int i = 0; i < sb.length(); ++i) {
                    if (sb.charAt(i) < 48 || sb.charAt(i) > 57) {
                        sb.deleteCharAt(i);
                        --i;
                    }
                }
                text = sb.toString();
                // While the inline editor is open, its buffer also gets the filtered digits so
                // both copies agree.
                if (isActive()) {
                    setText(sb.toString());
                }
                input = new TextBox(StringTable.getString(128), text, maxLength, echoMode);
            } else {
                // With bit 2 clear the box rejects only a text longer than maxLength; it is cut.
                input = new TextBox(StringTable.getString(128), text.substring(0, maxLength), maxLength, echoMode);
            }
        }

        input.addCommand(confirmCommand);
        input.addCommand(insertCommand);
        input.addCommand(eraseCommand);
        input.addCommand(cancelCommand);
        // The symbol command is left off when echo masking is on.
        if ((echoMode & 65536) == 0) {
            input.addCommand(symbolCommand);
        }
        input.setCommandListener(this);
        displayManager.display.setCurrent(input);
    }

    /** 打开编辑器 */
    public final void openEditor(String text, int maxLength, int echoMode, byte[] node) {
        // A second call while already editing is ignored, so the saved soft keys are not
        // overwritten.
        if (isActive()) {
            return;
        }

        Document doc = displayManager.currentWindow().getDocument();
        int[] fixedOffset = new int[2];
        // fixedOffset receives the node's x and y in document coordinates.
        doc.offsetOf(doc.focusNode, node, fixedOffset);
        short width = (short) LayoutNode.getScaledWidth(node, doc);	//节点宽
        short height = (short) LayoutNode.getScaledHeight(node, doc);//节点高
        int fontSize = LayoutNode.findFirstAttribute(node);		 	//节点样式
        this.fontId = LayoutNode.resolveFontSize(doc, fontSize);

        //处理输入框超出屏幕
        int rowHeight = cn.uc.storage.StorageState.fontHeight(this.fontId) + 6;
        boolean visible = true;
        // If the field lies above the view or runs past its bottom, the document is asked to
        // scroll by the overshoot plus 4 pixels of margin, and the layout is recomputed below with
        // the new offsets. A field whose top is in the view stays visible when the page cannot
        // scroll up (the first row of a page).
        if (fixedOffset[1] < doc.scrollY + rowHeight) {
            // With scrollY 100, the field at 90 and rowHeight 20, dy = -(100 - 90 + 20 + 4) = -34,
            // scrolling up 34 pixels.
            int dy = -(doc.scrollY - fixedOffset[1] + rowHeight + 4);
            visible = doc.scrollBy(0, dy) || fixedOffset[1] >= doc.scrollY;
            // scrollY is then set from savedScrollY before the offsets are read again.
            doc.scrollY = doc.savedScrollY;
        } else if (fixedOffset[1] + rowHeight > doc.scrollY + doc.viewHeight) {
            // With the field at 300, scrollY 100, viewHeight 200 and rowHeight 20, dy = 300 - 300
            // + 20 + 4 = 24.
            int dy = fixedOffset[1] - (doc.scrollY + doc.viewHeight) + rowHeight + 4;
            visible = doc.scrollBy(0, dy);
            doc.scrollY = doc.savedScrollY;
        }
        TextEditor.instance.visible = visible;

        // Offsets are read again because the scroll may have moved the node.
        doc.offsetOf(doc.focusNode, node, fixedOffset);	//修改坐标
        displayManager.addFlags(0x40000);
        ItemPainter window = displayManager.currentWindow();
        // What the editor replaces is saved so closeEditor can restore it.
        this.savedLeftKey = window.getLeftSoftKey();
        this.savedRightKey = window.getRightSoftKey();
        this.savedMenu = window.menuBox;
        this.flags |= 1;
        this.maxLength = maxLength;
        this.echoMode = echoMode;
        // resolveFontSize may yield -1, in which case the default font is used.
        this.fontId = this.fontId != -1 ? this.fontId : AppContext.defaultFont;
        this.text = new StringBuffer(text);
        // Editing starts with the cursor after the existing text.
        this.cursorPos = this.text.length();
        doc = displayManager.currentWindow().getDocument();
        // hitTest turns the node's document position into a screen position within the current
        // viewport.
        int[] viewport = ItemPainter.hitTest(displayManager.currentWindow().getViewport(), doc, fixedOffset[0], fixedOffset[1]);
        this.bounds = new short[]{(short) viewport[0], (short) viewport[1], width, height};
        initMenu();

        // The thread is created once; on later openings notify wakes the wait in runCursorLoop.
        if (blinkThread == null) {
            blinkThread = new TaskThread(24, this);
            blinkThread.start();
        } else {
            synchronized (this) {
                this.notify();
            }
        }

        // A full repaint is requested so the box appears at once.
        displayManager.repaintFlags |= 62;
        displayManager.processRepaint();
    }

    /** 关闭编辑器 */
    private void closeEditor() {
        // The text must be committed before the buffer is emptied and released below.
        commitText(this.text.toString());
        displayManager.repaintFlags = cn.uc.storage.StorageState.clearBit(displayManager.repaintFlags, 512);
        this.text.setLength(0);
        this.text = null;
        // The menu and buttons are released; initMenu creates new ones on the next opening.
        this.keyMenu = null;
        this.clearButton = null;
        this.backButton = null;
        this.bounds = null;
        clearCommands();
        // The window gets back the menu and soft keys saved by openEditor.
        displayManager.currentWindow().menuBox = this.savedMenu;
        displayManager.currentWindow().setSoftKeys(this.savedLeftKey, this.savedRightKey);
        // Clearing the flags byte marks the editor closed, so paint draws nothing and
        // runCursorLoop goes back to waiting.
        this.flags = 0;
        displayManager.clearFlags(0x40000);
        this.editMode = 0;
        this.cursorPos = 0;
        this.scrollOffset = 0;
        displayManager.pending = 0;
        this.lastKey = 0;
        this.multiTapIndex[0] = 0;
        this.idleTicks = 0;
        displayManager.repaint();
    }

    /** 判断是否支持文本编辑 */
    public static boolean supportsTextInput() {
        // The inline editor is used only when the platform supports inline editing and does not
        // use its native editor.
        if (cn.uc.platform.Platform.hasInlineEditor() && !cn.uc.platform.Platform.usesNativeEditor()) {
            return true;
        }
        return false;
    }

    /** 循环处理 */
    public final void runCursorLoop() {
        // version is held across restarts of the outer loop, so a change in inputVersion is seen
        // only once.
        int version = displayManager.inputVersion;

        while(true) {
            try {
                while(true) {
                    // A pass where input has happened only records the new version and does not
                    // count as idle.
                    if (version != displayManager.inputVersion) {
                        version = displayManager.inputVersion;
                    } else if (idleTicks >= 2) {
                        // After two idle passes the candidate ends and the blink flips; setting -1
                        // means the next flip needs three more idle passes, about 800 ms apart at
                        // 200 ms each.
                        idleTicks = -1;
                        multiTapIndex[0] = 0;
                        if (editMode == 1) {
                            editMode = 0;
                            displayManager.repaintFlags |= 4;
                        }
                        cursorBlink = -cursorBlink;
                    } else if (displayManager.pending == 0) {
                        ++idleTicks;
                    }
                    displayManager.repaintFlags |= 512;
                    displayManager.processRepaint();
                    // While active, the loop polls every 200 ms; otherwise it waits on this object
                    // until openEditor calls notify.
                    if (isActive()) {
                        Thread.sleep(200L);
                        continue;
                    }
                    synchronized (this) {
                        // The flag is checked again under the lock so a notify that comes in just
                        // before wait is not missed.
                        if (!isActive()) {
                            this.wait();
                        }
                    }
                }
            } catch (Throwable e) {
                // 忽略异常，继续循环
            }
        }
    }

    /** 绘制按键弹窗 */
    public final void paintKeyPopup(cn.uc.platform.GraphicsContext g, int clipH) {
        // Draws the case label, and on a keypad phone while a candidate is pending, a popup of the
        // pressed key's row with the current candidate highlighted.
        if (clipH != 0 && text.length() <= maxLength) {
            char[][] keyMap;
            String keyLabel;
            if (caseMode == 0) {
                keyLabel = "abc";
                keyMap = lowerKeyMap;
            } else {
                keyLabel = "ABC";
                keyMap = upperKeyMap;
            }

            byte fontSize = AppContext.defaultFont;
            // The row comes from the last key: key '2' (code 50) gives row 2, 'a' 'b' 'c' '2'.
            int keyRow = lastKey - 48;
            int keyWidth = cn.uc.storage.StorageState.keyWidth(fontSize);
            int fontHeight = cn.uc.storage.StorageState.fontHeight(fontSize) + 2;
            int x = keyWidth + 6;
            // The popup is centred vertically in the given height.
            int top = clipH - fontHeight >> 1;

            g.setColor(AppResources.valueTable[188]);
            g.setFont(AppContext.defaultFont);
            // Anchor 20 is TOP plus LEFT of MIDP Graphics.
            g.graphics.drawString(keyLabel, x, top + 1, 20);

            if (!cn.uc.platform.Platform.isQwerty() && editMode == 1) {
                char[] row = keyMap[keyRow];
                int popupWidth = cn.uc.storage.StorageState.charsWidth(fontSize, row) + 6;
                char current = this.text.charAt(this.cursorPos - 1);
                // The popup is right-aligned, leaving two key widths at the screen's right edge.
                x = AppContext.screenWidth - popupWidth - (keyWidth << 1);
                g.setColor(AppResources.valueTable[187]);
                g.drawBox(x, top, popupWidth, fontHeight, 0, false);
                g.graphics.fillRect(x + 1, top + 1, popupWidth - 2, fontHeight - 2);
                x += 3;

                for (int i = 0; i < row.length; ++i) {
                    g.setColor(AppResources.valueTable[188]);
                    // The character equal to the one before the cursor gets a highlight
                    // background.
                    if (current == row[i]) {
                        g.setColor(AppResources.valueTable[189]);
                        g.graphics.fillRect(x, top + 1, cn.uc.storage.StorageState.charWidth(fontSize, row[i]), fontHeight - 2);
                        g.setColor(AppResources.valueTable[188]);
                    }
                    g.graphics.drawChar(row[i], x, top + 1 + cn.uc.storage.StorageState.ascents[AppContext.defaultFont], 68);
                    x += cn.uc.storage.StorageState.charWidth(fontSize, row[i]);
                }

            }
        }
    }

    /** 文本框软键事件 */
    public final void onSoftKey(cn.uc.platform.ActionCommand soft) {
        // Back closes and commits, clear deletes one character, and OK opens the menu; any other
        // key goes to the window.
        if (soft == backButton) {
            closeEditor();
            return;
        }
        if (soft == clearButton) {
            deleteChar();
            return;
        }
        if (soft == okButton) {
            keyMenu.open(displayManager.currentWindow());
            displayManager.repaint();
            return;
        }
        displayManager.currentWindow().dispatch(soft);
    }

    public final boolean isVisible() {
        return visible;
    }
    
    /** 初始化按键表 */
    public static void cinitclone() {

        // Each row lists a key's letters or symbols in cycling order, ending with the key's own
        // digit.
        lowerKeyMap = new char[][]{
                {' ', '0'},
                {'.', '?', '!', ',', ':', '-', '\'', '(', ')', '"', '@', '1'},
                {'a', 'b', 'c', '2'},
                {'d', 'e', 'f', '3'},
                {'g', 'h', 'i', '4'},
                {'j', 'k', 'l', '5'},
                {'m', 'n', 'o', '6'},
                {'p', 'q', 'r', 's', '7'},
                {'t', 'u', 'v', '8'},
                {'w', 'x', 'y', 'z', '9'}};

        upperKeyMap = new char[][]{
                {' ', '0'},
                {'.', '?', '!', ',', ':', '-', '\'', '(', ')', '"', '@', '1'},
                {'A', 'B', 'C', '2'},
                {'D', 'E', 'F', '3'},
                {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'},
                {'M', 'N', 'O', '6'},
                {'P', 'Q', 'R', 'S', '7'},
                {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};

        // The singleton is created here, after both key tables exist.
        instance = new TextEditor();
    }

    /** 清理资源 */
    public static void clears() {
        // getInstance returns null after this until cinitclone runs again.
        lowerKeyMap = null;
        upperKeyMap = null;
        instance = null;
    }
}

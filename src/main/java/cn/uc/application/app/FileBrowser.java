/*
 * Provides a file-system browsing page that lists folders and files as clickable rows in a
 * generated Document and supports three behaviours picked by the constructor's mode. Mode 0
 * manages files (open, delete, copy/paste, rename, show attributes), mode 1 returns the current
 * folder to the owning page, and mode 2 returns a chosen file path to the owner's field after size
 * and extension checks. Listing is asynchronous: startLoad hands the page, a document and a path
 * to a TaskThread, while listDirectory fills the document and sets currentPath. Menu and key input
 * meet in handleAction, and the static rootPath carries the last folder between instances.
 */
package cn.uc.application.app;

import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.application.input.UiTimer;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.engine.page.BasePage;
import cn.uc.engine.render.RenderHandler;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.FileHandle;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Static;

/**
 * Every row is an Object[] {shown name, path part, {type, attr}} stored with the document;
 * selection helpers go from the focused layout record back to that array.
 */
public final class FileBrowser extends BasePage {
    private ActionCommand renameCommand = null;

    private ActionCommand doneCommand = null;

    /**
     * Holds {newName, fullPath} from the rename form until applyRename reads it; it is set just
     * before the rename task starts.
     */
    private Object pendingRename = null;

    /**
     * Full path of the entry marked for copying by action 23; copyFile reads it as the source.
     */
    private String sourcePath = null;

    /**
     * Name of the entry marked for copying; it becomes the file name under the folder where it is
     * pasted, and a non-empty value is what hasPendingCopy tests.
     */
    private String sourceName = null;

    /**
     * Folder remembered by rememberPath, shared by all instances; mode 0 with scope 0 starts from
     * it.
     */
    public static String rootPath;

    /**
     * 0 manages files, 1 picks a folder, 2 picks a file; it fixes the menu and what selecting a
     * file does.
     */
    private byte mode = 0;

    /**
     * 0 or 1; picks the start folder, and with 1 the listing keeps only folders and .uhtml files.
     */
    private byte scope = 0;

    /**
     * Shortcut rows from buildRootEntries, built once per instance and shown only when the root
     * "/" is listed.
     */
    private Vector entries;

    static {
        Static.regClass(11);
        // Puts rootPath back to "/" when the class is loaded.
        cinitclone();
    }

    /**
     * Chooses the start path, soft keys and menu from aMode and aScope; if the mode or scope
     * matches no branch, currentPath stays "/".
     */
    public FileBrowser(AppContext aContext, ItemPainter aRenderer,
                       int aMode, int aScope) {
        super(aContext, aRenderer);

        mode = (byte) aMode;
        scope = (byte) aScope;
        currentPath = "/";

        if (mode == 0) {
            if (scope == 0) {
                // Resumes in the folder where the last browser called rememberPath.
                currentPath = rootPath;
            } else if (scope == 1) {
                currentPath = FileTaskPage.savedPageFolder;
            }

            leftCommand =
                    new ActionCommand(StringTable.getString(3),
                            (short) -1);
            rightCommand =
                    new ActionCommand(StringTable.getString(8),
                            (short) -1);
            renameCommand =
                    new ActionCommand(StringTable.getString(145),
                            (short) -1);
            doneCommand =
                    new ActionCommand(StringTable.getString(146),
                            (short) -1);

            // Each item carries the byte key that handleAction switches on when it is chosen.
            menu = new UiTimer(10, -121, this.view);
            // The open item (104) is added only when the platform can open files or the browser
            // works on saved pages.
            if (Platform.canOpenFiles() || scope == 1) {
                menu.addItem(StringTable.getString(4), (byte) 104, null);
            }
            menu.addItem(StringTable.getString(479), (byte) 21, null);
            menu.addItem(StringTable.getString(480), (byte) 23, null);
            menu.addItem(StringTable.getString(481), (byte) 24, null);
            menu.addItem(StringTable.getString(483), (byte) 25, null);
            menu.addItem(StringTable.getString(381), (byte) 3, null);
            menu.addItem(StringTable.getString(314), (byte) 101, null);

            this.setCommands(leftCommand, rightCommand);
        } else if (mode == 1) {
            if (scope == 0) {
                currentPath = FileTaskPage.downloadFolder;
            } else if (scope == 1) {
                currentPath = FileTaskPage.savedPageFolder;
            }

            leftCommand =
                    new ActionCommand(StringTable.getString(3),
                            (short) -1);
            rightCommand =
                    new ActionCommand(StringTable.getString(8),
                            (short) -1);

            // Modes 1 and 2 have no rename or done command; their menus come from buildMenu.
            buildMenu(1);

            this.setCommands(leftCommand, rightCommand);
        } else if (mode == 2) {
            currentPath = FileTaskPage.downloadFolder;

            leftCommand =
                    new ActionCommand(StringTable.getString(3),
                            (short) -1);
            rightCommand =
                    new ActionCommand(StringTable.getString(8),
                            (short) -1);

            buildMenu(2);

            this.setCommands(leftCommand, rightCommand);
        }

        // Built after the path is set; listDirectory adds these rows only when it lists the root.
        entries = buildRootEntries();
    }

    /**
     * setCommands
     *
     * @param leftCmd Command
     * @param rightCmd Command
     */
    public final void setCommands(ActionCommand leftCmd,
                                  ActionCommand rightCmd) {
        // At the root there is no parent to go back to, so the left soft key is hidden and only
        // the right one is shown.
        if (isRoot()) {
            this.pageView.setSoftKeys(null, rightCmd);
        } else {
            this.pageView.setSoftKeys(leftCmd, rightCmd);
        }
    }

    public final void reload(Document doc) {
        // Reloads the folder in currentPath into the given document, or into a new one when doc is
        // null.
        startLoad(doc, currentPath);
    }

    private final boolean isRoot() {
        // The root is exactly the string "/"; folder paths end with '/', e.g. "/E:/Images/".
        return "/".equals(currentPath);
    }

    private void startLoad(Document doc, String path) {
        if (doc == null) {
            // navigateTo always passes null, so each move gets a new document.
            doc = Document.createDocument();
        }
        doc.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);

        // The task gets the page, the document and the target path in this order in one array.
        Object[] params = new Object[3];
        params[0] = this;
        params[1] = doc;
        params[2] = path;
        TaskThread task = new TaskThread(20, params);
        task.start();

        // The document is attached to the view right after the task starts, so it can be shown
        // before its rows are filled in.
        this.pageView.setDocument(doc);
    }

    /**
     * listDirectory
     *
     * @param doc Document
     * @param targetPath String
     */
    public final void listDirectory(Document doc, String targetPath) {
        // Kept outside the try so the finally block can close it on every exit path.
        FileHandle folder = null;

        try {
            String[] files = null;

            try {

                // 获取文件夹文件列表
                if (!"/".equals(targetPath)) {
                    // Any path other than "/" is opened as a folder; if listing throws or returns
                    // null, the code falls back to listing the roots.
                    folder = FileHandle.open(targetPath, 3);

                    try {
                        if (folder != null) {
                            files = folder.list();
                        }
                    } catch (Exception e) {
                        targetPath = "/";
                    }

                    if (files == null) {
                        targetPath = "/";
                    }
                }

                // The root lists the file-system roots, reached through a handle opened with a
                // null path.
                if ("/".equals(targetPath)) {
                    FileHandle roots = FileHandle.open(null, -1);
                    files = (roots != null) ? roots.listRoots() : null;
                }

                // No list even for the roots: it shows a permission alert when the platform
                // reports no file permission, otherwise a failure, then closes the page.
                if (files == null) {
                    if (!Platform.hasFilePermission()) {
                        this.view.showAlert(StringTable.getString(84) +
                                                       StringTable
                                                       .getString(501));
                    } else {
                        this.view.showFailure();
                    }

                    rememberPath();

                    return;
                }

                // currentPath changes only after a listing succeeded, so a failed move leaves the
                // old folder as the base for later paths.
                currentPath = targetPath;

                if (doc == null) {
                    doc = Document.createDocument();
                }

                doc.setStatus(1);
                // This URL marks a listing page; the rename form uses "ext:fls-rename" and the
                // attribute page uses "ext:fls-attribute", and onCommand checks for the rename
                // URL.
                doc.setUrl("ext:fls");
                doc.setBit(10);
                doc.setBit(9);
                doc.setBit(15);
                doc.flags |= 8;
                doc.addFlag(2);

                doc.openAuto();
                doc.appendStartNode();

                // Rows fill the screen width minus the margin on both sides, e.g. 240 - 2*4 = 232;
                // height is the font height plus 4.
                int itemWidth = AppContext.screenWidth - (doc.margin << 1);
                int itemHeight = StorageState.fontHeight(AppContext.defaultFont) + 4;

                doc.mode = 0;

                // Below the root the first row is "..." with type 1 and attr 3; onSelect treats
                // folder rows passing hasFlag(attr, 2) as a move to the parent.
                if (!isRoot()) {
                    // entry that leads to the parent folder
                    ItemPainter.addControl(doc,
                            57,
                            itemWidth,
                            itemHeight,
                            new Object[]{
                            "...", "...",
                            new byte[]{1, 3}
                    });
                }
                else {
                    // At the root the shortcut rows come first, ahead of the file-system roots
                    // listed below.
                    for (int i = 0; i < entries.size(); i++) {
                        ItemPainter.addControl(doc,
                                57,
                                itemWidth,
                                itemHeight,
                                (Object[]) entries.elementAt(i));
                    }
                }

                String name;

                if (scope == 1) {
                    for (int i = 0;
                         files != null && i < files.length;
                         i++) {
                        name = files[i];

                        // A trailing '/' marks a folder, e.g. "Music/"; anything else is a file.
                        boolean isFile = !name.endsWith("/");

                        // With scope 1 every file except .uhtml is skipped; folders are kept.
                        if (isFile && !name.endsWith(".uhtml")) {
                            continue;
                        }

                        // Names with a '/' before the last character, e.g. "a/b", are skipped;
                        // only direct children such as "a" or "a/" are kept.
                        int slash = name.indexOf('/', 0);

                        if (slash >= 0 && slash < name.length() - 1) {
                            continue;
                        }

                        // The trailing '/' is dropped for display; navigateTo adds it back when
                        // building the path.
                        if (!isFile) {
                            name = name.substring(0, name.length() -
                                    1);
                        }

                        // Each row is {name, name, {type, attr}}: type 1 is a folder, 0 a file.
                        // Index 0 is the name shown, index 1 is what paths are built from and
                        // navigateTo() receives.
                        ItemPainter.addControl(doc,
                                57,
                                itemWidth,
                                itemHeight,
                                new Object[]{
                                name, name,
                                new byte[]{
                                isFile ? (byte) 0 : (byte) 1,
                                isFile ? (byte) 0 : (byte) 1}});
                    }
                } else {
                    // folders first, then files
                    for (int j = 0; j < 2; j++) {
                        for (int i = 0;
                             files != null && i < files.length;
                             i++) {
                            name = files[i];

                            boolean isFile = !name.endsWith("/");

                            // Pass j == 0 keeps only folders and pass j == 1 only files, so
                            // folders are listed ahead of files, each in list order.
                            if (isFile && j == 0 || !isFile && j == 1) {
                                continue;
                            }

                            int slash = name.indexOf('/', 0);

                            if (slash >= 0 && slash < name.length() - 1) {
                                continue;
                            }

                            if (!isFile) {
                                name = name.substring(0, name.length() -
                                        1);
                            }

                            ItemPainter.addControl(doc,
                                    57,
                                    itemWidth,
                                    itemHeight,
                                    new Object[]{
                                    name, name,
                                    new byte[]{
                                    isFile ? (byte) 0 : (byte) 1,
                                    isFile ? (byte) 0 : (byte) 1}});
                        }
                    }

                }

                // Finishes the tree and commits it; this has to happen before the view can show
                // the rows.
                doc.finishTree();
                doc.closeAuto();
                doc.commit(true, -1);

                // Sets the soft keys again for the new path, since at the root the left key is
                // hidden.
                setCommands(leftCommand, rightCommand);

            } catch (Exception e) {
                // Any failure while building closes the page and stores the current path.
                rememberPath();

                // A security error is recognised only by its text, and it gives the same
                // permission alert as the missing-permission case.
                if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
                    this.view.showAlert(StringTable.getString(84) +
                                                   StringTable
                                                   .getString(501));
                } else {
                    this.view.showFailure();
                }
            }
        } finally {
            // Runs on every exit, including early returns, so the view always repaints after a
            // load attempt.
            doc.changeCount++;
            this.pageView.repaint();

            try {
                // A folder handle is closed only if it was opened and is still open; close errors
                // are ignored.
                if (folder != null) {
                    if (!folder.isClosed()) {
                        folder.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * onCommand
     *
     * @param command Command
     */
    public final void onCommand(ActionCommand command) {
        // A null command is ignored.
        if (command == null) {
            return;
        }

        if (command == leftCommand) {
            // Left soft key opens the page menu.
            this.pageView.menuBox.open(this.pageView);
            this.pageView.repaint();
        } else if (command == rightCommand) {
            // Right soft key first closes an open menu; otherwise at the root it leaves the
            // browser, and below the root it goes up one folder.
            if ((this.pageView.menuBox != null) &&
                    (this.pageView.menuBox.active == 1)) {
                this.pageView.menuBox.close();
                this.pageView.repaint();
            } else if (isRoot()) {
                rememberPath();
                this.view.refresh();
            } else {
                navigateTo(null);
            }
        } else if (command == doneCommand) {
            // Done leaves the rename or attribute page: it restores the browser keys and steps
            // back in the view history.
            setCommands(leftCommand, rightCommand);
            this.pageView.goBack((byte) -1);
        } else if (command == renameCommand) {
            final Document doc = this.pageView.getDocument();
            final String[][] fields = doc.nodeCache.readValues();

            // Only acts on the rename form built by handleAction(24). fields[0] must be the "n" text
            // field and fields[1] the hidden "h" field; the values in fields[1] hold the new name and
            // the full path.
            if (doc.url.equals("ext:fls-rename")) {
                // Names and values come back as a two-row table: row 0 holds the field names, row
                // 1 the values in the same order.
                if ((fields != null) && (fields[0][0] != null) &&
                    (fields[0][0].equals("n")) &&
                    (fields[0][1] != null) && (fields[0][1].equals("h")) &&
                    (fields[1][0] != null) && (fields[1][1] != null)) {

                    // The value of "n" is the edited name and the value of "h" is the full path of
                    // the entry being renamed.
                    final String newName = fields[1][0];
                    final String path = fields[1][1];

                    TaskThread task = null;

                    // Stored in a field because the rename runs on a task thread; applyRename
                    // takes element 0 as the name and element 1 as the path.
                    this.pendingRename =
                            new String[]{
                            newName,
                            path};

                    task = new TaskThread(6, this);

                    task.start();
                }
            }
        } else {
            // Any other command goes to the page view as is.
            if (command != null && pageView != null)
                pageView.dispatch(command);

        }
    }

    /**
     * rememberPath
     */
    public final void rememberPath() {
        // Stores the current folder for the next browser and closes this page.
        rootPath = this.currentPath;
        this.pageView
                .close();
    }

    private boolean hasSelection() {
        Document doc = this.pageView.getDocument();
        // True only when the document has a focused node and a child index set.
        return (doc.focusNode != null) &&
                (doc.focusIndex != -1);
    }

    private String selectedFullPath() {
        // The stored part is appended to the folder, e.g. "/E:/Images/" + "a.png" gives
        // "/E:/Images/a.png".
        return new StringBuffer().append(this.currentPath)
                .append(((Object[]) lookupEntry(selectedRecord()))[1]).toString();
    }

    private String selectedName() {
        // Returns element 0, the name shown in the row.
        Object[] entry = (Object[]) lookupEntry(selectedRecord());
        return (String) entry[0];
    }

    /**
     * Handles every menu key, soft-key action and forwarded key; the case numbers match the keys
     * given to menu.addItem.
     */
    public final void handleAction(byte menuKey) {
        switch (menuKey) {
            case 1:
                // Behaves like pressing key 8, so the focused row is opened.
                onKeyEvent(8,
                           new int[1]);
                break;

            case 3: {
                // Without a copied entry, paste only shows an alert.
                if (!hasPendingCopy()) {
                    this.view.showAlert(StringTable.getString(491));
                    return;
                }

                // Paste runs on task 5 and onPasteDone reports the result.
                TaskThread task = new TaskThread(5, this);
                task.start();
            }
                break;
            case 21: {
                if (!hasSelection()) {
                    return;
                }

                // Refused when nothing is focused or the focused row has attr flag 2, as the "..."
                // row does.
                if (!canModifySelected()) {
                    return;
                }

                // When showConfirm returns true the action stops here; task 7 starts only when it
                // returns false.
                if (this.pageView.showConfirm((byte) -121, menuKey, null)) {
                    return;
                }

                TaskThread task = new TaskThread(7, this);
                task.start();
            }
            break;

            case 23:
                // Rows with attr flag 1 cannot be copied, and the root shortcut rows are built
                // with attr 1; otherwise the path and name are kept until paste.
                if (!StorageState.hasFlag(selectedAttribute(), 1)) {
                    this.sourcePath = selectedFullPath();
                    this.sourceName = selectedName();
                    this.view.showAlert(StringTable.getString(490));
                } else {
                    this.view.showFailure();
                }

                break;

            case 24: {
                if (!hasSelection()) {
                    return;
                }

                if (!canModifySelected()) {
                    return;
                }

                // Builds a separate form document; the rename soft key submits it through
                // onCommand.
                Document doc = Document.createDocument();
                doc.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
                try {

                    // The "-rename" URL is how onCommand recognises this form when the rename key
                    // is pressed.
                    doc.setUrl(new StringBuffer().append("ext:fls")
                            .append("-rename").toString());
                    doc.setStatus(1);

                    doc.openAuto();
                    doc.appendStartNode();

                    doc.setText(StringTable.getString(481));

                    doc.appendChars(this.selectedFullPath()
                            .toCharArray());
                    doc.appendEndMark();

                    // The text area is named "n" and starts with the current name; the hidden "h"
                    // field below carries the full path to rename.
                    doc.addTextArea(0,
                                              "n",
                                              null,
                                              this.selectedName(), null,
                                              AppContext.defaultFont, 4,
                                              512, -1, 2, 1, false);
                    doc.addHiddenInput(StorageState.toBytes("h"), null,
                                              StorageState.toBytes(this
                            .selectedFullPath()), 0);

                    doc.commit(true, -1);
                    doc.closeCurrentNode();

                    doc.closeAuto();

                    this.pageView.setDocument(doc);

                    // The form shows rename on the left and done on the right in place of the
                    // browser keys.
                    this.pageView.setSoftKeys(this.renameCommand, this.doneCommand);
                } catch (Exception e) {
                } finally {
                    this.pageView.repaint();
                }

                break;
            }
            case 25: {
                if (!hasSelection()) {
                    return;
                }

                if (!canModifySelected()) {
                    return;
                }

                // Builds a read-only page with name, folder, size, modified time and the read,
                // write and hidden flags.
                Document doc = Document.createDocument();
                doc.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
                doc.setStatus(1);

                FileHandle file = null;

                try {
                    doc.setUrl(new StringBuffer().append("ext:fls")
                            .append("-attribute").toString());
                    doc.openAuto();
                    doc.appendStartNode();

                    doc.setText(StringTable.getString(483));
                    doc.applyStyle("background-color:#1874CD;");
                    doc.appendStartNode();
                    doc.appendChars(StorageState.concat(StringTable.getString(24),
                            ":").toCharArray());
                    doc.closeCurrentNode();
                    doc.appendChars(this.selectedName()
                            .toCharArray());
                    doc.appendEndMark();

                    doc.applyStyle("background-color:#1874CD;");
                    doc.appendStartNode();
                    doc.appendChars(StorageState.concat(StringTable.getString(484),
                            ":").toCharArray());
                    doc.closeCurrentNode();

                    doc.appendChars(this.currentPath.toCharArray());
                    doc.appendEndMark();

                    // The handle is opened only after the name and folder lines, so an open
                    // failure still shows the failure alert from the catch.
                    file = FileHandle.open(this.selectedFullPath(), 3);

                    doc.applyStyle("background-color:#63B8FF;");
                    doc.appendStartNode();
                    doc.appendChars(StorageState.concat(StringTable.getString(485),
                            ":").toCharArray());
                    doc.closeCurrentNode();
                    // Folders show directorySize and files show length, both formatted by
                    // formatSize.
                    doc.appendChars(StorageState.formatSize((file.isDirectory() ?
                                                         file.directorySize()
                                                         : file.
                                                         length()))
                            .toCharArray());

                    doc.applyStyle("width:100%");
                    doc.appendFlush();
                    doc.appendChars(StorageState.concat(StringTable.getString(486),
                            ":").toCharArray());
                    doc.appendChars(StorageState.formatDate(-1,
                            file.lastModified())
                            .toCharArray());

                    doc.applyStyle("width:100%");
                    doc.appendFlush();
                    doc.appendChars(StorageState.concat(StringTable.getString(487),
                            ":").toCharArray());
                    // The yes/no text for each flag reuses string-table entries 145 and 146.
                    doc.appendChars((file.canRead() ? StringTable.getString(
                            145)
                                                         :
                                                         StringTable
                            .getString(146)).
                                   toCharArray());
                    doc.appendEndMark();

                    doc.appendChars(StorageState.concat(StringTable.getString(488),
                            ":").toCharArray());
                    doc.appendChars((file.canWrite() ? StringTable.getString(
                            145)
                                                         :
                                                         StringTable
                            .getString(146)).
                                   toCharArray());
                    doc.appendEndMark();

                    doc.appendChars(StorageState.concat(StringTable.getString(489),
                            ":").toCharArray());
                    doc.appendChars((file.isHidden() ? StringTable.getString(
                            145)
                                                         :
                                                         StringTable
                            .getString(146)).
                                   toCharArray());
                    doc.appendEndMark();

                    doc.closeCurrentNode();
                    doc.closeAuto();

                    this.pageView.setDocument(doc);

                    // Only done is offered, and it returns to the listing.
                    this.pageView.setSoftKeys(null, this.doneCommand);
                } catch (Exception e) {
                    // Any failure while reading the file shows the failure alert; the finally
                    // block still closes the handle and repaints.
                    this.view.showFailure();
                } finally {
                    try {
                        if (file != null) {
                            if (!file.isClosed()) {
                                file.close();
                            }
                        }
                    } catch (Exception e) {
                    }
                    this.pageView.repaint();
                }

                break;
            }
            case 100: {
                // In mode 1 the current folder becomes the owner's value and is saved as the
                // default for its scope.
                if (this.mode == 1) {
                    this.pageView.owner.setValue(this.currentPath);
                    this.rememberPath();

                    if (this.scope == 0) {
                        FileTaskPage.downloadFolder = this.currentPath;
                    } else if (this.scope == 1) {
                        FileTaskPage.savedPageFolder = this.currentPath;
                    }
                }

                // Runs in every mode, so choosing this item outside mode 1 only refreshes the
                // view.
                this.view.refresh();
                break;
            }
            case 101:
                rememberPath();
                this.view.refresh();
                break;

            case 102: {
                if (!hasSelection()) {
                    return;
                }

                if (!canModifySelected()) {
                    return;
                }

                int attr = selectedAttribute();
                // Refused when nothing is selected or the row has attr flag 1, which shortcut rows
                // carry.
                if (attr == -1 || StorageState.hasFlag(attr, 1)) {
                    return;
                }

                if (this.mode == 2) {
                    if (this.view != null) {
                        Document ownerPage = this.pageView.owner.getDocument();

                        // The owner's document gives the allowed extensions as text and a size
                        // limit, where -1 means no limit.
                        String extensions = ownerPage.getFieldText();
                        int size = ownerPage.getFieldValue();
                        String path = this.selectedFullPath();
                        // fileSize gives -1 when the file can't be opened, so such a file passes
                        // the size check; e.g. a limit of 102400 against 204800 bytes shows the
                        // limit message.
                        if (size != -1 && size < fileSize(path)) {
                            this.pageView
                                    .showMessages(new String[]{StorageState
                                        .concat(StringTable.getString(155),
                                        StorageState.formatSize(size))});
                        } else if (StorageState.notEmpty(extensions) &&
                                   (StorageState.indexOfToken(extensions,
                                FileHandle.getExtension(path)
                                .substring(1), 0) == -1)) {
                            // Shown when the extension, without its first character, is not among
                            // the allowed tokens.
                            this.pageView
                                    .showMessages(new String[]{StringTable.getString(156)});
                        }

                        else {
                            // write the chosen path back into the owner's field
                            ownerPage.setFocusChars(path.toCharArray());

                            // The folder of the accepted file becomes the next download folder.
                            FileTaskPage.downloadFolder = this.currentPath;
                            this.rememberPath();
                        }
                    } else {
                        this.rememberPath();
                    }
                }

                this.view.refresh();
            }
            break;

            case 103: {
                if (this.view != null) {
                    // Clears the owner's input and closes the browser.
                    this.view.currentInput().setValue("");
                }

                this.rememberPath();
            }
                break;

            case 104:
                onSelect();
                break;

        }
    }

    public final void onPasteDone() {
        // navigateTo("") reloads the current folder in both cases, so the pasted file shows up or
        // the list refreshes before the alert.
        if (copyFile()) {
            this.navigateTo("");
            this.view.showAlert(StringTable.getString(493));
        } else {
            this.navigateTo("");
            this.view.showFailure();
        }

    }

    /**
     * hasPendingCopy
     *
     * @return boolean
     */
    public final boolean hasPendingCopy() {
        // A copy is pending only when a non-empty name was stored by action 23.
        return (sourceName != null) && (sourceName.length() > 0);
    }

    /**
     * Streams a file or an in-memory photo into os, reporting progress through loader and stopping
     * when loader is no longer active.
     */
    public static final void exportFile(String filePath,
                                        OutputStream os,
                                        RenderHandler loader,
                                        Document page,
                                        int fileIndex,
                                        int fileCount, boolean isPhoto) {

        FileHandle file = null;
        ByteArrayInputStream bais = null;
        InputStream is = null;

        try {
            // Copies in 10 KB blocks and stops early once loader is inactive; the progress text is
            // rebuilt at most once a second.
            final byte[] buffer = new byte[10240];
            int read = 0;
            int totalRead = 0;
            long lastTime = 0;
            final StringBuffer status = new StringBuffer(StringTable.getString(95));

            long total = -1;
            byte[] photoData = null;
            if (isPhoto) { //长拍
                if (page != null && page.photos != null) {

                    int start = "photo://UC_Photo_".length();
                    int end = filePath.indexOf(".png");
                    String id = filePath.substring(start, end);
                    int key = Integer.parseInt(id);

                    // When page or its photo list is missing, photoData stays null and nothing is
                    // written.
                    photoData = (byte[]) page.photos.elementAt(key);
                }
                if (photoData != null) {
                    bais = new ByteArrayInputStream(photoData);
                    is = new DataInputStream(bais);
                }
            }

            else {
                file = FileHandle.open(filePath, 3);

                // Folders and missing files give no stream, so nothing is written.
                if (!file.isDirectory() && file.exists()) {
                    is = file.openInputStream();
                }
            }

            if (is != null) {

                // total is the size shown after the slash; photo data gives its array length, a
                // file its length().
                total = isPhoto ? photoData.length : file.length();

                // The loop ends when read returns -1.
                while ((read = is.read(buffer)) != -1) {
                    // Checked before each write, so no more data is written once the loader stops.
                    if (!loader.isActive()) {
                        break;
                    }

                    os.write(buffer, 0, read);
                    totalRead += read;

                    long now = System.currentTimeMillis();

                    // lastTime starts at 0, so the first block always updates the message, and
                    // later ones at most once a second.
                    if (now - lastTime > 1000) {
                        // Cuts the buffer back to the fixed prefix before appending new counts.
                        status.setLength(StringTable.getString(95)
                                         .length());

                        // With several files a counter is added, e.g. index 0 of 3 gives " [1/3]
                        // ".
                        if (fileCount > 1) {
                            status.append(" [").append(fileIndex + 1)
                                    .append('/').append(fileCount)
                                    .append("] ");
                        }

                        // Shows bytes read so far against the full size, both formatted by
                        // formatSize.
                        status.append(StorageState.formatSize(totalRead))
                                .append('/')
                                .append(StorageState.formatSize(total));

                        String message = status.toString();

                        if (loader.isActive()) {
                            loader.setMessage(message);
                        }

                        lastTime = now;
                    }
                }

                // Runs only after a stream was copied.
                Platform.collectGarbage();
            }
        } catch (Throwable t) {
        } finally {

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception exception) {
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
            if (file != null) {
                if (!file.isClosed()) {
                    file.close();
                }
            }
        }
    }

    private final boolean copyFile() {
        // Refused without a pending copy, or at the root, which is not a real folder.
        if ((sourceName == null) || (sourceName.length() == 0) ||
            isRoot()) {
            return false;
        }

        FileHandle source = null;
        FileHandle target = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            // The copy keeps the source name inside the current folder, e.g. "/E:/Docs/" +
            // "a.txt".
            final String targetPath =
                    new StringBuffer().append(currentPath)
                    .append(sourceName).toString();
            target = FileHandle.open(targetPath, 3);
            source = FileHandle.open(sourcePath, 3);

            // The target is created when missing, before an output stream is opened on it.
            if (!target.exists()) {
                target.create();
            }

            is = source.openInputStream();
            os = target.openOutputStream();

            // Copies in 1 KB blocks until read returns 0 or less.
            byte[] buffer = new byte[1024];
            int n = 0;

            while ((n = is.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, n);
            }

            // Closed here so that a close error returns false; the finally block closes them again
            // and ignores errors.
            is.close();
            os.close();

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }

            try {
                if (source != null) {
                    if (!source.isClosed()) {
                        source.close();
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (target != null) {
                    if (!target.isClosed()) {
                        target.close();
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    public final void applyRename() {
        // pendingRename is set in onCommand before task 6 starts, so this expects that order.
        String[] rename = (String[]) pendingRename;

        // Both outcomes reload the current folder with navigateTo("") before showing the result.
        if (renameFile(rename[1],
                          rename[0])) {

            this.navigateTo("");
            this.view.showSuccess();
        } else {
            this.navigateTo("");
            this.view.showFailure();
        }
    }

    public static boolean renameFile(final String filePath,
                                        String newName) {
        boolean renamed = false;
        FileHandle file = null;

        try {
            // Empty or null arguments are refused before any file is opened.
            if (!StorageState.notEmpty(filePath) ||
                !StorageState.notEmpty(newName)) {
                return false;
            }

            // Names longer than 200 characters are cut to the first 200.
            if (newName.length() > 200) {
                newName = newName.substring(0, 200);
            }

            // Any exception from open or rename leaves renamed false.
            file = FileHandle.open(filePath, 3);
            file.rename(newName);
            renamed = true;
        } catch (Exception e) {
        } finally {
            try {
                if (file != null) {
                    if (!file.isClosed()) {
                        file.close();
                    }
                }
            } catch (Exception e) {
            }
        }

        return renamed;
    }

    public final void onDeleteRequested() {
        if (deleteFile(this.selectedFullPath())) {
            this.navigateTo("");
            this.view.showSuccess();
        } else {
            this.navigateTo("");
            this.view.showFailure();
        }
    }

    public static boolean deleteFile(final String filePath) {
        // Starts as true and turns false only when open or delete throws.
        boolean deleted = true;
        FileHandle file = null;

        try {
            // A null handle makes the delete call throw, which reports failure.
            file = FileHandle.open(filePath, 3);
            file.delete();
        } catch (Exception e) {
            deleted = false;
        } finally {
            try {
                if (file != null) {
                    if (!file.isClosed()) {
                        file.close();
                    }
                }
            } catch (Exception e) {
            }
        }

        return deleted;
    }

    public final void onKeyEvent(int key, int[] state) {

        // An open menu takes every key first, then an open dialog; only otherwise does the browser
        // handle the key.
        if ((this.pageView.menuBox != null) &&
            (this.pageView.menuBox.active == 1)) {
            this.pageView.menuBox.handleKey(key);
        }

        else if ((this.pageView.dialogBox != null) &&
                 (this.pageView.dialogBox.active == 1)) {
            this.pageView.dialogBox.handleKey(key);
        } else {
            // -6 and -7 are the left and right soft keys and run the actions the page view has
            // bound to them.
            switch (key) {
                case -6:
                    handleAction(pageView.leftSoftAction());
                    break;

                case -7:
                    handleAction(pageView.rightSoftAction());
                    break;

                case -8:
                    // Runs the delete action and then refreshes the view.
                    handleAction((byte) 21);
                    this.view.refresh();
                    break;

                case 8:
                case 53:
                    // Keys 8 and 53 open the focused row; when onSelect returns false the key goes
                    // on to the page view.
                    if (onSelect()) {
                        break;
                    }
                    // not handled: fall through to the page

                default:
                    this.pageView.handleKey(key, state);
            }
        }
    }

    public final boolean canModifySelected() {
        int attr = selectedAttribute();
        if (attr == -1) {
            return false;
        }

        // A row can be changed only when something is focused and its attr lacks flag 2.
        return (!StorageState.hasFlag(
                attr,
                2));
    }

    private final int selectedAttribute() {
        // -1 stands for no focused row.
        byte[] rec = selectedRecord();
        if (rec == null) {
            return -1;
        }

        Object[] entry = (Object[]) lookupEntry(rec);
        byte[] info = (byte[]) entry[2];

        // Element 1 of the info array is the attribute byte given to addControl.
        return info[1];

    }

    private byte[] selectedRecord() {
        Document doc = this.pageView.getDocument();

        LayoutNode node = doc.focusNode;
        int child = doc.focusIndex;

        // Rejects a missing node, an index out of range, or a child that is not visible.
        if ((node == null) ||
                (child < 0) ||
                (child >= node.childCount) ||
                !doc.isNodeVisible(node, child)) {
            return null;
        }

        byte[] rec = null;

        if ((node != null) && (child != -1)) {
            // A child is either a raw record or a node whose data holds the record.
            if (node.children[child] instanceof byte[]) {
                rec = (byte[]) node.children[child];
            } else {
                rec = ((LayoutNode) node.children[child]).data;
            }
        }

        return rec;
    }

    private Object lookupEntry(byte[] rec) {
        Document doc = this.pageView.getDocument();

        // The value findFieldOffset returns for ItemPainter.slotAttr is used as the index into
        // doc.events, where the row arrays are expected.
        int offset =
                LayoutNode.findFieldOffset(rec,
                                                        ItemPainter.slotAttr,
                                                        0);

        Object[] entry = (Object[]) doc.events.elementAt(offset);

        return entry;
    }

    private boolean onSelect() {
        byte[] rec = selectedRecord();

        // With no focused row the key is still treated as handled, so it is not passed to the
        // page.
        if (rec == null) {
            return true;
        }

        // Only rows built with control type 57 by listDirectory are handled; any other record
        // returns false.
        switch (rec[0]) {
            case 57: {
                Object[] entry = (Object[]) lookupEntry(rec);

                byte[] info = (byte[]) entry[2];
                // Folder rows with attr flag 2 go up a level; other folders open by name.
                if (info[0] == 1) {
                    if (StorageState.hasFlag(info[1],
                            2)) {
                        this.
                                navigateTo(null);
                    } else {
                        this.navigateTo((String) entry[1]);
                    }
                } else if (info[0] == 0) {

                    // Selecting a file confirms the folder in mode 1 and the file in mode 2.
                    if (this.mode == 1) {
                        this.handleAction((byte) 100);
                    } else if (this.mode == 2) {
                        this.handleAction((byte) 102);
                    } else if (this.mode == 0) {
                        // In mode 0 the file is opened by a new FileTaskPage, but only where files
                        // can be opened or the scope is saved pages.
                        if (Platform.canOpenFiles() ||
                                (scope == 1)) {
                            FileTaskPage taskPage =
                                    new FileTaskPage(this.view);
                            taskPage.openContent(selectedFullPath(),
                                    this);
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    private void navigateTo(final String label) {
        StringBuffer url = new StringBuffer(30);

        // null means go up; at the root there is nothing above, so nothing is loaded.
        if (label == null) {
            if (this.isRoot()) {
                return;
            }

            url.append(parentPath(this.currentPath));
        } else {
            // "" reloads the current folder; other labels get a trailing '/', e.g. "/E:/" +
            // "Music" gives "/E:/Music/".
            url.append(this.currentPath).append(label);
            if (!"".equals(label) && !label.endsWith("/")) {
                url.append('/');
            }
        }

        // startLoad always gets a new document here.
        startLoad(null, url.toString());
    }

    /**
     * Finds the second '/' from the end and keeps everything up to it; e.g. "/a/b/" has '/' at 4
     * then at 2, giving "/a/", and "/E:/" gives "/".
     */
    private static String parentPath(String path) {
        String parent = path;
        int slashCount = 0;
        int n = path.length();

        for (int i = n - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                if (slashCount == 1) {
                    slashCount = i;
                    break;
                }

                slashCount++;
            }
        }

        if (slashCount >= 0) {
            parent = parent.substring(0, slashCount + 1);
        }

        return parent;
    }

    public static boolean paintItem(final GraphicsContext g,
                                    Document doc,
                                    final byte[] rec,
                                    Object data) {
        // Row position and size are packed in the record: bytes 1 and 5 each hold a 12-bit and a
        // 20-bit part.
        int x = LayoutNode.getHigh12(rec, 1);
        int y = LayoutNode.getLow20(rec, 1) + 2;
        int w = LayoutNode.getHigh12(rec, 5);
        int h = LayoutNode.getLow20(rec, 5);
        // Centres a 15-pixel icon in the row; e.g. h = 21 gives an offset of 3.
        int center = (h - 15) >> 1;
        int iconY = y + center;
        Image image = null;
        Object[] entry = (Object[]) data;
        String name = (String) entry[0];
        byte[] info = (byte[]) entry[2];

        // Folder rows with attr flag 2 (the "...") use icon 27, other folders 26 and files 28.
        if (info[0] == 1) {
            if (StorageState.hasFlag(info[1],
                                               2)) {
                image = AppResources.iconImage(27);
            } else {
                image = AppResources.iconImage(26);
            }
        } else if (info[0] == 0) {
            image = AppResources.iconImage(28);

        }

        if (image != null) {
            g.drawImage(image, x, iconY, 20);
        }

        // The text colour comes from the shared value table and the font from the document.
        g.setColor(AppResources.valueTable[250]);
        g.setFont(doc.font);

        // leave room for the icon
        x += 13 + 2;
        w -= 13 + 2;

        // The name is drawn in the rest of the row and shortened with "..." when too long.
        g.drawText(name, x, y, w, h, 1,
                               2,
                               "...", true, 0);

        return true;
    }

    /**
     * Builds the mode 1 and mode 2 menus; mode 0 builds its own menu in the constructor.
     */
    private final void buildMenu(int mode) {
        menu =
                new UiTimer(10,
                                     -121,
                                     this.view);

        if (mode == 1) {
            menu.addItem(StringTable.getString(375), (byte) 100, null);
            menu.addItem(StringTable.getString(314), (byte) 101, null);
        } else if (mode == 2) {
            menu.addItem(StringTable.getString(423), (byte) 102, null);
            menu.addItem(StringTable.getString(513), (byte) 103, null);
            menu.addItem(StringTable.getString(314), (byte) 101, null);
        }
    }

    /**
     * Builds up to five shortcut rows, each {name, path, {1, 1}}: folders whose attr 1 blocks
     * copying.
     */
    private static Vector buildRootEntries() {
        Vector entries = new Vector(5);

        String[] names = new String[5];
        String[] paths = new String[5];

        // On JSR-75 devices the shortcut folders and their names come from the standard
        // fileconn.dir system properties.
        if (Platform.isJsr75() || Platform.isJsr75Compatible()) {
            names[0] = StorageState.getProperty("fileconn.dir.graphics.name");
            paths[0] = StorageState.getProperty("fileconn.dir.graphics");

            names[1] = StorageState.getProperty("fileconn.dir.music.name");
            paths[1] = StorageState.getProperty("fileconn.dir.music");

            names[2] = StorageState.getProperty("fileconn.dir.tones.name");
            paths[2] = StorageState.getProperty("fileconn.dir.tones");

            names[3] = StorageState.getProperty("fileconn.dir.photos.name");
            paths[3] = StorageState.getProperty("fileconn.dir.photos");

            names[4] = StorageState.getProperty("fileconn.dir.videos.name");
            paths[4] = StorageState.getProperty("fileconn.dir.videos");

            String scheme = "file://";

            try {
                int[] defaultNames = new int[]{509, 510,
                                        511, 509, 512};

                for (int i = 0; i < names.length; i++) {
                    names[i] = lastSegment(names[i]);

                    // 根据下面的判断,会首选lastSegment方法的结果
                    if (null == names[i] ||
                        (null != names[i] &&
                         names[i].charAt(0) <= 0x100)) {
                        // Replaced by the string-table default when the name is missing or starts
                        // with a character at or below 0x100.
                        names[i] = StringTable.getString(
                                defaultNames[i]);
                    }
                }

                int schemeLength = scheme.length();
                for (int i = 0; i < paths.length; i++) {
                    if ((null != paths[i]) &&
                        (paths[i]).startsWith(scheme)) {
                        paths[i] =
                                paths[i].substring(schemeLength + 1);
                    }
                }
            } catch (Exception e) {
            }
        } else if (Platform.isNandDevice()) {
            // On these devices three fixed folders are used and the other two slots stay null.
            names[0] = StringTable.getString(509);
            paths[0] = "Nand/picture/";

            names[1] = StringTable.getString(510);
            paths[1] = "Nand/music/";

            names[2] = StringTable.getString(512);
            paths[2] = "Nand/video/";
        }

        // Slots with no path are skipped, so the list can hold fewer than five rows.
        for (int i = 0; i < names.length; i++) {
            if (paths[i] == null) {
                continue;
            }

            entries
                    .addElement(new Object[]{
                                names[i], paths[i],
                                new byte[]{1, 1}});
        }

        return entries;
    }

    /**
     * Drops one trailing '/' and returns the text after the last '/', e.g. "a/b/c/" gives "c";
     * null or one-character values are returned as they are.
     */
    private static String lastSegment(String val) {
        if ((val != null) && (val.length() > 1)) {
            String seg = val;

            try {
                if (seg.endsWith("/")) {
                    seg = seg.substring(0, seg.length() - 1);
                }

                int idx = seg.lastIndexOf('/');
                // When there is no '/', idx is -1 and the value is kept whole.
                if ((idx >= 0) && (idx < seg.length())) {
                    seg = seg.substring(idx + 1);
                }
            } catch (Exception e) {
            }

            return seg;
        } else {
            return val;
        }
    }

    /**
     * Returns -1 when the file cannot be opened.
     */
    private static long fileSize(String file) {
        FileHandle handle = null;
        try {
            // A null handle from open also ends in the catch, which gives -1.
            return (handle = FileHandle.open(file, 3))
                    .length();
        } catch (Exception exception) {
        } finally {
            try {
                if (handle != null) {
                    handle.close();
                }
            } catch (Exception ex) {
            }
        }

        return -1;
    }

    /**
     * Sets rootPath to "/", so a new browser starts at the root.
     */
    public static void cinitclone() {
        rootPath = "/";
    }

    /**
     * Clears the shared rootPath by setting it to null.
     */
    public static void clears() {
        rootPath = null;
    }
}

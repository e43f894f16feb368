package cn.uc.application.input;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.QuickLinkStore;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TaskThread;
import cn.uc.application.app.TreeNode;
import cn.uc.application.app.WebClient;
import cn.uc.application.data.NaviManager;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.platform.PlatformHandler;
import cn.uc.storage.StorageState;
import unnamed.Static;

/**
 * The browser's main canvas and controller (one instance): the windows (ItemPainters, each with one
 * Document), the chrome geometry and fonts, the caches, key and paint plumbing, and the start/save
 * entry points run by TaskThread 9, 10 and 13.
 */
public final class AppContext extends PlatformHandler implements CommandListener {

    static {
        Static.regClass(20);
        cinitclone();
    }

    private static AppContext instance;

    // ------------------------------------------------------------------ identity (reports, params)
    public static String sessionId;
    public static String fromCode;
    /** Build version of the client (MIDlet-Version); also the key of the "help page shown" check. */
    public static String version;
    public static String buildId;
    public static String platformCode;
    public static String channel;
    public static String product;
    public static String language;
    public static String brandType;
    public static String brandModel;
    public static String productVersion;
    public static String modelInfo;
    public static String deviceName;
    public static String subVersion;
    public static String releaseTag;
    /** Account strings, persisted by AppResources. */
    public static String userName;
    public static String userToken;
    public static String userEmail;
    public static String tmpSession;
    public static String tmpValue;

    // ------------------------------------------------------------------ geometry and fonts
    public static int screenWidth;
    public static int screenHeight;
    /** Width pages are laid out to. */
    public static int contentWidth;
    /** Top and height of the page area between the title bar and the bottom bar. */
    public static int contentTop;
    public static int screenAreaHeight;
    /** The smaller screen side (below 240 the small layouts are used). */
    public static int screenSize;
    /** Images wider than this are large images. */
    public static int largeImageWidth;
    public static int screenState;
    public static byte sidebarItemHeight;
    /** [0] top, [1] bottom of each bar. */
    public static int[] titleBarBounds;
    public static int[] tabBarBounds;
    public static int[] bottomBarBounds;
    public static int toolbarHeight;
    public static byte defaultFont;
    public static short defaultFontHeight;
    public static short loadingTextWidth;
    public static byte animationFrame;
    /** Draw the loading animation in a page that has nothing laid out yet. */
    public static byte loadingAnimation;
    public static int themeColor;
    public static int backgroundColor;
    public static boolean scalingEnabled;
    public static boolean navKeyMode;
    public static int layoutMode;

    // ------------------------------------------------------------------ counters, lists, caches
    public static int telCount;
    public static int smsCount;
    public static int trafficBytes;
    public static String[] defaultList;
    /** Visited pages: TreeNode key title, label url. */
    public static Vector historyList;
    /** Saved texts of the editor's paste list. */
    public static Vector entries;
    public static Vector backStack;
    /** Local pages and navi entries by "ext:lp:" + name. */
    public static Hashtable pageCache;
    private static Hashtable imageTable;
    private static Hashtable entryTable;
    /** Stands for a cached null in the tables above. */
    private static Object NONE;
    /** Option bits (addFlags / hasOption). */
    private static int options;

    // ------------------------------------------------------------------ instance state
    public lib.Display display;
    /** The windows (ItemPainter); [0] is the main window. */
    public Vector windows = new Vector();
    public int currentIndex;
    public ItemPainter homeWindow;
    /** Page Documents opened by showPage. */
    public Vector pages = new Vector();
    /** Sidebar tabs: Object[]{url, Image icon, Document, title, icon bytes}. */
    public Vector pendingUrls;
    public UiTimer sidebarIndex;
    public Hashtable sidebarIcons;
    public QuickLinkStore downloadAds;
    public int naviChanged;
    public int alertFlags;
    public ActionCommand okCommand;
    public ActionCommand backCommand;
    public ActionCommand optionCommand;
    public ActionCommand cancelSoftKey;
    public TreeNode parentButton = new TreeNode();
    public Image[] imageCache = new Image[20];
    /** What must be repainted; 62 = everything. */
    public int repaintFlags;
    public int pending;
    /** Counts key presses; the editor's caret loop restarts its idle count when it changes. */
    public int inputVersion;
    public int keyAction;
    public int refreshMode;
    public String statusText = "";
    public int statusState;
    public Displayable nextScreen;
    /** The client upgrade shown by ProgressCanvas mode 3; null while none is asked for. */
    public UpgradeTask upgradeTask;
    private NaviManager naviManager;
    private Hashtable naviCache;
    private TaskRunner imageRunner;

    private AppContext() {
        if (!Platform.usesCommands()) {
            setFullScreenMode(true);
        }
    }

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public NaviManager getNaviManager() {
        if (naviManager == null) {
            naviManager = new NaviManager(this);
        }
        return naviManager;
    }

    // ------------------------------------------------------------------ start, load, save

    /**
     * TaskThread 9, first start: restores the stored settings and navi table, builds the screen and
     * the main window, then ends the start-up screen (status 99), which shows this canvas.
     */
    public static void initInBackground() {
        WebClient client = WebClient.instance;
        ProgressCanvas progress = client == null ? null : client.progressView;
        try {
            Platform.ensureReady();
            AppResources.loadState();
            AppResources.resolveTheme(AppResources.themeIndex);
            AppResources.setThemeColor(AppResources.colorIndex);
            NaviManager.loadChannel();
            addProgress(progress, 10);
            AppContext ctx = getInstance();
            if (client != null) {
                ctx.display = client.display;
                version = nullToDefault(client.getAppProperty("MIDlet-Version"), version);
            }
            ctx.layoutScreen(ctx.getWidth(), ctx.getHeight());
            ctx.createCommands();
            NaviManager.initParams();
            NaviManager.seedSafeCache();
            addProgress(progress, 10);
            ctx.getNaviManager().load(true);
            addProgress(progress, 20);
            ctx.downloadAds = QuickLinkStore.getInstance();
            TextEditor.getInstance();
            ctx.imageRunner = new TaskRunner(ctx);
            ctx.imageRunner.start();
            ItemPainter main = new ItemPainter(ctx, (byte) 10);
            Document home = Document.create(2, 4);
            home.setBounds(0, contentTop, screenWidth, screenAreaHeight);
            main.setDocument(home);
            ctx.windows.addElement(main);
            ctx.currentIndex = 0;
            addProgress(progress, 20);
            WebClient.mainView = ctx;
            loadInBackground();
        } finally {
            if (progress != null) {
                progress.setStatus(99);
            }
        }
    }

    /**
     * TaskThread 13: fills the screen from the stored data (sidebar tabs and home page of the navi
     * cache) and repaints; also run when the MIDlet comes back from pause.
     */
    public static void loadInBackground() {
        AppContext ctx = getInstance();
        ctx.getNaviManager().loadFromStorage();
        ctx.repaintAll();
    }

    /** TaskThread 10, on exit: stores the settings, the channel record and the URL parameters. */
    public static void saveInBackground() {
        AppResources.persistState();
        NaviManager.saveChannel();
        NaviManager.saveParams();
    }

    private static void addProgress(ProgressCanvas progress, int step) {
        if (progress != null) {
            progress.addProgress(step);
        }
    }

    private static String nullToDefault(String s, String def) {
        return s == null ? def : s;
    }

    /** Bars and page area for a w x h canvas. */
    private void layoutScreen(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        screenSize = Math.min(w, h);
        largeImageWidth = w;
        contentWidth = w;
        defaultFontHeight = (short) StorageState.fontHeight(defaultFont);
        int bar = defaultFontHeight + 6;
        titleBarBounds[0] = 0;
        titleBarBounds[1] = bar;
        tabBarBounds[0] = bar;
        tabBarBounds[1] = bar;
        bottomBarBounds[0] = h - bar;
        bottomBarBounds[1] = h;
        toolbarHeight = bar;
        contentTop = titleBarBounds[1];
        screenAreaHeight = bottomBarBounds[0] - contentTop;
    }

    private void createCommands() {
        okCommand = new ActionCommand(StringTable.getString(145), (short) -1, Command.OK, 1);
        backCommand = new ActionCommand(StringTable.getString(8), (short) -1, Command.BACK, 1);
        optionCommand = new ActionCommand(StringTable.getString(3), (short) -1, Command.SCREEN, 1);
        cancelSoftKey = new ActionCommand(StringTable.getString(8), (short) -1, Command.CANCEL, 1);
    }

    // ------------------------------------------------------------------ windows

    public ItemPainter currentWindow() {
        if (currentIndex < 0 || currentIndex >= windows.size()) {
            return null;
        }
        return (ItemPainter) windows.elementAt(currentIndex);
    }

    public ItemPainter mainWindow() {
        return windows.size() == 0 ? null : (ItemPainter) windows.elementAt(0);
    }

    /** Adds the window on top and makes it current. */
    public void pushWindow(ItemPainter window) {
        windows.addElement(window);
        currentIndex = windows.size() - 1;
        repaintAll();
    }

    /** The window whose input field a chooser page (file browser) fills. */
    public ItemPainter currentInput() {
        throw new RuntimeException("not written yet");
    }

    public boolean isBusy() {
        ItemPainter w = currentWindow();
        return w != null && w.isBusy();
    }

    /** The open page Document whose url is "ext:lp:" + name, or null. */
    public Document findPage(String name) {
        String url = "ext:lp:" + name;
        for (int i = 0; i < pages.size(); i++) {
            Document d = (Document) pages.elementAt(i);
            if (url.equals(d.url)) {
                return d;
            }
        }
        return null;
    }

    public Document newPage(String name) {
        throw new RuntimeException("not written yet");
    }

    public void showPage(Document page, byte mode) {
        throw new RuntimeException("not written yet");
    }

    public void showPage(byte pageId) {
        throw new RuntimeException("not written yet");
    }

    public void openPage(byte pageId, Document doc, byte mode) {
        throw new RuntimeException("not written yet");
    }

    public void openStoredPage(int pageId) {
        throw new RuntimeException("not written yet");
    }

    public void openLocalFile(String path) {
        throw new RuntimeException("not written yet");
    }

    public void openUrl(String url) {
        throw new RuntimeException("not written yet");
    }

    public void openUrl(String url, byte connectType, int source, ItemPainter window) {
        throw new RuntimeException("not written yet");
    }

    public void startRequest(Object[] request, Object[] target) {
        throw new RuntimeException("not written yet");
    }

    public Object[] currentRequest() {
        throw new RuntimeException("not written yet");
    }

    public void loadDocument(Document doc) {
        throw new RuntimeException("not written yet");
    }

    public static void loadDocument(int mode, Document doc) {
        throw new RuntimeException("not written yet");
    }

    public void handlePendingRequest() {
        throw new RuntimeException("not written yet");
    }

    /** Shows this canvas again with everything repainted. */
    public void showMainScreen() {
        display.setCurrent(this);
        repaintAll();
    }

    /** Back from a native screen (editor, list, form) to this canvas. */
    public void goBack() {
        showMainScreen();
    }

    public void resume() {
        repaintAll();
    }

    public void refresh() {
        repaintAll();
    }

    public void setDownloadDone(boolean done) {
        throw new RuntimeException("not written yet");
    }

    // ------------------------------------------------------------------ sidebar and navi

    public void refreshSidebar() {
        repaintAll();
    }

    public void clearSidebar() {
        if (pendingUrls != null) {
            pendingUrls.removeAllElements();
        }
        sidebarIndex = null;
        repaintAll();
    }

    public void onNaviLoaded() {
        throw new RuntimeException("not written yet");
    }

    public void buildDefaultNavi(Document doc) {
        throw new RuntimeException("not written yet");
    }

    /** Passes a loading status to the start-up/progress screen while one is shown (99 ends it). */
    public void notifyEvent(int event) {
        WebClient client = WebClient.instance;
        ProgressCanvas progress = client == null ? null : client.progressView;
        if (progress != null) {
            progress.setStatus(event);
        }
    }

    /** Loads the stored navi table once, for pages built from cached entries. */
    public void prepareCache() {
        if (naviCache == null) {
            naviCache = new Hashtable();
            AppResources.loadTable(naviCache);
        }
    }

    public Hashtable cacheTable() {
        return naviCache;
    }

    // ------------------------------------------------------------------ messages

    /** Shows the text in the bottom bar until the next message. */
    public void showMessage(String text) {
        statusText = text == null ? "" : text;
        repaintFlags |= 16;
        processRepaint();
    }

    /** Shows the text in an alert; the alert returns to this canvas. */
    public void showAlert(String text) {
        lib.Alert alert = new lib.Alert(null, text, null, lib.AlertType.INFO);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void showTip(String text) {
        throw new RuntimeException("not written yet");
    }

    public void showHint(String text) {
        throw new RuntimeException("not written yet");
    }

    public void showHintDialog() {
        throw new RuntimeException("not written yet");
    }

    public void showError() {
        throw new RuntimeException("not written yet");
    }

    public void showFailure() {
        throw new RuntimeException("not written yet");
    }

    public void showSuccess() {
        throw new RuntimeException("not written yet");
    }

    public void showSaveError() {
        throw new RuntimeException("not written yet");
    }

    public void openDialog(byte mode, byte id, Object data) {
        throw new RuntimeException("not written yet");
    }

    public void sendText(String text, Displayable next) {
        throw new RuntimeException("not written yet");
    }

    public void onUpgradeFinished() {
        throw new RuntimeException("not written yet");
    }

    public void preload() {
        throw new RuntimeException("not written yet");
    }

    public void performKeyAction() {
        throw new RuntimeException("not written yet");
    }

    public static boolean isIsolatable(String name) {
        throw new RuntimeException("not written yet");
    }

    public String getUserAgent() {
        throw new RuntimeException("not written yet");
    }

    public String getAcceptHeader() {
        throw new RuntimeException("not written yet");
    }

    // ------------------------------------------------------------------ commands

    public void handleCommand(byte id) {
        throw new RuntimeException("not written yet");
    }

    /**
     * A menu item chosen in a UiTimer of the given mode: -119 the editor's soft-key menu, -121 and
     * -122 the menu of the current window's page (file browser, downloads).
     */
    public void handleMenuCommand(int mode, byte id, Object data) {
        if (mode == -119) {
            TextEditor.getInstance().handleAction(id);
        } else if (mode == -121 || mode == -122) {
            ItemPainter w = currentWindow();
            if (w != null && w.view != null) {
                w.view.handleAction(id);
            }
        } else {
            throw new RuntimeException("not written yet");
        }
        processRepaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            goBack();
            return;
        }
        throw new RuntimeException("not written yet");
    }

    // ------------------------------------------------------------------ keys and pointer

    /**
     * The browser's key code of a device key: '0'-'9', '*', '#' as they are; soft keys -6 (left)
     * and -7 (right); clear -8; arrows and select as the Canvas game actions (UP 1, LEFT 2,
     * RIGHT 5, DOWN 6, FIRE 8); anything else unchanged.
     */
    public int mapKey(int keyCode, boolean repeated) {
        if (isNumericKey(keyCode)) {
            return keyCode;
        }
        switch (keyCode) {
        case -6:
        case -21:
        case 21:
        case 57345:
            return -6;
        case -7:
        case -22:
        case 22:
        case 57346:
            return -7;
        case -8:
        case 8:
        case 127:
            return -8;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action != 0 ? action : keyCode;
    }

    /** A device key press: to the editor while it is open, else (mapped) to the window. */
    public void handleKey(int keyCode) {
        inputVersion++;
        TextEditor editor = TextEditor.getInstance();
        if (editor.isActive()) {
            editor.handleKey(keyCode, 1);
            processRepaint();
            return;
        }
        dispatchKey(mapKey(keyCode, false));
    }

    protected void keyRepeated(int keyCode) {
        inputVersion++;
        TextEditor editor = TextEditor.getInstance();
        if (editor.isActive()) {
            editor.handleKey(keyCode, 2);
            processRepaint();
        }
    }

    /**
     * A mapped key to the window overlay, the open menu of the current window, or the window.
     */
    public void dispatchKey(int code) {
        UiView overlay = UiView.getInstance();
        ItemPainter w = currentWindow();
        if (overlay.active) {
            overlay.handleKey(code, 0);
            return;
        }
        if (w == null) {
            return;
        }
        UiTimer menu = w.menuBox;
        if (menu != null && menu.active == 1) {
            menu.handleKey(code);
        } else {
            w.handleKey(code, 0, null);
        }
        processRepaint();
    }

    protected void pointerPressed(int x, int y) {
        dispatchPointer(x, y, 0);
    }

    protected void pointerDragged(int x, int y) {
        dispatchPointer(x, y, 1);
    }

    protected void pointerReleased(int x, int y) {
        dispatchPointer(x, y, 2);
    }

    /** A pointer event (0 down, 1 drag, 2 up) to the overlay, the open menu or the window. */
    private void dispatchPointer(int x, int y, int type) {
        UiView overlay = UiView.getInstance();
        if (overlay.active) {
            overlay.handlePointer(x, y, (byte) type);
            return;
        }
        ItemPainter w = currentWindow();
        if (w == null) {
            return;
        }
        UiTimer menu = w.menuBox;
        if (menu != null && menu.active == 1) {
            menu.handlePointer(x, y, type);
        } else {
            w.handlePointer(x, y, type, w.getDocument());
        }
        processRepaint();
    }

    // ------------------------------------------------------------------ paint

    public void repaintAll() {
        repaintFlags = 62;
        processRepaint();
    }

    /** Repaints when anything is marked in repaintFlags. */
    public void processRepaint() {
        if (repaintFlags != 0) {
            repaint();
        }
    }

    protected void sizeChanged(int w, int h) {
        if (display != null) {
            layoutScreen(w, h);
            repaintAll();
        }
    }

    protected void showNotify() {
        repaintFlags = 62;
    }

    /**
     * Title bar (page title), page area (the current window's Document), bottom bar (soft keys and
     * status text), then the open menu and the editor on top.
     */
    public void paint(GraphicsContext g) {
        repaintFlags = 0;
        int w = getWidth();
        int h = getHeight();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);
        ItemPainter window = currentWindow();
        Document doc = window == null ? null : window.getDocument();
        g.setFont(defaultFont);
        g.setColor(themeColor);
        g.fillRect(0, titleBarBounds[0], w, titleBarBounds[1] - titleBarBounds[0]);
        g.setColor(0xFFFFFF);
        g.drawText(doc == null ? null : doc.getTitle(), 2, titleBarBounds[0], w - 4,
                titleBarBounds[1] - titleBarBounds[0], 1, 2, "...", true, 0);
        if (doc != null) {
            Vector regions = new Vector();
            regions.addElement(new int[] { 0, contentTop, w, screenAreaHeight });
            g.save();
            doc.paint(g, regions);
            doc.paintCurrent(g);
            g.restore();
        }
        paintBottomBar(g, window, w);
        if (window != null && window.menuBox != null && window.menuBox.active == 1) {
            if (AppResources.touchMode == 1) {
                window.menuBox.paint(g);
            } else {
                window.menuBox.paintColumns(g);
            }
        }
        // While editing, the field is drawn where it is visible and the input-mode label (and the
        // multi-tap letters) in the title bar.
        TextEditor editor = TextEditor.getInstance();
        if (editor.isActive()) {
            if (editor.isVisible()) {
                editor.paint(g);
            }
            editor.paintKeyPopup(g, titleBarBounds[1] - titleBarBounds[0]);
        }
    }

    private void paintBottomBar(GraphicsContext g, ItemPainter window, int w) {
        int top = bottomBarBounds[0];
        int bh = bottomBarBounds[1] - top;
        g.setColor(themeColor);
        g.fillRect(0, top, w, bh);
        g.setColor(0xFFFFFF);
        ActionCommand left = window == null ? null : window.getLeftSoftKey();
        ActionCommand right = window == null ? null : window.getRightSoftKey();
        int third = w / 3;
        if (left != null) {
            g.drawText(left.getLabel(), 2, top, third, bh, 1, 2, "...", true, 0);
        }
        if (right != null) {
            g.drawText(right.getLabel(), w - third - 2, top, third, bh, 3, 2, "...", true, 0);
        }
        if (statusText.length() > 0) {
            g.drawText(statusText, third, top, w - 2 * third, bh, 2, 2, "...", true, 0);
        }
    }

    // ------------------------------------------------------------------ options

    public void addFlags(int flags) {
        options |= flags;
    }

    public static boolean hasOption(int flag) {
        return (options & flag) != 0;
    }

    // ------------------------------------------------------------------ caches

    public static Object getCached(String key) {
        return get(pageCache, key);
    }

    /** Caches the value; a null value is remembered as null. */
    public static void putCached(String key, Object value) {
        pageCache.put(key, value == null ? NONE : value);
    }

    public static Image getCachedImage(String key) {
        return (Image) get(imageTable, key);
    }

    public static void putCachedImage(String key, Image image) {
        imageTable.put(key, image == null ? NONE : image);
    }

    public static Object getEntry(Object key) {
        return key == null ? null : get(entryTable, key);
    }

    public static void putEntry(Object key, Object entry) {
        if (key != null) {
            entryTable.put(key, entry == null ? NONE : entry);
        }
    }

    public static Object createEntry(Document doc, int height, int[] victims) {
        throw new RuntimeException("not written yet");
    }

    public static void resetStore(int index, Object data) {
        throw new RuntimeException("not written yet");
    }

    private static Object get(Hashtable table, Object key) {
        Object v = table.get(key);
        return v == NONE ? null : v;
    }

    /** The image of a page node, loaded in the background when not cached. */
    public Image loadImage(Document doc, LayoutNode node, int index, int offset, int[] size, Long key,
            int mode, boolean[] state) {
        throw new RuntimeException("not written yet");
    }

    /** Download and install of a new client version (ProgressCanvas mode 3). */
    public static final class UpgradeTask {
        public void prepare() {
            throw new RuntimeException("not written yet");
        }

        public void start(boolean first, boolean second) {
            throw new RuntimeException("not written yet");
        }
    }

    // ------------------------------------------------------------------ registry

    public static void cinitclone() {
        instance = null;
        sessionId = "";
        fromCode = "";
        version = "";
        buildId = "";
        platformCode = "";
        channel = "";
        product = "";
        language = System.getProperty("microedition.locale");
        brandType = "";
        brandModel = "";
        productVersion = "";
        modelInfo = System.getProperty("microedition.platform");
        deviceName = "";
        subVersion = "";
        releaseTag = "";
        userName = "";
        userToken = "";
        userEmail = "";
        tmpSession = "";
        tmpValue = "";
        screenWidth = 0;
        screenHeight = 0;
        contentWidth = 0;
        contentTop = 0;
        screenAreaHeight = 0;
        screenSize = 0;
        largeImageWidth = 0;
        screenState = 0;
        sidebarItemHeight = 0;
        titleBarBounds = new int[2];
        tabBarBounds = new int[2];
        bottomBarBounds = new int[2];
        toolbarHeight = 0;
        defaultFont = StorageState.defaultFont();
        defaultFontHeight = 0;
        loadingTextWidth = -1;
        animationFrame = 0;
        loadingAnimation = 1;
        themeColor = 0;
        backgroundColor = 0xFFFFFF;
        scalingEnabled = false;
        navKeyMode = false;
        layoutMode = 0;
        telCount = 0;
        smsCount = 0;
        trafficBytes = 0;
        defaultList = new String[0];
        historyList = new Vector();
        entries = new Vector();
        backStack = new Vector();
        pageCache = new Hashtable();
        imageTable = new Hashtable();
        entryTable = new Hashtable();
        NONE = new Object();
        options = 0;
    }

    public static void clears() {
        instance = null;
        sessionId = null;
        fromCode = null;
        version = null;
        buildId = null;
        platformCode = null;
        channel = null;
        product = null;
        language = null;
        brandType = null;
        brandModel = null;
        productVersion = null;
        modelInfo = null;
        deviceName = null;
        subVersion = null;
        releaseTag = null;
        userName = null;
        userToken = null;
        userEmail = null;
        tmpSession = null;
        tmpValue = null;
        titleBarBounds = null;
        tabBarBounds = null;
        bottomBarBounds = null;
        defaultList = null;
        historyList = null;
        entries = null;
        backStack = null;
        pageCache = null;
        imageTable = null;
        entryTable = null;
        NONE = null;
        options = 0;
    }
}

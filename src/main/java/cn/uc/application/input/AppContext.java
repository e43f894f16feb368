package cn.uc.application.input;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.FileTaskPage;
import cn.uc.application.app.ItemInfo;
import cn.uc.application.app.QuickLinkStore;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TaskThread;
import cn.uc.application.app.TimerAction;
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
    /** The main command menu, shared by the browser windows. */
    public UiTimer mainMenu;
    private Timer timer;
    /** The hint that showHintDialog shows, and the wait before it. */
    private String hintText;
    private static final long HINT_DELAY = 500;
    /** How long a message stays in the bottom bar. */
    private static final long MESSAGE_TIME = 3000;
    /** The finished download that the open dialog (mode 74) asks about. */
    private Object dialogData;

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
            // The menus take the touch layout on a device with a pointer.
            AppResources.touchMode = (byte) (Platform.isTouchScreen() ? 1 : 0);
            ctx.mainMenu = ctx.buildMainMenu();
            ItemPainter main = ctx.newWindow();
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
        // Coming back from pause reads the stored tabs again: drop the ones read before.
        ctx.clearSidebar();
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

    /**
     * The main command menu (mode 1 in the touch layout, else 0): each item's depth is its
     * command id (0 for a submenu), run by handleCommand; UiTimer.updateState hides the items
     * whose conditions are not met.
     */
    private UiTimer buildMainMenu() {
        UiTimer menu = new UiTimer(30, AppResources.touchMode == 1 ? 1 : 0, this);
        menu.addItem(StringTable.getString(8), (byte) 8, null);
        menu.addItem(StringTable.getString(549), (byte) -104, null);
        TreeNode page = menu.addItem(StringTable.getString(569), (byte) 0, null);
        menu.addItem(StringTable.getString(557), (byte) 28, page);
        menu.addItem(StringTable.getString(558), (byte) 91, page);
        menu.addItem(StringTable.getString(559), (byte) 36, page);
        menu.addItem(StringTable.getString(550), (byte) 11, page);
        menu.addItem(StringTable.getString(551), (byte) 12, page);
        TreeNode windowItems = menu.addItem(StringTable.getString(552), (byte) 0, null);
        menu.addItem(StringTable.getString(553), (byte) 24, windowItems);
        menu.addItem(StringTable.getString(554), (byte) 21, windowItems);
        menu.addItem(StringTable.getString(555), (byte) 22, windowItems);
        menu.addItem(StringTable.getString(556), (byte) 25, windowItems);
        TreeNode display = menu.addItem(StringTable.getString(570), (byte) 0, null);
        TreeNode fontSize = menu.addItem(StringTable.getString(560), (byte) 0, display);
        menu.addItem(StringTable.getString(561), (byte) 56, fontSize);
        menu.addItem(StringTable.getString(562), (byte) 57, fontSize);
        menu.addItem(StringTable.getString(563), (byte) 58, fontSize);
        menu.addItem(StringTable.getString(564), (byte) 68, display);
        menu.addItem(StringTable.getString(565), (byte) 67, display);
        menu.addItem(StringTable.getString(566), (byte) 73, display);
        menu.addItem(StringTable.getString(567), (byte) 72, display);
        menu.addItem(StringTable.getString(568), (byte) -127, null);
        return menu;
    }

    /** A browser window with a blank page in the page area, its soft keys and the main menu. */
    public ItemPainter newWindow() {
        ItemPainter w = new ItemPainter(this, (byte) 0);
        Document page = Document.create(2, 4);
        page.setBounds(0, contentTop, screenWidth, screenAreaHeight);
        page.setViewSize(contentWidth, screenAreaHeight);
        w.setDocument(page);
        w.setSoftKeys(optionCommand, backCommand);
        w.menuBox = mainMenu;
        return w;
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
        openUrl(url, (byte) -1, 0, currentWindow());
    }

    /**
     * Opens url in window: a history row ("ext:e:"/"ext:a:" + url, connect type 0/1), a local
     * page ("ext:lp:" + name), a device call (tel:, sms:, wtai:, mailto:) or a web page, loaded
     * into a new Document shown as the window's next page. source tells where it was opened from
     * (6/7 quick links) and goes with the request.
     */
    public void openUrl(String url, byte connectType, int source, ItemPainter window) {
        if (StorageState.isEmpty(url)) {
            return;
        }
        url = url.trim();
        if (window == null) {
            window = mainWindow();
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("ext:e:") || lower.startsWith("ext:a:")) {
            openUrl(url.substring(6), (byte) (lower.charAt(4) == 'a' ? 1 : 0), source, window);
            return;
        }
        if (lower.startsWith("ext:lp:")) {
            Document page = findPage(url.substring(7));
            showPage(page != null ? page : newPage(url.substring(7)), (byte) 1);
            return;
        }
        if (lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("wtai:") || lower.startsWith("mailto:")) {
            try {
                WebClient.instance.platformRequest(url);
                if (lower.startsWith("sms:")) {
                    smsCount++;
                } else if (!lower.startsWith("mailto:")) {
                    telCount++;
                }
            } catch (Exception e) {
            }
            return;
        }
        if (lower.startsWith("ext:")) {
            return;
        }
        if (cn.uc.storage.StorageTimer.isRelative(url)) {
            url = "http://" + url;
        }
        Document current = window.getDocument();
        url = NaviManager.appendParams(current == null ? null : current.url, url);
        Object[] request = cn.uc.html.ResourceResolver.buildPost(url, 0, 0, null, current, source, 0, null, null, null,
                null, new Byte(connectType));
        Object[] target = cn.uc.html.ResourceResolver.buildTarget(window, null, 0,
                cn.uc.html.ResourceResolver.createDocument(0));
        startRequest(request, target);
    }

    /** Requests waiting for TaskThread 11: Object[]{request, target}. */
    private final Vector pendingRequests = new Vector();
    private boolean requestsRunning;

    /** Hands a request (ResourceResolver shapes) to the loaders, off the calling thread. */
    public void startRequest(Object[] request, Object[] target) {
        synchronized (pendingRequests) {
            pendingRequests.addElement(new Object[] { request, target });
            if (!requestsRunning) {
                requestsRunning = true;
                new TaskThread(11, this).start();
            }
        }
    }

    /** The request of the current window's loader, null when it has none. */
    public Object[] currentRequest() {
        ItemPainter w = currentWindow();
        Document doc = w == null ? null : w.getDocument();
        return doc == null ? null : doc.attributes;
    }

    /**
     * TaskThread 12: the main window's start page, filled with the default navi when it is still
     * blank, laid out and repainted.
     */
    public void loadDocument(Document doc) {
        if (doc == null) {
            return;
        }
        if (!doc.hasContent()) {
            buildDefaultNavi(doc);
        }
        doc.flush();
        repaintAll();
    }

    /** Brings the layout of doc up to date before images are placed (mode 1, while editing). */
    public static void loadDocument(int mode, Document doc) {
        if (mode == 1 && doc != null) {
            doc.relayout(doc.scrollX, doc.scrollY);
        }
    }

    /**
     * TaskThread 11: gives each waiting request to the loader of its window (a request for data
     * in the background gets a loader of its own), with the loading screen for a page of the
     * current window.
     */
    public void handlePendingRequest() {
        while (true) {
            Object[] next;
            synchronized (pendingRequests) {
                if (pendingRequests.isEmpty()) {
                    requestsRunning = false;
                    return;
                }
                next = (Object[]) pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
            }
            Object[] request = (Object[]) next[0];
            Object[] target = (Object[]) next[1];
            if (target[0] == null) {
                target[0] = mainWindow();
            }
            ItemPainter window = (ItemPainter) target[0];
            int mode = ((Integer) target[2]).intValue();
            cn.uc.engine.render.RenderHandler loader;
            if (mode == 2) {
                loader = new cn.uc.engine.render.RenderHandler(window);
            } else {
                if (window.loader == null) {
                    window.loader = new cn.uc.engine.render.RenderHandler(window);
                }
                loader = window.loader;
                WebClient client = WebClient.instance;
                if (window == currentWindow() && client != null && client.progressView == null && display != null) {
                    ProgressCanvas progress = new ProgressCanvas(client, 0);
                    progress.secureMode = ((String) request[0]).startsWith("https://");
                    client.progressView = progress;
                    display.setCurrent(progress);
                }
            }
            loader.setRequest(request, target);
            loader.load(false);
        }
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
    public void showMessage(final String text) {
        statusText = text == null ? "" : text;
        repaintFlags |= 16;
        processRepaint();
        // Cleared once it has been shown for a while, unless another message came since.
        getTimer().schedule(new TimerTask() {
            public void run() {
                if (statusText == text) {
                    statusText = "";
                    repaintAll();
                }
            }
        }, MESSAGE_TIME);
    }

    /** The timer of this screen's delayed actions (hints, messages). */
    private synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /** Shows the text in an alert; the alert returns to this canvas. */
    public void showAlert(String text) {
        lib.Alert alert = new lib.Alert(null, text, null, lib.AlertType.INFO);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        display.setCurrent(alert);
    }

    /** A tip over the current page, in the bottom bar for a while. */
    public void showTip(String text) {
        showMessage(text);
    }

    /** Shows the hint of a menu command once its own screen is up (TimerAction 1). */
    public void showHint(String text) {
        hintText = text;
        getTimer().schedule(new TimerAction(1, this), HINT_DELAY);
    }

    /** The hint kept by showHint, while this canvas is shown. */
    public void showHintDialog() {
        String text = hintText;
        hintText = null;
        if (text != null && display.getCurrent() == this) {
            showAlert(text);
        }
    }

    /** Inserting a saved text into the editor failed. */
    public void showError() {
        showMessage(StringTable.getString(103));
    }

    /** A file operation failed. */
    public void showFailure() {
        showAlert(StringTable.getString(103));
    }

    /** A file operation is done. */
    public void showSuccess() {
        showAlert(StringTable.getString(28));
    }

    public void showSaveError() {
        showMessage(StringTable.getString(499));
    }

    /**
     * Asks whether to open a finished download now (mode 74): the current window's dialog;
     * confirmed, handleMenuCommand opens data in the downloads page.
     */
    public void openDialog(byte mode, byte id, Object data) {
        ItemPainter w = currentWindow();
        dialogData = data;
        w.showConfirm(mode, id, data);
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

    /** User-Agent of the page requests: the client, its version, the device, language and screen. */
    public String getUserAgent() {
        StringBuffer ua = new StringBuffer(StorageState.isEmpty(product) ? "WebClient" : product);
        ua.append('/').append(StorageState.isEmpty(version) ? "1.0" : version);
        ua.append(" (").append(StorageState.isEmpty(modelInfo) ? "J2ME" : modelInfo);
        if (!StorageState.isEmpty(language)) {
            ua.append("; ").append(language);
        }
        ua.append("; ").append(screenWidth).append('x').append(screenHeight);
        ua.append(") Profile/MIDP-2.0 Configuration/CLDC-1.1");
        return ua.toString();
    }

    /** Accept of the page requests: what the parsers and the image decoder take, and the server's mark. */
    public String getAcceptHeader() {
        String accept = "text/html,application/xhtml+xml,application/vnd.wap.xhtml+xml,text/vnd.wap.wml,"
                + "image/png,image/jpeg,image/gif,*/*";
        return StorageState.isEmpty(NaviManager.acceptMark) ? accept : accept + "," + NaviManager.acceptMark;
    }

    // ------------------------------------------------------------------ commands

    public void handleCommand(byte id) {
        ItemPainter w = currentWindow();
        Document doc = w.getDocument();
        int count = windows.size();
        switch (id) {
        case 8:
            // Back: the page before, the current one kept to go forward to.
            if (backStack.size() > 0) {
                Document before = (Document) backStack.lastElement();
                backStack.removeElementAt(backStack.size() - 1);
                w.pages.addElement(doc);
                w.setDocument(before);
            }
            break;
        case -104:
            if (w.canForward()) {
                Document next = (Document) w.pages.lastElement();
                w.pages.removeElementAt(w.pages.size() - 1);
                backStack.addElement(doc);
                w.setDocument(next);
            }
            break;
        case 11:
        case 12:
            if (w.zoomStep(id == 11 ? 1 : -1) != -1) {
                doc.toggleScale();
            }
            break;
        case 21:
            currentIndex = (currentIndex + count - 1) % count;
            break;
        case 22:
            currentIndex = (currentIndex + 1) % count;
            break;
        case 24:
            UiView.getInstance().buildMenu();
            break;
        case 25:
            w.close();
            break;
        case 28:
            openUrl(doc.getLinkText());
            break;
        case 36:
            // The focused image's address.
            openUrl(doc.getTitle());
            break;
        case 91: {
            String link = doc.getLinkText();
            ItemPainter opened = newWindow();
            pushWindow(opened);
            openUrl(link, (byte) -1, 0, opened);
            break;
        }
        case 56:
        case 57:
        case 58:
            AppResources.fontSizeSetting = (byte) (58 - id);
            break;
        case 67:
        case 68:
            AppResources.autoFitMode = (byte) (id - 67);
            break;
        case 72:
        case 73:
            AppResources.splitMode = (byte) (id - 72);
            break;
        case -127:
            WebClient.instance.exit();
            return;
        }
        repaintAll();
    }

    /**
     * A menu item chosen in a UiTimer of the given mode: -119 the editor's soft-key menu, -121 and
     * -122 the menu of the current window's page (file browser, downloads).
     */
    public void handleMenuCommand(int mode, byte id, Object data) {
        ItemPainter current = currentWindow();
        boolean confirmed = current != null && current.confirm(mode, id);
        if (mode == 74) {
            if (confirmed) {
                ((FileTaskPage) homeWindow.view).openFileItem((ItemInfo) dialogData);
            }
            dialogData = null;
        } else if (mode == -119) {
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
        // Soft keys given as native commands run as the current window's soft keys; anything
        // else from a native screen returns to this canvas.
        if (command instanceof ActionCommand && displayable == this && currentWindow() != null) {
            currentWindow().dispatch((ActionCommand) command);
        } else {
            showMainScreen();
        }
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
        Document doc = w.getDocument();
        if (menu != null && menu.active == 1) {
            menu.handlePointer(x, y, type);
        } else if (y >= bottomBarBounds[0] && w.openPopup() == null) {
            w.handleToolbarPointer(x, y, type);
        } else if (doc != null && w.openPopup() == null) {
            // Screen to page position.
            w.handlePointer(x - doc.offsetX + doc.viewX, y - doc.offsetY + doc.viewY, type, doc);
        } else {
            w.handlePointer(x, y, type, doc);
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
        String title = doc == null ? null : doc.getText();
        g.drawText(StorageState.isEmpty(title) ? StringTable.getString(163) : title, 2, titleBarBounds[0], w - 4,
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
            paintMenu(g, window.menuBox);
        }
        UiTimer popup = window == null ? null : window.openPopup();
        if (popup != null) {
            paintMenu(g, popup);
        }
        UiView overlay = UiView.getInstance();
        if (overlay.active) {
            paintOverlay(g, overlay);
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

    private static void paintMenu(GraphicsContext g, UiTimer menu) {
        if (AppResources.touchMode == 1) {
            menu.paint(g);
        } else {
            menu.paintColumns(g);
        }
    }

    /** The window list over the page, above the bottom bar. */
    private void paintOverlay(GraphicsContext g, UiView overlay) {
        Document layer = overlay.layer;
        layer.offsetX = (short) overlay.margin;
        layer.offsetY = (short) overlay.menuX;
        Vector regions = new Vector();
        regions.addElement(new int[] { overlay.margin, overlay.menuX, overlay.menuWidth, overlay.menuHeight });
        g.save();
        layer.paint(g, regions);
        g.restore();
        g.setColor(AppResources.valueTable[336]);
        g.drawBox(overlay.margin - 1, overlay.menuX - 1, overlay.menuWidth + 2, overlay.menuHeight + 2, 0, false);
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

    /** What entryTable keeps for an image placed in a page: {doc, Integer height, victims}. */
    public static Object createEntry(Document doc, int height, int[] victims) {
        return new Object[] { doc, new Integer(height), victims };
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
        // The loader fetches a page's images while it parses it, so the bytes are there or the
        // image could not be had (its alt text is drawn).
        if (AppResources.imageMode == 0 || offset < 0 || offset >= doc.resourceData.size()) {
            return null;
        }
        byte[] data = (byte[]) doc.resourceData.elementAt(offset);
        if (data == null) {
            return null;
        }
        String name = key == null ? null : key.toString();
        Image image = name == null ? null : getCachedImage(name);
        if (image == null) {
            image = StorageState.createImage(data, data.length);
            if (image != null && size != null) {
                image = scaleImage(image, size[0], size[1]);
            }
            if (image != null && name != null) {
                putCachedImage(name, image);
            }
        }
        return image;
    }

    /** image drawn at w x h (nearest pixel). */
    private static Image scaleImage(Image image, int w, int h) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        if (w <= 0 || h <= 0 || sw == w && sh == h) {
            return image;
        }
        int[] in = new int[sw * sh];
        image.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[y * sh / h * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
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

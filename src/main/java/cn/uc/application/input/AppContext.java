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
import cn.uc.engine.codec.CodecTimer;
import cn.uc.engine.codec.CodecHandler;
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
        // cinitclone gives the static fields their start values when the class is loaded.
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
    /** Whether the pointer's press closed the inline editor; up to its release it does nothing else. */
    private boolean pressClosedEditor;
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
        // Without native commands the canvas takes the whole screen, and the soft keys are drawn
        // in the bottom bar.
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
                // version keeps its earlier value when the JAD has no MIDlet-Version.
                version = nullToDefault(client.getAppProperty("MIDlet-Version"), version);
            }
            // Laid out before any window exists, because blankPage places documents at contentTop
            // and screenAreaHeight.
            ctx.layoutScreen(ctx.getWidth(), ctx.getHeight());
            ctx.createCommands();
            NaviManager.initParams();
            NaviManager.seedSafeCache();
            addProgress(progress, 10);
            pointServers(client);
            ctx.getNaviManager().load(true);
            addProgress(progress, 20);
            ctx.downloadAds = QuickLinkStore.getInstance();
            ctx.downloadAds.load();
            new CodecTimer(ctx, null, 4).prepare();
            NaviManager.loadHistory();
            TextEditor.getInstance();
            ctx.imageRunner = new TaskRunner(ctx);
            ctx.imageRunner.start();
            // The menus take the touch layout on a device with a pointer.
            AppResources.touchMode = (byte) (Platform.isTouchScreen() ? 1 : 0);
            // Built after touchMode is set, because the menu's mode follows it. Built before
            // newWindow, because each new window takes mainMenu as it is at that moment.
            ctx.mainMenu = ctx.buildMainMenu();
            ItemPainter main = ctx.newWindow();
            ctx.windows.addElement(main);
            ctx.currentIndex = 0;
            addProgress(progress, 20);
            // mainView is set before loadInBackground repaints.
            WebClient.mainView = ctx;
            loadInBackground();
            // The stored navi table (more than the default entry of a fresh client) is applied
            // again: search engines, share targets, parameters, ad slots, the tabs' pages.
            if (ctx.getNaviManager().navis.size() > 1) {
                ctx.getNaviManager().sync(true, false);
            }
            new TaskThread(12, ctx).start();
            // The navi update: tried at start, then every 10 minutes (tryUpdate keeps the rule).
            final NaviManager navi = ctx.getNaviManager();
            ctx.getTimer().schedule(new TimerTask() {
                public void run() {
                    navi.tryUpdate();
                }
            }, 0, 600000L);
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
        NaviManager.saveHistory();
        NaviManager.saveChannel();
        NaviManager.saveParams();
        sendStats();
    }

    /** The usage report of the run (NaviManager.buildStatsReport), posted to the navi server at its end. */
    private static void sendStats() {
        String url = NaviManager.defaultUrl;
        if (StorageState.isEmpty(url) || instance == null) {
            return;
        }
        javax.microedition.io.HttpConnection conn = null;
        try {
            byte[] report = instance.getNaviManager().buildStatsReport();
            conn = post(url.startsWith("http://") ? url : "http://" + url, report);
            // Asking for the response code makes the exchange happen; the answer itself is not
            // read. Any failure is dropped, so the exit goes on.
            conn.getResponseCode();
        } catch (Exception e) {
        } finally {
            close(conn);
        }
    }

    /**
     * A POST of body (application/octet-stream) to url, sent; the caller reads the answer and
     * closes the connection.
     */
    private static javax.microedition.io.HttpConnection post(String url, byte[] body) throws java.io.IOException {
        // Mode 3 is Connector.READ_WRITE: the body is written and the answer read on the same
        // connection.
        javax.microedition.io.HttpConnection conn = (javax.microedition.io.HttpConnection) lib.Connector.open(url, 3);
        try {
            conn.setRequestMethod(javax.microedition.io.HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            java.io.OutputStream os = conn.openOutputStream();
            os.write(body);
            // Closing the output stream ends the body. On an IOException the connection is closed
            // before the exception is passed on, so the caller never holds one to close.
            os.close();
        } catch (java.io.IOException e) {
            close(conn);
            throw e;
        }
        return conn;
    }

    private static void close(javax.microedition.io.Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (java.io.IOException e) {
        }
    }

    /**
     * The setting "Navi-URL" (JAD property, else system property), when there is one, is the
     * address that stands for the client's own servers: the navi update server and the safety
     * servers are reached there, on their own paths.
     */
    private static void pointServers(WebClient client) {
        String base = client == null ? null : client.getAppProperty("Navi-URL");
        if (base == null) {
            base = System.getProperty("Navi-URL");
        }
        if (StorageState.isEmpty(base)) {
            return;
        }
        // This one path on base takes the place of the whole default address.
        NaviManager.defaultUrl = base + "/usquery.php";
        for (int i = 0; i < NaviManager.safeServerUrls.length; i++) {
            String url = NaviManager.safeServerUrls[i];
            NaviManager.safeServerUrls[i] = base + url.substring(url.indexOf('/', 7));
        }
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
        // Each bar is the font height plus 6. A 16-pixel font on a 240x320 screen gives: title bar
        // 0..22, tab bar 22..22 (no height), bottom bar 298..320, and a page area from 22 that is
        // 276 high.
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
        menu.addItem(StringTable.getString(571), (byte) 5, null);
        menu.addItem(StringTable.getString(8), (byte) 8, null);
        menu.addItem(StringTable.getString(549), (byte) -104, null);
        TreeNode page = menu.addItem(StringTable.getString(569), (byte) 0, null);
        menu.addItem(StringTable.getString(557), (byte) 28, page);
        menu.addItem(StringTable.getString(558), (byte) 91, page);
        menu.addItem(StringTable.getString(559), (byte) 36, page);
        menu.addItem(StringTable.getString(550), (byte) 11, page);
        menu.addItem(StringTable.getString(551), (byte) 12, page);
        menu.addItem(StringTable.getString(572), (byte) 84, page);
        menu.addItem(StringTable.getString(632), (byte) 64, page);
        menu.addItem(StringTable.getString(633), (byte) 66, page);
        menu.addItem(StringTable.getString(166), (byte) 48, page);
        menu.addItem(StringTable.getString(720), (byte) 9, page);
        TreeNode marks = menu.addItem(StringTable.getString(621), (byte) 0, null);
        menu.addItem(StringTable.getString(6), (byte) 82, marks);
        menu.addItem(StringTable.getString(616), (byte) 83, marks);
        menu.addItem(StringTable.getString(298), (byte) 85, marks);
        menu.addItem(StringTable.getString(617), (byte) 86, marks);
        TreeNode files = menu.addItem(StringTable.getString(760), (byte) 0, null);
        menu.addItem(StringTable.getString(634), (byte) 87, files);
        menu.addItem(StringTable.getString(344), (byte) 102, files);
        TreeNode windowItems = menu.addItem(StringTable.getString(552), (byte) 0, null);
        menu.addItem(StringTable.getString(553), (byte) 24, windowItems);
        menu.addItem(StringTable.getString(554), (byte) 21, windowItems);
        menu.addItem(StringTable.getString(555), (byte) 22, windowItems);
        menu.addItem(StringTable.getString(556), (byte) 25, windowItems);
        menu.addItem(StringTable.getString(721), (byte) 23, windowItems);
        TreeNode display = menu.addItem(StringTable.getString(570), (byte) 0, null);
        TreeNode fontSize = menu.addItem(StringTable.getString(560), (byte) 0, display);
        menu.addItem(StringTable.getString(561), (byte) 56, fontSize);
        menu.addItem(StringTable.getString(562), (byte) 57, fontSize);
        menu.addItem(StringTable.getString(563), (byte) 58, fontSize);
        menu.addItem(StringTable.getString(564), (byte) 68, display);
        menu.addItem(StringTable.getString(565), (byte) 67, display);
        menu.addItem(StringTable.getString(566), (byte) 73, display);
        menu.addItem(StringTable.getString(567), (byte) 72, display);
        menu.addItem(StringTable.getString(660), (byte) 69, display);
        menu.addItem(StringTable.getString(54), (byte) 70, display);
        menu.addItem(StringTable.getString(663), (byte) 71, display);
        menu.addItem(StringTable.getString(568), (byte) -127, null);
        return menu;
    }

    /** A blank page Document in the page area (Document.create sizes its view to it). */
    public static Document blankPage() {
        Document page = Document.create(2, 4);
        page.setBounds(0, contentTop, screenWidth, screenAreaHeight);
        return page;
    }

    /** A browser window with a blank page in the page area, its soft keys and the main menu. */
    public ItemPainter newWindow() {
        ItemPainter w = new ItemPainter(this, (byte) 0);
        w.setDocument(blankPage());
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
        // The opener is read before the window is added, so it is the window that was current.
        window.opener = currentWindow();
        windows.addElement(window);
        currentIndex = windows.size() - 1;
        repaintAll();
    }

    /** The window whose input field a chooser page (file browser) fills. */
    public ItemPainter currentInput() {
        ItemPainter w = currentWindow();
        return w != null && w.owner != null ? w.owner : w;
    }

    /**
     * Opens the file manager (mode 0 browse, 1 pick a folder, 2 pick a file; scope 1 only folders
     * and saved pages) in a window over the current one, the owner its choice is written into.
     */
    public ItemPainter openFileBrowser(int mode, int scope) {
        ItemPainter w = new ItemPainter(this, (byte) 0);
        w.owner = currentWindow();
        cn.uc.application.app.FileBrowser files = new cn.uc.application.app.FileBrowser(this, w, mode, scope);
        w.view = files;
        w.menuBox = files.menu;
        pushWindow(w);
        files.reload(null);
        return w;
    }

    /** The one downloads page; its window (homeWindow) is made again when it was closed. */
    private FileTaskPage downloads;
    /** A download finished since the downloads window was last opened. */
    public boolean downloadDone;

    /** Makes the downloads window current, over the window it is opened from. */
    public FileTaskPage openDownloads() {
        ItemPainter from = currentWindow();
        if (homeWindow == null) {
            ItemPainter w = new ItemPainter(this, (byte) 0);
            if (downloads == null) {
                downloads = new FileTaskPage(this, w);
            } else {
                // The kept page moves into the new window and gives it its soft keys again.
                downloads.pageView = w;
                w.setSoftKeys(downloads.leftCommand, downloads.rightCommand);
            }
            w.view = downloads;
            w.menuBox = downloads.menu;
            homeWindow = w;
        }
        // A window opened from itself is not made its own owner.
        if (from != homeWindow) {
            homeWindow.owner = from;
        }
        // When the window is already among the windows, it is only made current, keeping the owner
        // set above.
        if (windows.contains(homeWindow)) {
            currentIndex = windows.indexOf(homeWindow);
        } else {
            pushWindow(homeWindow);
        }
        downloadDone = false;
        downloads.requestRefresh();
        return downloads;
    }

    /**
     * Downloads what req names ({url, referer, extra, name, type, method, body, headers}, as
     * FileTaskPage.addItem takes it) into the chosen downloads folder, in the downloads window.
     */
    public void download(String[] req) {
        FileTaskPage page = openDownloads();
        try {
            FileTaskPage.addItem(req, folderOf(FileTaskPage.downloadFolder), null);
            page.startQueued();
        } catch (Exception e) {
            showSaveError();
        }
    }

    /** A chosen folder, or the first root of the file system while none is chosen ("/"). */
    private static String folderOf(String chosen) {
        // "/" stands for no chosen folder. When the file system lists no roots, "/" is kept.
        if (!"/".equals(chosen)) {
            return chosen;
        }
        String[] roots = cn.uc.platform.FileHandle.open(null, -1).listRoots();
        return roots.length == 0 ? chosen : "/" + roots[0];
    }

    /** The last segment of a URL's path: the name of a file saved from it. */
    public static String nameFromUrl(String url) {
        int end = url.indexOf('?');
        if (end < 0) {
            end = url.length();
        }
        // The name runs from after the last '/' before the query up to the '?'. "a/b/c.txt?x=1"
        // gives "c.txt". A URL ending in '/' or starting with '?' gives "", and one without '/'
        // gives the whole part before '?'.
        return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
    }

    /** Saves the page as a .uhtml file named after its title in the saved-pages folder. */
    private void savePage(Document doc) {
        String title = doc.getText();
        StringBuffer name = new StringBuffer();
        // Takes at most 32 characters of the title. Spaces, control characters and characters not
        // allowed in file names become '_', so "My page?" gives "My_page_".
        for (int i = 0; title != null && i < title.length() && name.length() < 32; i++) {
            char c = title.charAt(i);
            name.append(c <= ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        // An empty or missing title falls back to the last part of the URL.
        if (name.length() == 0) {
            name.append(nameFromUrl(doc.url));
        }
        String dir = folderOf(FileTaskPage.savedPageFolder);
        String file = cn.uc.platform.FileHandle.uniqueName(dir, name.append(".uhtml").toString(), false, false, null);
        new FileTaskPage(this).saveStream(dir, file, doc);
    }

    /** The focused link (or image) of the page into the downloads. */
    private void saveLink(Document doc) {
        String target = doc.getLinkText();
        // Without a link, the focused image's address is saved, read with getTitle as command 36
        // does.
        if (StorageState.isEmpty(target)) {
            target = doc.getTitle();
        }
        if (StorageState.isEmpty(target)) {
            showMessage(StringTable.getString(636));
            return;
        }
        // The request fields in addItem's order: the URL, the page as referer, no extra, the file
        // name, type ":lnk", and no method, body or headers.
        download(new String[] { target, doc.url, null, nameFromUrl(target), ":lnk", null, null, null });
    }

    /**
     * The downloads settings (showPage 106): the folder downloads are saved to, changed through
     * the file manager picking a folder into its field.
     */
    private void openDownloadSettings() {
        Document doc = Document.createDocument();
        doc.setBounds(0, contentTop, screenWidth, screenAreaHeight);
        doc.setUrl("ext:dws-settings");
        doc.setStatus(1);
        doc.openAuto();
        doc.setText(StringTable.getString(540));
        doc.appendChars(StringTable.getString(637).toCharArray());
        doc.appendEndMark();
        doc.addTextArea(0, "d", null, folderOf(FileTaskPage.downloadFolder), null, defaultFont, 1, 512, -1, 2, 1, false);
        doc.commit(true, -1);
        doc.closeAuto();
        ItemPainter w = new ItemPainter(this, (byte) 0);
        w.setDocument(doc);
        // 106 picks the folder, 25 closes the window (handleCommand).
        w.setSoftKeys(new ActionCommand(StringTable.getString(635), (short) 106),
                new ActionCommand(StringTable.getString(8), (short) 25));
        pushWindow(w);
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

    /**
     * The local page "ext:lp:" + name built anew in the page area: the bookmarks (lp_favor), the
     * history (lp_history), else the entry of the stored navi table; null when nothing was built.
     */
    public Document newPage(String name) {
        Document d = blankPage();
        d.setUrl("ext:lp:" + name);
        if ("lp_favor".equals(name)) {
            CodecTimer favorites = new CodecTimer(this, null, 4);
            favorites.render(d);
            d.setPageView(favorites);
        } else if ("lp_history".equals(name)) {
            d.setText(StringTable.getString(298));
            NaviManager.renderHistory(d);
        } else {
            getNaviManager().renderCached(d, name, this);
        }
        // A page with nothing built gives null, which showPage ignores.
        return d.hasContent() ? d : null;
    }

    /**
     * Shows a local page in the current window and keeps it in pages (in place of an older build
     * of the same page): mode 1 above the page shown, which Back returns to; 0 in place of it.
     */
    public void showPage(Document page, byte mode) {
        if (page == null) {
            return;
        }
        // Walks from the end, so removing an element does not skip the one after it; every older
        // Document with the same url goes.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (page.url.equals(((Document) pages.elementAt(i)).url)) {
                pages.removeElementAt(i);
            }
        }
        pages.addElement(page);
        ItemPainter w = currentWindow();
        if (mode == 1) {
            w.showNext(page);
        } else {
            w.setDocument(page);
        }
        page.findFocus(true, -1);
        repaintAll();
    }

    /**
     * A screen of the downloads page: 21 back to the window it was opened over (the downloads go
     * on), 44 its help, 106 its settings.
     */
    public void showPage(byte pageId) {
        switch (pageId) {
        case 21: {
            ItemPainter w = currentWindow();
            int back = w == null || w.owner == null ? -1 : windows.indexOf(w.owner);
            // Goes back to the owner window. Without one, or when it is no longer among the
            // windows, it goes to the window before, wrapping: with 3 windows, index 0 goes to 2.
            // The modulo divides by the window count, so at least one window must exist.
            currentIndex = back >= 0 ? back : (currentIndex + windows.size() - 1) % windows.size();
            break;
        }
        case 44:
            showAlert(StringTable.getString(631));
            break;
        case 106:
            openDownloadSettings();
            break;
        }
        repaintAll();
    }

    public void openPage(byte pageId, Document doc, byte mode) {
        throw new RuntimeException("not written yet");
    }

    /**
     * The window a page opened from a local page goes in, made current: the current one, or the
     * main window when the current one holds a page of its own (the file browser, the downloads).
     */
    private ItemPainter pageWindow() {
        ItemPainter w = currentWindow();
        // When the current window holds a view of its own, the main window is used instead.
        if (w == null || w.view != null) {
            w = mainWindow();
            currentIndex = windows.indexOf(w);
        }
        return w;
    }

    /**
     * Shows the theme manager page (AppResources.buildManagerPage, built again from the theme rows
     * as they are now; pageId is the row just installed or changed) in a browser window: the
     * current one, or the main window when the current one holds a page of its own (the file
     * browser a theme file was opened from). Its back links go back to the page before.
     */
    public void openStoredPage(int pageId) {
        ItemPainter w = pageWindow();
        // Set before building, so the page's back links point to ext:back, which runs Back
        // (command 8).
        AppResources.itemUrl = "ext:back";
        Document page = AppResources.buildManagerPage();
        page.setBounds(0, contentTop, screenWidth, screenAreaHeight);
        w.showNext(page);
        repaintAll();
    }

    /**
     * Puts theme row index in use (theme 0 when it cannot be read): its colours, icons and skin
     * text from now on, the bars in the chosen colour, and the choice saved.
     */
    private void useTheme(int index) {
        // A negative result leaves the theme, its colours and the cached icons as they were.
        int loaded = AppResources.resolveTheme(index);
        if (loaded < 0) {
            return;
        }
        AppResources.themeIndex = (byte) loaded;
        AppResources.setThemeColor(AppResources.colorIndex);
        // The default stylesheets hold the text and link colours of the theme before; the next
        // HTML or WML page builds them again from this one.
        cn.uc.html.HtmlTagHandler.cinitclone();
        cn.uc.html.WmlTagHandler.cinitclone();
        // The icons cached so far are the ones of the theme before.
        Vector icons = new Vector();
        // Icon keys are collected first and removed after the enumeration, so the table is not
        // changed while its keys are walked.
        for (java.util.Enumeration e = imageTable.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (key instanceof String && ((String) key).startsWith("ext:li:")) {
                icons.addElement(key);
            }
        }
        for (int i = 0; i < icons.size(); i++) {
            imageTable.remove(icons.elementAt(i));
        }
        AppResources.persistLater();
    }

    /**
     * Loads the window's web page again, so that a changed setting (font size, images) shows: the
     * request of the page shown, not the loader's last one, which may have been a download.
     */
    private static void reloadPage(ItemPainter w) {
        cn.uc.engine.render.RenderHandler loader = w.loader;
        Document page = w.getDocument();
        // Loads only when the loader's page is the one shown and it still has its request;
        // otherwise nothing happens.
        if (loader != null && loader.page == page && page.attributes != null) {
            loader.setRequest(page.attributes, cn.uc.html.ResourceResolver.buildTarget(w, null, 0, page));
            loader.load(false);
        }
    }

    /** Shows a page saved as a .uhtml file (Document.save) as the current window's next page. */
    public void openLocalFile(String path) {
        cn.uc.platform.FileHandle file = null;
        java.io.DataInputStream in = null;
        try {
            file = cn.uc.platform.FileHandle.open(path, 1);
            in = new java.io.DataInputStream(file.openInputStream());
            Document page = blankPage();
            page.restore(in);
            pageWindow().showNext(page);
            page.findFocus(true, -1);
        } catch (Exception e) {
            showMessage(StringTable.getString(522));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
        }
        repaintAll();
    }

    public void openUrl(String url) {
        openUrl(url, (byte) -1, 0, currentWindow());
    }

    /** Opens url in a new window, which becomes the current one. */
    private void openInNewWindow(String url, byte connectType) {
        ItemPainter opened = newWindow();
        pushWindow(opened);
        openUrl(url, connectType, 0, opened);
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
        Document current = window.getDocument();
        if (current != null && current.wml) {
            // A WML card left by a link or its timer sets the variables of its inputs.
            current.nodeCache.setVariables();
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("ext:e:") || lower.startsWith("ext:a:")) {
            // Both prefixes are 6 characters long. The fifth character, 'e' or 'a', picks connect
            // type 0 or 1, and the rest is opened as the URL itself.
            openUrl(url.substring(6), (byte) (lower.charAt(4) == 'a' ? 1 : 0), source, window);
            return;
        }
        if (lower.startsWith("ext:lp:")) {
            Document page = findPage(url.substring(7));
            showPage(page != null ? page : newPage(url.substring(7)), (byte) 1);
            return;
        }
        // tel: and wtai: both count as calls, while mailto: counts as neither. A request that is
        // refused or fails is dropped without a message.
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
        if (lower.startsWith("ext:use_theme:") || lower.startsWith("ext:delete_theme:")) {
            // Links of the theme manager page; the page is shown again with the rows as they are.
            int row = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
            if (lower.startsWith("ext:use_theme:")) {
                useTheme(row);
            } else {
                AppResources.removeItem(row);
            }
            openStoredPage(row);
            return;
        }
        if (lower.startsWith("ext:wo:")) {
            // An ad slot's link (NaviManager.onWrite).
            openUrl(url.substring(7), connectType, source, window);
            return;
        }
        if (lower.equals("ext:back")) {
            // The back links of the local pages (theme manager) and of WML.
            handleCommand((byte) 8);
            return;
        }
        // Any other ext: address does nothing, so the ext: forms above must stay before this test.
        if (lower.startsWith("ext:")) {
            return;
        }
        if (cn.uc.storage.StorageTimer.isRelative(url)) {
            url = "http://" + url;
        }
        int hash = url.indexOf('#');
        // The page scrolls only when the part before '#' is exactly the shown page's url and the
        // anchor is found. Otherwise the whole URL, fragment included, is loaded.
        if (hash != -1 && current != null && url.substring(0, hash).equals(current.url)
                && current.scrollToKey(url.substring(hash + 1))) {
            // A link to an anchor of the page shown scrolls to it without loading the page again.
            current.findFocus(true, -1);
            repaintAll();
            return;
        }
        url = NaviManager.appendParams(url, url);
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
            // At most one TaskThread 11 runs at a time, and it takes the requests in the order
            // they were added.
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
            doc.setUrl("ext:lp:lp_navi");
            buildDefaultNavi(doc);
            // The start page is kept first in pages.
            pages.insertElementAt(doc, 0);
            doc.findFocus(true, -1);
        }
        doc.flush();
        repaintAll();
    }

    /** Brings the layout of doc up to date before images are placed (mode 1, while editing). */
    public static void loadDocument(int mode, Document doc) {
        if (mode == 1 && doc != null) {
            // Laid out again at the current scroll position, so the view does not jump.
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
                    // The flag is cleared under the same lock that startRequest takes. A request
                    // added after the queue was found empty therefore starts a new TaskThread 11,
                    // and none is left waiting.
                    requestsRunning = false;
                    return;
                }
                next = (Object[]) pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
            }
            Object[] request = (Object[]) next[0];
            Object[] target = (Object[]) next[1];
            // A request without a window goes to the main window. The window is written into
            // target itself, which the loader is given.
            if (target[0] == null) {
                target[0] = mainWindow();
            }
            ItemPainter window = (ItemPainter) target[0];
            int mode = ((Integer) target[2]).intValue();
            // Only a page load (mode 0) is checked. The check posts to the safety server on this
            // thread, so the requests behind it wait until it answers or fails. A request refused
            // here is dropped, and its warning page is shown instead.
            if (mode == 0 && !safeToLoad((String) request[0], request[4])) {
                continue;
            }
            cn.uc.engine.render.RenderHandler loader;
            // A background data request gets a loader of its own, so the page the window is
            // loading goes on.
            if (mode == 2) {
                loader = new cn.uc.engine.render.RenderHandler(window);
            } else {
                if (window.loader == null) {
                    window.loader = new cn.uc.engine.render.RenderHandler(window);
                }
                loader = window.loader;
                WebClient client = WebClient.instance;
                ProgressCanvas progress = client == null ? null : client.progressView;
                // The loading screen is put up only for the window on screen, and only while no
                // progress screen of another mode is showing.
                if (window == currentWindow() && client != null && display != null && (progress == null || progress.mode == 0)) {
                    // A loading screen left on a failure is shown again for this load.
                    if (progress == null) {
                        progress = new ProgressCanvas(client, 0);
                        client.progressView = progress;
                    }
                    // Tells the loading screen that the page is fetched over https.
                    progress.secureMode = ((String) request[0]).startsWith("https://");
                    display.setCurrent(progress);
                }
            }
            loader.setRequest(request, target);
            loader.load(false);
        }
    }

    /**
     * The URL safety check before a page loads: a host neither trusted nor cached is asked of the
     * safety server (NaviManager.buildSafeQuery / readSafeResponse); when it answers "dangerous"
     * (level 3) the warning page is shown instead, with the link that opens the page all the same
     * (the host is cached then). Returns true when the page may load now.
     */
    private boolean safeToLoad(String url, Object referer) {
        if (!url.startsWith("http") || NaviManager.isTrustedDomain(url) || !NaviManager.needsSafeCheck(url)) {
            return true;
        }
        // rateCount counts each query made. hitCount below counts those that failed or whose
        // answer readSafeResponse did not accept.
        NaviManager.rateCount++;
        javax.microedition.io.HttpConnection conn = null;
        try {
            // request[4] is the Document the link was opened from; its url goes with the query as
            // the referer.
            byte[] query = NaviManager.buildSafeQuery(url, referer instanceof Document ? ((Document) referer).url : null);
            conn = post(NaviManager.safeServerUrls[0], query);
            if (!NaviManager.readSafeResponse(new java.io.DataInputStream(conn.openInputStream()))) {
                NaviManager.hitCount++;
            }
        } catch (Exception e) {
            NaviManager.hitCount++;
        } finally {
            close(conn);
        }
        // The level is read from what NaviManager knows after the query, also when the query
        // failed or its answer was not accepted. Only level 3 stops the load.
        int level = NaviManager.safeLevelOf(url);
        if (level != 3) {
            return true;
        }
        Document warning = blankPage();
        warning.setUrl("ext:lp:lp_safe");
        warning.setText(NaviManager.safeText(level));
        warning.openAuto();
        warning.appendChars(NaviManager.safeText(level).toCharArray());
        NaviManager.renderSafeInfo(warning, 1);
        warning.addAnchorText(url, null);
        warning.applyStyle(Document.linkTag);
        warning.appendChars(StringTable.getString(4).toCharArray());
        warning.closeAnchor();
        warning.closeAuto();
        // Shown in mode 1, so Back returns to the page shown before.
        showPage(warning, (byte) 1);
        return false;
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

    /** A download has finished (true) until the downloads window is opened. */
    public void setDownloadDone(boolean done) {
        downloadDone = done;
        if (done) {
            showMessage(StringTable.getString(630));
        }
    }

    // ------------------------------------------------------------------ sidebar and navi

    public void refreshSidebar() {
        repaintAll();
    }

    public void clearSidebar() {
        // pendingUrls stays null until the tabs are first read.
        if (pendingUrls != null) {
            pendingUrls.removeAllElements();
        }
        sidebarIndex = null;
        repaintAll();
    }

    /**
     * The home tab (ext:lp:lp_navi) is built: the main window shows it while it still shows the
     * blank start page or an older home page; the quick links' icons are queued.
     */
    public void onNaviLoaded() {
        Document home = null;
        for (int i = 0; pendingUrls != null && i < pendingUrls.size(); i++) {
            Object[] tab = (Object[]) pendingUrls.elementAt(i);
            // When several tabs have the home URL, the last one wins.
            if ("ext:lp:lp_navi".equals(tab[0])) {
                home = (Document) tab[2];
            }
        }
        ItemPainter main = mainWindow();
        Document shown = main == null ? null : main.getDocument();
        // Replaced only while the main window shows a blank page or an older home page; a page the
        // user opened stays.
        if (home != null && shown != null && (!shown.hasContent() || "ext:lp:lp_navi".equals(shown.url))) {
            pages.removeElement(shown);
            // The home page is kept first in pages, where loadDocument also puts the start page.
            pages.insertElementAt(home, 0);
            main.setDocument(home);
            home.findFocus(true, -1);
        }
        naviChanged = 0;
        QuickLinkStore.getInstance().markPending();
        repaintAll();
    }

    /**
     * The start page without navi data: logo, URL box, search widget and the quick-link grid,
     * from the widgets of the local pages.
     */
    public void buildDefaultNavi(Document doc) {
        doc.setText(StringTable.getString(163));
        doc.openAuto();
        NaviManager.renderWidget(doc, "logo_pic");
        // The URL box closes the block it is put in.
        doc.openBlock();
        NaviManager.renderWidget(doc, "url_box");
        NaviManager.renderWidget(doc, "search_box");
        doc.appendEndMark();
        NaviManager.renderWidget(doc, "my_navi");
        doc.closeAuto();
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
            // Read once. resetStore(2, null) sets the table back to null, so the next call reads
            // it again.
            AppResources.loadTable(naviCache);
        }
    }

    public Hashtable cacheTable() {
        return naviCache;
    }

    // ------------------------------------------------------------------ messages

    /** Shows the text in the bottom bar until the next message. */
    public void showMessage(final String text) {
        // A null text clears the bar.
        statusText = text == null ? "" : text;
        // paint draws everything, so any nonzero flag is enough for processRepaint to repaint.
        repaintFlags |= 16;
        processRepaint();
        // Cleared once it has been shown for a while, unless another message came since.
        getTimer().schedule(new TimerTask() {
            public void run() {
                // Compared by reference, so only the timer of the message still shown clears it. A
                // later message is left alone even when its text is equal but held in another
                // String. A null text never matches, and the bar was set to "" for it anyway.
                if (statusText == text) {
                    statusText = "";
                    repaintAll();
                }
            }
        }, MESSAGE_TIME);
    }

    /** The timer of this screen's delayed actions (hints, messages). */
    private synchronized Timer getTimer() {
        // One Timer serves all delayed actions; the method is synchronized so two threads cannot
        // make two.
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /** The alert that showAlert showed last, and the screen that it returns to. */
    private Displayable alert, alertBack;

    /**
     * Shows the text in an alert over the current screen (an address box, a text box, a list),
     * which it returns to; over the loading screen, which ends under it, it returns to this canvas;
     * over an alert of its own, to the screen that one returns to.
     */
    public void showAlert(String text) {
        Displayable current = display.getCurrent();
        // An alert shown over one of its own returns to where the first one returned, so alerts
        // never return to each other. The loading screen is never returned to.
        showAlert(text, current != null && current == alert ? alertBack
                : current == null || current instanceof ProgressCanvas
                || current instanceof javax.microedition.lcdui.Alert ? this : current);
    }

    /**
     * Shows the text in an alert that returns to back. The host shows a screen in its turn (after
     * the one that its own command menu sets back), and an alert over the screen shown then.
     */
    public void showAlert(String text, Displayable back) {
        lib.Alert alert = new lib.Alert(null, text, null, lib.AlertType.INFO);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        display.setCurrent(back);
        display.setCurrent(alert);
        this.alert = alert;
        alertBack = back;
    }

    /** A message over a screen of its own (a text box, a list) is an alert that returns to it. */
    public void showMessage(String text, Displayable over) {
        // Over this canvas, or over no screen, the bottom bar is used instead of an alert.
        if (over == null || over == this) {
            showMessage(text);
        } else {
            showAlert(text, over);
        }
    }

    /** A tip over the current page, in the bottom bar for a while. */
    public void showTip(String text) {
        showMessage(text);
    }

    /** Shows the hint of a menu command once its own screen is up (TimerAction 1). */
    public void showHint(String text) {
        // Kept until the timer runs; a second showHint before then replaces the text.
        hintText = text;
        getTimer().schedule(new TimerAction(1, this), HINT_DELAY);
    }

    /** The hint kept by showHint, while this canvas is shown. */
    public void showHintDialog() {
        String text = hintText;
        // Taken once, so a hint is shown at most once, and it is dropped when another screen is
        // current.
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

    /**
     * Keeps the text in the saved texts (the editor's paste list), newest first, once, at most
     * MAX_ENTRIES of them, and shows the message that it was saved over next (null: the current
     * screen). Blank text is not kept, and the current screen stays as it is.
     */
    public void sendText(String text, Displayable next) {
        // Removing first moves a repeated text to the front instead of keeping it twice. A 21st
        // text drops the oldest.
        if (!StorageState.isBlank(text)) {
            entries.removeElement(text);
            entries.insertElementAt(text, 0);
            if (entries.size() > MAX_ENTRIES) {
                entries.setSize(MAX_ENTRIES);
            }
            // Seen over next when it is a screen of its own (the full-screen editor).
            showMessage(StringTable.getString(692), next);
        }
    }

    /** How many saved texts are kept. */
    public static final int MAX_ENTRIES = 20;

    public void onUpgradeFinished() {
        throw new RuntimeException("not written yet");
    }

    public void preload() {
        throw new RuntimeException("not written yet");
    }

    public void performKeyAction() {
        throw new RuntimeException("not written yet");
    }

    /**
     * Whether a downloaded file is one the safety server evaluates ("report resource", menu 63):
     * an application package (.jar, .jad, .sis, .sisx, .cab), by its name.
     */
    public static boolean isIsolatable(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase();
        return lower.endsWith(".jar") || lower.endsWith(".jad") || lower.endsWith(".sis") || lower.endsWith(".sisx")
                || lower.endsWith(".cab");
    }

    /** User-Agent of the page requests: the client, its version, the device, language and screen. */
    public String getUserAgent() {
        // With product, version, model and language all empty on a 240x320 screen this gives
        // "WebClient/1.0 (J2ME; 240x320) Profile/MIDP-2.0 Configuration/CLDC-1.1".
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

    /** w shows a page of its history again: a WML card left sets its variables, one shown runs its timer again. */
    private static void showAgain(ItemPainter w, Document left, Document shown) {
        if (left.wml) {
            left.nodeCache.setVariables();
        }
        w.setDocument(shown);
        if (w.loader != null) {
            w.loader.showAgain(shown);
        }
    }

    /**
     * A command id from the main menu, a soft key or a dialog, acted on in the current window,
     * which must exist. Everything is repainted afterwards, except where a native screen or the
     * exit takes over.
     */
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
                showAgain(w, doc, before);
            }
            break;
        case -104:
            if (w.canForward()) {
                Document next = (Document) w.pages.lastElement();
                w.pages.removeElementAt(w.pages.size() - 1);
                backStack.addElement(doc);
                showAgain(w, doc, next);
            }
            break;
        case 11:
        case 12:
            // -1 from zoomStep means the zoom did not change, so the page keeps its scale.
            if (w.zoomStep(id == 11 ? 1 : -1) != -1) {
                doc.toggleScale();
            }
            break;
        case 21:
            // Previous window, wrapping: of 3 windows, index 0 goes to 2.
            currentIndex = (currentIndex + count - 1) % count;
            break;
        case 22:
            // Next window, wrapping: of 3 windows, index 2 goes to 0.
            currentIndex = (currentIndex + 1) % count;
            break;
        case 24:
            UiView.getInstance().buildMenu();
            // The left soft key acts on the focused row of the list, the right one closes it.
            UiView.getInstance().pageView.setSoftKeys(okCommand, backCommand);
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
        case 91:
            openInNewWindow(doc.getLinkText(), (byte) -1);
            break;
        case 56:
        case 57:
        case 58:
            // 56 gives setting 2, 57 gives 1, 58 gives 0.
            AppResources.fontSizeSetting = (byte) (58 - id);
            AppResources.applyFontSize();
            AppResources.persistLater();
            reloadPage(w);
            break;
        case 67:
        case 68:
            // 67 gives 0, 68 gives 1.
            AppResources.autoFitMode = (byte) (id - 67);
            AppResources.persistLater();
            reloadPage(w);
            break;
        case 72:
        case 73:
            // 72 gives 0, 73 gives 1; the page is not reloaded for this one.
            AppResources.splitMode = (byte) (id - 72);
            AppResources.persistLater();
            break;
        case 69:
            AppResources.imageMode = (byte) (AppResources.imageMode == 0 ? 1 : 0);
            AppResources.persistLater();
            showMessage(StringTable.getString(AppResources.imageMode == 0 ? 662 : 661));
            reloadPage(w);
            break;
        case 70:
            openStoredPage(AppResources.themeIndex);
            break;
        case 71:
            // Asked first, the question above the choice while it is open; the dialog's OK runs command 76.
            if (w.showConfirm((byte) 71, (byte) 76, null)) {
                w.question = StringTable.getString(664);
            }
            break;
        case 76:
            AppResources.reset();
            useTheme(AppResources.themeIndex);
            AppResources.persistAfterReset();
            showMessage(StringTable.getString(665));
            reloadPage(w);
            break;
        case 5:
            askText(StringTable.getString(296), doc == null || doc.url == null || doc.url.startsWith("ext:") ? "http://" : doc.url, 5);
            // Returns without repainting, because the native text box is now on screen.
            return;
        case 84:
            askText(StringTable.getString(572), CodecHandler.getInstance().query, 84);
            return;
        case 82:
            showPage(newPage("lp_favor"), (byte) 1);
            break;
        case 83:
            addBookmark(doc);
            break;
        case 85:
            showPage(newPage("lp_history"), (byte) 1);
            break;
        case 86:
            quickLinkMenu(w, doc);
            break;
        case 87:
            openFileBrowser(0, 0);
            break;
        case 102:
            openDownloads();
            break;
        case 64:
            savePage(doc);
            break;
        case 66:
            saveLink(doc);
            break;
        case 106:
            // The downloads settings' soft key: pick the folder into its field.
            openFileBrowser(1, 0);
            break;
        case 48:
            getNaviManager().share(doc.getText(), doc.url, null, id);
            break;
        case 9:
            NaviManager.reportUrl(doc);
            break;
        case 23:
            // The sidebar tabs (UiTimer mode -124), chosen in handleMenuCommand.
            if (sidebarIndex != null) {
                w.showMenu(doc, -1, -1, sidebarIndex);
            }
            break;
        case -127:
            WebClient.instance.exit();
            return;
        }
        repaintAll();
    }

    /**
     * A native text box for a command (5 an address to open, 84 the text to find in the page); OK
     * runs the command with the text, Back returns to the page.
     */
    private void askText(String title, String text, final int command) {
        final lib.TextBox box = new lib.TextBox(title, text == null ? "" : text, 1024, javax.microedition.lcdui.TextField.ANY);
        final Command ok = new Command(StringTable.getString(145), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(StringTable.getString(8), Command.BACK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                showMainScreen();
                // This canvas is shown first, so the opened page or the find result is drawn on
                // it.
                if (c == ok && command == 5) {
                    openUrl(box.getString());
                } else if (c == ok) {
                    CodecHandler.getInstance().find(box.getString());
                }
            }
        });
        display.setCurrent(box);
    }

    /**
     * A menu item chosen in a UiTimer of the given mode: -119 the editor's soft-key menu, -121 and
     * -122 the menu of the current window's page (file browser, downloads).
     */
    public void handleMenuCommand(int mode, byte id, Object data) {
        ItemPainter current = currentWindow();
        // The current window's confirmation is taken for every mode, but only mode 74 uses the
        // answer.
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
        } else if (mode == -120) {
            bookmarkCommand(id);
        } else if (mode == -123) {
            QuickLinkStore.getInstance().addCurrentAt(id);
        } else if (mode == -118) {
            quickLinkCommand(id);
        } else if (mode == -124) {
            // A sidebar tab (its index in pendingUrls): its page in the current window.
            if (pendingUrls != null && id >= 0 && id < pendingUrls.size()) {
                showPage((Document) ((Object[]) pendingUrls.elementAt(id))[2], (byte) 0);
            }
        } else {
            throw new RuntimeException("not written yet");
        }
        processRepaint();
    }

    /**
     * The menu of a bookmark row of the bookmarks page (mode -120; UiTimer hides the items that do
     * not apply to the row): ids as UiTimer's rules know them.
     */
    UiTimer bookmarkMenu() {
        UiTimer menu = new UiTimer(10, -120, this);
        menu.addItem(StringTable.getString(605), (byte) 12, null);
        menu.addItem(StringTable.getString(606), (byte) 8, null);
        menu.addItem(StringTable.getString(607), (byte) 6, null);
        menu.addItem(StringTable.getString(608), (byte) 2, null);
        menu.addItem(StringTable.getString(609), (byte) 3, null);
        menu.addItem(StringTable.getString(610), (byte) 11, null);
        menu.addItem(StringTable.getString(611), (byte) 10, null);
        // "Back to the folder above" is offered only inside a folder, so case 5 always has a
        // folder to go up from.
        if (CodecTimer.folder != null) {
            menu.addItem(StringTable.getString(612), (byte) 5, null);
        }
        return menu;
    }

    /**
     * A command of the bookmark menu on the focused row: 12 open (a folder: show its bookmarks),
     * 8 open in a new window, 6 add to a quick-link slot, 2/3 move up/down, 11 delete, 10 new
     * folder, 5 back to the folder above; the page is then built again with the row focused.
     */
    private void bookmarkCommand(byte id) {
        ItemPainter w = currentWindow();
        Document doc = w.getDocument();
        TreeNode entry = doc.view == null ? null : doc.view.getCurrentNode();
        byte connectType = (byte) (entry != null && StorageState.hasFlag(entry.state, 16) ? 1 : 0);
        switch (id) {
        case 12:
            // Items 12, 8, 2, 3 and 11 need a focused row, that is a non-null entry.
            if (!StorageState.hasFlag(entry.state, 1)) {
                openUrl(entry.label, connectType, 0, w);
                return;
            }
            CodecTimer.folder = entry;
            CodecTimer.page = 0;
            break;
        case 8:
            openInNewWindow(entry.label, connectType);
            return;
        case 6:
            QuickLinkStore.getInstance().showList();
            return;
        case 2:
        case 3:
            CodecTimer.move(entry, id == 2 ? -1 : 1);
            break;
        case 11:
            CodecTimer.remove(entry);
            // A deleted row is not focused after the rebuild.
            entry = null;
            break;
        case 10:
            // The folder is named after the count: with 3 bookmarks, the new folder's name ends in
            // " 4".
            CodecTimer.add(StringTable.getString(611) + " " + (CodecTimer.bookmarks.size() + 1), null, (byte) 0);
            break;
        case 5:
            entry = CodecTimer.folder;
            CodecTimer.folder = entry.parent;
            CodecTimer.page = 0;
            break;
        }
        Document page = newPage("lp_favor");
        // Shown in place (mode 0), so Back does not walk through every rebuild of the bookmarks
        // page.
        showPage(page, (byte) 0);
        if (entry != null) {
            page.view.focusEntry(entry);
        }
    }

    /** The current page becomes a bookmark in the folder the bookmarks page shows. */
    private void addBookmark(Document doc) {
        if (doc == null || doc.url == null || cn.uc.storage.StorageTimer.isInternalUrl(doc.url)) {
            showMessage(StringTable.getString(613));
            return;
        }
        Object connectType = doc.attributes == null ? null : doc.attributes[11];
        // attributes[11] is the Byte connect type that openUrl passes as the last argument of
        // buildPost; any other value stores 0.
        boolean added = CodecTimer.add(doc.getText(), doc.url, connectType instanceof Byte ? ((Byte) connectType).byteValue() : 0);
        showMessage(StringTable.getString(added ? 614 : 615));
    }

    /**
     * The menu of the quick link focused on the start page (mode -118): edit, pin, demote,
     * remove; an empty slot opens the add form instead.
     */
    private void quickLinkMenu(ItemPainter w, Document doc) {
        QuickLinkStore store = QuickLinkStore.getInstance();
        int slot = doc == null ? -1 : QuickLinkStore.findNavIndex(doc);
        if (slot < 0) {
            showMessage(StringTable.getString(618));
        } else if (store.getType(slot) == 2) {
            store.openEditForm(slot, 0);
        } else {
            UiTimer menu = new UiTimer(4, -118, this);
            menu.addItem(StringTable.getString(294), (byte) 1, null);
            menu.addItem(StringTable.getString(619), (byte) 2, null);
            menu.addItem(StringTable.getString(620), (byte) 3, null);
            menu.addItem(StringTable.getString(610), (byte) 4, null);
            w.showMenu(doc, -1, -1, menu);
        }
    }

    /** A command of the quick-link menu on the focused slot; the changed list is stored. */
    private void quickLinkCommand(byte id) {
        QuickLinkStore store = QuickLinkStore.getInstance();
        int slot = QuickLinkStore.findNavIndex(currentWindow().getDocument());
        switch (id) {
        case 1:
            store.openEditForm(slot, 1);
            // Returns before store.save while the edit form is open.
            return;
        case 2:
            store.setPinned(slot);
            break;
        case 3:
            store.demoteEntry(slot);
            break;
        case 4:
            store.removeAt(slot);
            break;
        }
        store.save();
    }

    /**
     * The shared Back command always returns to this canvas.
     */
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
        // Digits are returned before getGameAction is asked. That call may map 2, 4, 6, 8 and 5 to
        // game actions, and here they must stay digits for typing.
        if (isNumericKey(keyCode)) {
            return keyCode;
        }
        // The several codes that devices give for the same left soft key, right soft key or clear
        // key are folded into -6, -7 and -8.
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
            // getGameAction throws IllegalArgumentException for a code that is not a key code;
            // such a code is returned unchanged.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        return action != 0 ? action : keyCode;
    }

    /** A device key press: to the editor while it is open, else (mapped) to the window. */
    public void handleKey(int keyCode) {
        // Counted before the editor or the window gets the key.
        inputVersion++;
        TextEditor editor = TextEditor.getInstance();
        if (editor.isActive()) {
            editor.handleKey(keyCode, 1);
            processRepaint();
            return;
        }
        dispatchKey(mapKey(keyCode, false));
    }

    /**
     * Repeats go only to the open editor and are ignored otherwise.
     */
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
        // The window list takes keys before any menu or page does.
        if (overlay.active) {
            overlay.handleKey(code, 0);
            return;
        }
        if (w == null) {
            return;
        }
        UiTimer menu = w.menuBox;
        // An open menu (active 1) takes the key instead of the page.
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
        } else if (type == 0 ? (pressClosedEditor = y < bottomBarBounds[0] && TextEditor.getInstance().isActive())
                : pressClosedEditor) {
            // A press on the page closes the inline editor as Up or Down does, its text going into the
            // field; up to its release the pointer does nothing else.
            if (type == 0) {
                TextEditor.getInstance().handleAction(1);
            }
            // Stays set through drags and is cleared by the release, so the next press starts
            // fresh.
            pressClosedEditor = type != 2;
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

    /**
     * A size change is ignored until start-up has set display; initInBackground lays out the
     * screen itself.
     */
    protected void sizeChanged(int w, int h) {
        if (display != null) {
            layoutScreen(w, h);
            repaintAll();
        }
    }

    protected void showNotify() {
        // Marks the whole screen; paint follows when the canvas is shown.
        repaintFlags = 62;
    }

    /**
     * Title bar (page title), page area (the current window's Document) with the edited field,
     * bottom bar (soft keys and status text), then the open menu on top.
     */
    public void paint(GraphicsContext g) {
        // Cleared at the start, so a mark set while painting leads to another repaint at the next
        // processRepaint.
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
        // The notice (ItemPainter.showNotice): a waiting message's text over the title, the idle
        // title where the page has none, its icon at the right end.
        if (ItemPainter.noticeText != null && (ItemPainter.noticeKind == 0 && ItemPainter.noticeState == 1
                || StorageState.isEmpty(title))) {
            title = ItemPainter.noticeText;
        }
        if (ItemPainter.noticeIcon != null) {
            Image icon = ItemPainter.noticeIcon;
            g.drawImage(icon, w - icon.getWidth() - 2, titleBarBounds[0] + (titleBarBounds[1] - titleBarBounds[0] - icon.getHeight()) / 2, 20);
        }
        // While editing, the left end of the bar holds the editor's input-mode label ("abc" or "ABC",
        // one digit's width and 6 from the left, TextEditor.paintKeyPopup): the title follows it.
        int titleX = TextEditor.getInstance().isActive()
                ? (StorageState.keyWidth(defaultFont) << 1) + 6 + StorageState.stringWidth(defaultFont, "ABC") : 2;
        g.drawText(StorageState.isEmpty(title) ? StringTable.getString(163) : title, titleX, titleBarBounds[0],
                w - 2 - titleX, titleBarBounds[1] - titleBarBounds[0], 1, 2, "...", true, 0);
        if (doc != null) {
            Vector regions = new Vector();
            regions.addElement(new int[] { 0, contentTop, w, screenAreaHeight });
            g.save();
            doc.paint(g, regions);
            doc.paintCurrent(g);
            g.restore();
            // A painter inside the page may leave its saved states unbalanced: the bars are drawn
            // from the whole screen again.
            g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
            g.setClip(0, 0, w, h);
        }
        // While editing, the field is drawn where it is visible, over the page and under the bars
        // and menus.
        TextEditor editor = TextEditor.getInstance();
        if (editor.isActive() && editor.isVisible()) {
            editor.paint(g);
        }
        // While the window list is open, the soft keys of its own page are shown.
        paintBottomBar(g, UiView.getInstance().active ? UiView.getInstance().pageView : window, w);
        if (window != null && window.menuBox != null && window.menuBox.active == 1) {
            paintMenu(g, window.menuBox);
        }
        UiTimer popup = window == null ? null : window.openPopup();
        if (popup != null) {
            paintMenu(g, popup);
            // The question is drawn just above the choice, and only when there is room above it (y
            // > 0).
            if (popup == window.dialogBox && window.question != null && window.confirmChoice.y > 0) {
                paintMessage(g, window.question, w, window.confirmChoice.y - 1, 0);
            }
        }
        UiView overlay = UiView.getInstance();
        if (overlay.active) {
            paintOverlay(g, overlay);
        }
        // While editing, the input-mode label at the left end of the title bar (before the title)
        // and the multi-tap letters towards its right end.
        if (editor.isActive()) {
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
        // Places the layer at the list's position on screen.
        layer.offsetX = (short) overlay.margin;
        layer.offsetY = (short) overlay.menuY;
        Vector regions = new Vector();
        regions.addElement(new int[] { overlay.margin, overlay.menuY, overlay.menuWidth, overlay.menuHeight });
        g.save();
        layer.paint(g, regions);
        g.restore();
        g.setColor(AppResources.valueTable[336]);
        // The border is drawn one pixel outside the list on every side.
        g.drawBox(overlay.margin - 1, overlay.menuY - 1, overlay.menuWidth + 2, overlay.menuHeight + 2, 0, false);
    }

    private void paintBottomBar(GraphicsContext g, ItemPainter window, int w) {
        int top = bottomBarBounds[0];
        int bh = bottomBarBounds[1] - top;
        if (statusText.length() > 0) {
            // top + bh is the bottom of the screen. While a message shows, the soft-key labels are
            // not drawn.
            paintMessage(g, statusText, w, top + bh, bh);
            return;
        }
        g.setColor(themeColor);
        g.fillRect(0, top, w, bh);
        g.setColor(0xFFFFFF);
        ActionCommand left = window == null ? null : window.getLeftSoftKey();
        ActionCommand right = window == null ? null : window.getRightSoftKey();
        // Each label gets a third of the width. On a 240-wide screen the left one starts at 2 and
        // the right one at 158, both 80 wide.
        int third = w / 3;
        if (left != null) {
            g.drawText(left.getLabel(), 2, top, third, bh, 1, 2, "...", true, 0);
        }
        if (right != null) {
            g.drawText(right.getLabel(), w - third - 2, top, third, bh, 3, 2, "...", true, 0);
        }
    }

    /**
     * A message whole (statusText over the bottom bar, whose soft keys come back when it clears),
     * in as many lines upwards from bottom as it needs, the box at least bh high.
     */
    private void paintMessage(GraphicsContext g, String text, int w, int bottom, int bh) {
        javax.microedition.lcdui.Font f = g.getFont();
        char[][] lines = StorageState.wrapText(text, w - 4, f, -1);
        // The box is at least bh high and grows upward for more lines. With bh 20 and 3 lines of a
        // 14-pixel font, the box is 44 pixels and the text starts 1 pixel below its top.
        int mh = Math.max(bh, lines.length * f.getHeight() + 2);
        g.setColor(themeColor);
        g.fillRect(0, bottom - mh, w, mh);
        g.setColor(0xFFFFFF);
        int y = bottom - mh + (mh - lines.length * f.getHeight()) / 2;
        for (int i = 0; i < lines.length; i++, y += f.getHeight()) {
            g.drawCharsAt(lines[i], 0, lines[i].length, (w - f.charsWidth(lines[i], 0, lines[i].length)) / 2, y);
        }
    }

    // ------------------------------------------------------------------ options

    public void addFlags(int flags) {
        options |= flags;
    }

    public void clearFlags(int flags) {
        options &= ~flags;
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
        // Hashtable takes no null value, so a null is stored as NONE. get turns NONE back into
        // null, so callers see the same null for a cached null and for a missing key.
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
        // The height is boxed as an Integer to fit in the Object[].
        return new Object[] { doc, new Integer(height), victims };
    }

    /**
     * The store keys[index] is about to be written anew: what is held of it in memory is out of
     * date. For the navi table (2) the table read by prepareCache becomes data (null: read again
     * when next needed) and the local pages taken from it are dropped.
     */
    public static void resetStore(int index, Object data) {
        if (index == 2) {
            getInstance().naviCache = (Hashtable) data;
            Vector stale = new Vector();
            for (java.util.Enumeration e = pageCache.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                // pageCache keys are always Strings, since putCached takes only String keys. The
                // keys are collected first and removed afterwards, so the table is not changed
                // while its keys are enumerated.
                if (((String) key).startsWith("ext:lp:")) {
                    stale.addElement(key);
                }
            }
            for (int i = 0; i < stale.size(); i++) {
                pageCache.remove(stale.elementAt(i));
            }
        }
    }

    private static Object get(Hashtable table, Object key) {
        Object value = table.get(key);
        return value == NONE ? null : value;
    }

    /**
     * The image of a page node. The loader fetches a page's images while it parses it, so the
     * bytes are there or the image could not be had (its alt text is drawn); an image not yet
     * placed goes to the image worker (TaskRunner), which places it and repaints.
     */
    public Image loadImage(Document doc, LayoutNode node, int index, int offset, int[] size, Long key,
            int mode, boolean[] state) {
        // With images off (imageMode 0), or an offset outside resourceData, no image is given.
        if (AppResources.imageMode == 0 || offset < 0 || offset >= doc.resourceData.size()) {
            return null;
        }
        byte[] data = (byte[]) doc.resourceData.elementAt(offset);
        if (data == null) {
            return null;
        }
        String name = key == null ? null : key.toString();
        Image image = name == null ? null : getCachedImage(name);
        // The worker is used only for a keyed image that is not cached yet and has no entry.
        // Anything else is decoded here, on the calling thread.
        if (image == null && key != null && getEntry(key) == null && imageRunner != null) {
            synchronized (imageRunner.lock) {
                Vector queue = imageRunner.queue;
                for (int i = 0; i < queue.size(); i++) {
                    // A key already in the queue is not queued twice; the page is drawn without
                    // the image until the worker places it.
                    if (key.equals(((Object[]) queue.elementAt(i))[2])) {
                        return null;
                    }
                }
                // Queue rows are {doc, node, key, size, {offset}}. When the caller gives no size,
                // it is read from the image bytes.
                queue.addElement(new Object[] { doc, node, key, size != null ? size : StorageState.readSize(data),
                        new int[] { offset } });
                // Wakes the worker waiting on lock; notify has to be called while holding it.
                imageRunner.lock.notify();
            }
            return null;
        }
        if (image == null) {
            image = StorageState.createImage(data, data.length);
            if (image != null && size != null) {
                image = scaleImage(image, size[0], size[1]);
            }
            // Cached only under the key's text, so an image without a key is decoded again each
            // time.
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
        // A size of 0 or less, or the image's own size, returns the same Image without copying it.
        if (w <= 0 || h <= 0 || sw == w && sh == h) {
            return image;
        }
        // Both pixel buffers are held at once: sw*sh plus w*h ints, 4 bytes each.
        int[] in = new int[sw * sh];
        image.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest-pixel pick: source row y*sh/h and column x*sw/w, each in integer
                // division. Shrinking 100x50 to 50x25, output pixel (10, 5) takes source row
                // 5*50/25 = 10 and column 10*100/50 = 20, that is in[10*100 + 20].
                out[y * w + x] = in[y * sh / h * sw + x * sw / w];
            }
        }
        // Alpha is kept, so the source's transparent pixels stay transparent.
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
        // Null where the platform does not set the property; modelInfo below likewise.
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
        // NONE is made together with the three tables, so no table ever holds a marker from an
        // earlier NONE.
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

package cn.uc.engine.render;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TaskThread;
import cn.uc.application.app.TimerAction;
import cn.uc.application.app.WebClient;
import cn.uc.application.app.TreeNode;
import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.application.input.ProgressCanvas;
import cn.uc.html.Document;
import cn.uc.html.HtmlTagHandler;
import cn.uc.html.LayoutBuilder;
import cn.uc.html.LayoutNode;
import cn.uc.html.StreamSource;
import cn.uc.html.WmlEvent;
import cn.uc.html.WmlTagHandler;
import cn.uc.storage.StorageState;
import cn.uc.storage.StorageTimer;
import cn.uc.util.UrlUtil;
import unnamed.Static;

/**
 * The page loader and network engine (registered id 26; the callers' names
 * cn.uc.browser.render/browser.engine/engine.task/engine.stats/core.net.RenderHandler are this
 * class), with the statistics the usage report reads.
 */
public final class RenderHandler {

    static { Static.regClass(26); cinitclone(); }

    /**
     * Connection timings: 0-2 and 3-5 total/times/count for two connection kinds, 6 failed
     * connects, 7-10 two sum/count pairs.
     */
    public static int[] timings;
    /** Five Hashtables String -> int[2]{count, lastReported}: calls, passes, downloads, csiHits, naviHits. */
    public static Object[] statTables;
    /** Counter saved with the settings (cleared before each save). */
    public static int counter;
    /** Loaders whose load() was called, run in turn by the engine thread (TaskThread 0). */
    private static Vector queue;
    private static TaskThread engine;
    /** Parsers waiting after an ad request, woken by the worker thread (TaskThread 1). */
    private static Vector waiting;
    private static TaskThread worker;

    public static void cinitclone() {
        // Slots as described on timings: 0-5 per connect type, 6 failures, 7-10 sums and counts.
        timings = new int[11];
        statTables = new Object[5];
        for (int i = 0; i < statTables.length; i++) {
            statTables[i] = new Hashtable();
        }
        counter = 0;
        queue = new Vector();
        engine = null;
        waiting = new Vector();
        worker = null;
    }

    public static void clears() {
        timings = null;
        statTables = null;
        counter = 0;
        queue = null;
        engine = null;
        waiting = null;
        worker = null;
    }

    /** Base URL for the requests of this loader. */
    public String baseUrl;
    /** The page being loaded. */
    public Document page;
    /** URL of the page being loaded. */
    public String currentUrl;
    /** Form data waiting to be sent with the next request (WML go). */
    public byte[] pendingBytes;
    /** Node the pending request came from. */
    public LayoutNode currentNode;
    /** Anchor data of the "next page" link found on the page, and its link id. */
    public byte[] nextPageLink;
    public int nextPageLinkId;

    /** The window this loader fills (an ItemPainter), or null. */
    private final Object owner;
    /** The request being run and where its answer goes (ResourceResolver.buildPost/buildTarget). */
    private Object[] request;
    private Object[] target;
    /** Counts the loads; a run whose number is no longer current ends without touching anything. */
    private int serial;
    /**
     * Written on the engine thread and read by isActive from others, hence volatile.
     */
    private volatile boolean active;
    private boolean reload;
    /** Connection and stream of the running request, closed when a new load replaces it. */
    private HttpConnection connection;
    private InputStream input;
    /** A page's refresh or WML ontimer: where it goes, the page it leaves and its timer. */
    private String timerUrl;
    private Document timerPage;
    private java.util.Timer timer;

    public RenderHandler(Object owner) {
        this.owner = owner;
    }

    /** Sets the request this loader runs on the next load and where its answer goes. */
    public synchronized void setRequest(Object[] request, Object[] target) {
        this.request = request;
        this.target = target;
    }

    /** The engine thread: runs the requests of the loaders queued by load, for good. */
    public static void processEvents() {
        // A local copy, so the loop keeps its queue after clears() drops the field.
        Vector q = queue;
        while (true) {
            RenderHandler next;
            synchronized (q) {
                while (q.isEmpty()) {
                    try {
                        q.wait();
                    } catch (InterruptedException e) {
                    }
                }
                next = (RenderHandler) q.elementAt(0);
                // First in, first out; load queues a loader once, so loads made while it waits run
                // once with the latest request.
                q.removeElementAt(0);
            }
            try {
                next.execute();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The sub-request worker: images and style sheets are fetched while the page is parsed
     * (request), so what is left here is the parsers that wait after an ad request, each woken
     * once it waits, and the proxy requests of the pages ({loader, url}), sent beside the parse.
     */
    public static void runSubRequests() {
        Vector w = waiting;
        while (true) {
            Object source;
            synchronized (w) {
                while (w.isEmpty()) {
                    try {
                        w.wait();
                    } catch (InterruptedException e) {
                    }
                }
                source = w.elementAt(0);
                w.removeElementAt(0);
            }
            // A proxy request {loader, url}: the answer's body is not used.
            if (source instanceof Object[]) {
                Object[] proxy = (Object[]) source;
                ((RenderHandler) proxy[0]).fetch((String) proxy[1]);
                continue;
            }
            // The parser keeps its monitor from the request until it waits, so this notify
            // comes after the wait.
            synchronized (source) {
                source.notify();
            }
        }
    }

    public static void render(Document doc) {
        throw new RuntimeException("not written yet");
    }

    public static void flushUpdates() {
        throw new RuntimeException("not written yet");
    }

    /**
     * Runs the current request: fetches it (redirects followed, failures tried again as many
     * times as the request says), parses the answer into the target's Document by its content
     * type and shows it in the window, with the loading statuses on the way.
     */
    public void execute() {
        Object[] req;
        Object[] tgt;
        int run;
        // Taken together under the lock, so a setRequest during the run cannot mix one request
        // with another target.
        synchronized (this) {
            req = this.request;
            tgt = this.target;
            run = this.serial;
        }
        if (req == null || tgt == null) {
            return;
        }
        AppContext context = AppContext.getInstance();
        int mode = ((Integer) tgt[2]).intValue();
        Document doc = (Document) tgt[3];
        // Mode 2 (background data) shows no statuses and no loading screen.
        boolean shown = mode != 2;
        String url = (String) req[0];
        String fragment = null;
        // The fragment is not sent; it is applied once the page is parsed.
        int hash = url.indexOf('#');
        if (hash != -1) {
            fragment = url.substring(hash + 1);
            url = url.substring(0, hash);
        }
        int attempts = ((Integer) req[6]).intValue();
        // A request with no count is tried 3 times.
        if (attempts <= 0) {
            attempts = 3;
        }
        boolean done = false;
        // A run queued with timerUrl set is the timer's; the request is not sent. Nothing opens
        // when the window shows another page by then.
        if (timerUrl != null) {
            // TimerAction 0: the page's refresh or WML ontimer is due.
            String next = timerUrl;
            timerUrl = null;
            ItemPainter window = (ItemPainter) tgt[0];
            if (window != null && window.getDocument() == timerPage) {
                context.openUrl(next, (byte) -1, 0, window);
            }
            return;
        }
        ProgressCanvas progress = shown ? progress() : null;
        if (progress != null) {
            progress.loadState = 0;
            progress.loadResult = -1;
        }
        long started = System.currentTimeMillis();
        try {
            HttpConnection conn = null;
            for (int attempt = 0; conn == null; attempt++) {
                if (shown) {
                    // Event 1 on the first try, then 20, 21, 22 and 23 for every later one.
                    context.notifyEvent(attempt == 0 ? 1 : 19 + Math.min(attempt, 4));
                }
                try {
                    conn = connect(req, url, shown);
                } catch (IOException e) {
                    // Gives up when a newer load replaced this run, the tries are used up, or the
                    // server answered an error.
                    if (run != this.serial || attempt + 1 >= attempts || e instanceof HttpFailure) {
                        timings[6]++;
                        throw e;
                    }
                }
            }
            // A redirect moves the page.
            url = conn.getURL();
            long connected = System.currentTimeMillis();
            if (shown) {
                context.notifyEvent(50);
            }
            String[] type = StorageState.parseContentType(conn.getType());
            InputStream in = new Counted(conn.openInputStream());
            // Checked and stored under the lock, so load's close() can close this stream; a
            // replaced run stops here.
            synchronized (this) {
                if (run != this.serial) {
                    return;
                }
                this.input = in;
            }
            if (mode == 2) {
                readData(context, (ItemPainter) tgt[0], doc, in);
                done = true;
                return;
            }
            String mime = type[0] == null ? "" : type[0];
            String disposition = conn.getHeaderField("Content-Disposition");
            if (!(mime.length() == 0 || mime.startsWith("text/") || mime.indexOf("xml") != -1)
                    || disposition != null && disposition.toLowerCase().indexOf("attachment") != -1) {
                // Content the browser does not show goes to the downloads.
                boolean post = ((Integer) req[1]).intValue() == 1 && req[7] != null;
                context.download(new String[] { url, req[4] instanceof Document ? ((Document) req[4]).url : null, null,
                        AppContext.nameFromUrl(url), mime, post ? "post" : null,
                        post ? encodeFields((String[]) req[7], (String[]) req[8]) : null,
                        post ? "content-type: application/x-www-form-urlencoded" : null });
                done = true;
                return;
            }
            if (shown) {
                context.notifyEvent(51);
            }
            doc.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
            doc.setUrl(url);
            // The page keeps its request; getEncoding reads the charset from [3].
            doc.attributes = req;
            this.page = doc;
            this.currentUrl = url;
            this.baseUrl = doc.baseUrl;
            String next = null;
            long delay = -1;
            doc.wml = mime.equals("text/vnd.wap.wml");
            if (doc.wml) {
                WmlTagHandler wml = new WmlTagHandler(doc, this, new LayoutBuilder(), new StreamSource(in, type[1]));
                wml.load(in, fragment);
                for (int i = 0; wml.eventList != null && i < wml.eventList.size(); i++) {
                    WmlEvent event = (WmlEvent) wml.eventList.elementAt(i);
                    // An ontimer counts only with a timer value of 0 or more; onenterforward goes
                    // at once (delay 0). The last matching event wins.
                    boolean timer = "ontimer".equals(event.type) && wml.timerValue >= 0;
                    if ((timer || "onenterforward".equals(event.type)) && event.targetId > 0) {
                        byte[] form = (byte[]) ((Vector) doc.nodeTable.elementAt(event.targetId)).elementAt(0);
                        next = StorageTimer.resolve(url, StorageState.readFieldString(form, Document.readShort(form, 9) + 11));
                        delay = timer ? wml.timerValue : 0;
                        // Kept only for an ontimer, so showAgain can arm it again.
                        doc.cardTimer = timer ? new Object[] { next, new Long(delay) } : null;
                    }
                }
            } else {
                HtmlTagHandler html = new HtmlTagHandler(doc, this, new LayoutBuilder(), new StreamSource(in, type[1]));
                html.parse(in, url);
                // Entries "refresh|delay;url".
                for (int i = 0; html.refreshUrls != null && i < html.refreshUrls.size(); i++) {
                    String entry = (String) html.refreshUrls.elementAt(i);
                    int semi = entry.indexOf(';');
                    // e.g. "refresh|5;/next" gives delay 5 and /next resolved against the page
                    // URL; the last entry wins.
                    if (entry.toLowerCase().startsWith("refresh|") && semi != -1) {
                        delay = StorageState.parseInt(entry.substring(8, semi).trim());
                        next = StorageTimer.resolve(url, entry.substring(semi + 1).trim());
                    }
                }
            }
            // A load that replaced this one during the parse keeps the window as it is.
            if (run != this.serial) {
                return;
            }
            if (fragment != null) {
                // The page opens at its anchor (a name or id).
                doc.scrollToKey(fragment);
            }
            show((ItemPainter) tgt[0], doc, mode, req);
            done = true;
            // Statistics: whole load and connect times and the count, by connect type (0 "w", 1 "m").
            int kind = req[11] instanceof Byte && ((Byte) req[11]).byteValue() == 1 ? 3 : 0;
            timings[kind] += (int) (System.currentTimeMillis() - started);
            timings[kind + 1] += (int) (connected - started);
            timings[kind + 2]++;
            // Armed after show, so timerPage is the page the window now holds.
            armTimer(doc, next, delay);
        } catch (Throwable t) {
        } finally {
            synchronized (this) {
                // Only the current run touches the loader; the connection of a replaced run now
                // belongs to the newer one.
                if (run == this.serial) {
                    close();
                    this.active = false;
                    this.reload = false;
                    if (progress != null && !done) {
                        // The loading screen stays on the failure status with its Retry.
                        progress.loadResult = 1;
                        context.notifyEvent(98);
                    } else if (shown) {
                        if (progress != null) {
                            progress.loadResult = 0;
                        }
                        context.notifyEvent(99);
                        // Message 103 when the load failed and no loading screen shows it.
                        context.showMessage(done ? null : StringTable.getString(103));
                    }
                }
            }
        }
    }

    /** Opens next in the window after delay seconds, while doc is still the page it shows. */
    private void armTimer(Document doc, String next, long delay) {
        // No timer for ext: targets or a negative delay; delay is in seconds, e.g. 5 schedules at
        // 5000 ms.
        if (next != null && !next.startsWith("ext:") && delay >= 0) {
            // One timer a loader; the page's new timer replaces the old.
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timerUrl = next;
            this.timerPage = doc;
            this.timer = new java.util.Timer();
            this.timer.schedule(new TimerAction(0, this), delay * 1000);
        }
    }

    /** A WML card shown again from the window's history (Back, Forward): its timer runs again. */
    public void showAgain(Document doc) {
        if (doc.cardTimer != null) {
            armTimer(doc, (String) doc.cardTimer[0], ((Long) doc.cardTimer[1]).longValue());
        }
    }

    /** The loading screen of page loads while one is shown. */
    private static ProgressCanvas progress() {
        ProgressCanvas progress = WebClient.instance == null ? null : WebClient.instance.progressView;
        // Only the loading screen of mode 0 follows page loads.
        return progress != null && progress.mode == 0 ? progress : null;
    }

    /** Puts the parsed page into the window: history, back stack, title, first focus. */
    private static void show(ItemPainter window, Document doc, int mode, Object[] req) {
        AppContext context = AppContext.getInstance();
        if (window == null) {
            window = context.mainWindow();
        }
        // Mode 0 opens a new page with a history entry; other modes replace the page in place
        // without one.
        if (mode != 0) {
            window.setDocument(doc);
        } else {
            window.showNext(doc);
            Vector history = AppContext.historyList;
            // Earlier entries of the same URL are dropped, so each URL stands once, the latest at
            // the end.
            for (int i = history.size() - 1; i >= 0; i--) {
                if (doc.url.equals(((TreeNode) history.elementAt(i)).label)) {
                    history.removeElementAt(i);
                }
            }
            TreeNode entry = new TreeNode();
            String title = doc.getText();
            entry.key = title == null ? doc.url : title;
            entry.label = doc.url;
            entry.state = (byte) (req[11] instanceof Byte && ((Byte) req[11]).byteValue() == 1 ? 1 : 0);
            history.addElement(entry);
        }
        if (doc.pageWidth > doc.viewWidth && doc.viewWidth > 0) {
            // A page wider than the screen can be zoomed out to its overview (commands 11/12).
            doc.updateScale();
        }
        doc.findFocus(true, -1);
        context.repaintAll();
    }

    /** Background data (navi update): read into the navi table, which is then applied. */
    private void readData(AppContext context, ItemPainter window, Document doc, InputStream in) {
        cn.uc.net.NetTimer counter = new cn.uc.net.NetTimer(in);
        StreamSource source = new StreamSource(context, window, doc, new java.io.DataInputStream(counter), counter);
        // New entries take the request's address (without its scheme) as their update URL.
        String url = (String) this.request[0];
        this.baseUrl = url.startsWith("http://") ? url.substring(7) : url;
        source.handler = this;
        Hashtable navis = context.getNaviManager().navis;
        // Compared by identity after reading, so only entries the answer replaced count.
        Object tabs = navis.get("sl_side_bar");
        Object home = navis.get("lp_navi");
        source.readInto(navis);
        // An answer that brings the tabs or the home page drops the tabs shown, so that they are
        // read again from it below (and stored in record NAV for the next start).
        if (context.pendingUrls != null && (navis.get("sl_side_bar") != tabs || navis.get("lp_navi") != home)) {
            context.pendingUrls.removeAllElements();
        }
        // The local pages built from the stored table (the help page) see the answer before the
        // table is saved.
        AppContext.resetStore(2, context.getNaviManager().navis);
        // Applied with the sidebar read from the answer while no tabs are shown.
        context.getNaviManager().sync(true, true);
        // A broadcast message that came with it is shown now, when the browser is idle.
        context.getNaviManager().refreshBc();
    }

    /**
     * Opens url for the request: method, headers and body, redirects followed. Returns the
     * connection of a 2xx answer; an error answer throws HttpFailure (not tried again).
     */
    private HttpConnection connect(Object[] req, String url, boolean shown) throws IOException {
        int method = ((Integer) req[1]).intValue();
        String[] names = (String[]) req[7];
        String[] values = (String[]) req[8];
        String charset = (String) req[3];
        // GET fields go in the query, e.g. "/s?a=1" with q=x gives "/s?a=1&q=x".
        if (method == 0 && names != null) {
            String query = encodeFields(names, values);
            if (query.length() > 0) {
                url = url + (url.indexOf('?') == -1 ? '?' : '&') + query;
            }
        }
        String referer = req[4] instanceof Document ? ((Document) req[4]).url : null;
        for (int redirects = 0; ; redirects++) {
            HttpConnection conn = open(url, method == 1 ? HttpConnection.POST : HttpConnection.GET, referer);
            synchronized (this) {
                this.connection = conn;
            }
            if (method == 1) {
                if (shown) {
                    AppContext.getInstance().notifyEvent(2);
                }
                int enctype = ((Integer) req[2]).intValue();
                // Multipart only for enctype 1 without a raw body in req[10]; fields use the
                // request charset, UTF-8 by default.
                if (enctype == 1 && req[10] == null) {
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=FlPm4LpSXsE");
                    OutputStream os = conn.openOutputStream();
                    HtmlTagHandler.writeMultipart(names, values, charset == null ? "UTF-8" : charset, os,
                            (Document) req[4], this);
                    os.close();
                } else {
                    // A raw byte[] body is sent as octet-stream; otherwise the fields are
                    // URL-encoded in UTF-8.
                    byte[] body = req[10] instanceof byte[] ? (byte[]) req[10]
                            : StorageState.getBytes(encodeFields(names, values), "UTF-8");
                    conn.setRequestProperty("Content-Type", req[10] instanceof byte[] ? "application/octet-stream"
                            : "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                    OutputStream os = conn.openOutputStream();
                    os.write(body);
                    os.close();
                }
            }
            if (shown) {
                AppContext.getInstance().notifyEvent(3);
            }
            int code = conn.getResponseCode();
            String location = code >= 300 && code < 400 ? conn.getHeaderField("Location") : null;
            // At most five redirects; a sixth 3xx answer fails the 2xx check below.
            if (location != null && redirects < 5) {
                url = StorageTimer.resolve(url, location);
                conn.close();
                // 307/308 keep the method and body; any other redirect continues as a GET without
                // the fields.
                if (code != 307 && code != 308) {
                    method = 0;
                    names = null;
                }
                continue;
            }
            // HttpFailure is not retried by execute.
            if (code < 200 || code >= 300) {
                conn.close();
                throw new HttpFailure();
            }
            return conn;
        }
    }

    private HttpConnection open(String url, String method, String referer) throws IOException {
        HttpConnection conn = (HttpConnection) lib.Connector.open(url, 3);
        conn.setRequestMethod(method);
        conn.setRequestProperty("User-Agent", Document.getUserAgent());
        conn.setRequestProperty("Accept", Document.getAcceptHeader());
        // Set by load(true) and cleared when the current run ends.
        if (reload) {
            conn.setRequestProperty("Cache-Control", "no-cache");
        }
        // Pages with ext: addresses are not sent as Referer.
        if (referer != null && !referer.startsWith("ext:")) {
            conn.setRequestProperty("Referer", referer);
        }
        return conn;
    }

    /** name=value pairs, URL-encoded, joined by '&'. */
    private static String encodeFields(String[] names, String[] values) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; names != null && i < names.length; i++) {
            if (out.length() > 0) {
                out.append('&');
            }
            // A null value is sent empty, e.g. names {q, p} and values {x, null} give q=x&p=.
            out.append(UrlUtil.encode(names[i])).append('=').append(UrlUtil.encode(values[i] == null ? "" : values[i]));
        }
        return out.toString();
    }

    /** The body at url (a sub-request of the page being loaded), null when it cannot be had. */
    private byte[] fetch(String url) {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = open(url, HttpConnection.GET, this.currentUrl);
            // A sub-request follows one redirect only; a second 3xx or an error gives null.
            if (conn.getResponseCode() >= 300) {
                String location = conn.getHeaderField("Location");
                if (location == null) {
                    return null;
                }
                conn.close();
                conn = open(StorageTimer.resolve(url, location), HttpConnection.GET, this.currentUrl);
                if (conn.getResponseCode() >= 300) {
                    return null;
                }
            }
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Counted here because this stream is not wrapped in Counted.
            AppContext.trafficBytes += out.size();
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** Closes the connection of the running request. */
    private synchronized void close() {
        try {
            // Each close is tried on its own, and both fields are cleared even when a close fails.
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
        }
        this.input = null;
        this.connection = null;
    }

    /**
     * A sub-request of the page being parsed, {int[]{kind, id?}, url or data}: kind 1 an image
     * (its bytes go to the page's resource id) and 2 a style sheet (handed to the HTML handler)
     * are fetched here, before the parse goes on; 3/4 (ads, "v;ad") ask the ad server (the navi
     * parameter csi_prefix followed by the ad value) and lay the markup it answers into the page
     * where the comment stands, then the parser, which waits after asking, is woken; 5 (proxy,
     * buildProxyRequest) goes to the worker. Returns false: nothing is left to wait for.
     */
    public boolean request(Object[] req, Object source, boolean wait) {
        int kind = ((int[]) req[0])[0];
        if (kind == 1 || kind == 2) {
            String url = StorageTimer.resolve(this.currentUrl, (String) req[1]);
            // Images are skipped with image mode 0 or no page; style sheets are still fetched.
            if (kind == 1 && (AppResources.imageMode == 0 || this.page == null)) {
                return false;
            }
            byte[] data = fetch(url);
            if (data == null) {
                return false;
            }
            if (kind == 1) {
                int id = ((int[]) req[0])[1];
                // An id outside the page's resource list drops the image.
                if (id >= 0 && id < this.page.resourceData.size()) {
                    this.page.resourceData.setElementAt(data, id);
                }
            } else if (source instanceof HtmlTagHandler) {
                String css;
                try {
                    // Falls back to the platform's default charset when UTF-8 is not supported.
                    css = new String(data, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    css = new String(data);
                }
                ((HtmlTagHandler) source).recordAttribute(url, css);
            }
            return false;
        }
        if (kind == 3 || kind == 4) {
            // Statistics: the ad comments met in pages ("csi"), counted by their ad value.
            Hashtable csi = (Hashtable) statTables[3];
            // Only the count, [0], changes here; [1] is left as it is.
            int[] hits = (int[]) csi.get(req[1]);
            if (hits == null) {
                hits = new int[2];
                csi.put(req[1], hits);
            }
            hits[0]++;
            String ad = (String) req[1];
            byte[] markup = this.page == null ? null
                    : fetch(NaviManager.csiPrefix + UrlUtil.encode(ad.substring(ad.indexOf(';') + 1)));
            if (markup != null) {
                // Parsed into the open page, which keeps what was built before (bit 7).
                boolean kept = this.page.hasBit(7);
                this.page.setBit(7);
                InputStream in = new java.io.ByteArrayInputStream(markup);
                new HtmlTagHandler(this.page, this, new LayoutBuilder(), new StreamSource(in, "UTF-8")).parse(in,
                        this.currentUrl);
                if (!kept) {
                    this.page.clearBit(7);
                }
            }
            // Queued even without markup, so the waiting parser is always woken.
            toWorker(source);
        }
        if (kind == 5) {
            // A page's ExtraProxy comment: its URL list is sent to the proxy it names; the page
            // does not wait for the answer.
            String[] urls = (String[]) req[1];
            toWorker(new Object[] { this, urls[0] + (urls[0].indexOf('?') == -1 ? '?' : '&') + "urls="
                    + UrlUtil.encode(urls[1]) });
        }
        return false;
    }

    /** Queues item for the sub-request worker (runSubRequests), started when it is not running. */
    private static void toWorker(Object item) {
        Vector w = waiting;
        synchronized (w) {
            // Started under the queue's lock, so only one worker thread is ever started.
            if (worker == null) {
                worker = new TaskThread(1, null);
                worker.start();
            }
            w.addElement(item);
            w.notify();
        }
    }

    /** The WML handler's name for request. */
    public boolean dispatch(Object[] req, Object source, boolean wait) {
        return request(req, source, wait);
    }

    /**
     * Called before a new HTML page is parsed. Images and style sheets are fetched while the page
     * that asks for them is parsed (request), so no sub-request of an earlier page is ever left
     * to cancel, and the parsers waiting after an ad request must still be woken.
     */
    public void cancelRequests() {
    }

    /** Called when a WML card is loaded: makes sure the sub-request worker runs. */
    public void startWorker() {
        Vector w = waiting;
        synchronized (w) {
            if (worker == null) {
                worker = new TaskThread(1, null);
                worker.start();
            }
        }
    }

    /** The sub-request of a page's ExtraProxy comment, urls = {proxy URL, URL list}: kind 5 of request. */
    public static Object[] buildProxyRequest(String[] urls) {
        return new Object[] { new int[] { 5 }, urls };
    }

    /** True while this loader's request runs. */
    public boolean isActive() {
        return this.active;
    }

    /** Shows a progress text of the running request (an upload) in the bottom bar. */
    public void setMessage(String text) {
        AppContext.getInstance().showMessage(text);
    }

    /**
     * Counts a visit to a quick link in the "mynav" table (statTables[4]): url -> int[2]{packed,
     * last reported}, packed as the report reads it (NaviManager.buildEntry id 2): byte 1 the
     * slot, byte 2 the kind, byte 3 the visit count (at most 127).
     */
    public static void logVisit(String url, byte slot, int kind) {
        if (url == null) {
            return;
        }
        Hashtable naviHits = (Hashtable) statTables[4];
        int[] freq = (int[]) naviHits.get(url);
        if (freq == null) {
            freq = new int[2];
            naviHits.put(url, freq);
        }
        // The count sits in the low byte, capped at 127; slot and kind take the latest visit's.
        // e.g. slot 2, kind 1, third visit: 0x020103.
        int count = Math.min((freq[0] & 0xff) + 1, 127);
        freq[0] = (slot & 0xff) << 16 | (kind & 0xff) << 8 | count;
    }

    /** True when there is a request to send (again). */
    public boolean isReady() {
        return this.request != null;
    }

    /** Marks the next run as a reload of the same request. */
    public void setReload(boolean reload) {
        this.reload = reload;
    }

    /**
     * (Re)starts the current request: the running one is stopped and this loader is queued for
     * the engine thread.
     */
    public void load(boolean reload) {
        synchronized (this) {
            // Increased first, so a running execute sees itself replaced; close() ends its
            // connection and stream.
            this.serial++;
            close();
            // A due timer's queued run becomes a plain load of the request.
            this.timerUrl = null;
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            this.active = true;
            // Only set here: a reload still pending stays set for a later load until a current run
            // ends.
            if (reload) {
                this.reload = true;
            }
        }
        Vector q = queue;
        synchronized (q) {
            if (engine == null) {
                engine = new TaskThread(0, null);
                engine.start();
            }
            // A loader already queued is not added again; its single run serves every load made
            // meanwhile.
            if (!q.contains(this)) {
                q.addElement(this);
            }
            q.notify();
        }
    }

    /** A response body as the loader reads it, its bytes counted into the traffic statistics. */
    private static final class Counted extends InputStream {
        private final InputStream in;

        Counted(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            int b = in.read();
            if (b != -1) {
                AppContext.trafficBytes++;
            }
            return b;
        }

        /**
         * Only bytes read are counted; the end of the stream (-1) adds nothing.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0) {
                AppContext.trafficBytes += n;
            }
            return n;
        }

        public int available() throws IOException {
            return in.available();
        }

        public void close() throws IOException {
            in.close();
        }
    }

    /** An error answer of the server: the request fails without being tried again. */
    private static final class HttpFailure extends IOException {
    }
}

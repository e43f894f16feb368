package cn.uc.engine.render;

import java.util.Hashtable;

import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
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

    public static void cinitclone() {
        timings = new int[11];
        statTables = new Object[5];
        for (int i = 0; i < statTables.length; i++) {
            statTables[i] = new Hashtable();
        }
        counter = 0;
    }

    public static void clears() {
        timings = null;
        statTables = null;
        counter = 0;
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

    public RenderHandler(Object owner) {
    }

    public static void processEvents() {
        throw new RuntimeException("not written yet");
    }

    public static void loadImages() {
        throw new RuntimeException("not written yet");
    }

    public static void render(Document doc) {
        throw new RuntimeException("not written yet");
    }

    public static void flushUpdates() {
        throw new RuntimeException("not written yet");
    }

    public void execute() {
        throw new RuntimeException("not written yet");
    }

    /** Queues a sub-request {int[]{kind, id?}, url or data} for the page (kinds 1 image, 2 css, 3/4 ad). */
    public boolean request(Object[] req, Object source, boolean wait) {
        throw new RuntimeException("not written yet");
    }

    /** The WML handler's name for request. */
    public boolean dispatch(Object[] req, Object source, boolean wait) {
        return request(req, source, wait);
    }

    public void cancelRequests() {
        throw new RuntimeException("not written yet");
    }

    public void startWorker() {
        throw new RuntimeException("not written yet");
    }

    public static Object[] buildProxyRequest(String[] urls) {
        throw new RuntimeException("not written yet");
    }

    public boolean isActive() {
        throw new RuntimeException("not written yet");
    }

    public void setMessage(String text) {
        throw new RuntimeException("not written yet");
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
        int count = Math.min((freq[0] & 0xff) + 1, 127);
        freq[0] = (slot & 0xff) << 16 | (kind & 0xff) << 8 | count;
    }

    public boolean isReady() {
        throw new RuntimeException("not written yet");
    }

    public void setReload(boolean reload) {
        throw new RuntimeException("not written yet");
    }

    public void load(boolean reload) {
        throw new RuntimeException("not written yet");
    }
}

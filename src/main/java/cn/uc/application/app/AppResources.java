/*
 * Keeps the browser's settings as static fields and stores them, along with bookmarks, history,
 * downloads and other byte blobs, in MIDP record stores whose names come from keys. It also
 * manages up to five themes (two bundled resources and three stored ones) and builds the theme
 * manager page. Single-blob stores go through saveRecord and readRecord, which keep one live
 * record per store and refuse the table store keys[2]; that store holds one record per TreeNode
 * and is handled by writeTable, readTable and findEntry. Settings move through serializeState and
 * restoreState, which must write and read the same fields in the same order. Theme bytes are
 * parsed by applyResource into valueTable, localeText and imageCache, which iconImage,
 * setThemeColor and findLocaleValue then read; cinitclone must have run before any of this, and
 * clears empties it all.
 */
package cn.uc.application.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.html.Document;
import cn.uc.engine.render.RenderHandler;
import cn.uc.net.NetState;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;

import unnamed.Static;

/**
 * Static-only holder of settings and storage helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class AppResources {
    /**
     * Record store names; cinitclone fills 23 of them. Index 0 holds the settings, 1 bookmarks, 2
     * the TreeNode table, 3 history, 4 downloads, 5 a spare slot, 6 to 8 themes 2 to 4
     * (readThemeBytes and removeItem add 4 to the theme index), and 19 the extra blob. purgeStores
     * deletes any store not named here.
     */
    public static String[] keys;
    public static byte accessMode;
    public static byte sizeMode;
    public static byte colorMode;
    public static byte regionId;
    public static byte pageSize;
    public static byte fontStyle;
    public static byte sortOrder;
    public static byte lastIndex;
    public static byte layoutKind;
    public static byte pageMode;
    /**
     * Bit set changed by setBit and clearBit and read through isFlagOne and isFlagTwo; cinitclone
     * and resetDefaults both start it at 1.
     */
    public static byte flags;
    public static byte tabIndex;

    public static boolean autoSave;
    public static boolean showHints;

    /**
     * Index of the theme in use, 0 to 4; buildManagerPage gives that row a label instead of a use
     * link and never offers to delete it, and isDefaultTheme tests it for 1.
     */
    public static byte themeIndex;

    public static byte sidebarPos;
    public static byte ownerFlag;
    public static byte maxIndex;
    public static byte viewType;
    public static byte zoom;
    public static boolean highlight;
    public static boolean enabled;
    public static byte rowHeight;
    public static byte colCount;
    public static byte markCode;

    public static boolean visible;
    public static boolean showTitle;

    public static byte sortKey;

    /**
     * Both are written with writeUTF, which throws on null, so they must hold a string (cinitclone
     * sets "") whenever serializeState runs.
     */
    public static String accountTag;
    public static String cacheTag;

    /**
     * Neither is part of the saved record; cacheTimeoutMs starts at 86400000 ms, which is 24
     * hours.
     */
    public static long lastCheckMs;
    public static long cacheTimeoutMs;

    public static boolean notify;
    public static boolean locked;

    /**
     * Six flags, the first three true at start; nothing here saves them.
     */
    public static boolean[] enabledFlags;

    public static short maxItems;
    public static byte sortDir;
    public static byte filterMode;
    public static boolean dirtyFlag;
    public static boolean compact;
    public static boolean animate;
    public static byte priority;
    public static byte pageCount;
    public static byte extraFlag;
    /**
     * Third header string of the last theme applied with keepLang true; findLocaleValue searches
     * it for key/value pairs ended by '%'.
     */
    private static String localeText;
    public static byte colorIndex;
    /** How finished downloads are opened: 2 always through the content handler, 0 only .jar files. */
    public static byte openMode;
    /** 1: touch layout of the menus. */
    public static byte touchMode;
    /** 0: pages are shown without images. */
    public static byte imageMode;
    /** Broadcast-message mode read by NaviManager: 0 off, 1 shown when the browser is idle. */
    public static byte pushMode;
    /** Page font size: 0 small, 1 medium, 2 large. */
    public static byte fontSizeSetting;
    /** Interface mode read by NaviManager's broadcast notice (1: no status notice). */
    public static byte uiMode;
    public static byte splitMode;
    public static byte autoFitMode;
    public static byte keyMode;
    /** Whether NaviManager checks page addresses with the safety server. */
    public static boolean safeCheckEnabled;
    /** Themes address set by the navi server (sl_uc_param). */
    public static String themesUrl;
    /**
     * Built lazily by initItemTable: five theme rows of {store name, title, byte[]{status,
     * wholeTheme}, icon bytes}. Rows 0 and 1 are bundled and have no store name.
     */
    private static Object[][] itemTable;
    /**
     * The manager page, created once and rebuilt in place on later calls to buildManagerPage.
     */
    private static Document document;
    /**
     * Address of the back links at the top and bottom of the manager page.
     */
    public static String itemUrl;
    /**
     * Number of theme rows holding data; addTheme refuses a new theme once itemCount() reaches 5,
     * and installTheme and removeItem keep it in step.
     */
    private static int itemCount;
    /**
     * 404 theme codes filled by readCodes; setThemeColor reads entry 247, and readCodes copies
     * entry 17 into 389 to 396.
     */
    public static int[] valueTable;
    /**
     * 67 per-theme icon slots read by iconImage; an empty array marks a slot already known to have
     * no image.
     */
    private static byte[][] imageCache;
    /**
     * Class handed to StorageState.loadResource for the bundled themes, looked up once by
     * loadClass and then reused.
     */
    private static Class objectClass;

    static { Static.regClass(13); cinitclone(); }

    private AppResources() {
    }

    /**
     * The compound assignment narrows back to byte, so setBit(3) with flags 1 gives 9, and
     * setBit(7) makes flags negative.
     */
    public static final byte setBit(int n) {
        return flags |= 1 << n;
    }

    /**
     * StorageState.clearBit gets the mask 1 << n; the result is narrowed back to byte, as flags is
     * one.
     */
    public static final void clearBit(int n) {
        flags = (byte) StorageState.clearBit(flags, 1 << n);
    }

    /**
     * Passes mask 1 (bit 0) to StorageState.hasFlag; isFlagTwo passes mask 2, so setBit(1) sets
     * the bit that isFlagTwo tests.
     */
    public static final boolean isFlagOne() {
        return StorageState.hasFlag(flags, 1);
    }

    public static final boolean isFlagTwo() {
        return StorageState.hasFlag(flags, 2);
    }

    /**
     * Serializes the settings and replaces the single record of keys[0]; when serializeState fails
     * it returns null, and saveRecord then returns false without touching the store.
     */
    public static synchronized boolean persistState() {
        return saveRecord(keys[0], serializeState(), true, -1);
    }

    /**
     * Loads the settings record from keys[0] back into these fields, AppContext, NaviManager and
     * AppHandler.entries. Returns true once the per-entry values are read, even if later fields
     * are missing.
     */
    private static synchronized boolean restoreState() {
        byte[] data = readRecord(keys[0]);
        boolean success = false;
        // The entry loop below writes into AppHandler.entries, so they must exist before any field
        // is read.
        if (AppHandler.entries == null)
            AppHandler.initEntries();
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // Reads follow exactly the order serializeState writes in; a field added to one
                // must be added at the same place in the other, or every later field shifts.
                AppContext.userName = dis.readUTF();
                AppContext.userToken = dis.readUTF();
                accessMode = dis.readByte();
                sizeMode = dis.readByte();
                regionId = dis.readByte();
                fontStyle = dis.readByte();
                sortOrder = dis.readByte();
                flags = dis.readByte();
                themeIndex = dis.readByte();

                sidebarPos = dis.readByte();
                ownerFlag = dis.readByte();
                maxIndex = dis.readByte();
                viewType = dis.readByte();
                zoom = dis.readByte();
                rowHeight = dis.readByte();
                colCount = dis.readByte();
                markCode = dis.readByte();
                sortKey = dis.readByte();
                tabIndex = dis.readByte();
                layoutKind = dis.readByte();

                autoSave = dis.readBoolean();
                showHints = dis.readBoolean();
                highlight = dis.readBoolean();
                enabled = dis.readBoolean();

                // The stored count drives the loop: value i goes into slot 1 of the short[] kept
                // at index 1 of AppHandler.entries[i], so the entries must keep the order they had
                // when saved.
                int len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    short[] nodeData = (short[]) ((Object[]) AppHandler.entries[i])[1];
                    nodeData[1] = dis.readShort();
                }
                // From here a record that ends early still counts as loaded: the EOFException is
                // swallowed, and the fields not yet read keep their current values.
                success = true;

                NaviManager.referUrl = dis.readUTF();
                AppContext.userEmail = dis.readUTF();
                NaviManager.cpCode = dis.readUTF();
                visible = dis.readBoolean();
                NaviManager.statsEnabled = dis.readByte();
                sortDir = dis.readByte();
                filterMode = dis.readByte();
                colorMode = dis.readByte();
                pageSize = dis.readByte();

                showTitle = dis.readBoolean();
                NaviManager.helpVersion = dis.readUTF();

                dirtyFlag = dis.readBoolean();
                compact = dis.readBoolean();
                pageMode = dis.readByte();
                lastIndex = dis.readByte();
                animate = dis.readBoolean();
                priority = dis.readByte();

                accountTag = dis.readUTF();
                cacheTag = dis.readUTF();
                pageCount = dis.readByte();
                touchMode = dis.readByte();
                // When the touch layout comes back from the record, Platform.alert is called with
                // 18 at once, in the middle of reading.
                if (1 == touchMode)
                    Platform.getInstance().alert(18);
                extraFlag = dis.readByte();
                notify = dis.readBoolean();
                locked = dis.readBoolean();
                colorIndex = dis.readByte();
                openMode = dis.readByte();
                imageMode = dis.readByte();
                pushMode = dis.readByte();
                fontSizeSetting = dis.readByte();
                uiMode = dis.readByte();
                splitMode = dis.readByte();
                autoFitMode = dis.readByte();
                keyMode = dis.readByte();
                safeCheckEnabled = dis.readBoolean();
                // The editor's saved texts.
                AppContext.entries.removeAllElements();
                // A short count precedes the texts; a count of 0 or less leaves the list emptied.
                for (int i = dis.readShort(); i > 0; i--)
                    AppContext.entries.addElement(dis.readUTF());
            } catch (Exception ex) {
            } finally {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Runs even when there is no record, so the page font always follows fontSizeSetting once
        // loading ends.
        applyFontSize();
        return success;
    }

    /**
     * Gives the page font (AppContext.defaultFont, which StorageState.defaultFont hands the page
     * parsers) the size of fontSizeSetting: 0 small, 1 medium, 2 large.
     */
    public static void applyFontSize() {
        // Any value other than 0 or 2 falls through to medium; for example 5 gives
        // Font.SIZE_MEDIUM, the same as 1.
        int size = fontSizeSetting == 0 ? Font.SIZE_SMALL : fontSizeSetting == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        AppContext.defaultFont = StorageState.getFontId(AppContext.defaultFont, size);
    }

    /**
     * Builds the settings record for persistState. Any exception, such as a null string field
     * reaching writeUTF, leaves data null, and null is returned.
     */
    private static byte[] serializeState() {
        // 200 is only the starting capacity; the buffer grows as fields are written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] data = null;
        try {
            dos.writeUTF(AppContext.userName);
            dos.writeUTF(AppContext.userToken);
            dos.writeByte(accessMode);
            dos.writeByte(sizeMode);
            dos.writeByte(regionId);
            dos.writeByte(fontStyle);
            dos.writeByte(sortOrder);
            dos.writeByte(flags);
            dos.writeByte(themeIndex);

            dos.writeByte(sidebarPos);
            dos.writeByte(ownerFlag);
            dos.writeByte(maxIndex);
            dos.writeByte(viewType);
            dos.writeByte(zoom);
            dos.writeByte(rowHeight);
            dos.writeByte(colCount);
            dos.writeByte(markCode);
            dos.writeByte(sortKey);
            dos.writeByte(tabIndex);
            dos.writeByte(layoutKind);

            dos.writeBoolean(autoSave);
            dos.writeBoolean(showHints);
            dos.writeBoolean(highlight);
            dos.writeBoolean(enabled);

            // The entry count is written first, then slot 1 of each entry's short[], in array
            // order, because restoreState puts the values back by index.
            int len = AppHandler.entries.length;
            dos.writeInt(len);
            for (int i = 0; i < len; i++) {
                short[] nodeData = (short[]) ((Object[]) AppHandler.entries[i])[1];
                dos.writeShort(nodeData[1]);
            }

            dos.writeUTF(NaviManager.referUrl);
            dos.writeUTF(AppContext.userEmail);
            dos.writeUTF(NaviManager.cpCode);
            dos.writeBoolean(visible);
            dos.writeByte(NaviManager.statsEnabled);
            dos.writeByte(sortDir);
            dos.writeByte(filterMode);
            dos.writeByte(colorMode);
            dos.writeByte(pageSize);

            dos.writeBoolean(showTitle);
            dos.writeUTF(NaviManager.helpVersion);

            dos.writeBoolean(dirtyFlag);
            dos.writeBoolean(compact);
            dos.writeByte(pageMode);
            dos.writeByte(lastIndex);
            dos.writeBoolean(animate);
            dos.writeByte(priority);

            dos.writeUTF(accountTag);
            dos.writeUTF(cacheTag);
            dos.writeByte(pageCount);
            dos.writeByte(touchMode);
            // write(int) emits the low byte, the same single byte that restoreState reads back
            // with readByte.
            dos.write(extraFlag);
            dos.writeBoolean(notify);
            dos.writeBoolean(locked);
            dos.writeByte(colorIndex);
            dos.writeByte(openMode);
            dos.writeByte(imageMode);
            dos.writeByte(pushMode);
            dos.writeByte(fontSizeSetting);
            dos.writeByte(uiMode);
            dos.writeByte(splitMode);
            dos.writeByte(autoFitMode);
            dos.writeByte(keyMode);
            dos.writeBoolean(safeCheckEnabled);
            // The text count is written as a short ahead of the strings, the form restoreState
            // reads.
            dos.writeShort(AppContext.entries.size());
            for (int i = 0; i < AppContext.entries.size(); i++)
                dos.writeUTF((String) AppContext.entries.elementAt(i));
            data = baos.toByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                dos.close();
            } catch (IOException ignored) {
            }
            try {
                baos.close();
            } catch (IOException ignored) {
            }
        }
        // Null when writing failed part way; the partly filled buffer is dropped.
        return data;
    }

    /**
     * Zeroes RenderHandler.counter before saving; the counter itself is not part of the record.
     */
    public static synchronized boolean persistAfterReset() {
        RenderHandler.counter = 0;
        return persistState();
    }

    /**
     * loadState and loadStateNow both run restoreState directly and give the same result.
     */
    public static synchronized boolean loadState() {
        return restoreState();
    }

    public static synchronized boolean persistNow() {
        return persistState();
    }

    public static synchronized boolean loadStateNow() {
        return restoreState();
    }

    /**
     * Writes at once, like persistNow; nothing here delays or batches the save.
     */
    public static synchronized boolean persistLater() {
        return persistState();
    }

    /**
     * Bookmarks always replace the whole keys[1] store.
     */
    public static synchronized boolean saveBookmarks(byte[] data) {
        return saveRecord(keys[1], data, true, -1);
    }

    public static synchronized byte[] loadBookmarks() {
        return readRecord(keys[1]);
    }

    /**
     * With overwrite false the store is kept and its highest-id record is rewritten, or a first
     * record is added when the store is empty.
     */
    public static synchronized boolean saveHistory(byte[] data, boolean overwrite) {
        return saveRecord(keys[3], data, overwrite, -1);
    }

    public static synchronized byte[] loadHistory() {
        return readRecord(keys[3]);
    }

    public static synchronized boolean saveDownloads(byte[] data, boolean overwrite) {
        return saveRecord(keys[4], data, overwrite, -1);
    }

    public static synchronized byte[] loadDownloads() {
        return readRecord(keys[4]);
    }

    /**
     * Same rules as saveHistory, for store keys[5].
     */
    public static synchronized boolean saveSlot5(byte[] data, boolean overwrite) {
        return saveRecord(keys[5], data, overwrite, -1);
    }

    public static synchronized byte[] loadSlot5() {
        return readRecord(keys[5]);
    }

    /**
     * Full reset: user identity, NaviManager state and every default (see resetAll).
     */
    public static synchronized void reset() {
        resetAll();
    }

    /**
     * Restores setting defaults but keeps user identity. It differs from cinitclone in pageMode (1
     * here, 0 there) and maxIndex, then reapplies the font and resets StorageState and AppHandler
     * entries.
     */
    public static synchronized void resetDefaults() {
        accessMode = 0;
        fontStyle = 4;
        sizeMode = 3;
        colorMode = 3;
        regionId = 1;
        pageSize = 1;
        ownerFlag = 0;
        layoutKind = 3;
        flags = 1;
        pageMode = 1;

        autoSave = true;
        showHints = false;
        viewType = 1;
        highlight = false;
        enabled = true;

        zoom = 1;
        rowHeight = 0;
        colCount = 1;
        extraFlag = 0;
        tabIndex = 0;
        // Last valid index of AppContext.defaultList; a five-entry list gives 4.
        maxIndex = (byte) (AppContext.defaultList.length - 1);
        autoSave = true;
        showTitle = true;
        pageCount = 0;
        dirtyFlag = false;
        compact = false;
        animate = true;
        themeIndex = 0;
        sortDir = 1;
        RenderHandler.counter = 0;
        notify = true;
        locked = false;
        openMode = 0;
        // The menus keep the layout of the device's input, as at start.
        touchMode = (byte) (Platform.isTouchScreen() ? 1 : 0);
        imageMode = 1;
        pushMode = 1;
        fontSizeSetting = 1;
        uiMode = 0;
        splitMode = 0;
        autoFitMode = 1;
        keyMode = 0;
        safeCheckEnabled = true;
        // Runs after fontSizeSetting is set back to 1, so the page font returns to medium.
        applyFontSize();
        StorageState.resetStorage();
        AppHandler.resetEntries();
    }

    /**
     * Clears user identity and the NaviManager stats flag, then runs resetDefaults and
     * NaviManager.resetParams. resetDefaults runs after the fields set here, so it decides enabled
     * and zoom.
     */
    private static synchronized void resetAll() {
        AppContext.userName = "";
        AppContext.userToken = "";
        AppContext.userEmail = "";
        AppContext.tmpSession = "";
        AppContext.tmpValue = "";

        NaviManager.statsEnabled = 0;

        enabled = true;
        zoom = 1;
        markCode = 0;
        // -1 is also the start value from cinitclone; resetDefaults leaves lastIndex alone.
        lastIndex = -1;

        resetDefaults();
        NaviManager.resetParams();
    }

    /**
     * Empties and deletes the keys[2] table store; true only when the store deletion itself
     * succeeded.
     */
    public static synchronized boolean deleteMain() {
        return clearStore(keys[2]);
    }

    /**
     * Free bytes of the named store, or -1 when it can't be opened; an error from closing it is
     * thrown to the caller.
     */
    public static synchronized int availableSize(String name) throws RecordStoreException {
        int result = -1;
        RecordStore rs = null;
        try {
            rs = openStore(name);
            if (rs != null)
                result = rs.getSizeAvailable();
        } catch (Exception ex) {
        } finally {
            if (rs != null)
                closeStore(rs);
        }
        return result;
    }

    /**
     * Number of records in the named store, or -1 on failure; errors from closing are swallowed.
     */
    public static synchronized int recordCount(String name) {
        int result = -1;
        RecordStore rs = null;
        try {
            rs = openStore(name);
            if (rs != null)
                result = rs.getNumRecords();
        } catch (Exception ex) {
        } finally {
            if (rs != null)
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
        }
        return result;
    }

    // The table store (keys[2]) holds many records; every other store holds a single record.
    private static boolean isOtherKey(String key) {
        // True for every name but keys[2], including null, so the single-record helpers accept
        // null names and fail later when the store is opened.
        return !keys[2].equals(key);
    }

    /**
     * Opens the named store through lib.RecordStore. A failure is rethrown unchecked, wrapped in
     * an Exception whose message names the store, so the callers' catch (Exception) blocks still
     * receive it.
     */
    public static synchronized RecordStore openStore(String name) {
        try {
            if (name == null)
                new IllegalArgumentException("openRMSStore(null)");
            RecordStore rs = null;
            String errorMsg = null;
            try {
                rs = lib.RecordStore.apenRecordStore(name, true, 0, false);
            } catch (Exception ex) {
                errorMsg = ex.toString();
            }
            if (errorMsg != null)
                throw new Exception(new StringBuffer().append("openRecordStore[table:").append(name).append("] fail>>").append(errorMsg).toString());
            return rs;
        } catch (Throwable thrown) {
            // sneakyThrow lets the wrapped checked Exception leave a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Closing is the caller's duty after every openStore; a null store gives
     * IllegalArgumentException.
     */
    public static synchronized void closeStore(RecordStore rs) throws RecordStoreException {
        if (rs == null)
            throw new IllegalArgumentException("closeRMS(null)");
        rs.closeRecordStore();
    }

    /**
     * Enough room means strictly more free bytes than size plus extra. A negative extra uses 3072,
     * so 100 bytes need more than 3172 free.
     */
    private static synchronized boolean hasRoom(RecordStore rs, int size, int extra) throws RecordStoreException {
        if (rs == null)
            throw new IllegalArgumentException("checkRMSAvailableSize(aRS=null)");
        if (extra < 0)
            extra = 3072;
        return rs.getSizeAvailable() > size + extra;
    }

    private static synchronized byte[] readRecordAt(RecordStore rs, int id) throws RecordStoreException {
        return rs.getRecord(id);
    }

    /**
     * Adds data as a new record and returns the id the store assigns.
     */
    private static synchronized int addRecordData(RecordStore rs, byte[] data) throws RecordStoreException {
        return rs.addRecord(data, 0, data.length);
    }

    private static synchronized void setRecordAt(RecordStore rs, byte[] data, int id) throws RecordStoreException {
        rs.setRecord(id, data, 0, data.length);
    }

    /**
     * Deletes every record, then the store itself. Returns true only when the store deletion
     * succeeds; a null name returns false at once.
     */
    public static synchronized boolean clearStore(String name) {
        if (name == null)
            return false;
        RecordStore rs = null;
        try {
            rs = openStore(name);
            if (rs != null) {
                // The record count is fixed before deleting, and the enumeration is not kept
                // updated, so deleting does not change the ids it hands out.
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    int count = re.numRecords();
                    for (int i = 0; i < count; i++)
                        rs.deleteRecord(re.nextRecordId());
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null)
                try {
                    closeStore(rs);
                } catch (Exception ignored) {
                }
        }
        // Runs even when emptying the store failed, so the store is still dropped whenever the
        // record system allows it.
        try {
            lib.RecordStore.aeleteRecordStore(name);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Writes data as the single live record of a non-table store. min is the free-space margin
     * passed on to hasRoom, where -1 means 3072 bytes.
     */
    private static synchronized boolean saveRecord(String name, byte[] data, boolean overwrite, int min) {
        // keys[2] belongs to writeTable, and null data has nothing to store; both return false.
        if (!isOtherKey(name) || data == null)
            return false;
        RecordStore rs = null;
        boolean cleared = false;
        boolean success = false;
        if (overwrite)
            cleared = clearStore(name);
        // With overwrite the store is dropped first, and if clearStore fails nothing is written
        // and false is returned.
        if (!overwrite || (overwrite && cleared)) {
            try {
                rs = openStore(name);
                if (rs != null && hasRoom(rs, data.length, min)) {
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    if (re != null) {
                        int count = re.numRecords();
                        // An empty store gets a new record; otherwise the record with the highest
                        // id is rewritten, so ids 1 and 3 leave 1 untouched and replace 3, the one
                        // readRecord returns.
                        if (count == 0) {
                            addRecordData(rs, data);
                        } else {
                            int maxId = 0;
                            for (int i = 0; i < count; i++)
                                maxId = Math.max(maxId, re.nextRecordId());
                            setRecordAt(rs, data, maxId);
                        }
                    }
                    success = true;
                }
            } catch (Exception ignored) {
            } finally {
                if (rs != null)
                    try {
                        closeStore(rs);
                    } catch (RecordStoreNotOpenException ignored) {
                    } catch (RecordStoreException ignored) {
                    } catch (IllegalArgumentException ignored) {
                    }
            }
        }
        return success;
    }

    /**
     * Replaces the whole store, with the default 3072-byte margin.
     */
    public static boolean saveRecord(String name, byte[] data) {
        return saveRecord(name, data, true, -1);
    }

    /**
     * Returns the record with the highest id, the one saveRecord rewrites. Gives null for keys[2],
     * an empty store or any failure.
     */
    public static synchronized byte[] readRecord(String name) {
        if (!isOtherKey(name))
            return null;
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = openStore(name);
            if (rs != null) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    int count = re.numRecords();
                    // maxId stays -1 when the store has no records, which leaves data null.
                    int maxId = -1;
                    for (int i = 0; i < count; i++)
                        maxId = Math.max(maxId, re.nextRecordId());
                    if (maxId != -1)
                        data = readRecordAt(rs, maxId);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null)
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
        }
        return data;
    }

    /**
     * Free bytes reported by the first store in the listing, or 0 when there is no store or any
     * step throws.
     */
    public static final int freeSpace() {
        RecordStore rs = null;
        try {
            String[] names = lib.RecordStore.aistRecordStores();
            if (names == null || names.length <= 0)
                return 0;
            rs = openStore(names[0]);
            int size = rs.getSizeAvailable();
            return size;
        } catch (Exception ignored) {
            return 0;
        } finally {
            try {
                // rs is null when the open failed; closeStore then throws
                // IllegalArgumentException, which this catch swallows.
                closeStore(rs);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces the keys[2] table store with one record per entry of table.
     */
    public static synchronized boolean saveTable(Hashtable table) {
        return writeTable(keys[2], table);
    }

    /**
     * Writes each TreeNode of table as its own record in the table store, after dropping the old
     * store. Returns true only when every record was added.
     */
    private static synchronized boolean writeTable(String name, Hashtable table) {
        // Only keys[2] is accepted; a null or empty table returns false before the stored records
        // are touched.
        if (isOtherKey(name) || table == null || table.size() == 0)
            return false;
        RecordStore rs = null;
        boolean success = false;
        // The old store is dropped before the room check, so a write that fails afterwards leaves
        // the table store empty.
        if (clearStore(name)) {
            try {
                rs = openStore(name);
                if (rs != null) {
                    // The room check counts only byte[] values; the strings and fixed fields of
                    // each record are left to the 3072-byte margin that hasRoom adds for -1.
                    int dataSize = 0;
                    Enumeration elements = table.elements();
                    if (elements != null) {
                        while (elements.hasMoreElements()) {
                            // Every value must be a TreeNode; any other type throws
                            // ClassCastException, which the catch turns into false.
                            TreeNode node = (TreeNode) elements.nextElement();
                            if (node.value instanceof byte[])
                                dataSize += ((byte[]) node.value).length;
                        }
                    }
                    if (hasRoom(rs, dataSize, -1)) {
                        Enumeration keys = table.keys();
                        if (keys != null) {
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                // Each record starts with its hashtable key, which decodeEntry
                                // uses to put the node back under the same key.
                                addRecordData(rs, encodeEntry((TreeNode) table.get(key), key));
                            }
                            success = true;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (rs != null)
                    try {
                        closeStore(rs);
                    } catch (RecordStoreNotOpenException ignored) {
                    } catch (RecordStoreException ignored) {
                    } catch (IllegalArgumentException ignored) {
                    }
            }
        }
        return success;
    }

    /**
     * Record layout: table key, node key, label, children[0] as a string, children[1] as a long,
     * hits, state, visible, depth, then an int length and the value bytes. Returns null when a
     * write throws.
     */
    private static byte[] encodeEntry(TreeNode node, String name) {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(name);
            dos.writeUTF(node.key);
            dos.writeUTF(node.label);
            // children must hold a String at 0 and a Long at 1; decodeEntry rebuilds that same
            // pair.
            dos.writeUTF((String) node.children[0]);
            dos.writeLong(((Long) node.children[1]).longValue());
            dos.writeInt(node.hits);
            dos.writeByte(node.state);
            dos.writeBoolean(node.visible);
            dos.writeByte(node.depth);
            byte[] data = null;
            // Value bytes are kept only for byte[] values whose state is not 1. Otherwise the
            // node's value is cleared in memory as well and a single zero byte is written, so
            // after reloading such a node has a one-byte value.
            if (node.value != null && (node.value instanceof byte[]) && node.state != 1) {
                data = (byte[]) node.value;
            } else {
                node.value = null;
                data = new byte[1];
            }
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
            result = baos.toByteArray();
        } catch (Exception ignored) {
        } finally {
            if (dos != null)
                try {
                    dos.close();
                } catch (IOException ignored) {
                }
            if (baos != null)
                try {
                    baos.close();
                } catch (IOException ignored) {
                }
        }
        // A null result makes addRecordData throw on data.length, which writeTable's catch turns
        // into false.
        return result;
    }

    /**
     * Reads the single TreeNode stored under name in keys[2], or null.
     */
    public static synchronized TreeNode loadEntry(String name) {
        return findEntry(keys[2], name);
    }

    /**
     * Scans every record of the table store and decodes those whose first field equals name. The
     * scan does not stop at a hit, so the last match in enumeration order is the one returned; an
     * empty name or another store gives null.
     */
    private static synchronized TreeNode findEntry(String storeName, String name) {
        if (isOtherKey(storeName) || StorageState.isEmpty(name))
            return null;
        TreeNode node = null;
        RecordStore rs = null;
        try {
            rs = openStore(storeName);
            if (rs != null) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    while (re.hasNextElement()) {
                        byte[] recordData = re.nextRecord();
                        // StorageState.decodeFields is used only for field 0, the table key that
                        // encodeEntry writes first.
                        if (name.equals((String) StorageState.decodeFields(recordData)[0])) {
                            node = decodeEntry(recordData, (Hashtable) null);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null)
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
        }
        return node;
    }

    /**
     * Fills table from the keys[2] records; see readTable.
     */
    public static synchronized boolean loadTable(Hashtable table) {
        return readTable(keys[2], table);
    }

    /**
     * Merges every record of the table store into table. Returns true once enumeration started,
     * even if single records failed to decode, since decodeEntry swallows its own errors.
     */
    private static synchronized boolean readTable(String storeName, Hashtable table) {
        if (isOtherKey(storeName) || table == null)
            return false;
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = openStore(storeName);
            if (rs != null) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re != null) {
                    while (re.hasNextElement())
                        decodeEntry(re.nextRecord(), table);
                    success = true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (rs != null)
                try {
                    closeStore(rs);
                } catch (RecordStoreNotOpenException ignored) {
                } catch (RecordStoreException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
        }
        return success;
    }

    /**
     * Reads one record in encodeEntry's layout. If table already holds a node under the stored
     * key, only that node's value is replaced and its other fields stay; otherwise a new node is
     * built from every field and, when a table is given, put under that key. Returns null when
     * reading fails part way.
     */
    private static TreeNode decodeEntry(byte[] data, Hashtable table) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        TreeNode node = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            String storeName = dis.readUTF();
            String key = dis.readUTF();
            String label = dis.readUTF();
            String children = dis.readUTF();
            long timestamp = dis.readLong();
            int hits = dis.readInt();
            byte state = dis.readByte();
            boolean vis = dis.readBoolean();
            byte depth = dis.readByte();
            int valueLen = dis.readInt();
            byte[] value = new byte[valueLen];
            dis.read(value);
            if (table != null && table.containsKey(storeName)) {
                node = (TreeNode) table.get(storeName);
                node.value = value;
            } else {
                node = new TreeNode();
                node.key = key;
                node.label = label;
                node.children = new Object[]{children, new Long(timestamp)};
                node.hits = hits;
                node.state = state;
                node.visible = vis;
                node.depth = depth;
                node.value = value;
                if (table != null)
                    table.put(storeName, node);
            }
        } catch (Exception ignored) {
        } finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
        }
        return node;
    }

    /**
     * Deletes every record store whose name matches none of keys exactly; any error ends the sweep
     * quietly.
     */
    public static void purgeStores() {
        try {
            String[] names = lib.RecordStore.aistRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    boolean found = false;
                    for (int j = 0; j < keys.length; j++) {
                        if (names[i].equals(keys[j])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        clearStore(names[i]);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the theme manager page: a title, back links, one row per theme with icon, name and
     * use/delete links, and a notice when a theme is stored only by file name. Returns the cached
     * document, partly built if a step threw.
     */
    public static Document buildManagerPage() {
        try {
            // The first call creates the document; later calls lock and reload the same Document
            // and rebuild its contents.
            if (document == null) {
                document = Document.createDocument();
                document.setTopBit();
                document.setStatus(1);
                document.setBit(9);
            } else {
                document.lockDocument(true);
                document.reloadDocument();
                document.setTopBit();
                document.setBit(9);
            }
            document.setFitWidth(true);
            // The fixed url identifies the page as the manager page.
            document.url = "ext_manager_page";
            document.setText(StringTable.getString(54));
            // The back link to itemUrl, text string 56, appears at the top and again after the
            // rows.
            document.addAnchorText(itemUrl, null);
            String tag = Document.linkTag;
            document.applyStyle(tag);
            document.appendChars(StringTable.getString(56).toCharArray());
            document.closeAnchor();

            if (itemTable == null)
                initItemTable();
            int count = 0;
            document.setGap(1);
            boolean hasMissing = false;
            // Rows without a title are empty slots and are not shown.
            for (int i = 0; i < itemTable.length; i++) {
                if (StorageState.isEmpty((String) itemTable[i][1]))
                    continue;
                count++;
                // count numbers only the rows shown, so the 1st, 3rd and 5th shown rows get the
                // banded background whatever their indexes.
                if ((count & 1) == 1)
                    document.applyStyle("background-color:#7f5ff;border-bottom-color:#cde9fd;border-top-color:#cde9fd;border-style:1px 0;border-width:1px 0;");
                document.appendEmptyMark();
                document.appendZeroByte();
                byte[] imgName = StorageState.toBytes(new StringBuffer().append("img").append(i).toString());
                // Icon bytes from column 3 are shown at 46 by 46 under the name img<i>, for
                // example img3.
                document.addValueNodeWithFlags(imgName, null, (byte[]) itemTable[i][3], 46, 46, 2);
                document.closeCurrentNode();
                document.appendZeroByte();
                document.appendChars(((String) itemTable[i][1]).toCharArray());
                // wholeTheme 0 means only a file name was stored: the name gets a red asterisk,
                // and the notice at the bottom is turned on.
                if (((byte[]) itemTable[i][2])[1] == 0) {
                    document.applyStyle("color:#F00");
                    document.appendChars(new char[]{'*'});
                    hasMissing = true;
                }
                document.appendEndMark();
                // Status 0 (unreadable theme) shows grey string 320, the theme in use shows grey
                // string 67, and status 1 gets a link ext:use_theme:<i>.
                byte status = ((byte[]) itemTable[i][2])[0];
                if (status == 0) {
                    document.applyStyle("color:#959595");
                    document.appendChars(StringTable.getString(320).toCharArray());
                } else if (i == themeIndex) {
                    document.applyStyle("color:#959595");
                    document.appendChars(StringTable.getString(67).toCharArray());
                } else if (status == 1) {
                    document.addAnchorText("ext:use_theme:" + i, null);
                    String useTag = Document.linkTag;
                    document.applyStyle(useTag);
                    document.appendChars(StringTable.getString(55).toCharArray());
                    document.closeAnchor();
                }
                // Themes 0 and 1 are bundled and have no delete link, nor does the theme in use.
                if (i >= 2 && i != themeIndex) {
                    document.addAnchorText(new StringBuffer().append("ext:delete_theme:").append(i).toString(), null);
                    String delTag = Document.linkTag;
                    document.applyStyle(delTag);
                    document.appendChars(StringTable.getString(18).toCharArray());
                    document.closeAnchor();
                }
                document.closeCurrentNode();
                document.closeCurrentNode();
            }
            document.closeCurrentNode();
            document.addAnchorText(itemUrl, null);
            String closeTag = Document.linkTag;
            document.applyStyle(closeTag);
            document.appendChars(StringTable.getString(56).toCharArray());
            document.closeAnchor();

            // The notice for themes stored by file name, string 335, is shown once, however many
            // rows carry the asterisk.
            if (hasMissing) {
                document.appendEndMark();
                document.applyStyle("background-color:#fdf3d6");
                document.appendStartNode();
                document.applyStyle("color:#000");
                document.appendChars(StringTable.getString(335).toCharArray());
                document.closeCurrentNode();
            }
            // An exception anywhere above skips this close and returns the document as far as it
            // was built.
            document.close(true);
        } catch (Exception ignored) {
        }
        return document;
    }

    /**
     * Drops a stored theme: index 2 to 4 maps to store keys[6] to keys[8]. Column 0, the store
     * name, is kept, so installTheme can reuse the row.
     */
    public static boolean removeItem(int index) {
        try {
            if (!clearStore(keys[index + 4]))
                return false;
            // The row is cleared only after its store is gone; if clearStore fails, row and count
            // stay as they were.
            itemCount--;
            itemTable[index][1] = null;
            itemTable[index][2] = null;
            itemTable[index][3] = null;
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Applies theme index, 0 to 4, and returns the index applied; other indexes return -1.
     */
    public static int resolveTheme(int index) {
        if (index < 0 || index > 4)
            return -1;
        // Themes saved as a file name are first replaced by the file's bytes; keepLang true also
        // loads the locale text and image slots.
        int result = applyResource(decodeIfNeeded(readThemeBytes(index)), true);
        // applyResource gives 1 on success. Any other result falls back to theme 0, so
        // resolveTheme(3) with broken data returns resolveTheme(0), which is 0 or a negative code;
        // a failing theme 0 returns that code itself.
        if (result == 1)
            result = index;
        else if (index != 0)
            result = resolveTheme(0);
        return result;
    }

    /**
     * Returns the row index the theme was put in, or -1 for no data, no title or a failed store,
     * -2 for a bad header, and -3 when five themes are already present. Every negative result also
     * shows string 116 plus the reason, when there is one.
     */
    public static int addTheme(byte[] data, String filename) {
        String errMsg = "";
        int code;
        if (data == null) {
            code = -1;
        } else if (!isValidHeader(data)) {
            errMsg = new StringBuffer().append("\uff0c").append(StringTable.getString(62)).toString();
            code = -2;
        } else if (itemCount() >= 5) {
            errMsg = new StringBuffer().append("\uff0c").append(StringTable.getString(57)).toString();
            code = -3;
        } else if (StorageState.isEmpty(extractTitle(data))) {
            code = -1;
        } else if ((code = installTheme(data, filename)) == -1) {
            errMsg = new StringBuffer().append("\uff0c").append(StringTable.getString(334)).toString();
        }
        if (code < 0)
            WebClient.instance.showMessage(new StringBuffer().append(StringTable.getString(116)).append(errMsg).toString());
        return code;
    }

    /**
     * Puts the theme in the first empty row from 2 on and returns that row, or -1 when no row is
     * free or storing fails.
     */
    private static int installTheme(byte[] data, String filename) {
        int result = -1;
        try {
            if (itemTable == null)
                initItemTable();
            for (int i = 2; i < itemTable.length; i++) {
                if (StorageState.isEmpty((String) itemTable[i][1])) {
                    result = i;
                    break;
                }
            }
            if (result == -1)
                return result;
            // When the theme itself does not fit, only its file name is stored.
            int wholeTheme = 1;
            // The whole theme needs 20480 bytes beyond its size to be free; failing that, only the
            // file name is stored, with a 10240-byte margin, and wholeTheme becomes 0.
            if (!saveRecord((String) itemTable[result][0], data, false, 20480)) {
                if (saveRecord((String) itemTable[result][0], StorageState.toBytes(filename), false, 10240)) {
                    wholeTheme = 0;
                } else {
                    return -1;
                }
            }
            itemCount++;
            itemTable[result][1] = extractTitle(data);
            // Status 1 marks a valid header; here it always holds, since addTheme checked the
            // header before calling.
            itemTable[result][2] = new byte[]{((byte) (isValidHeader(data) ? 1 : 0)), (byte) wholeTheme};
            itemTable[result][3] = extractImage(data);
        } catch (Exception ex) {
            return -1;
        }
        return result;
    }

    /**
     * Fills the five rows from the bundled resources (rows 0 and 1) and stores keys[6] to keys[8]
     * (rows 2 to 4), counting each row that has data.
     */
    private static void initItemTable() {
        itemTable = new Object[5][4];
        for (int i = 0; i < itemTable.length; i++) {
            byte[] data = readThemeBytes(i);
            // Rows 0 and 1 get no store name; removeItem and installTheme only work on rows from 2
            // on.
            if (i >= 2)
                itemTable[i][0] = keys[i + 4];
            // Four bytes or fewer count as no theme, and the row stays empty.
            if (data != null && data.length > 4) {
                // wholeTheme is 1 when the stored bytes are the theme itself and 0 when they hold only a
                // file name; buildManagerPage marks wholeTheme 0 rows with a red asterisk.
                int wholeTheme = (StorageState.readIntAt(data, 0) == 64700) ? 1 : 0;
                byte[] resolved = decodeIfNeeded(data);
                // A stored file name whose file can't be read still fills the row: title string
                // 354, status 0 and no icon, so the page shows it grey.
                if (resolved == null) {
                    itemCount++;
                    itemTable[i][1] = StringTable.getString(354);
                    itemTable[i][2] = new byte[]{0, (byte) wholeTheme};
                    itemTable[i][3] = null;
                } else {
                    itemCount++;
                    itemTable[i][1] = extractTitle(resolved);
                    itemTable[i][2] = new byte[]{((byte) (isValidHeader(resolved) ? 1 : 0)), (byte) wholeTheme};
                    itemTable[i][3] = extractImage(resolved);
                }
            }
        }
    }

    // The first two themes are bundled resources; the others come from the record stores.
    private static byte[] readThemeBytes(int index) {
        // Themes 0 and 1 load "/0.uct" and "/1.uct", joined by StorageState.joinPath, with the
        // Object class handed to loadResource.
        if (index < 2) {
            try {
                return StorageState.loadResource(StorageState.joinPath("/", new StringBuffer().append(index).append(".uct").toString()),
                        objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
            } catch (Exception ex) {
            }
            return null;
        } else {
            // Stored themes map index to keys[index + 4], so theme 2 reads store keys[6].
            return readRecord(keys[index + 4]);
        }
    }

    // Data without the theme magic number is a stored file name whose contents are read instead.
    private static byte[] decodeIfNeeded(byte[] data) {
        // null, four bytes or fewer, or data starting with the magic number are returned as they
        // are; anything else is taken as a file name whose bytes come from
        // FileTaskPage.readFileBytes.
        if (data == null || data.length <= 4 || StorageState.readIntAt(data, 0) == 64700)
            return data;
        return FileTaskPage.readFileBytes(StorageState.bytesToString(data));
    }

    /**
     * Builds the item table on first use, so the count always reflects the stores.
     */
    public static int itemCount() {
        if (itemTable == null)
            initItemTable();
        return itemCount;
    }

    /**
     * Icon for index, taken from AppContext's image cache under "ext:li:<index>". On a miss it
     * decodes the theme's slot bytes or loads a bundled image, then caches the result.
     */
    public static final Image iconImage(int index) {
        Image icon = AppContext.getCachedImage(StorageState.joinPath("ext:li:", String.valueOf(index)));
        if (icon == null) {
            if (imageCache[index] == null) {
                // Indexes 39 to 44 are never loaded from bundled images; they show only when the
                // theme supplies them.
                if (index < 39 || index > 44)
                    icon = StorageState.loadImage(String.valueOf(index));
                // An empty array marks a miss, so later calls skip the lookup; a bundled icon
                // found here leaves the slot null and is cached only in AppContext.
                if (icon == null)
                    imageCache[index] = new byte[0];
            } else if (imageCache[index].length != 0) {
                // Non-empty slot bytes from the theme are decoded into the icon.
                icon = StorageState.createImage(imageCache[index], imageCache[index].length);
            }
            AppContext.putCachedImage(StorageState.joinPath("ext:li:", String.valueOf(index)), icon);
        }
        return icon;
    }

    /**
     * Header layout: three ints (checked by isValidHeader), two UTF strings, then the third UTF
     * string, which is returned, then a short-prefixed block that is skipped. extractLocaleEntry
     * and extractImage read these same positions from the raw bytes.
     */
    private static final String readHeaderText(DataInputStream dis) throws IOException {
        dis.readInt();
        dis.readInt();
        dis.readInt();
        dis.readUTF();
        dis.readUTF();
        String text = dis.readUTF();
        dis.skip(dis.readShort());
        return text;
    }

    /**
     * Loads the theme's int codes into valueTable. A theme with fewer than 404 codes is first
     * overlaid on theme 0's codes, and codes past 404 are read and dropped.
     */
    private static final void readCodes(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        int limit = valueTable.length;
        // Theme 0 is applied with keepLang false, which fills valueTable without touching
        // localeText or the image slots.
        if (count < limit)
            applyResource(readThemeBytes(0), false);
        int[] values = new int[limit];
        for (int i = 0; i < count; i++) {
            int val = dis.readInt();
            if (i < limit)
                values[i] = val;
        }
        // Only the first min(404, count) entries are copied, so the rest keep theme 0's values.
        System.arraycopy(values, 0, valueTable, 0, Math.min(limit, count));
        // With count 389, for example, entries 0 to 388 come from this theme, 389 to 396 copy
        // entry 17, and 397 to 403 keep theme 0's values.
        if (count < limit) {
            for (int i = 0; i < 8; i++)
                valueTable[i + 389] = valueTable[17];
        }
    }

    // Returns 1 on success and -3 on a malformed slot marker.
    private static final int readImageSlots(DataInputStream dis) throws IOException {
        // The first byte is the number of slots. Each slot is a marker, 0 for empty or 1 followed
        // by a short length and that many bytes; any other marker returns -3 and leaves imageCache
        // unchanged.
        int type = dis.readByte();
        int slotCount = imageCache.length;
        byte[][] newCache = new byte[slotCount][];
        for (int i = 0; i < type; i++) {
            int typeByte = dis.readByte();
            if (typeByte > 1 || typeByte < 0)
                return -3;
            if (typeByte == 1) {
                int dataLen = dis.readShort();
                byte[] buf = new byte[dataLen];
                dis.readFully(buf);
                // A slot past the cache size is read and then ends the loop, so the slots after it
                // are not read.
                if (i >= slotCount)
                    break;
                newCache[i] = buf;
            }
        }
        // The whole cache is replaced, so slots this theme leaves empty become null, and iconImage
        // then falls back to bundled images.
        imageCache = newCache;
        return 1;
    }

    /**
     * Applies a theme's bytes. Returns -1 for missing or invalid data, -2 when parsing throws, -3
     * for a bad image slot marker, and 1 on success; keepLang false loads only the codes.
     */
    private static int applyResource(byte[] data, boolean keepLang) {
        int result;
        if (data == null || data.length <= 0 || !isValidHeader(data))
            return -1;
        result = 0;
        DataInputStream dis;
        ByteArrayInputStream bais = null;
        dis = null;
        NetState netStr = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // Only with keepLang is the header text kept in localeText; otherwise it is read and
            // dropped, so findLocaleValue keeps the earlier text.
            if (keepLang)
                localeText = readHeaderText(dis);
            else
                readHeaderText(dis);
            dis = null;
            // After the header, the rest of the buffer is read through a NetState stream with its
            // limit raised to Integer.MAX_VALUE.
            netStr = new NetState(bais);
            netStr.limit = Integer.MAX_VALUE;
            dis = new DataInputStream(netStr);
            readCodes(dis);
            if (keepLang)
                result = readImageSlots(dis);
            else
                result = 1;
        } catch (Throwable ex) {
            result = -2;
        } finally {
            try {
                dis.close();
            } catch (Exception ignored) {
            }
            try {
                bais.close();
            } catch (Exception ignored) {
            }
            try {
                netStr.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Valid means at least 12 bytes, the magic number at offset 0, and 1 in both the ints at
     * offsets 4 and 8.
     */
    private static final boolean isValidHeader(byte[] data) {
        return data.length >= 12 && StorageState.readIntAt(data, 0) == 64700
                && StorageState.readIntAt(data, 4) == 1
                && StorageState.readIntAt(data, 8) == 1;
    }

    /**
     * Title from the locale entry when there is one, else the first string at offset 12; null when
     * both fail.
     */
    private static final String extractTitle(byte[] data) {
        String title = null;
        try {
            title = extractLocaleEntry(data);
            if (StorageState.isEmpty(title))
                title = StorageState.readStringAt(data, 12);
        } catch (Exception ex) {
        }
        return title;
    }

    /**
     * Skips the two short-prefixed strings after the 12-byte header, reads the third string, and
     * looks for a "locale-" list of key,value parts split by '|' and ended by '%'. Returns the
     * value for key "1066", or null.
     */
    private static String extractLocaleEntry(byte[] data) {
        int offset = 12;
        // Each string costs its length plus 2, so lengths 5 and 3 put the third string at 12 + 7 +
        // 5 = 24.
        for (int i = 0; i < 2; i++)
            offset += StorageState.readShortAt(data, offset) + 2;
        try {
            String version = StorageState.readStringAt(data, offset);
            String found = null;
            if (StorageState.notEmpty(version)) {
                int pos = version.indexOf("locale-");
                String content = null;
                String key = null;
                if (StorageState.notEmpty(version) && pos >= 0 && pos < version.length()) {
                    int end = version.indexOf("%", pos);
                    // The list is taken from index 7, the length of "locale-", to the first '%'
                    // after the match, so "locale-1066,Name|9,X%" gives "1066,Name|9,X".
                    content = version.substring("locale-".length(), end);
                }
                if (StorageState.notEmpty(content) && StorageState.notEmpty(key = String.valueOf(1066))) {
                    String[] parts = StorageState.split(content, "|");
                    for (int i = 0; parts != null && i < parts.length; i++) {
                        // 44 is the ',' between a key and its value; the part "1066,Name" yields
                        // "Name".
                        int comma = parts[i].indexOf(44);
                        if (comma >= 0 && StorageState.notEmpty(parts[i]) && parts[i].substring(0, comma).equals(key)) {
                            found = parts[i].substring(comma + 1);
                            break;
                        }
                    }
                }
            }
            return found;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Skips the three short-prefixed strings after the header and copies the short-prefixed block
     * that follows. Three 4-byte strings put its length at offset 30 and its bytes from 32.
     */
    private static byte[] extractImage(byte[] data) {
        int offset = 12;
        byte[] result = null;
        for (int i = 0; i < 3; i++)
            offset += StorageState.readShortAt(data, offset) + 2;
        int len = StorageState.readShortAt(data, offset);
        result = new byte[len];
        System.arraycopy(data, offset + 2, result, 0, result.length);
        return result;
    }

    /**
     * Theme 1 counts as the default; setThemeColor then ignores the chosen color.
     */
    public static final boolean isDefaultTheme() {
        return themeIndex == 1;
    }

    /**
     * Sets colorIndex and AppContext.themeColor. Index 0, or the default theme, takes
     * valueTable[247]; 1 to 8 pick colors[index - 1], so 3 gives 13565902.
     */
    public static void setThemeColor(int index) {
        int[] colors = new int[]{15658734, 11184810, 13565902, 16508354, 16771071, 16777166, 14872831, 13099263};
        // Negative indexes and those above 8 fall back to 0; 8 is still accepted and maps to the
        // last color.
        if (index < 0 || index > colors.length)
            index = 0;
        colorIndex = (byte) index;
        if (isDefaultTheme() || index == 0)
            AppContext.themeColor = valueTable[247];
        else
            AppContext.themeColor = colors[index - 1];
    }

    /**
     * Finds key in localeText and returns what lies between one character after the key and the
     * next '%'. With "abc=x%" and key "abc" the result is "x"; null when the text, the key or the
     * '%' is missing.
     */
    public static String findLocaleValue(String key) {
        String value = null;
        try {
            int start = 0;
            if (StorageState.notEmpty(localeText)
                    && (start = localeText.indexOf(key)) != -1) {
                int end = localeText.indexOf("%", start);
                if (end != -1) {
                    // The single character after the key is skipped whatever it is.
                    value = localeText.substring(start + key.length() + 1, end);
                }
            }
        } catch (Exception ex) {
        }
        return value;
    }

    /** True on screens whose shorter side is at least 240 pixels. */
    public static boolean isLargeScreen() {
        return AppContext.screenSize >= 240;
    }

    /** The int at the start of a store's record, or -1 when it has none. */
    public static int readRecordInt(String name) {
        byte[] data = readRecord(name);
        return data == null || data.length < 4 ? -1 : StorageState.readIntAt(data, 0);
    }

    /**
     * The network type as text, read from the same record NaviManager.buildSystemInfo reads it
     * from (keys[2]); readRecord refuses that table store, so this gives "-1" (unknown) until the
     * record that really holds it is known.
     */
    public static String netType() {
        return String.valueOf(readRecordInt(keys[2]));
    }

    /**
     * Same lookup as findLocaleValue, in the theme's locale text.
     */
    public static String getSetting(String key) {
        return findLocaleValue(key);
    }

    /** NaviManager saw a new version (helpVersion changed): the state holding it is saved. */
    public static void onVersionChanged() {
        persistState();
    }

    /**
     * Shows string 499, then empties and deletes the keys[2] table store.
     */
    public static void onSaveFailed() {
        WebClient.instance.showMessage(StringTable.getString(499));
        deleteMain();
    }

    /**
     * The keys[19] store read as a single record; saveExtra replaces it whole.
     */
    public static final byte[] loadExtra() {
        return readRecord(keys[19]);
    }

    public static boolean saveExtra(byte[] data) {
        return saveRecord(keys[19], data, true, -1);
    }

    /**
     * Only high-resolution devices report regionId; others always report "99".
     */
    public static String regionString() {
        if (Platform.isHighRes())
            return String.valueOf(regionId);
        return "99";
    }

    /**
     * Missing classes surface as NoClassDefFoundError carrying the original message.
     */
    private static Class loadClass(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    /**
     * Sets every field to its starting value and allocates the store names, valueTable and
     * imageCache; the static initializer runs it after Static.regClass(13).
     */
    public static void cinitclone() {
        // Order matters: the methods above reach stores by index, such as keys[2] for the table
        // and keys[index + 4] for stored themes.
        keys = new String[]{"A", "B", "G", "D", "E", "F",
                "t0", "t1", "t2", "N",
                "M", "GL", "GI", "GI2",
                "GI3", "GD", "TMP", "NAV",
                "P", "CK", "V", "RBS",
                "INT"};
        accessMode = 0;
        sizeMode = 3;
        colorMode = 3;
        regionId = 1;
        pageSize = 1;
        fontStyle = 4;
        sortOrder = 0;
        lastIndex = -1;
        layoutKind = 3;
        pageMode = 0;
        flags = 1;
        tabIndex = 0;
        autoSave = true;
        showHints = false;
        themeIndex = 0;
        sidebarPos = 0;
        ownerFlag = 0;
        maxIndex = -1;
        viewType = 1;
        zoom = 1;
        highlight = false;
        enabled = true;
        rowHeight = 0;
        colCount = 1;
        markCode = 0;
        visible = true;
        showTitle = true;
        sortKey = 0;
        accountTag = "";
        cacheTag = "";
        lastCheckMs = 0L;
        cacheTimeoutMs = 86400000L;
        notify = true;
        locked = false;
        enabledFlags = new boolean[]{true, true, true, false, false, false};
        maxItems = 30;
        sortDir = 1;
        filterMode = 0;
        dirtyFlag = false;
        compact = false;
        animate = true;
        priority = -2;
        pageCount = 0;
        extraFlag = 0;
        localeText = null;
        colorIndex = 0;
        openMode = 0;
        touchMode = 0;
        imageMode = 1;
        pushMode = 1;
        fontSizeSetting = 1;
        uiMode = 0;
        splitMode = 0;
        autoFitMode = 1;
        keyMode = 0;
        safeCheckEnabled = true;
        themesUrl = null;
        // Sizes that readCodes and iconImage rely on: 404 codes, the highest used entry being 396,
        // and 67 icon slots.
        valueTable = new int[404];
        imageCache = new byte[67][];
    }

    /**
     * Drops every field to zero, false or null. Afterwards keys is null, so methods that look up a
     * store name throw NullPointerException until cinitclone runs again.
     */
    public static void clears() {
        keys = null;
        accessMode = 0;
        sizeMode = 0;
        colorMode = 0;
        regionId = 0;
        pageSize = 0;
        fontStyle = 0;
        sortOrder = 0;
        lastIndex = 0;
        layoutKind = 0;
        pageMode = 0;
        flags = 0;
        tabIndex = 0;
        autoSave = false;
        showHints = false;
        themeIndex = 0;
        sidebarPos = 0;
        ownerFlag = 0;
        maxIndex = 0;
        viewType = 0;
        zoom = 0;
        highlight = false;
        enabled = false;
        rowHeight = 0;
        colCount = 0;
        markCode = 0;
        visible = false;
        showTitle = false;
        sortKey = 0;
        accountTag = null;
        cacheTag = null;
        lastCheckMs = 0L;
        cacheTimeoutMs = 0L;
        notify = false;
        locked = false;
        enabledFlags = null;
        maxItems = 0;
        sortDir = 0;
        filterMode = 0;
        dirtyFlag = false;
        compact = false;
        animate = false;
        priority = 0;
        pageCount = 0;
        extraFlag = 0;
        localeText = null;
        colorIndex = 0;
        openMode = 0;
        touchMode = 0;
        imageMode = 0;
        pushMode = 0;
        fontSizeSetting = 0;
        uiMode = 0;
        splitMode = 0;
        autoFitMode = 0;
        keyMode = 0;
        safeCheckEnabled = false;
        themesUrl = null;
        itemTable = null;
        document = null;
        itemUrl = null;
        itemCount = 0;
        valueTable = null;
        imageCache = null;
        objectClass = null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original Throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

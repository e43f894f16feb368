/*
 * Keeps an ordered list of link shortcuts in which pinned entries stay at their index and ranked
 * entries are ordered by visit count; only the first capacity positions form the grid and get
 * cached icon slots. Visits arrive through addOrUpdate and onSelect, and user edits through the
 * form that openEditForm builds and applyEditForm reads back. Each reorder goes through
 * insertEntry, removeEntry or demoteEntry, which step over pinned entries and call resolveEntry
 * whenever an entry crosses into the grid. The entries vector, the urlIndex icon cache, recentList
 * and pageNames are shared state that these paths must keep consistent. load must run before the
 * grid is used, and it reads the record save writes in the same field order; paintEntry,
 * layoutIcons, paintPickRow and findNavIndex draw and hit-test the grid and the form.
 */
package cn.uc.application.app;

import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.engine.codec.CodecTimer;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.html.SizeTable;
import cn.uc.html.StreamSource;
import cn.uc.engine.render.RenderHandler;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;
import cn.uc.storage.StorageTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Static;

/**
 * Created once by the static initializer through cinitclone and reached with getInstance; after
 * clears, getInstance returns null until cinitclone runs again.
 */
public final class QuickLinkStore {
    /**
     * Inset that centres a 40-pixel icon inside the frame image in the grid layout: (frame width -
     * 40) / 2, e.g. 3 for a 46-pixel frame; it stays 0 in the list layout.
     */
    private static byte margin;
    /**
     * Set once the ranked-entry hint has been shown, so warnIfNeeded shows it at most once per
     * instance.
     */
    private boolean warned;
    private static QuickLinkStore instance;
    /**
     * Source of the sidebar tree that serializeCurrent writes for exportBytes.
     */
    private NaviManager repository;
    public long timeOffset;
    /**
     * Urls registered by registerName for entries put in icon state 3, at most 25; unregisterName
     * removes them when an entry is removed, evicted or gets a new url.
     */
    private Vector pageNames;
    /**
     * Cell width and height in pixels, chosen in the constructor from the screen size.
     */
    public short[] itemSize;
    /**
     * Holds at most 4 icons that still had image bytes when resolveEntry reused their urlIndex
     * slot. The oldest is dropped first, and an icon is taken back out when its url returns to the
     * grid. This list exists only when useStore is true.
     */
    private Vector recentList;
    /**
     * Persisted load counter, written as the last byte of the record.
     */
    private byte hintCount;
    // Entry layout: [0] icon slot, [1] icon state, [2] kind, [3] visit count, [4] title, [5] url, [6] connect type
    private Vector entries;
    /**
     * Icon cache whose elements are Object[3]: image bytes or null, an unused null, and the url.
     * An entry's [0] is an index into it. resolveEntry grows it only while it is smaller than
     * capacity and otherwise reuses slots. It exists only when useStore is true.
     */
    private Vector urlIndex;
    public long lastCheck;
    /**
     * 60000 milliseconds, one minute.
     */
    public long refreshInterval;
    /**
     * Cells per page, 4.
     */
    private byte pageSize;
    /**
     * Number of leading entries that are laid out, listed and marked pending: pageSize, capacity,
     * or pageCount * pageSize.
     */
    private byte visibleCount;
    /**
     * 1 for the small two-column list with titles, 2 for the four-column icon grid.
     */
    private byte layoutMode;
    /**
     * Twice pageSize, so 8. Entries at this index or later are kept only for ranking and get slot
     * -2 from resolveEntry.
     */
    private byte capacity;
    /**
     * Baseline time for visit decay. load moves it to now once at least a whole day has passed,
     * and save writes the current time while it is still 0.
     */
    private long lastUpdate;
    public String label;
    /**
     * Gate for registerName: while it is 0, no name is registered; it starts at -1.
     */
    public byte pending;
    public byte sortMode;
    public static String[] imageExtensions;
    /**
     * Set by the constructor only in the grid layout with more than 46080 free bytes (45 KiB) in
     * the store. When false, no icon cache or recent list exists and save writes no icon bytes.
     */
    private boolean useStore;
    /**
     * Makes load run at most once per instance, even when it fails part way.
     */
    private boolean loaded;

    /**
     * Resets static state and builds the single instance. It runs from the static initializer, and
     * the constructor calls AppContext.getInstance(), so the context must exist when this class is
     * first used.
     */
    public static void cinitclone() {
        margin = 0;
        instance = new QuickLinkStore();
        imageExtensions = new String[] { "png", "gif" };
    }

    /**
     * Picks the layout and cell size and decides from free store space whether icons are cached.
     * It pre-fills entries with capacity nulls so that load and loadDefaults can set positions by
     * index.
     */
    private QuickLinkStore() {
        layoutMode = 1;
        hintCount = 1;
        warned = false;
        pending = (byte) -1;
        repository = AppContext.getInstance().getNaviManager();
        timeOffset = 0L;
        lastCheck = 0L;
        refreshInterval = 60000L;
        pageNames = new Vector(25);
        sortMode = 0;
        useStore = true;
        loaded = false;
        itemSize = new short[2];
        // Small screens get two text cells per row. Width is half the screen minus 4 pixels and
        // one space; height is the larger of the font and the list icon, plus 4. Example: width
        // 176 with a 4-pixel space gives 80.
        if (AppContext.screenSize < 240) {
            final int max = Math.max(StorageState.fontHeight(AppContext.defaultFont), AppResources.iconImage(50).getHeight()) + 4;
            layoutMode = 1;
            itemSize[0] = (short) (AppContext.screenWidth / 2 - 2 - 2 - StorageState.charWidth(AppContext.defaultFont, ' '));
            itemSize[1] = (short) max;
        }
        else {
            // The grid layout uses fixed 40x40 icons drawn inside the frame image.
            itemSize[0] = 40;
            itemSize[1] = 40;
            QuickLinkStore.margin = (byte) ((AppResources.iconImage(46).getWidth() - itemSize[0]) / 2);
            layoutMode = 2;
        }
        // The first page is visible until load decides otherwise.
        visibleCount = (pageSize = 4);
        capacity = (byte) (pageSize << 1);
        RecordStore store = null;
        try {
            // The store is opened only to read its free space and is closed again in finally.
            store = AppResources.openStore("N");
            useStore = (store.getSizeAvailable() > 46080 && layoutMode == 2);
        }
        catch (Exception e) {}
        finally {
            if (store != null) {
                try {
                    AppResources.closeStore(store);
                }
                catch (Exception e) {}
            }
        }
        if (useStore) {
            urlIndex = new Vector(capacity);
            recentList = new Vector(4);
        }
        // The capacity nulls appended below are the positions that load and loadDefaults fill with
        // setElementAt.
        entries = new Vector(25);
        for (int i = 0; i < capacity; ++i) {
            entries.addElement(null);
        }
    }

    /**
     * Picks a built-in icon. Type 0 is the empty-position icon. In the list layout type 2 gets the
     * pinned icon and any other value the ranked icon; in the grid layout every type except 0
     * shares one icon.
     */
    private Image iconForType(final int type) {
        int icon = 0;
        choose: {
            switch (type) {
                case 0: {
                    if (layoutMode == 2) {
                        icon = 47;
                        break choose;
                    }
                    icon = 50;
                    break;
                }
                case 2: {
                    if (layoutMode == 2) {
                        icon = 48;
                        break;
                    }
                    icon = 52;
                    break;
                }
                default: {
                    if (layoutMode == 2) {
                        icon = 48;
                        break;
                    }
                    icon = 51;
                    break;
                }
            }
        }
        return AppResources.iconImage(icon);
    }

    /**
     * Linear search comparing normalized urls, so case, a trailing slash, :80 or the scheme never
     * create a second entry. It returns the array held in entries itself, and url must not be
     * null.
     */
    private Object[] findEntry(final String url) {
        Object[] entry = null;
        for (int i = 0; i < entries.size(); ++i) {
            if ((entry = (Object[]) entries.elementAt(i)) != null && normalizeUrl(url).equals(normalizeUrl((String) entry[5]))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns one field of the entry at index, or null when that position is empty; index must be
     * inside entries.
     */
    private Object getField(final int index, final int field) {
        Object[] entry = null;
        Object value = null;
        if ((entry = getEntry(index)) != null) {
            value = entry[field];
        }
        return value;
    }

    /**
     * Finds where a ranked entry belongs: the first empty position, or the first ranked entry with
     * no more visits than it, stepping over pinned ones. It returns -1 when the entry itself is
     * reached first, meaning it already ranks high enough, or when nothing qualifies. Example:
     * [pinned, ranked 5, ranked 2] and an entry with 3 visits gives 2; equal visits place the
     * entry ahead.
     */
    private int findInsertIndex(final Object[] entry) {
        for (int i = 0; i < entries.size(); ++i) {
            final Object[] other = (Object[]) entries.elementAt(i);
            if (entry == other) {
                return -1;
            }
            if (other == null || (((Byte) other[2]).byteValue() == 0 && ((Integer) entry[3]).intValue() >= ((Integer) other[3]).intValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places entry at position and pushes the old occupant down one ranked place at a time, while
     * pinned entries keep their index. The chain ends at the first empty position, at the entry's
     * own former position, or at the end of the vector. The vector grows only while it has fewer
     * than 25 positions. The entry pushed into index capacity leaves the grid and is passed to
     * resolveEntry as the donor of its icon slot.
     */
    private void insertEntry(final Object[] entry, final int position) {
        Object[] evicted = null;
        Object[] displaced = null;
        // Position equal to size appends; addOrUpdate uses this for an entry ranked after
        // everything.
        if (position == entries.size()) {
            entries.addElement(entry);
        }
        else {
            displaced = (Object[]) entries.elementAt(position);
            entries.setElementAt(entry, position);
        }
        if (displaced != null) {
            final int next = position + 1;
            final int size = entries.size();
            // The displaced entry came from the last position, so it is kept by appending while
            // the vector is below 25.
            if (next == size && size < 25) {
                entries.addElement(displaced);
            }
            else {
                // shift the displaced entries down, skipping fixed ones
                Object[] carried = displaced;
                for (int i = next; i < size; ++i) {
                    final Object[] current = (Object[]) entries.elementAt(i);
                    if (current == null) {
                        entries.setElementAt(carried, i);
                        break;
                    }
                    // Only ranked entries move; pinned ones are stepped over and keep their index.
                    if (((Byte) current[2]).byteValue() == 0) {
                        final Object[] moved = carried;
                        carried = current;
                        // This entry is pushed out of the grid, so its icon slot can go to the
                        // incoming entry.
                        if (i == capacity) {
                            evicted = moved;
                        }
                        entries.setElementAt(moved, i);
                        // The chain reached the entry's old position, which the moved entry now
                        // fills, so the entry moves rather than appearing twice. Example: [X 3
                        // visits, Y 2 visits], a visit to Y makes it 3, and insertEntry(Y, 0)
                        // gives [Y, X].
                        if (current == entry) {
                            break;
                        }
                        // The last carried entry is appended only at the final position and only
                        // while the vector can still grow.
                        if (i != size - 1 || size >= 25) {
                            continue;
                        }
                        entries.addElement(carried);
                    }
                }
            }
        }
        // The icon slot is resolved for the new position; evicted is null unless an entry crossed
        // index capacity.
        resolveEntry(entry, position, evicted);
    }

    /**
     * Sets target[0] to an icon slot and target[1] to an icon state for the given position;
     * outside the grid the slot is -2 and the state 0. Inside it, with caching on, a cached url
     * keeps its slot; otherwise the icon comes back from recentList (state 1) or is created empty,
     * and a new pinned url is registered with state 3. A full cache hands over the evicted entry's
     * slot or the first slot no grid entry uses. Without caching the slot is -2 and the state 0.
     */
    private void resolveEntry(final Object[] target, final int position, final Object[] evicted) {
        int slot = -2;
        int state = 0;
        if (position < capacity) {
            byte type = 1;
            final String url = target[5].toString();
            // Short-circuit order: target[1] is read into type only when caching is on and the
            // state is set, and a saved state of 2 skips the slot search and is kept.
            if (useStore && (target[1] == null || (type = ((Byte) target[1]).byteValue()) != 2)) {
                if ((slot = indexOfUrl(urlIndex, url)) < 0) {
                    final int recentIndex = indexOfUrl(recentList, url);
                    Object[] icon;
                    if (recentIndex < 0) {
                        icon = new Object[] { null, null, url };
                        // Only a pinned entry with a freshly created icon is registered here;
                        // ranked ones stay at state 0 until markPending.
                        if (((Byte) target[2]).byteValue() == 1) {
                            state = 3;
                            registerName(url);
                        }
                    }
                    else {
                        state = 1;
                        icon = (Object[]) recentList.elementAt(recentIndex);
                        recentList.removeElementAt(recentIndex);
                    }
                    // With a full table a slot must be reused: the evicted entry's slot if it has
                    // one, otherwise the first cached icon no grid entry points to.
                    if (urlIndex.size() >= capacity) {
                        if (evicted == null || ((Integer) evicted[0]).intValue() < 0) {
                            // reuse the first cached icon that no visible entry refers to
                            for (int i = 0; i < urlIndex.size(); ++i) {
                                final Object[] cached = (Object[]) urlIndex.elementAt(i);
                                boolean unused = true;
                                for (int j = 0; j < capacity; ++j) {
                                    final Object[] entry = (Object[]) entries.elementAt(j);
                                    // Only the first capacity entries count as users of a cache
                                    // slot.
                                    if (cached != null && entry != null && normalizeUrl((String) cached[2]).equals(normalizeUrl((String) entry[5]))) {
                                        unused = false;
                                    }
                                }
                                if (unused) {
                                    slot = i;
                                    break;
                                }
                            }
                        }
                        else {
                            slot = ((Integer) evicted[0]).intValue();
                            // A slot taken from an evicted entry in state 3 also removes that
                            // entry's url from pageNames.
                            if (((Byte) evicted[1]).byteValue() == 3) {
                                unregisterName(evicted[5].toString());
                            }
                        }
                        // The replaced icon moves to recentList only if it had image bytes, first
                        // dropping the oldest when 4 are held.
                        final Object[] old = (Object[]) urlIndex.elementAt(slot);
                        if (old[0] != null) {
                            if (recentList.size() >= 4) {
                                recentList.removeElementAt(0);
                            }
                            recentList.addElement(old);
                        }
                        urlIndex.setElementAt(icon, slot);
                    }
                    else {
                        // The cache is below capacity, so the icon is appended and gets the new
                        // index.
                        slot = urlIndex.size();
                        urlIndex.addElement(icon);
                    }
                }
                else if (((Object[]) urlIndex.elementAt(slot))[0] != null) {
                    state = 1;
                }
            }
            else if (type == 2) {
                state = 2;
            }
        }
        target[0] = new Integer(slot);
        target[1] = new Byte((byte) state);
    }

    /**
     * Returns the index of the icon whose url (element [2]) normalizes equal to url, or -1; it is
     * used on both urlIndex and recentList.
     */
    private static int indexOfUrl(final Vector icons, final String url) {
        for (int i = 0; i < icons.size(); ++i) {
            final Object[] icon = (Object[]) icons.elementAt(i);
            if (normalizeUrl(url).equals(normalizeUrl(icon[2].toString()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the first positions with the built-in shortcuts when no record exists. Each default
     * takes 5 strings: title, url, base64 image, kind and connect type. Default i / 5 goes to that
     * position with state 1 and 1 visit, and with caching on its slot is the index its decoded
     * image is about to get. In the grid layout, four pinned defaults or one on the second page
     * open every cell; with the two pinned defaults at positions 0 and 1, pinned is 2 and
     * visibleCount is left as it was.
     */
    private void loadDefaults() {
        final int stride = 5;
        final String[] defaults = { "Facebook", "http://m.facebook.com", "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAKJQTFRFl6fIjJ3CXneroK7NgJS8rLnTiZvBmanJR2Oe7O/1xc7ho7HO2N7qmKfIoK/NqrfSX3irQF2aUm2k6OvzmqnKz9bmvsjdytLjl6bI0djnrbrUsr7W8PL4wcreb4azlaXHfJC6VG6la4KyusXb/f3+fpK709ro5uryorDOSWWfusTbk6PGw83f8PH39Pb5vMfcu8Xb8fP49vf6YnqtO1mY////1PUXWwAAALdJREFUeNpiMCUSMAy8QlZFE+xAiB9FoagJbiCOrFAEj0J5ZIUMeBQy4lWoqcoGBIKEFHLIqoCFOQgpFIOGBSGFQqZEKlQACRnxEXYjC0qIEVLISD2F/DzqICFhHh41/Aq54ClGmFiFksQq1KKur7WJVchAJ4UaAkxIACzID+UISCAr5DZGBuzgfAnj8dJWoTQehVLICg3lcCpU0kUpUvT0+ZjhQJkTCHTATD4DmUFT7A0LhQABBgB2qSz/+RZT+AAAAABJRU5ErkJggg==", "1", "1", "Zing", "http://m.zing.vn", "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAMBQTFRF+avJaIy2rsbWTIrG+nCl+vj7/69tY5TFV4i3VIvBx9nm8c3S+4i1+8ukXJHE9mkEz+HsdKbNP2+gtdy0z+bPAY7Y8BFpgpu5MKnjq73PSrXoxtLZkc/x/YQp1NjXlrTTmsLVdcVtKqEi7gFejqTAueL0cMjwToa96OPdi7TNvc3amq3HKaLfycXNZ5vOztPQ8jOAV36pep7LYpW7hbbZgsh7dKvh/7+HdZu9W7hREpzcX46//eDrf6fSWZXQTI3MaL4SBQAAAedJREFUeNrklF13ojAQhgMBk0CMgKJ8KNKiRhFT0O7KGq3//19tAGv3ol/X2/diTuA8JzPzMgO4flPg54KQw0b8euWM8I9BiFknDiVCGH4IMqlpGGNNIoE1jbF3SQAhkwvLsSzLibUqHCU1I60aHL4dAa9Y7QRFUQTFKq9Gj79yKYgqgzACCZOIYSKbHIBjBUaKPPmBU8UPQ93bzy+pfsFMVbLRUzetkWxrbFJb5vLkL7eeMxwt8PpoH3v9WAqcA4Pa1K7VlQqEqtNqHfmr2Nur1OH8OGh01D2dZlk2zmiKCWztEVif+pGjvVyGjw/hvDeYrfuD2dPBHo8pVaDegZCRxdI/LSfi9/4G9qfJbPaU0swwTXoHCdKcwJ/qniR38LLrQGqaIDNakHOE45UfmU4eT7RX8LkBn0FWns/G7UaMkUrsn4ogiJzFv2CC7TIry+wNnCgflYrImYz+DLd1f2bXea+XeBtQjksjM8IGhBzJrdVpW23XuYbDdVjVSTIhlWOem2ZS0jbDEVJDoySZizQpXCyly7AUcgcAUPYAtzNcffrbmBGuAm4CV6+EC8aN4TTH6HXCYaf21D41gR12gFJg50iQT1eBiMNGqW65T3eGCFUEEox/uVz8PrY/+pfy/4Av39NfAQYA4XAmfhRkFpUAAAAASUVORK5CYII=", "1", "1" };
        int pinned = 0;
        int bothPages = 0;
        int position = 0;
        for (int i = 0; i < defaults.length; i += stride) {
            // An empty title leaves its position empty but still advances position.
            if (StorageState.notEmpty(defaults[i])) {
                final byte kind = (byte) StorageState.parseInt(defaults[i + 3]);
                if (kind == 1) {
                    if (position >= pageSize) {
                        bothPages = 1;
                    }
                    ++pinned;
                }
                // The slot is read before the addElement below, so it equals the index the icon
                // receives.
                final Object[] entry = { new Integer(useStore ? urlIndex.size() : -1), new Byte((byte) 1), new Byte(kind), new Integer(1), defaults[i], defaults[i + 1], new Byte((byte) StorageState.parseInt(defaults[i + 4])) };
                entries.setElementAt(entry, position);
                if (useStore) {
                    urlIndex.addElement(new Object[] { toImageBytes(defaults[i + 2]), null, defaults[i + 1] });
                }
            }
            ++position;
        }
        if (layoutMode == 2 && (pinned >= 4 || bothPages != 0)) {
            visibleCount = capacity;
        }
    }

    /**
     * Decodes base64 text into image bytes; a decoding failure yields null, and paintEntry then
     * draws the built-in icon.
     */
    private static byte[] toImageBytes(final String data) {
        byte[] decoded = null;
        try {
            decoded = StorageState.decodeBase64(data.toCharArray());
        }
        catch (Exception ex) {}
        return decoded;
    }

    private static String normalizeUrl(final String url) {
        String lowerCase = url.trim().toLowerCase();
        if (lowerCase.endsWith("/")) {
            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
        }
        final int port = lowerCase.indexOf(":80");
        if (port > 0) {
            lowerCase = lowerCase.substring(0, port) + lowerCase.substring(port + 3);
        }
        final String http = "http://";
        int start = 0;
        if ((start = lowerCase.indexOf(http)) == 0) {
            return lowerCase.substring(start + http.length());
        }
        if ((start = lowerCase.toLowerCase().indexOf("https://")) == 0) {
            return lowerCase.substring(start + "https://".length());
        }
        return lowerCase;
    }

    /**
     * Clears the position and pulls later kind 0 entries up to fill it; a null ends the run. unregister also
     * unregisters the removed url's pending name.
     */
    private void removeEntry(final int position, final boolean unregister, final Object[] slotOwner) {
        final Object[] removed = (Object[]) entries.elementAt(position);
        if (unregister) {
            unregisterName((String) removed[5]);
        }
        entries.setElementAt(null, position);
        int i = position;
        // i is the last freed index; each ranked entry moves up into it and frees its own, while
        // pinned entries stay. Example: [A ranked, B pinned, C ranked, D ranked, null] with
        // position 0 gives [C, B, D, null, null].
        for (int j = position + 1; j < entries.size(); ++j) {
            final Object[] next = (Object[]) entries.elementAt(j);
            if (next == null) {
                break;
            }
            if (((Byte) next[2]).byteValue() == 0) {
                entries.setElementAt(next, i);
                // An entry moving up from index capacity enters the grid and needs an icon slot.
                // slotOwner gives up its slot, or the removed entry does when slotOwner is null.
                if (j == capacity) {
                    resolveEntry(next, i, (slotOwner != null) ? slotOwner : removed);
                }
                i = j;
            }
        }
        if (i != position) {
            entries.setElementAt(null, i);
        }
        // Marks the current document changed and sets repaint flags 0x6 so the grid is redrawn.
        final Document document = AppContext.getInstance().currentWindow().getDocument();
        ++document.changeCount;
        AppContext.getInstance().repaintFlags |= 0x6;
    }

    /**
     * Shows the visible positions as a numbered menu with id 16, the first row flagged 1; an empty
     * position passes a null title to formatTitle.
     */
    public final void showList() {
        final Vector<Object[]> items = new Vector<Object[]>(visibleCount);
        for (int i = 0; i < visibleCount; ++i) {
            items.addElement(new Object[] { (i + 1) + ". " + StorageState.formatTitle(getTitle(i)), null, new int[] { (i == 0) ? 1 : 0 } });
        }
        ItemPainter.showMenu(items, 16);
    }

    /**
     * Stores the link under focus in the current view at position, using the node's key as title
     * and label as url; state flag 16 selects connect type 1, and nodes with flag 2 are ignored.
     * An empty position gets a new pinned entry and a filled one is edited. If the add or edit is
     * refused, message 299 is shown.
     */
    public final void addCurrentAt(final int position) {
        final AppContext context = AppContext.getInstance();
        final TreeNode node = ((CodecTimer) context.currentWindow().getDocument().view).getCurrentNode();
        if (node == null || StorageState.hasFlag(node.state, 2)) {
            return;
        }
        final boolean flagged = StorageState.hasFlag(node.state, 16);
        boolean done;
        if (entries.elementAt(position) == null) {
            done = this.addNew(position, node.key, node.label, (byte) (flagged ? 1 : 0));
        }
        else {
            done = this.editEntry(position, node.key, node.label, (byte) (flagged ? 1 : 0));
        }
        if (!done) {
            context.showMessage(StringTable.getString(299));
        }
    }

    /**
     * The grid layout shows pageCount pages of pageSize cells, e.g. 2 pages give 8, and the list
     * layout always shows 4. refresh sets refresh mode 1 only in the grid layout.
     */
    public final void updateVisibleCount(final boolean refresh) {
        visibleCount = (this.isLargeScreen() ? ((byte) (AppResources.pageCount * pageSize)) : 4);
        if (refresh && this.isLargeScreen()) {
            AppContext.getInstance().refreshMode = 1;
        }
    }

    public final boolean isLargeScreen() {
        return layoutMode == 2;
    }

    /**
     * Each visible entry with caching on, a kind other than 2 and icon state 0 gets a cache slot
     * if its url has none. It is then set to state 3 and has its url registered.
     */
    public final void markPending() {
        for (int i = 0; i < visibleCount; ++i) {
            final Object[] entry = (Object[]) entries.elementAt(i);
            if (useStore && entry != null && ((Byte) entry[2]).byteValue() != 2 && ((Byte) entry[1]).byteValue() == 0) {
                final String url = (String) entry[5];
                if (this.indexOfUrl(urlIndex, url) < 0) {
                    resolveEntry(entry, i, null);
                }
                entry[1] = new Byte((byte) 3);
                this.registerName(entry[5].toString());
            }
        }
    }

    public static QuickLinkStore getInstance() {
        return QuickLinkStore.instance;
    }

    /**
     * Reads the "N" record in the order save writes it: icon count and icons (url, length, bytes),
     * entry count, decay baseline, each entry or the -100 marker, and the hint byte. Icons are
     * read even without caching so the stream stays aligned, but they are kept only with it.
     * Exceptions are swallowed, leaving whatever was read, and loaded is set either way.
     */
    public final void load() {
        if (loaded) {
            return;
        }
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            final byte[] data = AppResources.readRecord("N");
            if (data != null && data.length > 0) {
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                for (byte iconCount = dataInputStream.readByte(), i = 0; i < iconCount; ++i) {
                    final Object[] icon = new Object[3];
                    icon[2] = dataInputStream.readUTF();
                    final int length = dataInputStream.readInt();
                    // A length of 0 means no image bytes, so [0] stays null.
                    if (length > 0) {
                        final byte[] image = new byte[length];
                        dataInputStream.read(image);
                        icon[0] = image;
                    }
                    if (useStore) {
                        urlIndex.addElement(icon);
                    }
                }
                final byte entryCount = dataInputStream.readByte();
                lastUpdate = dataInputStream.readLong();
                // Counts whole days since the baseline. The baseline moves to now only when at
                // least one day has passed, so part of a day carries over to the next load.
                final int days = (int) ((System.currentTimeMillis() - lastUpdate) / 86400000L);
                lastUpdate = ((days > 0) ? System.currentTimeMillis() : lastUpdate);
                int pinned = 0;
                for (int position = 0; position < entryCount; ++position) {
                    Object[] entry = null;
                    final int slot = dataInputStream.readInt();
                    if (slot != -100) {
                        entry = new Object[7];
                        entry[0] = new Integer(slot);
                        byte iconState = dataInputStream.readByte();
                        // A saved state other than 2 is kept only while its slot still has image
                        // bytes; otherwise it drops to 0 so markPending registers it again.
                        if (useStore && iconState != 2 && (slot < 0 || ((Object[]) urlIndex.elementAt(slot))[0] == null)) {
                            iconState = 0;
                        }
                        entry[1] = new Byte(iconState);
                        final byte kind = dataInputStream.readByte();
                        // A pinned entry past the first page adds pageSize more, so a single such
                        // entry already makes pinned reach pageSize.
                        if (kind == 1) {
                            ++pinned;
                            if (position >= 4) {
                                pinned += pageSize;
                            }
                        }
                        entry[2] = new Byte(kind);
                        int visits = dataInputStream.readInt();
                        if (position < 20) {
                            // visit counts decay by 1% per elapsed day
                            for (int d = 0; d < days; ++d) {
                                // Example: 50 visits over 2 days give 49, then 48, because integer
                                // division truncates.
                                visits = visits * 99 / 100;
                            }
                        }
                        else {
                            // Positions 20 to 24 are capped instead of decayed: 5 at position 20,
                            // then 3, 2, 1 and 0 at positions 21 to 24.
                            final int limit = (position == 20) ? 5 : 24 - position;
                            visits = (visits < limit) ? visits : limit;
                        }
                        entry[3] = new Integer(visits);
                        entry[4] = dataInputStream.readUTF();
                        entry[5] = dataInputStream.readUTF();
                        entry[6] = new Byte(dataInputStream.readByte());
                    }
                    // The first capacity positions already exist as nulls; later ones are appended
                    // in stream order.
                    if (position < capacity) {
                        entries.setElementAt(entry, position);
                    }
                    else {
                        entries.addElement(entry);
                    }
                }
                // The list layout always shows 4. The grid shows every cell when enough pinned
                // entries, or one on the second page, were read, and one page otherwise.
                visibleCount = (layoutMode == 1) ? 4 : ((pinned >= pageSize) ? capacity : pageSize);
            }
            // An unset pageCount is derived from visibleCount, e.g. 8 / 4 gives 2 pages; a known
            // pageCount recomputes visibleCount through updateVisibleCount instead.
            if (AppResources.pageCount < 0) {
                AppResources.pageCount = (byte) (visibleCount / pageSize);
            }
            else {
                updateVisibleCount(false);
            }
            // Defaults are applied after the page count is settled, so loadDefaults can still
            // widen visibleCount.
            if (data == null || data.length == 0) {
                loadDefaults();
            }
            if (dataInputStream != null) {
                // The hintCount byte is read last because save writes it after all entries.
                hintCount = dataInputStream.readByte();
            }
            // The hintCount counts up once per load until it is past 5; warnIfNeeded only shows its
            // hint while it is 5 or less.
            hintCount = ((hintCount > 5) ? hintCount : (byte) (hintCount + 1));
        }
        catch (Exception ex) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception e) {}
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (Exception e) {}
            }
        }
        loaded = true;
    }

    /**
     * Writes everything load reads, in the same order, to the "N" record. Icons are written only
     * with caching on, the baseline falls back to now when unset, empty positions become the -100
     * marker, and hintCount is the final byte. Exceptions are swallowed.
     */
    public final void save() {
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            int size = 0;
            if (urlIndex == null) {
                size = 0;
            }
            else {
                size = urlIndex.size();
            }
            // Without caching the icon count is 0, so load reads no icons back.
            final int count = (!useStore) ? 0 : size;
            dataOutputStream.writeByte(count);
            if (useStore) {
                for (int i = 0; i < count; ++i) {
                    final Object[] icon = (Object[]) urlIndex.elementAt(i);
                    dataOutputStream.writeUTF(icon[2].toString());
                    final byte[] image = (byte[]) icon[0];
                    int length;
                    if (image == null) {
                        length = 0;
                    }
                    else {
                        length = image.length;
                    }
                    dataOutputStream.writeInt(length);
                    if (image != null) {
                        dataOutputStream.write(image);
                    }
                }
            }
            dataOutputStream.writeByte(entries.size());
            long baseline;
            if (lastUpdate == 0L) {
                baseline = System.currentTimeMillis();
            }
            else {
                baseline = lastUpdate;
            }
            dataOutputStream.writeLong(baseline);
            for (int j = 0; j < entries.size(); ++j) {
                final Object[] entry = (Object[]) entries.elementAt(j);
                if (entry != null) {
                    // The field order must match load: slot, icon state, kind, visits, title, url,
                    // connect type.
                    dataOutputStream.writeInt((int) entry[0]);
                    dataOutputStream.writeByte((byte) entry[1]);
                    dataOutputStream.writeByte((byte) entry[2]);
                    dataOutputStream.writeInt((int) entry[3]);
                    dataOutputStream.writeUTF(entry[4].toString());
                    dataOutputStream.writeUTF(entry[5].toString());
                    dataOutputStream.writeByte((byte) entry[6]);
                }
                else {
                    dataOutputStream.writeInt(-100);
                }
            }
            dataOutputStream.writeByte(hintCount);
            final byte[] data = byteArrayOutputStream.toByteArray();
            AppResources.saveRecord("N", data);
        }
        catch (Exception ex) {}
        finally {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                }
                catch (Exception e) {}
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (Exception e) {}
            }
        }
    }

    private Object[] getEntry(final int index) {
        return (Object[]) entries.elementAt(index);
    }

    /**
     * Returns null for an empty position.
     */
    public final String getTitle(final int index) {
        return (String) this.getField(index, 4);
    }

    /**
     * Reports 2 for an empty position; onSelect opens the add form for it.
     */
    public final byte getType(final int index) {
        final Object field = this.getField(index, 2);
        byte kind = 0;
        if (field == null) {
            kind = 2;
        }
        else {
            kind = (byte) field;
        }
        return kind;
    }

    public final String getUrl(final int index) {
        return (String) this.getField(index, 5);
    }

    /**
     * Returns 0 for an empty position.
     */
    public final byte getConnectType(final int index) {
        final Object field = this.getField(index, 6);
        byte connectType = 0;
        if (field == null) {
            connectType = 0;
        }
        else {
            connectType = (byte) field;
        }
        return connectType;
    }

    /**
     * Shows the hint for a ranked entry, with touch or key wording, and then always runs
     * markPending for the visible entries.
     */
    public final void warnIfNeeded(final int index) {
        final Object[] entry = (Object[]) entries.elementAt(index);
        // The hint is shown once per run and only while the hint count is 5 or less.
        if (hintCount <= 5 && !warned && entry != null && ((Byte) entry[2]).byteValue() == 0) {
            if (Platform.isTouchScreen()) {
                AppContext.getInstance().showMessage(StringTable.getString(154));
            }
            else {
                AppContext.getInstance().showMessage(StringTable.getString(153));
            }
            warned = true;
        }
        markPending();
    }

    /**
     * Counts a visit by passing the entry's own title, url and connect type to addOrUpdate, which
     * finds it by url; a pinned entry is not moved by this. The position must not be empty.
     */
    public final void openEntry(final int index) {
        final Object[] entry = (Object[]) entries.elementAt(index);
        this.addOrUpdate((String) entry[4], (String) entry[5], ((Byte) entry[6]).byteValue());
    }

    /**
     * Adds a pinned entry with 0 visits at position and saves, unless some entry already has the
     * same normalized url, in which case it returns false.
     */
    private boolean addNew(final int position, final String title, final String url, final byte connectType) {
        if (this.findEntry(url) != null) {
            return false;
        }
        final Object[] entry = { null, null, new Byte((byte) 1), new Integer(0), title, url, new Byte(connectType) };
        this.insertEntry(entry, position);
        this.save();
        return true;
    }

    /**
     * Records a visit without saving. An unknown url becomes a ranked entry with 1 visit, placed
     * by findInsertIndex or appended, while fewer than 25 non-empty entries are not of kind 2. A
     * known url gets one more visit and, if ranked, moves ahead of ranked entries with no more
     * visits.
     */
    public final void addOrUpdate(String title, final String url, final byte connectType) {
        final Object[] entry = this.findEntry(url);
        if (title == null) {
            title = "";
        }
        if (entry == null) {
            int count = 0;
            for (int i = 0; i < entries.size(); ++i) {
                final Object[] other = this.getEntry(i);
                if (other != null && ((Byte) other[2]).byteValue() != 2) {
                    ++count;
                }
            }
            if (count < 25) {
                final Object[] added = { null, null, new Byte((byte) 0), new Integer(1), title, url, new Byte(connectType) };
                final int insertIndex = this.findInsertIndex(added);
                this.insertEntry(added, (insertIndex >= 0) ? insertIndex : entries.size());
            }
            return;
        }
        entry[3] = new Integer(((Integer) entry[3]).intValue() + 1);
        if (((Byte) entry[2]).byteValue() == 0) {
            // Example: [X 3 visits, Y 2 visits]; Y's visit makes 3, findInsertIndex returns 0 and
            // insertEntry gives [Y, X].
            final int index = this.findInsertIndex(entry);
            if (index >= 0) {
                this.insertEntry(entry, index);
            }
        }
    }

    /**
     * Changes the entry at position, which must not be empty. The url is compared as trimmed text,
     * so an unchanged or empty url only updates the title and connect type. It saves and returns
     * true, except when the new url belongs to another pinned entry.
     */
    private boolean editEntry(final int position, final String title, final String url, final byte connectType) {
        Object[] entry = this.getEntry(position);
        if (StorageState.notEmpty(url)) {
            final String trimmed = url.trim();
            if (!entry[5].equals(trimmed)) {
                final Object[] other = this.findEntry(trimmed);
                // A new url not used elsewhere is saved as a kind 1 entry with visits and icon
                // state reset, and put back at position through insertEntry so its icon slot is resolved
                // again.
                if (other == null || other == entry) {
                    entry[2] = new Byte((byte) 1);
                    this.unregisterName((String) entry[5]);
                    entry[5] = trimmed;
                    entry[1] = new Byte((byte) 0);
                    entry[3] = new Integer(0);
                    // Clearing the position first means insertEntry finds nothing to displace and
                    // only resolves the icon slot for the new url.
                    entries.setElementAt(null, position);
                    this.insertEntry(entry, position);
                }
                else {
                    // A url already held by another kind 1 entry is refused; a kind 0 one is moved
                    // to position as kind 1 and its old position is closed up.
                    if (((Byte) other[2]).byteValue() == 1) {
                        return false;
                    }
                    final int index = entries.indexOf(other);
                    other[2] = new Byte((byte) 1);
                    entries.setElementAt(other, position);
                    // The entry that was at position has just been overwritten; passing it as
                    // slotOwner lets a ranked entry pulled into the grid take its icon slot.
                    this.removeEntry(index, false, entry);
                    entry = other;
                }
            }
        }
        entry[6] = new Byte(connectType);
        entry[4] = title;
        this.save();
        return true;
    }

    /**
     * Removes the entry, closes the gap and drops its url from pageNames.
     */
    public final void removeAt(final int position) {
        this.removeEntry(position, true, null);
    }

    /**
     * Pins the entry in place, without moving it or saving.
     */
    public final void setPinned(final int position) {
        ((Object[]) entries.elementAt(position))[2] = new Byte((byte) 1);
        final Document document = AppContext.getInstance().currentWindow().getDocument();
        ++document.changeCount;
        AppContext.getInstance().repaintFlags |= 0x6;
    }

    /**
     * Turns a pinned entry into a ranked one and moves it to where its visits rank it; it does not
     * save. If an earlier position qualifies, insertEntry moves it there. Otherwise it sinks below
     * the following ranked entries that have more visits, each shifting up one ranked place,
     * stopping at an empty position or at one with no more visits.
     */
    public final void demoteEntry(final int position) {
        final Object[] entry = (Object[]) entries.elementAt(position);
        entry[2] = new Byte((byte) 0);
        final int insertIndex = this.findInsertIndex(entry);
        // A result of -1 means the entry reached itself first, so no earlier position ranks below
        // it.
        if (insertIndex < 0) {
            final int visits = (int) entry[3];
            int free = position;
            boolean moved = false;
            for (int i = position + 1; i < entries.size(); ++i) {
                final Object[] other = (Object[]) entries.elementAt(i);
                if (other == null) {
                    break;
                }
                if (((Byte) other[2]).byteValue() == 0) {
                    if (((Integer) other[3]).intValue() <= visits) {
                        break;
                    }
                    entries.setElementAt(other, free);
                    moved = true;
                    // A ranked entry moving up from index capacity enters the grid and takes the
                    // demoted entry's icon slot.
                    if (i == capacity) {
                        this.resolveEntry(other, free, entry);
                    }
                    free = i;
                }
            }
            // If nothing shifted up, the entry stays at position.
            if (moved) {
                entries.setElementAt(entry, free);
            }
        }
        else {
            this.insertEntry(entry, insertIndex);
            // If the push-down chain ended before reaching position, the entry would be held
            // twice, so its old position is cleared.
            if (this.getEntry(position) == entry) {
                entries.setElementAt(null, position);
            }
        }
        final Document document = AppContext.getInstance().currentWindow().getDocument();
        ++document.changeCount;
        AppContext.getInstance().repaintFlags |= 0x6;
    }

    /**
     * Records an icon image for url. With state 1 the bytes go into its cache slot, and the
     * matching entry takes state as its icon state. A url without a cache slot changes nothing.
     */
    public final void setImage(final String url, final byte[] image, final byte state) {
        final int slot = this.indexOfUrl(urlIndex, url);
        if (slot >= 0) {
            if (state == 1) {
                ((Object[]) urlIndex.elementAt(slot))[0] = image;
            }
            this.findEntry(url)[1] = new Byte(state);
        }
    }

    /**
     * Builds and pushes a form window to add (mode 0) or edit (mode 1) the entry at navIndex. The
     * form has a title field and a url field, which is hidden when the url starts with ext:. It
     * also has pick rows for each bookmark without state flag 1 and each history item, plus hidden
     * navConnectType and navIndex. In add mode the inputs start empty and navConnectType is -1,
     * which applyEditForm resolves from the url. A navIndex of -1 gives a form with only its
     * heading.
     */
    public final void openEditForm(final int navIndex, final int mode) {
        final AppContext context = AppContext.getInstance();
        final ItemPainter window = new ItemPainter(context, (byte) ((mode == 0) ? 10 : 11));
        final Document form = Document.createDocument();
        form.setLevel(1);
        form.setMode(2, 0);
        form.clear();
        form.setText((mode == 0) ? StringTable.getString(293) : StringTable.getString(294));
        form.openAuto();
        final int rowHeight = StorageState.fontHeight(form.font) + 4;
        final int contentWidth = form.viewWidth - 6;
        form.beginRow();
        if (navIndex != -1) {
            byte[] initialValue = null;
            byte connectType = -1;
            form.beginRow();
            form.appendChars(StringTable.getString(295).toCharArray());
            form.appendEndMark();
            final byte[] titleName = "navTitle".getBytes();
            if (mode == 1) {
                initialValue = StorageState.toBytes(this.getTitle(navIndex));
            }
            form.addTextInput(0, titleName, titleName, initialValue, null, contentWidth, rowHeight, 1024, 1, 1, 0);
            form.endRow();
            final String url = this.getUrl(navIndex);
            if (StorageState.notEmpty(url) && url.startsWith("ext:")) {
                form.addHiddenInputText(0, "navUrl", null, url);
            }
            else {
                form.beginRow();
                form.appendChars(StringTable.getString(296).toCharArray());
                form.appendEndMark();
                final byte[] urlName = "navUrl".getBytes();
                if (mode == 1) {
                    initialValue = StorageState.toBytes(url);
                }
                form.addTextInput(0, urlName, urlName, initialValue, null, contentWidth, rowHeight, 1024, 1, 1, 0);
                form.endRow();
            }
            // Each pick row carries {kind, index}, 1 for a bookmark and 0 for history, which
            // fillFromPickRow and paintPickRow read back.
            final Vector bookmarks = CodecTimer.bookmarks;
            final int bookmarkCount = bookmarks.size();
            AppContext.getInstance().getNaviManager();
            NaviManager.drawItem(form, StringTable.getString(297), 1);
            for (int i = 0; i < bookmarkCount; ++i) {
                final TreeNode treeNode = (TreeNode) bookmarks.elementAt(i);
                if (!StorageState.hasFlag(treeNode.state, 1)) {
                    addPickRow(form, 1, i);
                }
            }
            form.endGroup();
            AppContext.getInstance().getNaviManager();
            NaviManager.drawItem(form, StringTable.getString(298), 1);
            for (int j = 0, historyCount = AppContext.historyList.size(); j < historyCount; ++j) {
                addPickRow(form, 0, j);
            }
            form.endGroup();
            if (mode == 1) {
                connectType = this.getConnectType(navIndex);
            }
            form.addHiddenInputText(0, "navConnectType", "navConnectType", String.valueOf(connectType));
            form.addHiddenInputText(0, "navIndex", "navIndex", String.valueOf(navIndex));
            form.endRow();
        }
        form.closeAuto();
        form.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
        window.setDocument(form);
        window.setSoftKeys(context.okCommand, context.backCommand);
        context.pushWindow(window);
        context.repaint();
    }

    /**
     * Reads the submitted fields by name and applies them to navIndex; an empty title returns at
     * once. A connect type of -1 becomes 1 when StorageTimer.isDirectUrl accepts the url read so
     * far, and 0 otherwise, so navUrl must come before navConnectType in the values. A mode other
     * than 0 or 1 changes nothing and returns 0.
     */
    public final int applyEditForm(final Document document, final int mode) {
        final String[][] values = document.nodeCache.readValues();
        int navIndex = -1;
        String title = null;
        String url = null;
        int connectType = 0;
        for (int i = 0; i < values[0].length; ++i) {
            if (values[0][i].equals("navTitle")) {
                if (values[1][i].trim().equals("")) {
                    return -1;
                }
                title = values[1][i];
            }
            if (values[0][i].equals("navUrl")) {
                if (values[1][i].trim().equals("")) {
                    return -3;
                }
                url = values[1][i];
            }
            if (values[0][i].equals("navConnectType") && (connectType = Byte.parseByte(values[1][i])) == -1) {
                connectType = 0;
                if (StorageTimer.isDirectUrl(url)) {
                    connectType = 1;
                }
            }
            if (values[0][i].equals("navIndex")) {
                navIndex = Integer.parseInt(values[1][i]);
            }
        }
        // Mode 0 adds at navIndex, mode 1 edits it; -1 means an empty title, -3 an empty address
        // and -2 a refused add or edit.
        switch (mode) {
            case 0: {
                if (!this.addNew(navIndex, title, url, (byte) connectType)) {
                    return -2;
                }
                break;
            }
            case 1: {
                if (!this.editEntry(navIndex, title, url, (byte) connectType)) {
                    return -2;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Draws the cell for the entry index passed as data, inside the box packed in bytes: x and y
     * at offset 1, width and height at offset 5. The image is the cached icon when the slot has
     * bytes, otherwise the built-in ranked or pinned icon, and the empty-position icon when there
     * is no entry. The grid adds a pinned badge and a frame; the list swaps in list icons and
     * draws a titled bar. It always returns true.
     */
    public final boolean paintEntry(final GraphicsContext graphicsContext, final byte[] bytes, final Document document, final Object data) {
        graphicsContext.save();
        final int x = LayoutNode.getHigh12(bytes, 1);
        final int y = LayoutNode.getLow20(bytes, 1);
        final int width = LayoutNode.getHigh12(bytes, 5);
        final int height = LayoutNode.getLow20(bytes, 5);
        final int index = (int) data;
        final byte type = this.getType(index);
        final Object field = this.getField(index, 0);
        Image image = null;
        if (field != null) {
            final int slot = (int) field;
            if (slot >= 0) {
                byte[] imageBytes = null;
                if (useStore) {
                    imageBytes = (byte[]) ((Object[]) urlIndex.elementAt(slot))[0];
                }
                else {
                    imageBytes = null;
                }
                if (imageBytes == null) {
                    int iconType = 0;
                    if (type == 0) {
                        iconType = 1;
                    }
                    else {
                        iconType = 2;
                    }
                    image = iconForType(iconType);
                }
                else {
                    image = StorageState.createImage(imageBytes, imageBytes.length);
                }
            }
            else {
                int iconType = 0;
                if (type == 0) {
                    iconType = 1;
                }
                else {
                    iconType = 2;
                }
                image = iconForType(iconType);
            }
        }
        else {
            image = iconForType(0);
        }
        final Image pinnedMark = AppResources.iconImage(49);
        if (layoutMode == 2) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            graphicsContext.drawImage(image, x + QuickLinkStore.margin, y + QuickLinkStore.margin, 20);
            if (type == 1) {
                // The pinned badge sits at the icon's top-right corner.
                graphicsContext.drawImage(pinnedMark, x + QuickLinkStore.margin + image.getWidth() - pinnedMark.getWidth(), y + QuickLinkStore.margin, 20);
            }
            if (Platform.hasFrameImage()) {
                graphicsContext.drawImage(AppResources.iconImage(46), x, y, 20);
            }
            else {
                // Without a frame image, a one-pixel 44x44 box in a fixed colour is drawn instead.
                graphicsContext.setColor(10270158);
                graphicsContext.drawBox(x + 1, y + 1, 44, 44, 1, true);
            }
        }
        else if (layoutMode == 1) {
            // The list layout ignores any cached image and picks the list icon by kind.
            final String title = this.getTitle(index);
            switch (type) {
                case 0: {
                    image = AppResources.iconImage(51);
                    break;
                }
                case 1: {
                    image = AppResources.iconImage(52);
                    break;
                }
                case 2: {
                    image = AppResources.iconImage(50);
                    break;
                }
            }
            paintSidebarItem(graphicsContext, x, y, width, height, title, image, document.font);
        }
        graphicsContext.restore();
        return true;
    }

    /**
     * Draws one list cell: a border in valueTable[307], a gradient from index 304 inside it, then
     * the icon 2 pixels from the inner left edge and centred vertically. A non-empty title follows
     * in valueTable[303], limited to the remaining width. Example: an inner height of 36 and a
     * 16-pixel icon give an icon offset of 10.
     */
    private static void paintSidebarItem(final GraphicsContext graphicsContext, final int x, final int y, final int width, final int height, final String title, final Image icon, final byte font) {
        graphicsContext.save();
        int left = x;
        int top = y;
        int innerWidth = width;
        int innerHeight = height;
        graphicsContext.setColor(AppResources.valueTable[307]);
        graphicsContext.drawRect(left, top, innerWidth - 1, innerHeight - 1);
        left++;
        top++;
        innerWidth -= 2;
        innerHeight -= 2;
        graphicsContext.fillGradient(AppResources.valueTable, left, top, innerWidth, innerHeight, true, 304, 3);
        final int iconOffset = (innerHeight - icon.getHeight()) / 2;
        left += 2;
        graphicsContext.drawImage(icon, left, top + iconOffset, 20);
        if (StorageState.notEmpty(title)) {
            final int textWidth = innerWidth - icon.getWidth() - 6;
            final int textOffset = icon.getWidth() + 2;
            final int textTop = (innerHeight - StorageState.fontHeight(font) + 1) / 2;
            graphicsContext.setFont(font);
            graphicsContext.setColor(AppResources.valueTable[303]);
            graphicsContext.drawText(title, left + textOffset, y + textTop + 1, textWidth, height, 1, 1, "", true, 0);
        }
        graphicsContext.restore();
    }

    /**
     * Handles selecting a grid cell whose data is its index. A pinned entry first counts a visit;
     * both kinds then log the visit with the 1-based position, show the hint and open the url,
     * passing 6 for ranked and 7 for pinned. An empty position opens the add form there. It always
     * returns 0.
     */
    public final int onSelect(final Object data) {
        final int index = (int) data;
        final byte type = this.getType(index);
        switch (type) {
            case 1: {
                this.openEntry(index);
                // falls through: fixed entries are opened like ranked ones
            }
            case 0: {
                RenderHandler.logVisit(this.getUrl(index), (byte) (index + 1), type);
                this.warnIfNeeded(index);
                AppContext.getInstance().openUrl(this.getUrl(index), this.getConnectType(index), (type == 0) ? 6 : 7, AppContext.getInstance().currentWindow());
                break;
            }
            case 2: {
                QuickLinkStore.instance.openEditForm(index, 0);
                break;
            }
        }
        return 0;
    }

    /**
     * Copies a picked history item (connect type from its state) or bookmark (connect type 1 when
     * state flag 16 is set) into the navTitle, navUrl and navConnectType fields. It then relays
     * out and redraws the form and returns 2.
     */
    public static int fillFromPickRow(final Document document, final Object data) {
        final int kind = (int) ((Object[]) data)[0];
        final int index = (int) ((Object[]) data)[1];
        TreeNode treeNode = null;
        int connectType = 0;
        switch (kind) {
            case 0: {
                final TreeNode visited = (TreeNode) AppContext.historyList.elementAt(index);
                connectType = visited.state;
                treeNode = visited;
                break;
            }
            case 1: {
                final TreeNode bookmark = (TreeNode) CodecTimer.bookmarks.elementAt(index);
                int direct = 0;
                if (StorageState.hasFlag(bookmark.state, 16)) {
                    direct = 1;
                }
                connectType = direct;
                treeNode = bookmark;
                break;
            }
        }
        final Vector fields = document.nodeCache.getFieldList(0);
        document.nodeCache.setValue(fields, "navTitle", treeNode.key);
        document.nodeCache.setValue(fields, "navUrl", treeNode.label);
        document.nodeCache.setValue(fields, "navConnectType", String.valueOf(connectType));
        document.relayout(0, 0);
        document.invalidate(true, -1);
        ++document.changeCount;
        return 2;
    }

    /**
     * Adds one full-width control of type 53, one font height plus 6 pixels tall, carrying {kind,
     * index} for the pick handlers.
     */
    private static void addPickRow(final Document document, final int kind, final int index) {
        ItemPainter.addControl(document, 53, AppContext.screenWidth, StorageState.fontHeight(document.font) + 6, new Object[] { new Integer(kind), new Integer(index) });
    }

    /**
     * Lays out visibleCount cell controls of type 54, each carrying its index: 2 per row in the
     * list layout, 4 frame-sized ones per row in the grid. Spacing values go into SizeTable
     * multiplied by 1000. The gap entry is added after every cell except the last of a row: with 4
     * per row, cells 0, 1 and 2 get it and cell 3 does not.
     */
    public final void layoutIcons(final Document document) {
        final int[] cellSize = new int[2];
        int perRow = -1;
        int paddingTop;
        int gap;
        int padding;
        switch (layoutMode) {
            // Any other mode gets no spacing and perRow -1, so (i + 1) % perRow is always 0 and no
            // gap or row break is added.
            default: {
                paddingTop = (gap = (padding = 0));
                break;
            }
            case 1: {
                gap = (paddingTop = 4);
                perRow = 2;
                padding = 4;
                cellSize[0] = itemSize[0] + 2;
                cellSize[1] = itemSize[1] + 2;
                break;
            }
            case 2: {
                perRow = 4;
                padding = (paddingTop = 6);
                gap = 8;
                final Image frame = AppResources.iconImage(46);
                cellSize[0] = frame.getWidth();
                cellSize[1] = frame.getHeight();
                break;
            }
        }
        final SizeTable sizeTable = new SizeTable();
        sizeTable.put(16, 8, (byte) 16);
        sizeTable.put(38, paddingTop * 1000, (byte) 9);
        sizeTable.put(40, padding / 2 * 1000, (byte) 9);
        document.applySizes(sizeTable);
        document.beginRow();
        final SizeTable sizeTable2 = new SizeTable();
        sizeTable2.put(16, 8, (byte) 16);
        document.applySizes(sizeTable2);
        document.beginRow();
        for (int i = 0; i < visibleCount; ++i) {
            final SizeTable sizeTable3 = new SizeTable();
            if ((i + 1) % perRow != 0) {
                sizeTable3.put(23, gap * 1000, (byte) 9);
            }
            document.applySizes(sizeTable3);
            ItemPainter.addControl(document, 54, cellSize[0], cellSize[1], new Integer(i));
            // An explicit row break is inserted only after the first perRow cells, and only when
            // more cells follow.
            if (i + 1 == perRow && visibleCount > perRow) {
                document.endRow();
                final SizeTable sizeTable4 = new SizeTable();
                sizeTable4.put(16, 8, (byte) 16);
                sizeTable4.put(38, 3000, (byte) 9);
                document.applySizes(sizeTable4);
                document.beginRow();
            }
        }
        document.endRow();
        document.endRow();
    }

    /**
     * Draws a pick row. History rows show a > mark then the title; bookmark rows show the bookmark
     * icon centred for a 15-pixel height, then the title 15 pixels in. Both shorten the title with
     * ... to fit. It returns false when there are no layout bytes or no node.
     */
    public static boolean paintPickRow(final GraphicsContext graphicsContext, final byte[] bytes, final Document document, final Object data) {
        final int kind = (int) ((Object[]) data)[0];
        final int index = (int) ((Object[]) data)[1];
        switch (kind) {
            case 0: {
                graphicsContext.save();
                final TreeNode treeNode = (TreeNode) AppContext.historyList.elementAt(index);
                if (bytes == null || treeNode == null) {
                    return false;
                }
                final int x = LayoutNode.getHigh12(bytes, 1);
                final int y = LayoutNode.getLow20(bytes, 1);
                final int height = LayoutNode.getLow20(bytes, 5);
                final int width = LayoutNode.getHigh12(bytes, 5);
                final String mark = ">";
                final int markWidth = StorageState.stringWidth(document.font, mark);
                graphicsContext.setColor(AppResources.valueTable[245]);
                graphicsContext.setFont(document.font);
                graphicsContext.drawString(mark, x + 2, y, width - 2, height, 1, 2, true);
                graphicsContext.drawText(treeNode.key, x + markWidth + 2, y, width - 2 - markWidth, height, 1, 2, "...", true, 0);
                graphicsContext.restore();
                break;
            }
            case 1: {
                graphicsContext.save();
                final TreeNode treeNode = (TreeNode) CodecTimer.bookmarks.elementAt(index);
                if (bytes == null || treeNode == null) {
                    return false;
                }
                final int x = LayoutNode.getHigh12(bytes, 1);
                final int y = LayoutNode.getLow20(bytes, 1);
                final int height = LayoutNode.getLow20(bytes, 5);
                final int width = LayoutNode.getHigh12(bytes, 5);
                final int iconY = y + (height - 15 >> 1);
                final Image bookmarkIcon = AppResources.iconImage(28);
                if (bookmarkIcon != null) {
                    graphicsContext.drawImage(bookmarkIcon, x, iconY, 20);
                }
                graphicsContext.setColor(AppResources.valueTable[245]);
                graphicsContext.setFont(document.font);
                graphicsContext.drawText(treeNode.key, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
                graphicsContext.restore();
                break;
            }
        }
        return true;
    }

    /**
     * Returns the index carried by the focused grid cell (control type 54, as layoutIcons adds),
     * read from page.events at the offset found for ItemPainter.slotAttr, or -1 when nothing or
     * another control has focus.
     */
    public static int findNavIndex(final Document page) {
        int index = -1;
        final byte[] focused = page.getFocusedBytes();
        if (focused != null) {
            if (focused[0] == 54) {
                final int position = LayoutNode.findFieldOffset(focused, ItemPainter.slotAttr, 0);
                index = (int) page.events.elementAt(position);
            }
        }
        return index;
    }

    /**
     * Returns the 16-byte header followed by the serialized sidebar tree; any Throwable gives
     * null.
     */
    public final byte[] exportBytes() {
        try {
            final byte[] header = createHeader();
            final byte[] currentTree = serializeCurrent();
            return StorageState.concat(header, currentTree);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes the repository's sidebar node with StreamSource and releases the node in finally,
     * even if writing fails.
     */
    private byte[] serializeCurrent() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final TreeNode buildSidebarNode = repository.buildSidebarNode();
        try {
            StreamSource.write(dataOutputStream, buildSidebarNode);
            return byteArrayOutputStream.toByteArray();
        }
        finally {
            StorageState.releaseNode(buildSidebarNode);
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
    }

    /**
     * Writes 16 bytes: the value 97, then three zero bytes and twelve more.
     */
    private static byte[] createHeader() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(97);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);
            dataOutputStream.write(new byte[12]);
            return byteArrayOutputStream.toByteArray();
        }
        finally {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
    }

    /**
     * Builds a root node with state 14 whose value holds one node with id 1, which holds the five
     * nodes with ids 1 to 5 made by NaviManager.newNode.
     */
    public static TreeNode buildDefaultTree() {
        final TreeNode node = new TreeNode();
        final TreeNode node2 = NaviManager.newNode(1, (byte) 1, (byte) 1, null);
        final TreeNode node3 = NaviManager.newNode(2, (byte) 1, (byte) 1, null);
        final TreeNode node4 = NaviManager.newNode(3, (byte) 1, (byte) 12, null);
        final TreeNode node5 = NaviManager.newNode(4, (byte) 2, (byte) 12, null);
        final TreeNode node6 = NaviManager.newNode(5, (byte) 2, (byte) 13, null);
        final TreeNode node7 = NaviManager.newNode(1, (byte) 3, (byte) 14, new Object[] { node2, node3, node4, node5, node6 });
        node.state = 14;
        node.value = new Object[] { node7 };
        return node;
    }

    /**
     * Returns 1 after adding name, 2 if it is already held, and 0 when the instance's pending is
     * 0, the name is empty or 25 names are held. It checks pending on the static instance rather
     * than on this.
     */
    private synchronized byte registerName(final String name) {
        byte result = 0;
        if (0 != QuickLinkStore.instance.pending && StorageState.notEmpty(name)) {
            if (pageNames.indexOf(name) != -1) {
                result = 2;
            }
            else if (pageNames.size() < 25) {
                pageNames.addElement(name);
                result = 1;
            }
        }
        return result;
    }

    public final Vector getNames() {
        return pageNames;
    }

    /**
     * Removes name by equals; returns false for an empty name or one that is not held.
     */
    public final boolean unregisterName(final String name) {
        return !StorageState.isEmpty(name) && pageNames.removeElement(name);
    }

    /**
     * Drops the static state; getInstance returns null afterwards.
     */
    public static void clears() {
        QuickLinkStore.margin = 0;
        QuickLinkStore.instance = null;
        QuickLinkStore.imageExtensions = null;
    }

    static {
        // Registers the class under id 15 with Static before cinitclone creates the instance.
        Static.regClass(15);
        cinitclone();
    }
}

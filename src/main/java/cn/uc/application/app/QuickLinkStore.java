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

public final class QuickLinkStore {
    private static byte margin;
    private boolean warned;
    private static QuickLinkStore instance;
    private NaviManager repository;
    public long timeOffset;
    private Vector pageNames;
    public short[] itemSize;
    private Vector recentList;
    private byte formatVersion;
    // Entry layout: [0] icon slot, [1] icon state, [2] kind, [3] visit count, [4] title, [5] url, [6] connect type
    private Vector entries;
    private Vector urlIndex;
    public long lastCheck;
    public long refreshInterval;
    private byte pageSize;
    private byte visibleCount;
    private byte layoutMode;
    private byte capacity;
    private long lastUpdate;
    public String label;
    public byte pending;
    public byte sortMode;
    public static String[] imageExtensions;
    private boolean useStore;
    private boolean loaded;

    public static void cinitclone() {
        margin = 0;
        instance = new QuickLinkStore();
        imageExtensions = new String[] { "png", "gif" };
    }

    private QuickLinkStore() {
        layoutMode = 1;
        formatVersion = 1;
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
        if (AppContext.screenSize < 240) {
            final int max = Math.max(StorageState.fontHeight(AppContext.defaultFont), AppResources.iconImage(50).getHeight()) + 4;
            layoutMode = 1;
            itemSize[0] = (short) (AppContext.screenWidth / 2 - 2 - 2 - StorageState.charWidth(AppContext.defaultFont, ' '));
            itemSize[1] = (short) max;
        }
        else {
            itemSize[0] = 40;
            itemSize[1] = 40;
            QuickLinkStore.margin = (byte) ((AppResources.iconImage(46).getWidth() - itemSize[0]) / 2);
            layoutMode = 2;
        }
        visibleCount = (pageSize = 4);
        capacity = (byte) (pageSize << 1);
        RecordStore store = null;
        try {
            store = AppResources.openStore("N");
            useStore = (store.getSizeAvailable() > 46080 && layoutMode == 2);
        }
        catch (Exception ex2) {}
        finally {
            if (store != null) {
                try {
                    AppResources.closeStore(store);
                }
                catch (Exception ex3) {}
            }
        }
        if (useStore) {
            urlIndex = new Vector(capacity);
            recentList = new Vector(4);
        }
        entries = new Vector(25);
        for (int i = 0; i < capacity; ++i) {
            entries.addElement(null);
        }
    }

    private Image iconForType(final int n) {
        int n2 = 0;
        Label_0069: {
            switch (n) {
                case 0: {
                    if (layoutMode == 2) {
                        n2 = 47;
                        break Label_0069;
                    }
                    n2 = 50;
                    break;
                }
                case 2: {
                    if (layoutMode == 2) {
                        n2 = 48;
                        break;
                    }
                    n2 = 52;
                    break;
                }
                default: {
                    if (layoutMode == 2) {
                        n2 = 48;
                        break;
                    }
                    n2 = 51;
                    break;
                }
            }
        }
        return AppResources.iconImage(n2);
    }

    private Object[] findEntry(final String s) {
        Object[] array = null;
        for (int i = 0; i < entries.size(); ++i) {
            if ((array = (Object[]) entries.elementAt(i)) != null && normalizeUrl(s).equals(normalizeUrl((String) array[5]))) {
                return array;
            }
        }
        return null;
    }

    private Object getField(final int n, final int n2) {
        Object[] entry = null;
        Object o = null;
        if ((entry = getEntry(n)) != null) {
            o = entry[n2];
        }
        return o;
    }

    private int findInsertIndex(final Object[] array) {
        for (int i = 0; i < entries.size(); ++i) {
            final Object[] array2 = (Object[]) entries.elementAt(i);
            // Hitting the entry itself first means it already ranks high enough, so -1 tells
            // callers not to move it.
            if (array == array2) {
                return -1;
            }
            // A kind 0 entry is ranked by visit count: the new one goes before the first kind 0
            // entry it ties or beats, or into the first free slot. Kind 1 entries never move.
            if (array2 == null || (((Byte) array2[2]).byteValue() == 0 && ((Integer) array[3]).intValue() >= ((Integer) array2[3]).intValue())) {
                return i;
            }
        }
        return -1;
    }

    private void insertEntry(final Object[] array, final int intValue) {
        Object[] array2 = null;
        Object[] array3 = null;
        // Inserting at the end appends; otherwise the slot is overwritten and the previous
        // occupant must be placed further down.
        if (intValue == entries.size()) {
            entries.addElement(array);
        }
        else {
            array3 = (Object[]) entries.elementAt(intValue);
            entries.setElementAt(array, intValue);
        }
        if (array3 != null) {
            final int n = intValue + 1;
            final int size = entries.size();
            // The list grows only while below 25 entries.
            if (n == size && size < 25) {
                entries.addElement(array3);
            }
            else {
                // shift the displaced entries down, skipping fixed ones
                Object[] array4 = array3;
                for (int i = n; i < size; ++i) {
                    final Object[] array5 = (Object[]) entries.elementAt(i);
                    if (array5 == null) {
                        entries.setElementAt(array4, i);
                        break;
                    }
                    // Only kind 0 entries are pushed down; other kinds keep their positions and
                    // are stepped over.
                    if (((Byte) array5[2]).byteValue() == 0) {
                        final Object[] array6 = array4;
                        array4 = array5;
                        // The entry pushed into position capacity is the one leaving the visible
                        // grid; its icon slot can be reused.
                        if (i == capacity) {
                            array2 = array6;
                        }
                        entries.setElementAt(array6, i);
                        // When the moved entry was already further down, the shift stops at its
                        // old position so it is not kept twice.
                        if (array5 == array) {
                            break;
                        }
                        if (i != size - 1 || size >= 25) {
                            continue;
                        }
                        entries.addElement(array4);
                    }
                }
            }
        }
        resolveEntry(array, intValue, array2);
    }

    private void resolveEntry(final Object[] array, final int n, final Object[] evicted) {
        int slot = -2;
        int state = 0;
        // Only positions inside the grid get an icon slot; others are stored with slot -2.
        if (n < capacity) {
            byte type = 1;
            final String s = array[5].toString();
            // Icon state 2 keeps its slot lookup off and is kept as state 2 below.
            if (useStore && (array[1] == null || (type = ((Byte) array[1]).byteValue()) != 2)) {
                if ((slot = indexOfUrl(urlIndex, s)) < 0) {
                    final int recentIndex = indexOfUrl(recentList, s);
                    Object[] icon;
                    // A url seen neither in the icon table nor among recently dropped icons gets a
                    // new empty record; kind 1 entries also have their url registered for fetching
                    // (state 3).
                    if (recentIndex < 0) {
                        icon = new Object[] { null, null, s };
                        if (((Byte) array[2]).byteValue() == 1) {
                            state = 3;
                            registerName(s);
                        }
                    }
                    else {
                        // A recently dropped icon is reused as is, so the image needs no new
                        // fetch.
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
                            if (((Byte) evicted[1]).byteValue() == 3) {
                                // The evicted entry's pending name is dropped because its slot now
                                // belongs to another url.
                                unregisterName(evicted[5].toString());
                            }
                        }
                        final Object[] old = (Object[]) urlIndex.elementAt(slot);
                        // A displaced icon that holds image bytes is kept in the recent list,
                        // capped at 4 by dropping the oldest.
                        if (old[0] != null) {
                            if (recentList.size() >= 4) {
                                recentList.removeElementAt(0);
                            }
                            recentList.addElement(old);
                        }
                        urlIndex.setElementAt(icon, slot);
                    }
                    else {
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
        // Every call rewrites the slot and icon state, even outside the grid, where they become -2
        // and 0 unless state 2 was kept.
        array[0] = new Integer(slot);
        array[1] = new Byte((byte) state);
    }

    private static int indexOfUrl(final Vector vector, final String s) {
        for (int i = 0; i < vector.size(); ++i) {
            final Object[] array = (Object[]) vector.elementAt(i);
            // Urls are compared through normalizeUrl, so case, a trailing slash, ":80" and the
            // scheme do not matter.
            if (normalizeUrl(s).equals(normalizeUrl(array[2].toString()))) {
                return i;
            }
        }
        return -1;
    }

    private void loadDefaults() {
        final int n = 5;
        final String[] array = { "Facebook", "http://m.facebook.com", "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAKJQTFRFl6fIjJ3CXneroK7NgJS8rLnTiZvBmanJR2Oe7O/1xc7ho7HO2N7qmKfIoK/NqrfSX3irQF2aUm2k6OvzmqnKz9bmvsjdytLjl6bI0djnrbrUsr7W8PL4wcreb4azlaXHfJC6VG6la4KyusXb/f3+fpK709ro5uryorDOSWWfusTbk6PGw83f8PH39Pb5vMfcu8Xb8fP49vf6YnqtO1mY////1PUXWwAAALdJREFUeNpiMCUSMAy8QlZFE+xAiB9FoagJbiCOrFAEj0J5ZIUMeBQy4lWoqcoGBIKEFHLIqoCFOQgpFIOGBSGFQqZEKlQACRnxEXYjC0qIEVLISD2F/DzqICFhHh41/Aq54ClGmFiFksQq1KKur7WJVchAJ4UaAkxIACzID+UISCAr5DZGBuzgfAnj8dJWoTQehVLICg3lcCpU0kUpUvT0+ZjhQJkTCHTATD4DmUFT7A0LhQABBgB2qSz/+RZT+AAAAABJRU5ErkJggg==", "1", "1", "Zing", "http://m.zing.vn", "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAMBQTFRF+avJaIy2rsbWTIrG+nCl+vj7/69tY5TFV4i3VIvBx9nm8c3S+4i1+8ukXJHE9mkEz+HsdKbNP2+gtdy0z+bPAY7Y8BFpgpu5MKnjq73PSrXoxtLZkc/x/YQp1NjXlrTTmsLVdcVtKqEi7gFejqTAueL0cMjwToa96OPdi7TNvc3amq3HKaLfycXNZ5vOztPQ8jOAV36pep7LYpW7hbbZgsh7dKvh/7+HdZu9W7hREpzcX46//eDrf6fSWZXQTI3MaL4SBQAAAedJREFUeNrklF13ojAQhgMBk0CMgKJ8KNKiRhFT0O7KGq3//19tAGv3ol/X2/diTuA8JzPzMgO4flPg54KQw0b8euWM8I9BiFknDiVCGH4IMqlpGGNNIoE1jbF3SQAhkwvLsSzLibUqHCU1I60aHL4dAa9Y7QRFUQTFKq9Gj79yKYgqgzACCZOIYSKbHIBjBUaKPPmBU8UPQ93bzy+pfsFMVbLRUzetkWxrbFJb5vLkL7eeMxwt8PpoH3v9WAqcA4Pa1K7VlQqEqtNqHfmr2Nur1OH8OGh01D2dZlk2zmiKCWztEVif+pGjvVyGjw/hvDeYrfuD2dPBHo8pVaDegZCRxdI/LSfi9/4G9qfJbPaU0swwTXoHCdKcwJ/qniR38LLrQGqaIDNakHOE45UfmU4eT7RX8LkBn0FWns/G7UaMkUrsn4ogiJzFv2CC7TIry+wNnCgflYrImYz+DLd1f2bXea+XeBtQjksjM8IGhBzJrdVpW23XuYbDdVjVSTIhlWOem2ZS0jbDEVJDoySZizQpXCyly7AUcgcAUPYAtzNcffrbmBGuAm4CV6+EC8aN4TTH6HXCYaf21D41gR12gFJg50iQT1eBiMNGqW65T3eGCFUEEox/uVz8PrY/+pfy/4Av39NfAQYA4XAmfhRkFpUAAAAASUVORK5CYII=", "1", "1" };
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        // Each default takes 5 strings: title, url, base64 icon, kind, connect type.
        for (int i = 0; i < array.length; i += n) {
            if (StorageState.notEmpty(array[i])) {
                final byte kind = (byte) StorageState.parseInt(array[i + 3]);
                if (kind == 1) {
                    // Kind 1 defaults at or past the first page force both pages to show.
                    if (n4 >= pageSize) {
                        n3 = 1;
                    }
                    ++n2;
                }
                // The icon slot is the index the icon is appended at just below, so slot and table
                // stay aligned.
                final Object[] array2 = { new Integer(useStore ? urlIndex.size() : -1), new Byte((byte) 1), new Byte(kind), new Integer(1), array[i], array[i + 1], new Byte((byte) StorageState.parseInt(array[i + 4])) };
                entries.setElementAt(array2, n4);
                if (useStore) {
                    urlIndex.addElement(new Object[] { toImageBytes(array[i + 2]), null, array[i + 1] });
                }
            }
            ++n4;
        }
        if (layoutMode == 2 && (n2 >= 4 || n3 != 0)) {
            visibleCount = capacity;
        }
    }

    private static byte[] toImageBytes(final String data) {
        byte[] decoded = null;
        try {
            decoded = StorageState.decodeBase64(data.toCharArray());
        }
        catch (Exception ex) {}
        return decoded;
    }

    private static String normalizeUrl(final String s) {
        String lowerCase = s.trim().toLowerCase();
        if (lowerCase.endsWith("/")) {
            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
        }
        // The first ":80" anywhere is removed, including one that only starts a longer port such
        // as ":8080".
        final int port = lowerCase.indexOf(":80");
        if (port > 0) {
            lowerCase = lowerCase.substring(0, port) + lowerCase.substring(port + 3);
        }
        final String s2 = "http://";
        int n = 0;
        if ((n = lowerCase.indexOf(s2)) == 0) {
            return lowerCase.substring(n + s2.length());
        }
        // lowerCase is already lower case, so the second toLowerCase changes nothing.
        if ((n = lowerCase.toLowerCase().indexOf("https://")) == 0) {
            return lowerCase.substring(n + "https://".length());
        }
        return lowerCase;
    }

    /**
     * Clears position n and pulls later kind 0 entries up to fill it; a null ends the run. b also
     * unregisters the removed url's pending name.
     */
    private void removeEntry(final int n, final boolean b, final Object[] array) {
        final Object[] array2 = (Object[]) entries.elementAt(n);
        if (b) {
            unregisterName((String) array2[5]);
        }
        entries.setElementAt(null, n);
        int i = n;
        for (int j = n + 1; j < entries.size(); ++j) {
            final Object[] array3 = (Object[]) entries.elementAt(j);
            if (array3 == null) {
                break;
            }
            if (((Byte) array3[2]).byteValue() == 0) {
                entries.setElementAt(array3, i);
                // An entry moving up from position capacity enters the grid and takes the icon
                // slot of the given or removed entry.
                if (j == capacity) {
                    resolveEntry(array3, i, (array != null) ? array : array2);
                }
                i = j;
            }
        }
        if (i != n) {
            entries.setElementAt(null, i);
        }
        final Document document = AppContext.getInstance().currentWindow().getDocument();
        // Raising the revision and setting dirty flags 0x6 makes the page redraw with the changed
        // list.
        ++document.changeCount;
        final AppContext context = AppContext.getInstance();
        context.repaintFlags |= 0x6;
    }

    public final void showList() {
        final Vector<Object[]> vector = new Vector<Object[]>(visibleCount);
        for (int i = 0; i < visibleCount; ++i) {
            vector.addElement(new Object[] { (i + 1) + ". " + StorageState.formatTitle(getTitle(i)), null, new int[] { (i == 0) ? 1 : 0 } });
        }
        ItemPainter.showMenu(vector, 16);
    }

    public final void addCurrentAt(final int i) {
        final AppContext context = AppContext.getInstance();
        final TreeNode node = ((CodecTimer) context.currentWindow().getDocument().view).getCurrentNode();
        // Nodes with flag 2 cannot be added.
        if (node == null || StorageState.hasFlag(node.state, 2)) {
            return;
        }
        final boolean flagged = StorageState.hasFlag(node.state, 16);
        boolean b;
        // An empty slot gets a new entry; an occupied one is overwritten through editEntry.
        if (entries.elementAt(i) == null) {
            b = this.addNew(i, node.key, node.label, (byte) (flagged ? 1 : 0));
        }
        else {
            b = this.editEntry(i, node.key, node.label, (byte) (flagged ? 1 : 0));
        }
        if (!b) {
            context.showMessage(StringTable.getString(299));
        }
    }

    public final void updateVisibleCount(final boolean b) {
        // Large screens show pageCount pages of pageSize items; small ones always 4.
        visibleCount = (this.isLargeScreen() ? ((byte) (AppResources.pageCount * pageSize)) : 4);
        if (b && this.isLargeScreen()) {
            AppContext.getInstance().refreshMode = 1;
        }
    }

    public final boolean isLargeScreen() {
        return layoutMode == 2;
    }

    public final void markPending() {
        for (int i = 0; i < visibleCount; ++i) {
            final Object[] array = (Object[]) entries.elementAt(i);
            // Only entries on screen with icon state 0 are queued; they are given a slot if
            // missing and marked 3 while their url waits for a fetch.
            if (useStore && array != null && ((Byte) array[2]).byteValue() != 2 && ((Byte) array[1]).byteValue() == 0) {
                final String s = (String) array[5];
                if (this.indexOfUrl(urlIndex, s) < 0) {
                    resolveEntry(array, i, null);
                }
                array[1] = new Byte((byte) 3);
                this.registerName(array[5].toString());
            }
        }
    }

    public static QuickLinkStore getInstance() {
        return QuickLinkStore.instance;
    }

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
                // Header: icon count byte, then per icon a UTF url, an int length and that many
                // image bytes; a zero length leaves the image null.
                for (byte value = dataInputStream.readByte(), b = 0; b < value; ++b) {
                    final Object[] array = new Object[3];
                    array[2] = dataInputStream.readUTF();
                    final int intValue = dataInputStream.readInt();
                    if (intValue > 0) {
                        final byte[] array2 = new byte[intValue];
                        dataInputStream.read(array2);
                        array[0] = array2;
                    }
                    // Icons are still read when the store is off so the stream stays in step, but
                    // they are discarded.
                    if (useStore) {
                        urlIndex.addElement(array);
                    }
                }
                final byte byte1 = dataInputStream.readByte();
                lastUpdate = dataInputStream.readLong();
                // Whole days since the last save; a positive count moves lastUpdate to now so the
                // same decay is not applied again on the next load.
                final int days = (int) ((System.currentTimeMillis() - lastUpdate) / 86400000L);
                lastUpdate = ((days > 0) ? System.currentTimeMillis() : lastUpdate);
                int pinned = 0;
                for (int b2 = 0; b2 < byte1; ++b2) {
                    Object[] array3 = null;
                    final int int1 = dataInputStream.readInt();
                    // A slot id of -100 marks an empty position; save writes it for null entries,
                    // so the slot stays null here and keeps its index.
                    if (int1 != -100) {
                        array3 = new Object[7];
                        array3[0] = new Integer(int1);
                        byte byte2 = dataInputStream.readByte();
                        // An entry whose icon slot is negative or points at an empty cached image
                        // is downgraded to icon state 0 unless its state is 2, so it gets fetched
                        // again later.
                        if (useStore && byte2 != 2 && (int1 < 0 || ((Object[]) urlIndex.elementAt(int1))[0] == null)) {
                            byte2 = 0;
                        }
                        array3[1] = new Byte(byte2);
                        final byte byte3 = dataInputStream.readByte();
                        if (byte3 == 1) {
                            // Kind 1 entries are counted; one found at position 4 or later also
                            // adds pageSize, so any such entry alone brings the sum up to pageSize
                            // and selects the wider capacity below.
                            ++pinned;
                            if (b2 >= 4) {
                                pinned += pageSize;
                            }
                        }
                        array3[2] = new Byte(byte3);
                        int visits = dataInputStream.readInt();
                        // Only the first 20 positions decay; later ones are capped instead, so
                        // overflow entries cannot outrank visible ones. Position 20 is capped at
                        // 5, then 24 - position, e.g. position 23 is capped at 1.
                        if (b2 < 20) {
                            // visit counts decay by 1% per elapsed day
                            for (int d = 0; d < days; ++d) {
                                // Integer division, so a count of 50 falls to 49 after one day and
                                // small counts reach 0 quickly.
                                visits = visits * 99 / 100;
                            }
                        }
                        else {
                            final int limit = (b2 == 20) ? 5 : 24 - b2;
                            visits = (visits < limit) ? visits : limit;
                        }
                        array3[3] = new Integer(visits);
                        array3[4] = dataInputStream.readUTF();
                        array3[5] = dataInputStream.readUTF();
                        array3[6] = new Byte(dataInputStream.readByte());
                    }
                    // The first capacity positions were made at construction and are overwritten;
                    // later ones are appended.
                    if (b2 < capacity) {
                        entries.setElementAt(array3, b2);
                    }
                    else {
                        entries.addElement(array3);
                    }
                }
                // Small layout always shows 4 items; large layout shows both pages when enough
                // kind 1 entries were found, otherwise one page.
                visibleCount = (layoutMode == 1) ? 4 : ((pinned >= pageSize) ? capacity : pageSize);
            }
            if (AppResources.pageCount < 0) {
                AppResources.pageCount = (byte) (visibleCount / pageSize);
            }
            else {
                updateVisibleCount(false);
            }
            // An absent or empty record falls back to the built-in defaults, after the page count
            // was set from the default visibleCount.
            if (data == null || data.length == 0) {
                loadDefaults();
            }
            if (dataInputStream != null) {
                // The version byte is read last because save writes it after all entries.
                formatVersion = dataInputStream.readByte();
            }
            // The version counts up once per load until it is past 5; warnIfNeeded only shows its
            // hint while it is 5 or less.
            formatVersion = ((formatVersion > 5) ? formatVersion : (byte) (formatVersion + 1));
        }
        catch (Exception ex) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (Exception ex3) {}
            }
        }
        loaded = true;
    }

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
            // Icon records are written only when the store is used, so the count byte is 0
            // otherwise and load reads no icons.
            final int count = (!useStore) ? 0 : size;
            // Counts are written as single bytes, so the icon table and the entry list must stay
            // below 128 items each to read back correctly.
            dataOutputStream.writeByte(count);
            if (useStore) {
                for (int i = 0; i < count; ++i) {
                    final Object[] array = (Object[]) urlIndex.elementAt(i);
                    dataOutputStream.writeUTF(array[2].toString());
                    final byte[] array2 = (byte[]) array[0];
                    int length;
                    if (array2 == null) {
                        length = 0;
                    }
                    else {
                        length = array2.length;
                    }
                    dataOutputStream.writeInt(length);
                    if (array2 != null) {
                        dataOutputStream.write(array2);
                    }
                }
            }
            dataOutputStream.writeByte(entries.size());
            long currentTimeMillis;
            // A zero lastUpdate means it was never loaded from a record, so the current time is
            // stored as the decay baseline.
            if (lastUpdate == 0L) {
                currentTimeMillis = System.currentTimeMillis();
            }
            else {
                currentTimeMillis = lastUpdate;
            }
            dataOutputStream.writeLong(currentTimeMillis);
            for (int j = 0; j < entries.size(); ++j) {
                final Object[] array3 = (Object[]) entries.elementAt(j);
                if (array3 != null) {
                    // Field order must match load exactly: slot, icon state, kind, visits, title,
                    // url, connect type.
                    dataOutputStream.writeInt((int) array3[0]);
                    dataOutputStream.writeByte((byte) array3[1]);
                    dataOutputStream.writeByte((byte) array3[2]);
                    dataOutputStream.writeInt((int) array3[3]);
                    dataOutputStream.writeUTF(array3[4].toString());
                    dataOutputStream.writeUTF(array3[5].toString());
                    dataOutputStream.writeByte((byte) array3[6]);
                }
                else {
                    dataOutputStream.writeInt(-100);
                }
            }
            // Written after the entries; load expects it as the final byte.
            dataOutputStream.writeByte(formatVersion);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            AppResources.saveRecord("N", byteArray);
        }
        catch (Exception ex) {}
        finally {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (Exception ex3) {}
            }
        }
    }

    private Object[] getEntry(final int n) {
        final Object[] array = (Object[]) entries.elementAt(n);
        return array;
    }

    public final String getTitle(final int n) {
        return (String) this.getField(n, 4);
    }

    public final byte getType(final int n) {
        final Object field = this.getField(n, 2);
        byte byteValue = 0;
        // A missing entry reads as kind 2, which onSelect treats as an empty slot and opens the
        // add form for.
        if (field == null) {
            byteValue = 2;
        }
        else {
            byteValue = (byte) field;
        }
        return byteValue;
    }

    public final String getUrl(final int n) {
        return (String) this.getField(n, 5);
    }

    public final byte getConnectType(final int n) {
        final Object field = this.getField(n, 6);
        byte byteValue = 0;
        if (field == null) {
            byteValue = 0;
        }
        else {
            byteValue = (byte) field;
        }
        return byteValue;
    }

    public final void warnIfNeeded(final int n) {
        final Object[] array = (Object[]) entries.elementAt(n);
        // The hint is shown once per run and only while the format version is 5 or less.
        if (formatVersion <= 5 && !warned && array != null && ((Byte) array[2]).byteValue() == 0) {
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

    public final void openEntry(final int n) {
        final Object[] entry = (Object[]) entries.elementAt(n);
        this.addOrUpdate((String) entry[4], (String) entry[5], ((Byte) entry[6]).byteValue());
    }

    private boolean addNew(final int n, final String s, final String s2, final byte b) {
        // Duplicate urls are refused, compared after normalization.
        if (this.findEntry(s2) != null) {
            return false;
        }
        // New entries added by hand are kind 1 with 0 visits, so they stay at the chosen position.
        final Object[] array = { null, null, new Byte((byte) 1), new Integer(0), s, s2, new Byte(b) };
        this.insertEntry(array, n);
        this.save();
        return true;
    }

    public final void addOrUpdate(String s, final String s2, final byte b) {
        final Object[] entry = this.findEntry(s2);
        if (s == null) {
            s = "";
        }
        if (entry == null) {
            int n = 0;
            for (int i = 0; i < entries.size(); ++i) {
                final Object[] entry2 = this.getEntry(i);
                if (entry2 != null && ((Byte) entry2[2]).byteValue() != 2) {
                    ++n;
                }
            }
            // Automatic entries are added only while fewer than 25 entries of kind 0 or 1 exist.
            if (n < 25) {
                final Object[] array = { null, null, new Byte((byte) 0), new Integer(1), s, s2, new Byte(b) };
                final int insertIndex = this.findInsertIndex(array);
                // With no ranked position the entry is appended at the end.
                this.insertEntry(array, (insertIndex >= 0) ? insertIndex : entries.size());
            }
            return;
        }
        // An existing entry gets one more visit and, if kind 0, may move up.
        entry[3] = new Integer(((Integer) entry[3]).intValue() + 1);
        if (((Byte) entry[2]).byteValue() == 0) {
            final int insertIndex2 = this.findInsertIndex(entry);
            if (insertIndex2 >= 0) {
                this.insertEntry(entry, insertIndex2);
            }
        }
    }

    private boolean editEntry(final int n, final String s, final String s2, final byte b) {
        Object[] entry = this.getEntry(n);
        if (StorageState.notEmpty(s2)) {
            final String trim = s2.trim();
            if (!entry[5].equals(trim)) {
                final Object[] entry2 = this.findEntry(trim);
                // A new url not used elsewhere is saved as a kind 1 entry with visits and icon
                // state reset, and put back at n through insertEntry so its icon slot is resolved
                // again.
                if (entry2 == null || entry2 == entry) {
                    entry[2] = new Byte((byte) 1);
                    this.unregisterName((String) entry[5]);
                    entry[5] = trim;
                    entry[1] = new Byte((byte) 0);
                    entry[3] = new Integer(0);
                    entries.setElementAt(null, n);
                    this.insertEntry(entry, n);
                }
                else {
                    // A url already held by another kind 1 entry is refused; a kind 0 one is moved
                    // to n as kind 1 and its old position is closed up.
                    if (((Byte) entry2[2]).byteValue() == 1) {
                        return false;
                    }
                    final int index = entries.indexOf(entry2);
                    entry2[2] = new Byte((byte) 1);
                    entries.setElementAt(entry2, n);
                    this.removeEntry(index, false, entry);
                    entry = entry2;
                }
            }
        }
        entry[6] = new Byte(b);
        entry[4] = s;
        this.save();
        return true;
    }

    public final void removeAt(final int n) {
        this.removeEntry(n, true, null);
    }

    public final void setPinned(final int n) {
        ((Object[]) entries.elementAt(n))[2] = new Byte((byte) 1);
        final Document document = AppContext.getInstance().currentWindow().getDocument();
        ++document.changeCount;
        final AppContext context = AppContext.getInstance();
        context.repaintFlags |= 0x6;
    }

    public final void demoteEntry(final int n) {
        final int n2 = n;
        final Object[] array = (Object[]) entries.elementAt(n2);
        array[2] = new Byte((byte) 0);
        final int insertIndex = this.findInsertIndex(array);
        // With no higher ranked position, lower ranked kind 0 entries with more visits are moved
        // up ahead of it until one with fewer or equal visits.
        if (insertIndex < 0) {
            final int intValue = (int) array[3];
            int n3 = n2;
            boolean b = false;
            for (int i = n2 + 1; i < entries.size(); ++i) {
                final Object[] array2 = (Object[]) entries.elementAt(i);
                if (array2 == null) {
                    break;
                }
                if (((Byte) array2[2]).byteValue() == 0) {
                    if (((Integer) array2[3]).intValue() <= intValue) {
                        break;
                    }
                    entries.setElementAt(array2, n3);
                    b = true;
                    if (i == capacity) {
                        this.resolveEntry(array2, n3, array);
                    }
                    n3 = i;
                }
            }
            if (b) {
                entries.setElementAt(array, n3);
            }
        }
        else {
            this.insertEntry(array, insertIndex);
            // insertEntry may leave the old position still holding this entry; it is cleared so it
            // is not listed twice.
            if (this.getEntry(n) == array) {
                entries.setElementAt(null, n);
            }
        }
        final Document document = AppContext.getInstance().currentWindow().getDocument();
        ++document.changeCount;
        final AppContext context = AppContext.getInstance();
        context.repaintFlags |= 0x6;
    }

    public final void setImage(final String url, final byte[] array, final byte value) {
        final int indexOfUrl = this.indexOfUrl(urlIndex, url);
        if (indexOfUrl >= 0) {
            // Image bytes are stored only for state 1; the entry's icon state is updated
            // regardless.
            if (value == 1) {
                ((Object[]) urlIndex.elementAt(indexOfUrl))[0] = array;
            }
            this.findEntry(url)[1] = new Byte(value);
        }
    }

    public final void sendNavMessage(final int n, final int navType) {
        final AppContext context = AppContext.getInstance();
        final ItemPainter navNode = new ItemPainter(context, (byte) ((navType == 0) ? 10 : 11));
        final Document form = Document.createDocument();
        form.setLevel(1);
        form.setMode(2, 0);
        form.clear();
        form.setText((navType == 0) ? StringTable.getString(293) : StringTable.getString(294));
        form.openAuto();
        final int n2 = navType;
        final int navIndex = n;
        final Document document = form;
        final QuickLinkStore quickLinkStore = this;
        final int rowHeight = StorageState.fontHeight(document.font) + 4;
        final int contentWidth = document.viewWidth - 6;
        document.beginRow();
        if (navIndex != -1) {
            byte[] initialValue = null;
            byte connectType = -1;
            document.beginRow();
            document.appendChars(StringTable.getString(295).toCharArray());
            document.appendEndMark();
            final byte[] bytes = "navTitle".getBytes();
            if (n2 == 1) {
                initialValue = StorageState.toBytes(quickLinkStore.getTitle(navIndex));
            }
            document.addTextInput(0, bytes, bytes, initialValue, null, contentWidth, rowHeight, 1024, 1, 1, 0);
            document.endRow();
            final String url = quickLinkStore.getUrl(navIndex);
            // "ext:" urls are kept as a hidden field so they cannot be edited.
            if (StorageState.notEmpty(url) && url.startsWith("ext:")) {
                document.addHiddenInputText(0, "navUrl", null, url);
            }
            else {
                document.beginRow();
                document.appendChars(StringTable.getString(296).toCharArray());
                document.appendEndMark();
                final byte[] bytes2 = "navUrl".getBytes();
                if (n2 == 1) {
                    initialValue = StorageState.toBytes(url);
                }
                document.addTextInput(0, bytes2, bytes2, initialValue, null, contentWidth, rowHeight, 1024, 1, 1, 0);
                document.endRow();
            }
            final Document k = document;
            final Vector bookmarks = CodecTimer.bookmarks;
            final int max = bookmarks.size();
            AppContext.getInstance().getNaviManager();
            NaviManager.drawItem(k, StringTable.getString(297), 1);
            for (int i = 0; i < max; ++i) {
                final TreeNode treeNode = (TreeNode) bookmarks.elementAt(i);
                if (!StorageState.hasFlag(treeNode.state, 1)) {
                    addPlaceholder(k, 1, i);
                }
            }
            k.endGroup();
            final Document k2 = document;
            AppContext.getInstance().getNaviManager();
            NaviManager.drawItem(k2, StringTable.getString(298), 1);
            for (int j = 0, max2 = AppContext.historyList.size(); j < max2; ++j) {
                addPlaceholder(k2, 0, j);
            }
            k2.endGroup();
            if (n2 == 1) {
                connectType = quickLinkStore.getConnectType(navIndex);
            }
            document.addHiddenInputText(0, "navConnectType", "navConnectType", String.valueOf(connectType));
            document.addHiddenInputText(0, "navIndex", "navIndex", String.valueOf(navIndex));
            document.endRow();
        }
        form.closeAuto();
        form.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
        navNode.setDocument(form);
        navNode.setSoftKeys(context.okCommand, context.backCommand);
        context.pushWindow(navNode);
        context.repaint();
    }

    public final int applyEditForm(final Document document, final int n) {
        final String[][] values = document.nodeCache.readValues();
        int typeIndex = -1;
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
            // Connect type -1 means none was chosen; it then becomes 1 for direct urls and 0
            // otherwise.
            if (values[0][i].equals("navConnectType") && (connectType = Byte.parseByte(values[1][i])) == -1) {
                connectType = 0;
                if (StorageTimer.isDirectUrl(url)) {
                    connectType = 1;
                }
            }
            if (values[0][i].equals("navIndex")) {
                typeIndex = Integer.parseInt(values[1][i]);
            }
        }
        // Mode 0 adds at navIndex, mode 1 edits it; -1 means an empty title, -3 an empty address
        // and -2 a refused add or edit.
        switch (n) {
            case 0: {
                if (!this.addNew(typeIndex, title, url, (byte) connectType)) {
                    return -2;
                }
                break;
            }
            case 1: {
                if (!this.editEntry(typeIndex, title, url, (byte) connectType)) {
                    return -2;
                }
                break;
            }
        }
        return 0;
    }

    public final boolean paintEntry(final GraphicsContext graphicsContext, final byte[] array, final Document document, final Object o) {
        graphicsContext.save();
        final int x = LayoutNode.getHigh12(array, 1);
        final int y = LayoutNode.getLow20(array, 1);
        final int width = LayoutNode.getHigh12(array, 5);
        final int height = LayoutNode.getLow20(array, 5);
        final int intValue = (int) o;
        final byte layoutMode = this.layoutMode;
        final byte type = this.getType(intValue);
        final Object field = this.getField(intValue, 0);
        Image image = null;
        if (field != null) {
            final int intValue2 = (int) field;
            final byte type2 = this.getType(intValue);
            // A negative slot or no stored image falls back to a type icon: 1 for kind 0 and 2 for
            // others.
            if (intValue2 >= 0) {
                byte[] array2 = null;
                if (useStore) {
                    array2 = (byte[]) ((Object[]) urlIndex.elementAt(intValue2))[0];
                }
                else {
                    array2 = null;
                }
                if (array2 == null) {
                    int n = 0;
                    if (type2 == 0) {
                        n = 1;
                    }
                    else {
                        n = 2;
                    }
                    image = iconForType(n);
                }
                else {
                    image = StorageState.createImage(array2, array2.length);
                }
            }
            else {
                int n2 = 0;
                if (type2 == 0) {
                    n2 = 1;
                }
                else {
                    n2 = 2;
                }
                image = iconForType(n2);
            }
        }
        else {
            image = iconForType(0);
        }
        final Image pinnedMark = AppResources.iconImage(49);
        if (layoutMode == 2) {
            graphicsContext.drawImage(image, x + QuickLinkStore.margin, y + QuickLinkStore.margin, 20);
            if (type == 1) {
                graphicsContext.drawImage(pinnedMark, x + QuickLinkStore.margin + image.getWidth() - pinnedMark.getWidth(), y + QuickLinkStore.margin, 20);
            }
            if (Platform.hasFrameImage()) {
                graphicsContext.drawImage(AppResources.iconImage(46), x, y, 20);
            }
            else {
                // Without a frame image a box is drawn instead.
                graphicsContext.setColor(10270158);
                graphicsContext.drawBox(x + 1, y + 1, 44, 44, 1, true);
            }
        }
        else if (layoutMode == 1) {
            final String title = this.getTitle(intValue);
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

    public final int onSelect(final Object o) {
        final int intValue = (int) o;
        final byte type = this.getType(intValue);
        switch (type) {
            // Kind 1 entries also count a visit through openEntry before opening.
            case 1: {
                this.openEntry(intValue);
                // falls through: fixed entries are opened like ranked ones
            }
            case 0: {
                RenderHandler.logVisit(this.getUrl(intValue), (byte) (intValue + 1), type);
                this.warnIfNeeded(intValue);
                AppContext.getInstance().openUrl(this.getUrl(intValue), this.getConnectType(intValue), (type == 0) ? 6 : 7, AppContext.getInstance().currentWindow());
                break;
            }
            case 2: {
                QuickLinkStore.instance.sendNavMessage(intValue, 0);
                break;
            }
        }
        return 0;
    }

    public static int fillMenuItem(final Document document, final Object o) {
        final int intValue = (int) ((Object[]) o)[0];
        final int intValue2 = (int) ((Object[]) o)[1];
        TreeNode treeNode = null;
        int n = 0;
        switch (intValue) {
            case 0: {
                final TreeNode treeNode2 = (TreeNode) AppContext.historyList.elementAt(intValue2);
                n = treeNode2.state;
                treeNode = treeNode2;
                break;
            }
            case 1: {
                final TreeNode treeNode3 = (TreeNode) CodecTimer.bookmarks.elementAt(intValue2);
                int n2 = 0;
                if (StorageState.hasFlag(treeNode3.state, 16)) {
                    n2 = 1;
                }
                n = n2;
                treeNode = treeNode3;
                break;
            }
        }
        final Vector fields = document.nodeCache.getFieldList(0);
        document.nodeCache.setValue(fields, "navTitle", treeNode.key);
        document.nodeCache.setValue(fields, "navUrl", treeNode.label);
        document.nodeCache.setValue(fields, "navConnectType", String.valueOf(n));
        document.relayout(0, 0);
        document.invalidate(true, -1);
        final Document document2 = document;
        ++document2.changeCount;
        return 2;
    }

    private static void addPlaceholder(final Document document, final int value, final int value2) {
        ItemPainter.addControl(document, 53, AppContext.screenWidth, StorageState.fontHeight(document.font) + 6, new Object[] { new Integer(value), new Integer(value2) });
    }

    public final void layoutIcons(final Document document) {
        final int[] array = new int[2];
        int n = -1;
        int n3;
        int n4;
        int n5;
        switch (layoutMode) {
            default: {
                n3 = (n4 = (n5 = 0));
                break;
            }
            case 1: {
                n4 = (n3 = 4);
                n = 2;
                n5 = 4;
                array[0] = itemSize[0] + 2;
                array[1] = itemSize[1] + 2;
                break;
            }
            case 2: {
                final int n2 = 8;
                n = 4;
                n5 = (n3 = 6);
                n4 = n2;
                final Image frame = AppResources.iconImage(46);
                array[0] = frame.getWidth();
                array[1] = frame.getHeight();
                break;
            }
        }
        final int visibleCount = this.visibleCount;
        final SizeTable sizeTable = new SizeTable();
        sizeTable.put(16, 8, (byte) 16);
        sizeTable.put(38, n3 * 1000, (byte) 9);
        sizeTable.put(40, n5 / 2 * 1000, (byte) 9);
        document.applySizes(sizeTable);
        document.beginRow();
        final SizeTable sizeTable2 = new SizeTable();
        sizeTable2.put(16, 8, (byte) 16);
        document.applySizes(sizeTable2);
        document.beginRow();
        for (int i = 0; i < visibleCount; ++i) {
            final SizeTable sizeTable3 = new SizeTable();
            // No spacing style is added after the last item of each row.
            if ((i + 1) % n != 0) {
                sizeTable3.put(23, n4 * 1000, (byte) 9);
            }
            document.applySizes(sizeTable3);
            ItemPainter.addControl(document, 54, array[0], array[1], new Integer(i));
            // After the first row the layout begins a second row with its own top spacing.
            if (i + 1 == n && visibleCount > n) {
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

    public static boolean paintMenuItem(final GraphicsContext graphicsContext, final byte[] array, final Document document, final Object o) {
        final int kind = (int) ((Object[]) o)[0];
        final int index = (int) ((Object[]) o)[1];
        switch (kind) {
            case 0: {
                graphicsContext.save();
                final TreeNode treeNode = (TreeNode) AppContext.historyList.elementAt(index);
                if (array == null || treeNode == null) {
                    return false;
                }
                final int x = LayoutNode.getHigh12(array, 1);
                final int y = LayoutNode.getLow20(array, 1);
                final int height = LayoutNode.getLow20(array, 5);
                final int width = LayoutNode.getHigh12(array, 5);
                final String s = ">";
                final int markWidth = StorageState.stringWidth(document.font, s);
                graphicsContext.setColor(AppResources.valueTable[245]);
                graphicsContext.setFont(document.font);
                graphicsContext.drawString(s, x + 2, y, width - 2, height, 1, 2, true);
                graphicsContext.drawText(treeNode.key, x + markWidth + 2, y, width - 2 - markWidth, height, 1, 2, "...", true, 0);
                graphicsContext.restore();
                break;
            }
            case 1: {
                graphicsContext.save();
                final TreeNode treeNode2 = (TreeNode) CodecTimer.bookmarks.elementAt(index);
                if (array == null || treeNode2 == null) {
                    return false;
                }
                final int x2 = LayoutNode.getHigh12(array, 1);
                final int y2 = LayoutNode.getLow20(array, 1);
                final int height2 = LayoutNode.getLow20(array, 5);
                final int width2 = LayoutNode.getHigh12(array, 5);
                final int n2 = y2 + (height2 - 15 >> 1);
                final Image bookmarkIcon = AppResources.iconImage(28);
                if (bookmarkIcon != null) {
                    graphicsContext.drawImage(bookmarkIcon, x2, n2, 20);
                }
                graphicsContext.setColor(AppResources.valueTable[245]);
                graphicsContext.setFont(document.font);
                graphicsContext.drawText(treeNode2.key, x2 + 13 + 2, y2, width2 - 13 - 2, height2, 1, 2, "...", true, 0);
                graphicsContext.restore();
                break;
            }
        }
        return true;
    }

    public static int findNavIndex(final Document value) {
        int intValue = -1;
        final byte[] focused = value.getFocusedBytes();
        if (focused != null) {
            final byte[] array = focused;
            // Only items of type 54, the grid icons, yield an entry index; anything else gives -1.
            if (array[0] == 54) {
                final int position = LayoutNode.findFieldOffset(array, ItemPainter.slotAttr, 0);
                intValue = (int) value.events.elementAt(position);
            }
        }
        return intValue;
    }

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

    private synchronized byte registerName(final String s) {
        byte b = 0;
        // Names are recorded only when pending is not 0; 2 means already listed, 1 added, 0 not
        // added, with at most 25 names.
        if (0 != QuickLinkStore.instance.pending && StorageState.notEmpty(s)) {
            if (pageNames.indexOf(s) != -1) {
                b = 2;
            }
            else if (pageNames.size() < 25) {
                pageNames.addElement(s);
                b = 1;
            }
        }
        return b;
    }

    public final Vector getNames() {
        return pageNames;
    }

    public final boolean unregisterName(final String s) {
        return !StorageState.isEmpty(s) && pageNames.removeElement(s);
    }

    public static void clears() {
        QuickLinkStore.margin = 0;
        QuickLinkStore.instance = null;
        QuickLinkStore.imageExtensions = null;
    }

    static {
        Static.regClass(15);
        cinitclone();
    }
}

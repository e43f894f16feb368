/*
 * Stand-in for the clone tool's runtime class lib.RecordStore: the host's record stores, opened
 * under names whose first letter is the clone letter (a = browser, c = activation), so that each
 * clone sees only its own stores.
 */
package lib;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class RecordStore {
    public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean create, int authmode, boolean writable) throws RecordStoreException {
        return javax.microedition.rms.RecordStore.openRecordStore("a" + name, create, authmode, writable);
    }

    public static void aeleteRecordStore(String name) throws RecordStoreException {
        javax.microedition.rms.RecordStore.deleteRecordStore("a" + name);
    }

    public static String[] aistRecordStores() {
        return list('a');
    }

    public static javax.microedition.rms.RecordStore cpenRecordStore(String name, boolean create) throws RecordStoreException {
        return javax.microedition.rms.RecordStore.openRecordStore("c" + name, create);
    }

    public static void celeteRecordStore(String name) throws RecordStoreException {
        javax.microedition.rms.RecordStore.deleteRecordStore("c" + name);
    }

    private static String[] list(char clone) {
        String[] all = javax.microedition.rms.RecordStore.listRecordStores();
        Vector own = new Vector();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].length() > 0 && all[i].charAt(0) == clone) {
                own.addElement(all[i].substring(1));
            }
        }
        String[] names = new String[own.size()];
        own.copyInto(names);
        return names;
    }
}

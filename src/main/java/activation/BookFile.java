package activation;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.Form;

/**
 * A file opened from the storage list: its name, its size and the text of its first page.
 */
public final class BookFile extends Form {

    // bytes of a file shown as its first page
    static int pageSize;

    static {
        Static.regClass(14);
        BookFile.cinitclone();
    }

    public static void cinitclone() {
        pageSize = 4096;
    }

    public BookFile(String location) {
        // The title is the text after the last '/'; with no '/' lastIndexOf gives -1, so the whole
        // location is kept.
        super(location.substring(location.lastIndexOf('/') + 1));
        try {
            FileConnection fc = (FileConnection) Connector.open(location, javax.microedition.io.Connector.READ);
            try {
                long size = fc.fileSize();
                append("Size: " + size + " bytes\n");
                // At most pageSize bytes are read: a 10000-byte file gets a 4096-byte buffer, an
                // empty file a 0-byte one.
                byte[] page = new byte[(int) Math.min(size, pageSize)];
                InputStream in = fc.openInputStream();
                int n = 0;
                // read may return fewer bytes than asked, so the loop goes on until the buffer is
                // full or read gives 0 or -1.
                for (int r = 0; n < page.length && (r = in.read(page, n, page.length - n)) > 0; n += r) {
                }
                in.close();
                // Only the n bytes actually read are decoded.
                append(new String(page, 0, n, "UTF-8"));
            } finally {
                // The connection is closed even when reading fails; the error text is then
                // appended by the catch below.
                fc.close();
            }
        } catch (Exception e) {
            append("Can't open " + location + ": " + e.getMessage());
        }
    }

    public static void clears() {
        // After clears, a BookFile reads nothing until cinitclone sets the page size again.
        pageSize = 0;
    }
}

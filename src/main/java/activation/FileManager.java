/*
 * Opens files by location as BookFile objects and lists the file system roots. listRoots copies
 * FileSystemRegistry's enumeration into a Vector, which comes back empty when there are no roots.
 */
package activation;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public final class FileManager {
    
    
    public static BookFile openFile(String location) {
        return new BookFile(location);
    }

    public static Vector listRoots() {
        Enumeration roots = FileSystemRegistry.listRoots();
        Vector v = new Vector();
        while (roots.hasMoreElements()) {
            v.addElement(roots.nextElement());
        }
        return v;
    }

    static {
        Static.regClass(2);
        FileManager.cinitclone();
    }

    public static void cinitclone() {
        Trace.log("BookFileManager");
    }

    
    public static void clears() {
    
    } 
}

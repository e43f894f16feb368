/*
 * Deletes the entries of each directory URL in GarbageClear.dirs on its own thread and reports
 * through GarbageClear's static fields. It walks the first dirCount URLs and skips empty strings.
 * fileCount counts every listed entry and savefilesize sums the sizes of the entries actually
 * deleted. dirStatus and deleteInfo describe the directory and entry handled last.
 */
package activation;

import activation.cn.zqk.ui.GarbageClear;

import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;

import lib.Connector;
import lib.List;

public final class DirCleaner
        extends Thread {
    private CleanerHost parent;

    DirCleaner(CleanerHost parent) {
        this.parent = parent;
    }

    public final void run() {
        try {
            String name;
            FileConnection fc;
            boolean isDir;
            System.out.println("dircount =" + GarbageClear.dirCount);
            // The summary starts with "*" and the count, then gets every URL appended with no
            // separator, empty ones included. For example, count 2 with "a/" and "b/" gives
            // "*2a/b/".
            GarbageClear.dirSummary = "*" + GarbageClear.dirCount;
            for (int n = 0; n < GarbageClear.dirCount; n++) {
                System.out.println("every is " + GarbageClear.dirs[n]);
                GarbageClear.dirSummary = GarbageClear.dirSummary + GarbageClear.dirs[n];
                if (GarbageClear.dirs[n].equals("")) {
                    continue;
                }
                try {
                    fc = (FileConnection) Connector.open(GarbageClear.dirs[n], javax.microedition.io.Connector.READ);
                    if (fc.exists()) {
                        GarbageClear.dirStatus = " --is dir";
                        System.out.println("exist this dir");
                        isDir = fc.isDirectory();
                        // A plain file is closed here because continue skips the close at the end
                        // of the loop body.
                        if (!isDir) {
                            GarbageClear.dirStatus = " isn't dir";
                            fc.close();
                            continue;
                        }
                        List list = new List("list", Choice.IMPLICIT);
                        Enumeration filesAndDirs = fc.list();
                        while (filesAndDirs.hasMoreElements()) {
                            name = filesAndDirs.nextElement().toString();
                            list.append(name, null);
                            System.out.println(name);
                            GarbageClear.fileCount += 1L;
                            System.out.println(GarbageClear.fileCount);
                            // The entry name is joined straight onto the directory URL, so that
                            // URL must end with a slash for the result to point inside the
                            // directory.
                            String fileUrl = GarbageClear.dirs[n] + name;
                            try {
                                FileConnection junkFile = (FileConnection) Connector.open(fileUrl, javax.microedition.io.Connector.READ_WRITE);
                                if (junkFile.exists()) {
                                    // The size is read before delete, since the file is gone
                                    // afterwards. It is added to the total only if delete returns
                                    // without throwing.
                                    long savesize = junkFile.fileSize();
                                    junkFile.delete();
                                    GarbageClear.savefilesize += savesize;
                                    System.out.println("filesize is " + savesize);
                                    System.out.println("GarbageClear.instance.savefilesize is " + GarbageClear.savefilesize);
                                }
                                junkFile.close();

                            } catch (Exception e) {
                                // A failure on one entry is only printed and the loop moves on.
                                // fileCount has already counted that entry.
                                System.out.println("deleteFileErr:" + e.toString());
                            }
                            GarbageClear.deleteInfo = " delete " + GarbageClear.dirs[n] + name + "\n";
                        }
                        GarbageClear.deleteInfo = "";
                    } else {
                        GarbageClear.dirStatus = " isn't dir";
                    }
                    fc.close();
                } catch (Exception ex) {
                    // A failure to open or list a directory marks the status and moves on to the
                    // next URL.
                    GarbageClear.dirStatus = "open dir error";
                }
            }
        } catch (Exception e) {
            System.out.println("get file error!!!!!!");

        }
    }
}

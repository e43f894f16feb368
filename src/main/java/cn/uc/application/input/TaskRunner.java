/*
 * Runs a worker thread that places images into documents from a queue of five-element Object
 * arrays. The thread waits on lock while the queue is empty, then walks the entries. For each it
 * calls Document.placeImage with the document's current scroll and anchor values, and stores a
 * created entry under key entry[2] when placement succeeds and no entry exists yet. It raises the
 * document's imageVersion and asks the owner to repaint at most every 300 ms and on the last
 * entry, then removes the processed entries from the front under lock.
 */
package cn.uc.application.input;

import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.storage.StorageState;

import java.util.Vector;

public final class TaskRunner extends Thread {
  /**
   * Each entry is [document, node, key, int[] {width, height}, int[] passed to createEntry];
   * entries of any other length are skipped but still removed.
   */
  Vector queue;
  /**
   * Guards both the wait and the removal of processed entries.
   */
  Object lock;
  private final AppContext owner;

  TaskRunner(AppContext owner) {
    this.owner = owner;
    queue = new Vector();
    lock = new Object();
  }

  public final void run() {
    while (true) {

      try {
        if ((queue != null) && (queue.size() != 0)) {
        } else {
          try {
            synchronized (lock) {
              // The size is checked again inside lock before waiting; an interrupt only leads to
              // another pass.
              if (queue.size() == 0) {
                lock.wait();
              }
            }
          } catch (InterruptedException interruptedException) {
          }
        }
        
        // With option 262144 the first entry's document goes to loadDocument(1, ...) before the
        // pass; an empty queue or any failure there is ignored.
        if (AppContext.hasOption(262144)) {
          try {
            AppContext.loadDocument(1, (Document) ((Object[]) queue.elementAt(0))[0]);
          } catch (Throwable e) {
          }
        }
        // 定义变量
        short scrollX = -1;
        int scrollY = -1;
        int anchorY = -1;
        int anchorX = -1;
        int i = 0;
        // 获得线程开始的时间
        long begin = System.currentTimeMillis();
        Document doc;
        LayoutNode node;
        int imgWidth;
        int imgHeight;
        int[] victims;
        Object[] entry;
        while (i < queue.size()) {
          try {
            entry = (Object[]) queue.elementAt(i);
            if ((entry != null) && (entry.length == 5)) {
              doc = (Document) entry[0];
              node = (LayoutNode) entry[1];
              imgWidth = ((int[]) entry[3])[0];
              imgHeight = ((int[]) entry[3])[1];
              victims = (int[]) entry[4];
              // Flag bit 1 stops the pass; the rest of the entries are dropped below.
              if (StorageState.hasFlag(doc.flags, 1)) {
                i = queue.size();
                break;
              }
              try {
                // Blocked views use offsetX, blockScrollY and scaled anchors instead of the raw
                // scroll and anchor.
                boolean tile = doc.isBlockedView();
                scrollX = tile ? doc.offsetX : doc.scrollX;
                scrollY = tile ? doc.blockScrollY : doc.scrollY;
                anchorY = tile ? doc.scaleY(doc.anchorY) : doc.anchorY;
                anchorX = tile ? doc.scaleX(doc.anchorX) : doc.anchorX;
              } catch (Exception e) {
              }
              if (doc.placeImage(node, imgWidth, scrollX, scrollY, anchorY, anchorX, 0) &&
                    (AppContext.getEntry(entry[2]) == null)) {
                AppContext.putEntry(entry[2],
                        AppContext.createEntry(doc, imgHeight,
                        victims));
              }
              // Repaints are throttled: a pass finishing within 300 ms repaints once, at its last
              // entry, while a longer pass also repaints each time 300 ms have passed.
              if (System.currentTimeMillis() - begin >= 300) {
                doc.imageVersion++;
                owner.scheduleRepaint();
                begin = System.currentTimeMillis();
              } else if (i == queue.size() - 1) {
                // ensure the last item is repainted
                doc.imageVersion++;
                owner.scheduleRepaint();
              }
            }
            i++;
          } catch (Throwable th) {
            // A failing entry still counts, so it is removed with the rest.
            i++;
          }
        }
        // The entries of the pass leave the queue, all of them after the break; those added
        // since the last check stay for the next pass.
        synchronized (lock) {
          while (i-- > 0) {
            queue.removeElementAt(0);
          }
        }
      } catch (Throwable th) {
        // 线程中的错误
      }
    }
  }
}

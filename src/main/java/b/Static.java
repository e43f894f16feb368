/*
 * Same registry pattern with one slot: index 0 runs vnTelex's table setup or release, and any
 * other index does nothing.
 */
package b;

import java.util.Vector;

import lib.Stack;

public final class Static extends Stack{
    private static Vector clones = new Vector();

    public Static(){
        super(clones);
    }

    public static void regClass(int clone){
        clones.addElement(new Integer(clone));
    }

    public final void cinitclones(int clone){
        switch(clone){
        case 0:
            vnTelex.cinitclone();
            return;
        }
    }

    public final void clears(int clone){
        switch(clone){
        case 0:
            vnTelex.clears();
            return;
        }
    }
}

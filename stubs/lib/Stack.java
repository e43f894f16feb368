/*
 * Stand-in for the clone tool's runtime class lib.Stack (the runtime cannot be had): the base of
 * each app's Static registry. It keeps the shared vector of registered class ids; each subclass
 * runs the static set-up (cinitclones) and tear-down (clears) of the class with a given id.
 */
package lib;

import java.util.Vector;

public abstract class Stack {
    protected final Vector ids;

    protected Stack(Vector ids) {
        this.ids = ids;
    }

    public abstract void cinitclones(int id);

    public abstract void clears(int id);
}

package cn.uc.engine.render;

import unnamed.Static;

/** Registered browser state (id 25); nothing in the tree reads it besides the registry. */
public final class RenderState {

    static { Static.regClass(25); cinitclone(); }

    /**
     * Runs once from the static block, right after regClass(25); its body is empty.
     */
    public static void cinitclone() {
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public static void clears() {
    }
}

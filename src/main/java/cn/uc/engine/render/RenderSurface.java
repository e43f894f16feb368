package cn.uc.engine.render;

import unnamed.Static;

/** Registered browser state (id 27); nothing in the tree reads it besides the registry. */
public final class RenderSurface {

    static { Static.regClass(27); cinitclone(); }

    /**
     * Runs once from the static block, right after regClass(27); its body is empty.
     */
    public static void cinitclone() {
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public static void clears() {
    }
}

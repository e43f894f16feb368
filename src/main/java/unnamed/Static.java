/*
 * Maps small integer ids to the static set-up and clean-up routines of thirty-six classes spread
 * over the core, net, storage, platform, application, engine and html packages. Ids are collected
 * by regClass into one Vector owned by the class, and every instance hands that same Vector to its
 * lib.Stack superclass when constructed. cinitclones(j) and clears(j) each switch on j and call
 * the matching static method of the class bound to that id. Both switches bind each id to the same
 * class, so one id selects one class for both set-up and clean-up. Ids outside 0 to 35 match no
 * case in either switch, so no call is made.
 */
package unnamed;

/**
 * <code>Static</code>是保存静态代码的地方：按登记的编号调用各类的静态初始化与清理方法。
 */
public final class Static extends lib.Stack {
    /**
     * Static so that regClass can fill it without an instance; it is created once when the class
     * loads and keeps ids in the order they were added, including duplicates and out-of-range
     * values, since regClass checks nothing.
     */
    private static java.util.Vector staticvector = new java.util.Vector();
    /**
     * Passes the shared Vector, not a fresh one, to lib.Stack, so any two Static objects are built
     * over the same Vector reference.
     */
    public Static() {
        super(staticvector);
    }
    /**
     * Appends id with no range or duplicate check: calling regClass(4) twice leaves two Integer 4
     * entries, and regClass(40) is stored even though neither switch has a case 40. Vector methods
     * are synchronized, so concurrent calls keep the list intact, though the resulting order then
     * depends on timing.
     */
    public static void regClass(int id) {
        // A Vector holds only objects, so the int is boxed into an Integer before being appended
        // at the end.
        staticvector.addElement(new Integer(id));
    }

    /**
     * Runs the static set-up routine of the one class bound to id j. Example: cinitclones(4)
     * reaches case 4 and calls cn.uc.storage.StorageState.cinitclone(); cinitclones(36) or
     * cinitclones(-1) matches no case, so nothing runs and no exception is raised.
     */
    public final void cinitclones(int j) {
        // There is no default branch and every case ends in break, so at most one cinitclone call
        // runs per invocation.
        switch(j) {
            case 0: //Static #.0
                cn.uc.core.CoreState.cinitclone();
                break;
            case 1: //Static #.1
                cn.uc.core.CoreTimer.cinitclone();
                break;
            case 2: //Static #.2
                cn.uc.net.NetState.cinitclone();
                break;
            case 3: //Static #.3
                cn.uc.net.NetTimer.cinitclone();
                break;
            case 4: //Static #.4
                cn.uc.storage.StorageState.cinitclone();
                break;
            case 5: //Static #.5
                cn.uc.storage.StorageTimer.cinitclone();
                break;
            case 6: //Static #.6
                cn.uc.platform.Platform.cinitclone();
                break;
            case 7: //Static #.7
                cn.uc.platform.GraphicsContext.cinitclone();
                break;
            case 8: //Static #.8
                cn.uc.platform.PlatformHandler.cinitclone();
                break;
            case 9: //Static #.9
                cn.uc.application.data.NaviManager.cinitclone();
                break;
            case 10: //Static #.10
                cn.uc.application.app.FileTaskPage.cinitclone();
                break;
            case 11: //Static #.11
                cn.uc.application.app.FileBrowser.cinitclone();
                break;
            case 12: //Static #.12
                cn.uc.application.app.AppHandler.cinitclone();
                break;
            case 13: //Static #.13
                cn.uc.application.app.AppResources.cinitclone();
                break;
            case 14: //Static #.14
                cn.uc.application.app.StringTable.cinitclone();
                break;
            case 15: //Static #.15
                cn.uc.application.app.QuickLinkStore.cinitclone();
                break;
            case 16: //Static #.16
                cn.uc.application.app.CameraCanvas.cinitclone();
                break;
            case 17: //Static #.17
                cn.uc.application.app.WebClient.cinitclone();
                break;
            case 18: //Static #.18
                cn.uc.application.input.UiTimer.cinitclone();
                break;
            case 19: //Static #.19
                cn.uc.application.input.TextEditor.cinitclone();
                break;
            case 20: //Static #.20
                cn.uc.application.input.AppContext.cinitclone();
                break;
            case 21: //Static #.21
                cn.uc.application.input.ItemPainter.cinitclone();
                break;
            case 22: //Static #.22
                cn.uc.application.input.UiView.cinitclone();
                break;
            case 23: //Static #.23
                cn.uc.engine.codec.CodecTimer.cinitclone();
                break;
            case 24: //Static #.24
                cn.uc.engine.codec.CodecHandler.cinitclone();
                break;
            case 25: //Static #.25
                cn.uc.engine.render.RenderState.cinitclone();
                break;
            case 26: //Static #.26
                cn.uc.engine.render.RenderHandler.cinitclone();
                break;
            case 27: //Static #.27
                cn.uc.engine.render.RenderSurface.cinitclone();
                break;
            case 28: //Static #.28
                cn.uc.html.StreamSource.cinitclone();
                break;
            case 29: //Static #.29
                cn.uc.html.SizeTable.cinitclone();
                break;
            case 30: //Static #.30
                cn.uc.html.SizeConverter.cinitclone();
                break;
            case 31: //Static #.31
                cn.uc.html.WmlTagHandler.cinitclone();
                break;
            case 32: //Static #.32
                cn.uc.html.LayoutBuilder.cinitclone();
                break;
            case 33: //Static #.33
                cn.uc.html.Document.cinitclone();
                break;
            case 34: //Static #.34
                cn.uc.html.ResourceResolver.cinitclone();
                break;
            case 35: //Static #.35
                cn.uc.html.HtmlTagHandler.cinitclone();
                break;
        } //end switch
    }

    /**
     * Counterpart of cinitclones: the same id selects the same class, but that class's clears
     * method is called instead. Example: clears(4) calls cn.uc.storage.StorageState.clears(). The
     * order in which ids are cleared, and whether an id is cleared only after its set-up, is left
     * to the caller; this method handles one id per call.
     */
    public final void clears(int j) {
        // As in the set-up switch, there is no default branch: an id outside 0 to 35 is ignored
        // silently, and each case breaks, so exactly one clears call runs for a bound id.
        switch(j) {
            case 0: //Static #.0
                cn.uc.core.CoreState.clears();
                break;
            case 1: //Static #.1
                cn.uc.core.CoreTimer.clears();
                break;
            case 2: //Static #.2
                cn.uc.net.NetState.clears();
                break;
            case 3: //Static #.3
                cn.uc.net.NetTimer.clears();
                break;
            case 4: //Static #.4
                cn.uc.storage.StorageState.clears();
                break;
            case 5: //Static #.5
                cn.uc.storage.StorageTimer.clears();
                break;
            case 6: //Static #.6
                cn.uc.platform.Platform.clears();
                break;
            case 7: //Static #.7
                cn.uc.platform.GraphicsContext.clears();
                break;
            case 8: //Static #.8
                cn.uc.platform.PlatformHandler.clears();
                break;
            case 9: //Static #.9
                cn.uc.application.data.NaviManager.clears();
                break;
            case 10: //Static #.10
                cn.uc.application.app.FileTaskPage.clears();
                break;
            case 11: //Static #.11
                cn.uc.application.app.FileBrowser.clears();
                break;
            case 12: //Static #.12
                cn.uc.application.app.AppHandler.clears();
                break;
            case 13: //Static #.13
                cn.uc.application.app.AppResources.clears();
                break;
            case 14: //Static #.14
                cn.uc.application.app.StringTable.clears();
                break;
            case 15: //Static #.15
                cn.uc.application.app.QuickLinkStore.clears();
                break;
            case 16: //Static #.16
                cn.uc.application.app.CameraCanvas.clears();
                break;
            case 17: //Static #.17
                cn.uc.application.app.WebClient.clears();
                break;
            case 18: //Static #.18
                cn.uc.application.input.UiTimer.clears();
                break;
            case 19: //Static #.19
                cn.uc.application.input.TextEditor.clears();
                break;
            case 20: //Static #.20
                cn.uc.application.input.AppContext.clears();
                break;
            case 21: //Static #.21
                cn.uc.application.input.ItemPainter.clears();
                break;
            case 22: //Static #.22
                cn.uc.application.input.UiView.clears();
                break;
            case 23: //Static #.23
                cn.uc.engine.codec.CodecTimer.clears();
                break;
            case 24: //Static #.24
                cn.uc.engine.codec.CodecHandler.clears();
                break;
            case 25: //Static #.25
                cn.uc.engine.render.RenderState.clears();
                break;
            case 26: //Static #.26
                cn.uc.engine.render.RenderHandler.clears();
                break;
            case 27: //Static #.27
                cn.uc.engine.render.RenderSurface.clears();
                break;
            case 28: //Static #.28
                cn.uc.html.StreamSource.clears();
                break;
            case 29: //Static #.29
                cn.uc.html.SizeTable.clears();
                break;
            case 30: //Static #.30
                cn.uc.html.SizeConverter.clears();
                break;
            case 31: //Static #.31
                cn.uc.html.WmlTagHandler.clears();
                break;
            case 32: //Static #.32
                cn.uc.html.LayoutBuilder.clears();
                break;
            case 33: //Static #.33
                cn.uc.html.Document.clears();
                break;
            case 34: //Static #.34
                cn.uc.html.ResourceResolver.clears();
                break;
            // Id 35 ends both tables; a new class needs the same case number in both cinitclones
            // and clears so that each id keeps pointing at one class for set-up and clean-up.
            case 35: //Static #.35
                cn.uc.html.HtmlTagHandler.clears();
                break;
        } //end switch
    }
}

package activation;

/**
 * An element ("sprite") of a panel: a label drawn at a position.
 */
public final class MenuEntry {

    /**
     * x and y are the label's top-left corner; ElementList.moveBy changes them.
     */
    String label;
    int x;
    int y;

    public MenuEntry(String label, int x, int y) {
        this.label = label;
        this.x = x;
        this.y = y;
    }
}

package activation;

/**
 * Told when the select key is pressed on a panel entry.
 */
public interface ItemListener {
    /**
     * ElementList calls this on every listener with its first entry.
     */
    void onItemSelected(MenuEntry entry);
}

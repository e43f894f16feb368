/*
 * Checks that StringTable.load parses tables built by table() and that getString cuts each entry
 * out of one shared text by the stored lengths. The table is held statically by StringTable, so
 * every test here replaces it, and the class puts the bundled table back once all of them have
 * run. A table can be stored as UTF or as chars, and load must answer false for null, empty or
 * truncated input.
 */
package cn.uc.application.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Test;

public class StringTableTest {

    /** A table in StringTable's format: count, mode byte, text, then one length per entry. */
    static byte[] table(String[] entries, boolean asChars) throws IOException {
        // The entries are joined with no separator, so only the lengths written after the text
        // mark where each one ends. For example, OK, an empty entry and Cancel give the text
        // OKCancel and the lengths 2, 0 and 6.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < entries.length; i++) {
            text.append(entries[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.length);
        if (asChars) {
            out.writeByte(1);
            // In char mode the char count comes first, because writeChars writes no length prefix
            // of its own; writeUTF in the other branch carries its own length.
            out.writeInt(text.length());
            out.writeChars(text.toString());
        } else {
            out.writeByte(0);
            out.writeUTF(text.toString());
        }
        for (int i = 0; i < entries.length; i++) {
            // String.length counts UTF-16 chars, so each length indexes the decoded text and not
            // the UTF bytes. This is why the Vietnamese entry, which has more UTF bytes than
            // chars, still comes back whole.
            out.writeShort(entries[i].length());
        }
        return bytes.toByteArray();
    }

    /** A browser started by another test in this JVM reads the table too: give it back its own. */
    @AfterClass
    public static void reloadBundledTable() {
        StringTable.load(WebClient.class.getResourceAsStream(WebClient.STRING_TABLE));
    }

    @Test
    public void cutsEntriesFromOneUtfText() throws IOException {
        String[] entries = {"OK", "", "Cancel", "Vi\u1ec7t"};
        assertTrue(StringTable.load(new ByteArrayInputStream(table(entries, false))));
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], StringTable.getString(i));
        }
        assertEquals("Cancel", StringTable.getString(2));
    }

    @Test
    public void readsATextStoredAsChars() throws IOException {
        String[] entries = {"Back", "\u4e0b\u8f7d", "Done"};
        assertTrue(StringTable.load(new ByteArrayInputStream(table(entries, true))));
        assertEquals("\u4e0b\u8f7d", StringTable.getString(1));
        assertEquals("Done", StringTable.getString(2));
    }

    @Test
    public void refusesEmptyTruncatedOrMissingInput() throws IOException {
        assertFalse(StringTable.load(null));
        assertFalse(StringTable.load(new ByteArrayInputStream(table(new String[0], false))));
        byte[] whole = table(new String[] {"OK", "Cancel"}, false);
        // Dropping only the final byte leaves the last entry's length short by one byte, so the
        // load must fail even though the count and the text are whole.
        byte[] cut = new byte[whole.length - 1];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        assertFalse(StringTable.load(new ByteArrayInputStream(cut)));
    }
}

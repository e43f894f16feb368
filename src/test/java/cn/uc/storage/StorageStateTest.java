package cn.uc.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The URL and byte rules the pages and the navi store rest on. */
public class StorageStateTest {

    @Test
    public void linksAreStoredShortAndResolvedBackAgainstTheHost() {
        StorageTimer page = new StorageTimer("http://example.org/a/b/page.html?x=1");
        String base = page.scheme + "://" + page.host;
        assertEquals("http://example.org/a/b/c.html", StorageTimer.resolve(page, "c.html"));
        assertEquals("http://example.org/a/d.html", StorageTimer.resolve(page, "../d.html"));
        assertEquals("http://example.org/a/b/page.html?y=2", StorageTimer.resolve(page, "?y=2"));
        assertEquals("http://other.org/z", StorageTimer.resolve(page, "//other.org/z"));
        assertEquals("ext:back", StorageTimer.resolve(page, "ext:back"));
        String stored = StorageTimer.resolveLink(page, base, "../d.html");
        assertEquals("/a/d.html", stored);
        assertTrue(StorageTimer.isRelative(stored));
        assertEquals("http://example.org/a/d.html", StorageTimer.resolve(base, stored));
        assertEquals("http://example.org.evil/x", StorageTimer.toCacheKey(base, "http://example.org.evil/x"));
        assertFalse(StorageTimer.isRelative("ext:lp:lp_navi"));
        assertTrue(StorageTimer.isInternalUrl("ext:lp:lp_navi"));
    }

    @Test
    public void hostsAndDomainsForMatching() {
        assertEquals("wap.sina.com.cn", StorageState.lowerHost("HTTP://WAP.Sina.com.cn:8080/x?y"));
        assertEquals(".sina.com.cn", StorageState.extractHost("http://wap.sina.com.cn/x"));
        assertEquals(".163.com", StorageState.extractHost("http://www.163.com/"));
        assertEquals("", StorageState.extractHost(null));
    }

    @Test
    public void stringsToleratedNullAndBadNumbers() {
        assertEquals(0, StorageState.split(null, ",").length);
        assertArrayEquals(new String[] { "a", "", "b" }, StorageState.split("a||b", "|"));
        assertEquals(-1, StorageState.parseInt("50%"));
        assertEquals(12, StorageState.parseInt(" 12 "));
        assertEquals(7, StorageState.parseIntOr(null, 7));
        assertNull(StorageState.toBytes(null));
        assertEquals("a b", StorageState.unescape("a%20b"));
        assertEquals("\u4e2d", StorageState.unescape("%u4E2D"));
        String[] ct = StorageState.parseContentType("text/html; charset=\"GBK\"");
        assertEquals("text/html", ct[0]);
        assertEquals("GBK", ct[1]);
    }

    @Test
    public void bytesRoundTripBigEndian() {
        byte[] b = new byte[9];
        StorageState.putLong(b, 0x0102030405060708L);
        assertEquals(0x0102030405060708L, StorageState.getLong(b));
        StorageState.writeBytes(b, 0, new byte[] { 'h', 'i' });
        assertEquals("hi", StorageState.readFieldString(b, 0));
        StorageState.putInt(b, 0, 64700);
        assertEquals(64700, StorageState.readIntAt(b, 0));
        assertArrayEquals(new byte[] { 1, 2, 3 }, StorageState.concat(new byte[] { 1 }, new byte[] { 2, 3 }));
        assertArrayEquals("hello".getBytes(), StorageState.decodeBase64("aGVs bG8=".toCharArray()));
        byte[] png = new byte[24];
        png[0] = (byte) 0x89; png[1] = 'P'; png[2] = 'N'; png[3] = 'G';
        StorageState.putInt(png, 16, 40);
        StorageState.putInt(png, 20, 30);
        assertArrayEquals(new int[] { 40, 30 }, StorageState.readSize(png));
        assertArrayEquals(new int[] { 0, 0 }, StorageState.readSize(null));
        assertEquals(31 * ('a' + 31 * 5) + 'b', StorageState.hash("ab", 5));
    }
}

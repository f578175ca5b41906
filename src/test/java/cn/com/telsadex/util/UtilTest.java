/*
 * Covers Pager's reading of paging values from the request or from a session-cached parameter map
 * built by RequestUtil.processParameters, Zip compression and extraction, including refusal of
 * entries that leave the target, and MapGetter's conversions and defaults. The Pager steps share
 * one session and one cached map, so each request builds on what the previous one stored.
 */
package cn.com.telsadex.util;

import static cn.com.telsadex.WebMocks.request;
import static cn.com.telsadex.WebMocks.session;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pagerReadsTheRequestOrTheSessionCache() {
        HttpSession session = session();
        // Out-of-range values fall back: page -1 becomes 1 and size 0 becomes DEFAULT_PAGE_SIZE,
        // while a rowCount parameter marks the row count as given.
        HttpServletRequest request = request(session, "currentPage", "-1", "pageSize", "0", "rowCount", "42");
        Pager pager = new Pager(request);
        assertEquals(1, pager.getCurrentPage());
        assertEquals(Pager.DEFAULT_PAGE_SIZE, pager.getPageSize());
        assertTrue(pager.isRowCountSeted());
        assertEquals(42, pager.getRowCount());

        request = request(session, "currentPage", "3", "pageSize", "20", "q", "x", "tag", "a", "tag", "b");
        // The map is stored in the session under the given key and returned as that same object; a
        // repeated name keeps all its values as an array.
        Map<?, ?> cache = RequestUtil.processParameters(request, "list");
        assertSame(cache, session.getAttribute("list"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) cache.get("tag"));
        // A request with only q updates q to "y" in the cached map, and a Pager built with the key
        // still reads page 3 and size 20 from it; rowCount was never sent, so it is unset.
        request = request(session, "q", "y");
        RequestUtil.processParameters(request, "list");
        pager = new Pager(request, "list");
        assertEquals(3, pager.getCurrentPage());
        assertEquals(20, pager.getPageSize());
        assertFalse(pager.isRowCountSeted());
        assertEquals("y", cache.get("q"));

        // The init parameter drops the earlier cached entries (q and page 3 are gone) and is
        // itself stored as ""; the unparsable size "many" falls back to the given 15.
        request = request(session, "init", "", "pageSize", "many");
        RequestUtil.processParameters(request, "list");
        assertNull(cache.get("q"));
        assertEquals("", cache.get("init"));
        pager = new Pager(request, "list", 15);
        assertEquals(1, pager.getCurrentPage());
        assertEquals(15, pager.getPageSize());
    }

    @Test
    public void zipCompressesAndExtractsInsideTheTarget() throws Exception {
        File dir = folder.newFolder("src");
        FileUtils.write(new File(dir, "sub/\u4e2d\u6587.txt"), "\u4f60\u597d", StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "top.txt"), "top", StandardCharsets.UTF_8);
        File zip = new File(folder.getRoot(), "a.zip");
        File out = new File(folder.getRoot(), "out");
        // This archive's only entry climbs out of the target with "../", so extraction must refuse
        // it.
        File evil = new File(folder.getRoot(), "evil.zip");
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(evil))) {
            zos.putArchiveEntry(new ZipArchiveEntry("../escaped.txt"));
            zos.write(1);
            zos.closeArchiveEntry();
        }
        Zip.compress(dir.getPath(), zip.getPath());
        // The first round loads the classes; the second, and a refused archive, leave no file open.
        int open = new File("/proc/self/fd").list().length;
        Zip.compress(dir.getPath(), zip.getPath());
        Zip.extract(out.getPath(), zip.getPath());
        // The non-ASCII file name and content survive the round trip, in the subfolder and at the
        // top.
        assertEquals("\u4f60\u597d", FileUtils.readFileToString(new File(out, "sub/\u4e2d\u6587.txt"), StandardCharsets.UTF_8));
        assertEquals("top", FileUtils.readFileToString(new File(out, "top.txt"), StandardCharsets.UTF_8));
        // The refused archive throws IOException and writes nothing next to the target.
        assertThrows(IOException.class, () -> Zip.extract(out.getPath(), evil.getPath()));
        assertEquals(open, new File("/proc/self/fd").list().length);
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        // A missing archive also ends in IOException.
        assertThrows(IOException.class, () -> Zip.extract(out.getPath(), "missing.zip"));
    }

    @Test
    public void mapGetterNarrowsParsesAndDefaults() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("real", 3.9);
        map.put("big", 300);
        map.put("text", "42");
        map.put("decimal", 0.1);
        map.put("flag", "TRUE");
        MapGetter getter = new MapGetter(map);
        // getInt drops the fraction (3.9 gives 3), and getByte narrows 300 to 300 - 256 = 44.
        assertEquals(3, getter.getInt("real"));
        assertEquals(44, getter.getByte("big"));
        // Strings are parsed, so "42" serves both getLong and getDouble.
        assertEquals(42L, getter.getLong("text"));
        assertEquals(42.0, getter.getDouble("text"), 0);
        // BigDecimal equality also compares scale, so the result must be exactly 0.1 with scale 1.
        assertEquals(new BigDecimal("0.1"), getter.getBigDecimal("decimal"));
        // "TRUE" reads as true, so case is ignored.
        assertTrue(getter.getBoolean("flag"));
        // A missing key gives 0 for numbers, "" for strings, null for BigDecimal and objects, and
        // false for booleans; a null map gives 0 as well.
        assertEquals(0, getter.getShort("none"));
        assertEquals(0f, getter.getFloat("none"), 0);
        assertEquals("", getter.getString("none"));
        assertNull(getter.getBigDecimal("none"));
        assertNull(getter.getObject("none"));
        assertEquals(0L, new MapGetter(null).getLong("text"));
        assertFalse(getter.getBoolean("none"));
        // Keys are matched without regard to case.
        assertEquals(3.9, new CaseInsensitiveHashMap(Collections.singletonMap("Real", 3.9)).get("REAL"));
        // A non-numeric string throws NumberFormatException rather than falling back to 0.
        assertThrows(NumberFormatException.class, () -> getter.getInt("flag"));
    }
}

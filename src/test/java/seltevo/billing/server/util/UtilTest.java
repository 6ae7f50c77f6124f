/*
 * Exercises three unrelated utilities: MonthForRecalc collecting months from periods, ZipUtils
 * writing an archive and reading it back two ways, and ColumnValue rendering SQL insert text.
 */
package seltevo.billing.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import seltevo.billing.server.util.db.ColumnValue;

public class UtilTest {

    @Test
    public void monthsOfOverlappingPeriods() {
        MonthForRecalc months = new MonthForRecalc();
        // The two periods overlap in the January month (index 0), and that month appears once in
        // the result.
        months.addPeriod(new GregorianCalendar(2024, 10, 15), new GregorianCalendar(2025, 1, 3));
        months.addPeriod(new GregorianCalendar(2025, 0, 20), new GregorianCalendar(2025, 2, 1));
        // Months come back in order, each as its first day; a period ending on the first of a
        // month still includes that month.
        assertEquals(List.of(new GregorianCalendar(2024, 10, 1), new GregorianCalendar(2024, 11, 1), new GregorianCalendar(2025, 0, 1),
                new GregorianCalendar(2025, 1, 1), new GregorianCalendar(2025, 2, 1)), new ArrayList<>(months.getMonths()));
    }

    @Test
    public void zipAndBack() throws Exception {
        Path dir = Files.createTempDirectory("zip");
        // The nested name b/c.txt checks that entry paths with a slash survive both directions.
        Map<String, byte[]> files = Map.of("a.txt", "A".getBytes(), "b/c.txt", "BC".getBytes());
        String zip = ZipUtils.doZip(files, dir.toString(), "x.zip");
        try (FileInputStream in = new FileInputStream(zip)) {
            ZipUtils unzip = new ZipUtils(in);
            assertArrayEquals("BC".getBytes(), unzip.getEntry("b/c.txt"));
            // An absent entry gives null, not an exception.
            assertNull(unzip.getEntry("missing"));
        }
        Map<String, byte[]> back = ZipUtils.unZip(zip);
        assertEquals(files.keySet(), back.keySet());
        assertArrayEquals("A".getBytes(), back.get("a.txt"));
        // no file handle stays open on the archive
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(new File(zip).getCanonicalPath(), fd.getCanonicalPath());
        }
        Files.delete(Path.of(zip));
        Files.delete(dir);
    }

    @Test
    public void columnValueInsertText() {
        // Quoted text doubles a single quote and a backslash, so it's \ becomes 'it''s \\'.
        assertEquals("'it''s \\\\'", new ColumnValue(true, "it's \\").getInsertString());
        assertEquals("5", new ColumnValue(true, 5).getInsertString());
        // A calendar becomes a quoted year-month-day literal; month 0 is January.
        assertEquals("'2024-01-31'", new ColumnValue(true, new GregorianCalendar(2024, 0, 31)).getInsertString());
        // With false the value is left as raw SQL, unquoted.
        assertEquals("NOW()", new ColumnValue(false, "NOW()").getInsertString());
    }
}

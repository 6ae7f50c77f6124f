/*
 * Checks that dates parse in the dd.MM.yyyy pattern, that text in another layout gives null
 * instead of an exception, and that formatting null gives an empty string.
 */
package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;

import org.junit.Test;

public class DateTimeUtilsTest {

    @Test
    public void textAndBack() {
        String f = DateTimeUtils.DATE_FORMAT_PATTERN_DDMMYYYY;
        assertEquals(LocalDate.of(2024, 2, 29), DateTimeUtils.parseLocalDate("29.02.2024", f));
        assertNull(DateTimeUtils.parseLocalDate("2024-02-29", f));
        assertEquals("", DateTimeUtils.format(null, f));
    }
}

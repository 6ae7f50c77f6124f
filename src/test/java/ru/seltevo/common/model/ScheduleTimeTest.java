/*
 * Checks ScheduleTime, whose months, days, hours, weekdays and minutes are bit masks. It covers
 * text serialization, the Russian human-readable description, and whether a calendar moment
 * matches every mask.
 */
package ru.seltevo.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

public class ScheduleTimeTest {

    // January and March; days 1-3, 5, 6 and 29-31; Sundays; 10:15 and 10:30
    private final ScheduleTime st = new ScheduleTime(0b101, 0b1110000000000000000000000110111, 1 << 10, 0b1000000,
            1L << 15 | 1L << 30);

    @Test
    public void serializeAndText() {
        // The serialized order is minutes, hours, days, weekdays, months. Minutes 15 and 30 give
        // 2^30 + 2^15 = 1073774592, followed by 1024, 1879048247, 64 and 5.
        assertEquals("1073774592,1024,1879048247,64,5", ScheduleTime.serialize(st));
        ScheduleTime back = ScheduleTime.deserialize(ScheduleTime.serialize(st));
        assertEquals("каждый январь, март; по 1-3, 5, 6, 29-31 числам; по вс; в 10:15, 10:30", back.getHumanReadable());
        assertEquals("каждый январь, март; по 1-3, 5, 6, 29-31 числам; по вс", back.getHumanReadableWithoutTime());
        assertEquals("каждую минуту", new ScheduleTime().getHumanReadable());
        assertEquals("в 15 минут каждого часа", new ScheduleTime(0, 0, 0, 0, 1L << 15).getHumanReadable());
    }

    @Test
    public void timeTickMatchesEveryMask() {
        // GregorianCalendar months count from zero, so 2 is March; each later case breaks exactly
        // one mask.
        assertTrue(st.isTimeTick(new GregorianCalendar(2024, 2, 31, 10, 15))); // a Sunday
        assertFalse(st.isTimeTick(new GregorianCalendar(2024, 2, 31, 10, 16)));
        assertFalse(st.isTimeTick(new GregorianCalendar(2024, 2, 31, 11, 15)));
        assertFalse(st.isTimeTick(new GregorianCalendar(2024, 2, 29, 10, 15))); // Friday
        assertFalse(st.isTimeTick(new GregorianCalendar(2024, 2, 24, 10, 15))); // day 24
        assertFalse(st.isTimeTick(new GregorianCalendar(2024, 1, 5, 10, 15))); // February
    }
}

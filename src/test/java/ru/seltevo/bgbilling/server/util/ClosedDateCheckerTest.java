/*
 * Exercises the closed-period checks against a test schema. The kernel config enables checking,
 * names group 5, maps key k2 to period type 2 and disables checking for kOff; module 3 config maps
 * k3 to type 3 and disables kMod. getClosePeriodDateIfChecking picks a closing date from key,
 * module and user, and the checkDatesFor* methods throw BGMessageException when dates fall before
 * that date. The r helper turns each call into "ok", a localization tag or a message, so expected
 * outcomes compare as strings. Dates are set per type on the shared singleton, so one test's
 * settings are visible to the other.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.*;
import static ru.seltevo.bgbilling.server.util.ClosedDateChecker.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

public class ClosedDateCheckerTest {

    private static Connection con;
    private static Setup setup;

    @BeforeClass
    public static void setUp() throws Exception {
        con = TestDb.connect();
        setup = TestDb.setup(con, "closed.date.enabled=1\nclosed.date.groups.id=5\n"
            + "closed.date.type.k2=2\nclosed.date.disabled.kOff=1\n");
        try (Statement st = con.createStatement()) {
            // Module 3 gets its own settings; together with the user_group rows this lets
            // checkingSwitches expect dates for user 1 and none for user 9.
            st.execute("REPLACE INTO config VALUES (3, 'closed.date.type.k3=3\\nclosed.date.disabled.kMod=1')");
            st.execute("REPLACE INTO user_group VALUES (9, 5), (1, 4)");
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDb.dropSchema(con);
        con.close();
    }

    private static Calendar d(String s) {
        return TimeUtils.convertStringToCalendar(s);
    }

    private static String f(Calendar c) {
        return c == null ? null : TimeUtils.formatDate(c.getTime());
    }

    interface Check {
        void run() throws BGMessageException;
    }

    /** "ok", else the tag, or the message when there is none. */
    private static String r(Check c) {
        try {
            c.run();
            return "ok";
        } catch (BGMessageException e) {
            return e.getLocalizationTag() != null ? e.getLocalizationTag() : e.getMessage();
        }
    }

    @Test
    public void boundaryAndRules() {
        // Type 1 is closed up to 1 March 2024. Key "any" has no type setting and module -1 is
        // given, so the type 1 date comes back.
        getInstance().setClosePeriodDate(1, d("01.03.2024").getTime());
        assertEquals("01.03.2024", f(getInstance().getClosePeriodDate(1)));
        Calendar c = getClosePeriodDateIfChecking("any", -1, 1);
        assertEquals("01.03.2024", f(c));

        // A date before 1 March refuses deletion. A date equal to 1 March, or null, passes, so the
        // boundary day itself is open.
        String del = "Дата пересекает закрытый период - удаление невозможно!";
        assertEquals(del, r(() -> checkDatesForDelete(c, d("29.02.2024"))));
        assertEquals(del, r(() -> checkDatesForDelete(c, d("29.02.2024").getTime())));
        assertEquals("ok", r(() -> checkDatesForDelete(c, d("01.03.2024"))));
        assertEquals("ok", r(() -> checkDatesForDelete(c, (Calendar) null)));

        // old from, old to, new from, new to
        assertEquals("closedPeriodError.period", r(() -> checkDatesForUpdate(c, d("01.01.2024"), d("01.02.2024"), d("01.01.2024"), d("01.02.2024"))));
        // With the closed date 1 March, the cases give these results. An old period ending before
        // it gives "period". A changed old from before it gives "from". A new to before it gives
        // "newTo", even when the new from is also before it. A new from before it, with an open or
        // later end, gives "newFrom". Dates equal to 1 March pass.
        assertEquals("closedPeriodError.period", r(() -> checkDatesForUpdate(c, d("01.01.2024"), d("29.02.2024"), d("02.01.2024"), d("10.03.2024"))));
        assertEquals("closedPeriodError.from", r(() -> checkDatesForUpdate(c, d("01.02.2024"), null, d("02.02.2024"), d("20.02.2024"))));
        assertEquals("closedPeriodError.newTo", r(() -> checkDatesForUpdate(c, d("01.02.2024"), null, d("01.02.2024"), d("20.02.2024"))));
        assertEquals("closedPeriodError.newTo", r(() -> checkDatesForUpdate(c, d("10.03.2024"), d("20.03.2024"), d("02.02.2024"), d("20.02.2024"))));
        assertEquals("closedPeriodError.newFrom", r(() -> checkDatesForUpdate(c, d("10.03.2024"), d("20.03.2024"), d("02.02.2024"), d("20.03.2024"))));
        assertEquals("closedPeriodError.newFrom", r(() -> checkDatesForUpdate(c, d("10.03.2024").getTime(), null, d("29.02.2024").getTime(), null)));
        assertEquals("ok", r(() -> checkDatesForUpdate(c, d("01.02.2024"), null, d("01.02.2024"), d("01.04.2024"))));
        assertEquals("ok", r(() -> checkDatesForUpdate(c, d("01.02.2024"), d("01.03.2024"), d("01.02.2024"), null)));
        assertEquals("ok", r(() -> checkDatesForUpdate(c, d("10.03.2024"), null, d("01.03.2024"), d("01.03.2024"))));

        // The two-date form takes an old and a new date. An old date before 1 March fails with the
        // first message and a new date before it with the second; equal dates and nulls pass.
        assertEquals("Дата лежит в закрытом периоде - изменение невозможно!", r(() -> checkDatesForUpdate(c, d("29.02.2024"), d("10.03.2024"))));
        assertEquals("Новая дата лежит в закрытом периоде - изменение невозможно!", r(() -> checkDatesForUpdate(c, d("10.03.2024").getTime(), d("29.02.2024").getTime())));
        assertEquals("ok", r(() -> checkDatesForUpdate(c, d("01.03.2024"), d("01.03.2024"))));
        assertEquals("ok", r(() -> checkDatesForUpdate(c, (Calendar) null, null)));
    }

    @Test
    public void checkingSwitches() {
        // Types 1, 2 and 3 get different dates, so each result shows which type was chosen.
        getInstance().setClosePeriodDate(1, d("01.03.2024").getTime());
        getInstance().setClosePeriodDate(2, d("01.02.2024").getTime());
        getInstance().setClosePeriodDate(3, d("01.01.2024").getTime());

        // k2 maps to type 2 in kernel config and gives 1 February. For module 3, whose config does
        // not map k2, the type 1 date comes back, while k3, mapped by module 3, gives type 3.
        assertEquals("01.02.2024", f(getClosePeriodDateIfChecking("k2", -1, 1)));
        assertEquals("01.03.2024", f(getClosePeriodDateIfChecking("k2", 3, 1)));
        assertEquals("01.01.2024", f(getClosePeriodDateIfChecking("k3", 3, 1)));
        // A null key falls back to type 1, and user 9 gets no date at all.
        assertEquals("01.03.2024", f(getClosePeriodDateIfChecking(null, -1, 1)));
        assertNull(getClosePeriodDateIfChecking("k", -1, 9));
        // kOff, disabled in kernel config, turns checking off only with module -1; with module 0
        // or 3 a date still comes back. kMod, disabled in module 3 config, is off only for module
        // 3.
        assertNull(getClosePeriodDateIfChecking("kOff", -1, 1));
        assertNotNull(getClosePeriodDateIfChecking("kOff", 0, 1));
        assertNotNull(getClosePeriodDateIfChecking("kOff", 3, 1));
        assertNull(getClosePeriodDateIfChecking("kMod", 3, 1));
        assertNotNull(getClosePeriodDateIfChecking("kMod", -1, 1));

        // With closed.date.enabled at 0 the call returns null; finally restores it because the
        // setup object is shared.
        setup.putObject("closed.date.enabled", 0);
        try {
            assertNull(getClosePeriodDateIfChecking("k", -1, 1));
        } finally {
            setup.putObject("closed.date.enabled", 1);
        }
    }
}

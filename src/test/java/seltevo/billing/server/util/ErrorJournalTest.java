/*
 * Checks that ErrorJournal.insert writes into a per-month table named from the given calendar and
 * creates that table when it is absent; dropping it before and after makes each run start without
 * it.
 */
package seltevo.billing.server.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.GregorianCalendar;

import org.junit.Test;

import ru.seltevo.TestDb;

public class ErrorJournalTest {
    @Test
    public void insertsIntoTheMonthTableOfTheDateMadeWhenMissing() throws Exception {
        try (Connection con = TestDb.connect()) {
            TestDb.drop(con, "data_log_error_200103");
            try {
                ErrorJournal journal = new ErrorJournal(con);
                // GregorianCalendar months count from zero, so month 2 is the third month, the one
                // the table name ends with; both rows land in it.
                journal.insert(new GregorianCalendar(2001, 2, 5, 14, 30), 7, "title", "text");
                journal.insert(new GregorianCalendar(2001, 2, 31, 23, 59), 0, "t2", "x");
                StringBuilder sb = new StringBuilder();
                try (ResultSet rs = con.createStatement().executeQuery("SELECT * FROM data_log_error_200103 ORDER BY id")) {
                    while (rs.next())
                        sb.append(rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getString(5) + " " + rs.getString(6) + ";");
                }
                // Columns 2 to 6 hold the date, the hour, the number, the title and the text;
                // minutes are not kept.
                assertEquals("2001-03-05 14 7 title text;2001-03-31 23 0 t2 x;", sb.toString());
            } finally {
                TestDb.drop(con, "data_log_error_200103");
            }
        }
    }
}

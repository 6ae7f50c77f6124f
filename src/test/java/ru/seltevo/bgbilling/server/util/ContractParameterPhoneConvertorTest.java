/*
 * Builds old-style phone parameter tables for type 9 and its log, each with five phone, format and
 * comment slots, runs the converter's main, and compares the new phone tables with expected rows.
 * The converter copies values, splits filled slots into item rows and folds the log's slots into
 * one text value, then renames the sources to *_old. A second run therefore finds nothing to
 * convert and leaves the results unchanged. Each test instance opens its own connection, and the
 * After method drops all eight tables.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import ru.seltevo.TestDb;

public class ContractParameterPhoneConvertorTest {
    private static final String T9 = "contract_parameter_type_9", PH = "contract_parameter_type_phone";
    private final Connection con;

    public ContractParameterPhoneConvertorTest() throws Exception {
        con = TestDb.connect();
    }

    @After
    public void drop() throws Exception {
        TestDb.drop(con, T9, T9 + "_log", T9 + "_old", T9 + "_log_old", PH, PH + "_item", PH + "_log");
        con.close();
    }

    /**
     * Joins columns with "|" and ends each row with ";", writing SQL NULL as "null", so a whole
     * table becomes one comparable string.
     */
    private String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
            }
        }
        return sb.toString();
    }

    @Test
    public void convertsOnceAndRenamesSources() throws Exception {
        StringBuilder slots = new StringBuilder();
        // Slots 1 to 5, matching the phone.1 to phone.5 lines of the expected log value.
        for (int i = 1; i < 6; i++)
            slots.append(", phone" + i + " varchar(11), phone_format" + i + " varchar(2), phone_comm" + i + " varchar(255)");
        Statement st = con.createStatement();
        st.execute("CREATE TABLE " + T9 + " (pid int, cid int, value varchar(255)" + slots + ")");
        st.execute("CREATE TABLE " + T9 + "_log (pid int, cid int, val varchar(255), dt_change datetime, user_id int" + slots + ")");
        // cid 10 has slot 1 filled, slot 2 empty, and slot 3 without a comment; cid 11 has every
        // slot NULL. Only slots 1 and 3 of cid 10 are expected as items, numbered by slot, so the
        // empty and NULL slots yield no items and the missing comment stays null.
        st.execute("INSERT INTO " + T9 + " (pid, cid, value, phone1, phone_format1, phone_comm1, phone2, phone3, phone_format3)"
            + " VALUES (4, 10, '111, 333', '111', '3', 'home', '', '333', '1'), (4, 11, '', NULL, NULL, NULL, NULL, NULL, NULL)");
        st.execute("INSERT INTO " + T9 + "_log (pid, cid, val, dt_change, user_id, phone2, phone_format2, phone_comm2)"
            + " VALUES (4, 10, '222', '2020-03-04 05:06:07', 8, '222', '3', 'a\nb')");

        ContractParameterPhoneConvertor.main(new String[0]);

        String copied = rows("SELECT * FROM " + PH + " ORDER BY cid") + rows("SELECT * FROM " + PH + "_item ORDER BY n")
            + rows("SELECT * FROM " + PH + "_log");
        // In the log value each slot becomes "phone.N=number format comment". The comment's line
        // break turns into a space, and an empty slot leaves just the two separating spaces.
        assertEquals("4|10|111, 333;4|11|;" + "4|10|1|111|3|home;4|10|3|333|1|null;"
            + "4|10|222|phone.1=  \nphone.2=222 3 a b\nphone.3=  \nphone.4=  \nphone.5=  \n|2020-03-04 05:06:07|8;", copied);
        // The sources no longer exist under their names; all their rows are kept in the *_old
        // tables.
        assertFalse(ServerUtils.tableExists(con, T9));
        assertFalse(ServerUtils.tableExists(con, T9 + "_log"));
        assertEquals("2;", rows("SELECT count(*) FROM " + T9 + "_old"));
        assertEquals("1;", rows("SELECT count(*) FROM " + T9 + "_log_old"));

        // The second run must change nothing: same output, and no type 9 table recreated.
        ContractParameterPhoneConvertor.main(new String[0]);
        assertEquals(copied, rows("SELECT * FROM " + PH + " ORDER BY cid") + rows("SELECT * FROM " + PH + "_item ORDER BY n")
            + rows("SELECT * FROM " + PH + "_log"));
        assertFalse(ServerUtils.tableExists(con, T9));
    }
}

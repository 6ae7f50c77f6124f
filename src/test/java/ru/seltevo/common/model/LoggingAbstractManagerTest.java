/*
 * Runs LoggingAbstractManager against a test MySQL database through a small ItemDao over table
 * t4_item_7, whose changes are recorded in t4_item_7_log. It covers insert and update through
 * updateImpl, paged listing with a record count, order checks, get, delete and reading the log
 * back. Both tests share the connection and tables, and tearDown removes them.
 */
package ru.seltevo.common.model;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;

public class LoggingAbstractManagerTest {

    private static Connection db;

    /**
     * An Id carrying a contract id and a title. Its equals adds the title to the Id comparison,
     * and toString gives the title, so a list prints as [a].
     */
    public static class Item extends Id implements Contractable {
        int cid;
        String title;

        Item(int cid, String title) {
            this.cid = cid;
            this.title = title;
        }

        public int getContractId() {
            return cid;
        }

        public String toString() {
            return title;
        }

        public boolean equals(Object o) {
            return super.equals(o) && title.equals(((Item) o).title);
        }
    }

    static class ItemDao extends LoggingAbstractManager<Item> {
        ItemDao(String table) {
            // The table name passed in gets _7 appended: t4_item is queried as t4_item_7.
            super(db, 7, table, 1);
        }

        protected Item getFromRS(ResultSet rs) throws SQLException {
            Item i = new Item(rs.getInt("cid"), rs.getString("title"));
            i.setId(rs.getInt("id"));
            return i;
        }

        protected void updateImpl(Item b) throws SQLException {
            // An id of zero or less means a new row, inserted with MySQL's INSERT ... SET form,
            // with the generated key written back into the item. Otherwise the row with that id is
            // updated.
            boolean ins = b.getId() <= 0;
            PreparedStatement ps = con.prepareStatement((ins ? "INSERT INTO " : "UPDATE ") + tableName + " SET title=?, cid=?"
                + (ins ? "" : " WHERE id=?"), Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, b.title);
            ps.setInt(2, b.cid);
            if (!ins) {
                ps.setInt(3, b.getId());
            }
            ps.executeUpdate();
            if (ins) {
                ResultSet rs = ps.getGeneratedKeys();
                rs.next();
                b.setId(rs.getInt(1));
            }
            ps.close();
        }

        /**
         * Lists one contract's rows through the inherited list method, binding cid to the
         * placeholder, and returns the list's text.
         */
        String find(int cid, Page page, String orderBy) throws BGException {
            return list(page, "cid=?", orderBy, cid).getList().toString();
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        db = TestDb.connect();
        TestDb.setup(db, "");
        TestDb.drop(db, "t4_item_7", "t4_item_7_log");
        try (Statement st = db.createStatement()) {
            // REPLACE keeps reruns from failing on an existing user 1, whose name the log entries
            // carry. The user map is loaded only after this row exists.
            st.execute("REPLACE INTO user (id, name) VALUES (1, 't4user')");
            st.execute("CREATE TABLE t4_item_7 (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, cid int NOT NULL, title varchar(50) NOT NULL)");
        }
        UserMap.initUserMap(db);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDb.drop(db, "t4_item_7", "t4_item_7_log");
        TestDb.dropSchema(db);
        db.close();
    }

    @Test
    public void listGetUpdateDeleteWithLog() throws Exception {
        assertFalse(ServerUtils.tableExists(db, "t4_item_7_log"));
        ItemDao dao = new ItemDao("t4_item");
        Item a = new Item(10, "a");
        dao.update(a);
        // The log table does not exist before the first update, which creates it.
        assertTrue(a.getId() > 0 && ServerUtils.tableExists(db, "t4_item_7_log"));
        dao.update(new Item(10, "b"));
        dao.update(new Item(10, "c"));

        Page page = new Page(2, 2);
        // Sorted by title descending the rows are c, b, a, so page 2 of size 2 holds only a, while
        // the page records the full count of 3.
        assertEquals("[a]", dao.find(10, page, "title DESC"));
        assertEquals(3, page.getRecordCount());
        try {
            // An order clause with an expression such as title='a' is rejected with BGException.
            dao.find(10, page, "title='a' DESC");
            fail();
        } catch (BGException e) {
        }

        assertEquals("a", dao.get(a.getId()).title);
        a.title = "a2";
        dao.update(a);
        // The second, identical update adds no log entry: the log for this id holds the insert,
        // one update and the delete, as actions 0, 1 and 2.
        dao.update(a);
        assertEquals("a2", dao.get(a.getId()).title);
        assertEquals(1, dao.delete(a.getId()));
        assertNull(dao.get(a.getId()));

        List<String> log = new ArrayList<>();
        for (LogEntry e : dao.logListByOid(a.getId())) {
            log.add(e.getAction() + " " + e.getDescription() + " " + e.getContractId() + " " + e.getUserName());
        }
        Collections.sort(log);
        assertEquals("[0 a 10 t4user, 1 a2 10 t4user, 2 a2 10 t4user]", log.toString());
        // Contract 10 has five entries: three inserts, plus the update and the delete of a.
        assertEquals(5, dao.logListByCid(10).size());
    }

    @Test
    public void pagedStatementReuseAndSqlErrors() throws Exception {
        try (Statement st = db.createStatement()) {
            // These rows bypass the manager, so they add nothing to the log.
            st.execute("INSERT INTO t4_item_7 (cid, title) VALUES (30, 'x'), (30, 'y'), (30, 'z')");
        }
        ItemDao dao = new ItemDao("t4_item");
        assertEquals("[z, y]", dao.find(30, new Page(1, 2), "title DESC"));
        assertEquals("[x]", dao.find(30, new Page(2, 2), "title DESC"));
        Page all = new Page();
        assertEquals("[z, y, x]", dao.find(30, all, "title DESC"));
        assertEquals(3, all.getRecordCount());
        assertEquals("[x]", dao.find(30, new Page(2, 2), "title DESC"));

        try {
            new ItemDao("t4_none").get(1);
            fail();
        } catch (BGException e) {
            // A missing table surfaces as BGException whose message ends with the SQL state and
            // the MySQL error code.
            assertTrue(e.getMessage(), e.getMessage().endsWith("[42S02, 1146]"));
        }
    }
}

/*
 * Tests the connection pools of DefaultServerSetup against a local MariaDB. It covers the master
 * retry pause, slave choice, trash bases chosen by the period in a table name, and periodic table
 * creation with engine options per prefix. Class setup writes kernel config with a trash base t1,
 * limited to one connection and covering 202001 to 202012, plus engine settings for the t3good_
 * and t3bad_ prefixes. Failures are checked through rows in this month's error journal table,
 * which teardown drops together with the tables it created.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.TestDb;
import ru.seltevo.bgbilling.server.util.fakesql.FakeConnection;

public class DefaultServerSetupTest {
    /**
     * Base server URL; each test appends a database name.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    private static Connection con;
    private static Setup setup;

    @BeforeClass
    public static void init() throws Exception {
        con = TestDb.connect();
        setup = TestDb.setup(con, "db.trash.t1.url=" + URL + "test\ndb.trash.t1.user=root\ndb.trash.t1.maxActive=1\n"
            + "db.trash.t1.period=202001-202012\ntable.create.t3good_.engine=MyISAM\ntable.create.t3bad_.engine=NoSuchEngine");
    }

    @AfterClass
    public static void clean() throws Exception {
        TestDb.drop(con, "t3good_202001", "t3bad_202001", "data_log_error_" + new SimpleDateFormat("yyyyMM").format(new Date()));
        TestDb.dropSchema(con);
        con.close();
    }

    /** Whether the error journal of this month has an alarm with this title. */
    private static boolean alarmed(String title) throws Exception {
        // The journal name carries the current year and month, for example data_log_error_202403
        // in March 2024.
        String table = "data_log_error_" + new SimpleDateFormat("yyyyMM").format(new Date());
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + table + " WHERE msg_title=?")) {
            ps.setString(1, title);
            return ps.executeQuery().next();
        }
    }

    private static DefaultServerSetup pools(String... settings) {
        // Settings come in pairs of key and value; initConnectionPool must succeed before any
        // connection is requested.
        DefaultServerSetup result = new DefaultServerSetup("data.data");
        for (int i = 0; i < settings.length; i += 2)
            result.putObject(settings[i], settings[i + 1]);
        assertTrue(result.initConnectionPool());
        return result;
    }

    @Test
    public void masterPausesAfterFailure() throws Exception {
        // Database t3_pause does not exist yet, so the first request returns null and writes a
        // master alarm.
        DefaultServerSetup master = pools("db.url", URL + "t3_pause");
        try {
            assertNull(master.getDBConnectionFromPool());
            assertTrue(alarmed("Ошибка соединения с Master базой данных"));
            // Even after the database exists, the next request inside the pause still returns
            // null. After 5.1 seconds the pool tries again, and the connection it returns has
            // autoCommit off, as requested by false.
            con.createStatement().execute("CREATE DATABASE t3_pause");
            assertNull(master.getDBConnectionFromPool());
            Thread.sleep(5100);
            Connection c = master.getDBConnectionFromPool(false);
            assertFalse(c.getAutoCommit());
            c.close();
        } finally {
            con.createStatement().execute("DROP DATABASE IF EXISTS t3_pause");
        }
    }

    @Test(timeout = 60000)
    public void slavesLeastLoadedSkippedWhenBehindOrFailed() throws Exception {
        // Binding and closing a server socket yields a port nothing listens on, so slave b never
        // connects.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        DefaultServerSetup s = pools("db.trace", "1", "db.slave.a.url", URL + "test", "db.slave.a.user", "root",
            "db.slave.a.maxActive", "2", "db.slave.b.url", "jdbc:mariadb://127.0.0.1:" + closedPort + "/test", "db.slave.b.maxActive", "2");
        // With a holding one connection, the first slave request returns a master connection and
        // raises a slave alarm for b. The next request takes a's second connection, leaving a at
        // its maxActive of 2.
        Connection hold = s.getSlaveConnectionFromPool("a");
        Connection master = s.getDBSlaveConnectionFromPool();
        assertTrue(s.getPoolStatus(), s.getPoolStatus().startsWith("Connections pool to Master status Idle: 0; Active: 1; maxActive: 100"));
        assertTrue(alarmed("Ошибка соединения с Slave базой данных"));
        Connection slave = s.getDBSlaveConnectionFromPool();
        assertTrue(s.getPoolStatus().contains("Slave \"a\" status Idle: 0; Active: 2; maxActive: 2"));
        // db.trace=1 makes the pool record where each connection was taken, so the trace names
        // this test until every connection is closed.
        assertTrue(s.getPoolStackTrace().contains("DefaultServerSetupTest.slavesLeastLoaded"));
        // With a full and b failed, the call returns the fallback connection it was given.
        assertSame(master, s.getDBSlaveConnectionFromPool(master));
        slave.close();
        // After a slave connection is closed, a marked as behind the master still yields the
        // fallback; once it is marked caught up, a real slave connection comes back.
        s.setReplicationNotBehindMaster("a", false);
        assertSame(master, s.getDBSlaveConnectionFromPool(master));
        s.setReplicationNotBehindMaster("a", true);
        slave = s.getDBSlaveConnectionFromPool(master);
        assertNotSame(master, slave);
        for (Connection c : new Connection[] {hold, master, slave})
            c.close();
        assertFalse(s.getPoolStackTrace().contains("DefaultServerSetupTest"));
    }

    @Test
    public void trashBaseByTablePeriod() throws Exception {
        // 202005 lies in t1's 202001-202012, so a real trash connection is returned, using t1's
        // only slot.
        Connection trash = setup.getDBTrashConnectionFromPool("x_202005", Setup.RETURN_NULL);
        assertFalse(trash instanceof FakeConnection);
        assertTrue(setup.getPoolStatus().contains("Trash \"t1\" status Idle: 0; Active: 1"));
        // 202012 matches as well, but t1 is at its limit of 1, so the call gives a FakeConnection
        // and writes the limit alarm.
        assertTrue(setup.getDBTrashConnectionFromPool("x_202012", Setup.RETURN_MASTER) instanceof FakeConnection);
        assertTrue(alarmed("Достигнут лимит одновременных подключений к Trash базам"));
        trash.close();
        // 202101 is outside t1's period: RETURN_NULL gives null and RETURN_FAKE a FakeConnection.
        // For 201912 the trash-or-master call takes a master connection.
        assertNull(setup.getDBTrashConnectionFromPool("x_202101", Setup.RETURN_NULL));
        assertTrue(setup.getDBTrashConnectionFromPool("x_202101", Setup.RETURN_FAKE) instanceof FakeConnection);
        Connection master = setup.getDBTrashOrMasterConnectionFromPool("x_201912");
        assertTrue(setup.getPoolStatus().startsWith("Connections pool to Master status Idle: 0; Active: 1"));
        master.close();
    }

    @Test
    public void periodicTablesWithCreateOptionsThenWithout() throws Exception {
        // t3good_202001 gets MyISAM. The unknown engine of t3bad_ fails, after which t3bad_202001
        // is expected with InnoDB and a failed-creation alarm is logged.
        for (String table : new String[] {"t3good_202001", "t3bad_202001"})
            setup.checkAndCreatePeriodicTableName(con, table, "CREATE TABLE " + table + " (id int)");
        try (ResultSet rs = con.createStatement().executeQuery("SELECT engine FROM information_schema.TABLES"
            + " WHERE TABLE_SCHEMA='test' AND TABLE_NAME LIKE 't3%_202001' ORDER BY TABLE_NAME")) {
            assertTrue(rs.next());
            assertEquals("InnoDB", rs.getString(1));
            assertTrue(rs.next());
            assertEquals("MyISAM", rs.getString(1));
        }
        assertTrue(alarmed("Не удалось создать таблицу"));
    }
}

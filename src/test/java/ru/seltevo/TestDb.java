package ru.seltevo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Test helper: the machine's MariaDB (127.0.0.1:3306, database test, root) and the shipped schema.
 */
public final class TestDb {

    public static final String[] SCHEMA_TABLES = {"config", "setup_value", "user", "user_group", "contract",
        "contract_password_once", "contract_logon_last", "contract_logon_ok", "contract_logon_error"};

    private TestDb() {
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
    }

    /** Runs data/schema.sql, then drops nothing: call dropSchema when done. */
    public static void createSchema(Connection con) throws Exception {
        String sql = new String(Files.readAllBytes(Paths.get("data/schema.sql")), StandardCharsets.UTF_8);
        try (Statement st = con.createStatement()) {
            for (String query : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!query.trim().isEmpty()) {
                    st.execute(query);
                }
            }
        }
    }

    public static void drop(Connection con, String... tables) throws SQLException {
        try (Statement st = con.createStatement()) {
            for (String table : tables) {
                st.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    public static void dropSchema(Connection con) throws SQLException {
        drop(con, SCHEMA_TABLES);
    }

    /**
     * Creates the schema, stores kernelSettings (java.util.Properties text) as config mid 0 and
     * returns a new Setup over data/data.properties, set as the running one.
     */
    public static Setup setup(Connection con, String kernelSettings) throws Exception {
        createSchema(con);
        setConfig(con, 0, kernelSettings);
        Setup setup = new Setup("data.data");
        Setup.setSetup(setup);
        return setup;
    }

    /** Stores a module's settings (java.util.Properties text) as config row mid. */
    public static void setConfig(Connection con, int mid, String data) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("REPLACE INTO config (mid, data) VALUES (?, ?)")) {
            ps.setInt(1, mid);
            ps.setString(2, data);
            ps.executeUpdate();
        }
    }
}

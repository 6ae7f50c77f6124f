package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * The connection of one piece of work: the master connection is taken from the pool on first
 * use, commit() commits it, recycle() gives it back.
 */
public class ConnectionSet {
    private static final Logger log = Logger.getLogger(ConnectionSet.class);

    private final DefaultServerSetup setup;
    private final boolean autoCommit;
    private Connection connection;

    private ConnectionSet(DefaultServerSetup setup, boolean autoCommit) {
        this.setup = setup;
        this.autoCommit = autoCommit;
    }

    public static ConnectionSet newInstance(DefaultServerSetup setup, boolean autoCommit) {
        return new ConnectionSet(setup, autoCommit);
    }

    /**
     * @return the master connection, taken from the pool on the first call (null when the pool
     *         gives none)
     */
    public Connection getConnection() {
        if (connection == null) {
            connection = setup.getDBConnectionFromPool(autoCommit);
        }
        return connection;
    }

    /**
     * Commits the connection's work, if a connection was taken and does not commit by itself.
     */
    public void commit() throws BGException {
        if (connection != null && !autoCommit) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new BGException(e);
            }
        }
    }

    /**
     * Gives the connection back to the pool, rolling back what was not committed.
     */
    public void recycle() {
        if (connection != null) {
            if (!autoCommit) {
                try {
                    connection.rollback();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
            ServerUtils.closeConnection(connection);
            connection = null;
        }
    }
}

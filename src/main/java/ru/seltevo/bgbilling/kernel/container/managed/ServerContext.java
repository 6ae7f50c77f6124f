package ru.seltevo.bgbilling.kernel.container.managed;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Thread context of server work: the setup, the connections of the work, its module and user.
 * commit() commits the work, destroy() gives the connections back (rolling back what was not
 * committed).
 */
public class ServerContext extends ThreadContext {
    private final Setup setup;
    private final ConnectionSet connectionSet;
    private final int moduleId;
    private final int userId;

    public ServerContext(Setup setup, ConnectionSet connectionSet, int moduleId, int userId) {
        this.setup = setup;
        this.connectionSet = connectionSet;
        this.moduleId = moduleId;
        this.userId = userId;
    }

    public Setup getSetup() {
        return setup;
    }

    public ConnectionSet getConnectionSet() {
        return connectionSet;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getUserId() {
        return userId;
    }

    public void commit() throws BGException {
        connectionSet.commit();
    }

    public void destroy() {
        connectionSet.recycle();
    }
}

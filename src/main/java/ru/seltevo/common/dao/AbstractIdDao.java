/*
 * Adds lookups and deletes by numeric id for beans that expose an id, plus helpers that fetch the
 * stored row before changing it.
 */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

public abstract class AbstractIdDao<B extends Id> extends AbstractDao<B> {
    public AbstractIdDao(Connection con, int moduleId, String tableName, Date date) {
        super(con, moduleId, tableName, date);
    }

    public AbstractIdDao(Connection con, int moduleId, String tableName) {
        super(con, moduleId, tableName);
    }

    public B get(int id) throws BGException {
        try {
            return getImpl(id);
        }
        catch (SQLException e) {
            processException(e);
            return null;
        }
    }

    public int delete(int id) throws BGException {
        try {
            return deleteImpl(id);
        }
        catch (SQLException e) {
            // Wraps the SQL error as a BGException with the SQLException as its cause.
            throw new BGException(e);
        }
    }

    /**
     * An id of zero or below counts as new, so nothing is fetched and null is returned.
     */
    public B getAndUpdate(B b) throws BGException {
        B old;
        if (b.getId() > 0) {
            old = get(b.getId());
        }
        else {
            old = null;
        }
        update(b);
        return old;
    }

    /**
     * Returns the row as it was before deletion, or null if there was none; the delete runs in
     * either case.
     */
    public B getAndDelete(int id) throws BGException {
        B old = get(id);
        delete(id);
        return old;
    }
}

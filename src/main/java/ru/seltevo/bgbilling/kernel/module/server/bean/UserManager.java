/*
 * Reads and updates rows of the user table as User beans through AbstractDao, which owns the
 * connection and table name.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.dao.AbstractDao;
import ru.seltevo.common.model.Id;

/**
 * Пользователи из таблицы user.
 */
public class UserManager extends AbstractDao<User> {

    public UserManager(Connection con) {
        // Module 0 and the table name user are handed to AbstractDao.
        super(con, 0, "user");
    }

    /**
     * @return все пользователи по id
     */
    public Map<Integer, User> getUsersMap() throws BGException {
        return Id.newMap(list(null, "id"));
    }

    @Override
    protected User getFromRS(ResultSet rs) throws SQLException {
        // Maps the id, name and title columns. The table may hold other columns, which are not
        // read.
        User user = new User();
        user.setId(rs.getInt("id"));
        user.setName(rs.getString("name"));
        user.setTitle(rs.getString("title"));
        return user;
    }

    @Override
    protected void updateImpl(User user) throws SQLException {
        // Writes name and title for the row with the user's id. The id itself is never changed,
        // and an unknown id updates no rows.
        try (PreparedStatement ps = con.prepareStatement(SQL_UPDATE + tableName + " SET name=?, title=? WHERE id=?")) {
            ps.setString(1, user.getName());
            ps.setString(2, user.getTitle());
            ps.setInt(3, user.getId());
            ps.executeUpdate();
        }
    }
}

/*
 * Reads a user's group codes from user_group over the connection passed to the constructor, which
 * the caller keeps and closes.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Группы пользователей (таблица user_group).
 */
public class UserGroupManager
{
	private static final Logger log = Logger.getLogger(UserGroupManager.class);

	private Connection con;

	public UserGroupManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * @return коды групп пользователя, null при ошибке базы
	 */
	public List<Integer> getUserGroups(int userId)
	{
		// Try-with-resources closes the statement and with it the result set; a user with no
		// groups gives an empty list, unlike the null returned on a database error.
		try (PreparedStatement ps = con.prepareStatement("SELECT gid FROM user_group WHERE uid=? ORDER BY gid"))
		{
			ps.setInt(1, userId);
			ResultSet rs = ps.executeQuery();
			List<Integer> result = new ArrayList<Integer>();
			while (rs.next())
			{
				result.add(rs.getInt(1));
			}
			return result;
		}
		catch (SQLException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
}

package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Помощники сервера для работы с БД: закрытие соединений, таблицы, помесячные имена, setup_value.
 */
public class ServerUtils
{
	private static final Logger log = Logger.getLogger(ServerUtils.class);

	/**
	 * Closes the connection (a pooled one goes back to its pool); null and errors are ignored.
	 */
	public static void closeConnection(Connection con)
	{
		if (con == null)
			return;
		try
		{
			con.close();
		}
		catch (Exception e)
		{
			log.debug(e.getMessage(), e);
		}
	}

	/**
	 * Whether the table exists in the connection's current database (exact name).
	 */
	public static boolean tableExists(Connection con, String tableName)
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?");
		try
		{
			ps.setString(1, tableName);
			ResultSet rs = ps.executeQuery();
			boolean result = rs.next();
			rs.close();
			return result;
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Runs createQuery when the table is missing.
	 */
	public static void checkTable(Connection con, String tableName, String createQuery)
		throws SQLException
	{
		if (!tableExists(con, tableName))
		{
			Statement st = con.createStatement();
			try
			{
				st.executeUpdate(createQuery);
			}
			finally
			{
				st.close();
			}
		}
	}

	/**
	 * name_yyyyMM, e.g. item_202401.
	 */
	public static String getMonthTableName(String tableName, Date date)
	{
		return tableName + "_" + new SimpleDateFormat("yyyyMM").format(date);
	}

	/**
	 * name_mid_yyyyMM, e.g. item_3_202401.
	 */
	public static String getModuleMonthTableName(String tableName, Date date, int moduleId)
	{
		return getMonthTableName(tableName + "_" + moduleId, date);
	}

	/**
	 * SELECT FOUND_ROWS(): rows the last SQL_CALC_FOUND_ROWS query of this connection would give without LIMIT.
	 */
	public static int foundRows(Connection con)
		throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery("SELECT FOUND_ROWS()");
			int result = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			return result;
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * The value stored under key in setup_value, or null when there is none or reading fails (logged).
	 */
	public static String getSetupValue(Connection con, String key)
	{
		String result = null;
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT value FROM setup_value WHERE name=?");
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				result = rs.getString(1);
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Stores value under key in setup_value, replacing an old one; errors are logged.
	 */
	public static void setSetupValue(Connection con, String key, String value)
	{
		try
		{
			PreparedStatement ps = con.prepareStatement("INSERT INTO setup_value (name, value) VALUES (?, ?) ON DUPLICATE KEY UPDATE value=?");
			ps.setString(1, key);
			ps.setString(2, value);
			ps.setString(3, value);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}
}

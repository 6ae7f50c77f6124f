/*
 * Copies contract phone parameters out of contract_parameter_type_9 and
 * contract_parameter_type_9_log into three contract_parameter_type_phone tables, then renames the
 * source tables with an _old suffix. The constructor reads settings, builds a pooled DataSource
 * from the db.* keys and runs the conversion at once; main only creates an instance. The
 * conversion creates the target tables when absent and empties them. Each current row becomes one
 * value row plus up to five item rows, and each history row folds its five phone slots into one
 * text field. Any SQLException is printed, the remaining steps are skipped, and the connection is
 * closed in finally.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Конвертор параметров договора из таблиц contract_parameter_type_9 в таблицы contract_parameter_type_phone.
 *
 */
public class ContractParameterPhoneConvertor
{
	/**
	 * Pool sizes used when db.minIdle, db.maxIdle or db.maxActive are not set.
	 */
	private static final int MIN_IDLE_DEFAULT = 1;
	private static final int MAX_IDLE_DEFAULT = 20;
	private static final int MAX_ACTIVE_DEFAULT = 300;
	private static final String PROPERTY_USER = "user";
	private static final String PROPERTY_PASSWORD = "password";

	private DataSource dataSource = null;

	public ContractParameterPhoneConvertor()
	{
		DefaultServerSetup setup = new DefaultServerSetup("data.data");

		// The conversion needs this pool, so the DataSource is built before convert runs.
		dataSource = getDataSource(setup);

		convert();
	}

	public static void main(String[] args)
	{
		new ContractParameterPhoneConvertor();
	}
	
	private void convert()
	{
		Connection con = null;
		try
		{
			ResultSet rs = null;
			PreparedStatement selectCurrentPs = null;		// чтение текущих
			PreparedStatement insertCurrentPs = null;		// запись текущих в parameter
			PreparedStatement insertCurrentItemPs = null;	// запись текущих в parameter_item
			PreparedStatement selectHistoryPs = null;		// чтение истории
			PreparedStatement insertHistoryPs = null;		// запись истории

			con = dataSource.getConnection();

			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone ( " + 
							 "pid int(11) NOT NULL, " + 
							 "cid int(11) NOT NULL, " + 
							 "value varchar(255) NOT NULL, " + 
							 "PRIMARY KEY (`pid`,`cid`) " + 
							 ")");
			st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_item ( " +
							 "`pid` int(11) NOT NULL, " + 
							 "`cid` int(11) NOT NULL, " + 
							 "`n` tinyint(4) NOT NULL, " + 
							 "`phone` varchar(11) DEFAULT NULL, " + 
							 "`format` varchar(2) DEFAULT NULL, " + 
							 "`comment` varchar(255) DEFAULT NULL, " + 
							 "PRIMARY KEY (`pid`,`cid`,`n`), " + 
							 "KEY `phone` (`phone`) " + 
							 ")");
			st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_log ( " + 
							 "`pid` int(11) NOT NULL, " +
							 "`cid` int(11) NOT NULL, " +
							 "`val` varchar(255) DEFAULT NULL, " +
							 "`data` text, " +
							 "`dt_change` datetime NOT NULL, " +
							 "`user_id` int(11) NOT NULL, " +
							 "KEY `cid_pid` (`cid`,`pid`) " +
							 ")"); 

			// This probe throws SQLException when the source table does not exist. That happens
			// before the DELETE statements below, so in that case the phone tables are left as
			// they were.
			st.executeQuery("SELECT * FROM contract_parameter_type_9 LIMIT 1");

			// Emptying the targets lets a rerun start over without primary key clashes on (pid,
			// cid) or (pid, cid, n) from earlier rows.
			st.executeUpdate("DELETE FROM contract_parameter_type_phone");
			st.executeUpdate("DELETE FROM contract_parameter_type_phone_item");
			st.executeUpdate("DELETE FROM contract_parameter_type_phone_log");

			selectCurrentPs 	= con.prepareStatement("SELECT * FROM contract_parameter_type_9");
			selectHistoryPs 	= con.prepareStatement("SELECT * FROM contract_parameter_type_9_log");
			insertCurrentPs 	= con.prepareStatement("INSERT INTO contract_parameter_type_phone SET pid=?, cid=?, value=?");
			insertCurrentItemPs	= con.prepareStatement("INSERT INTO contract_parameter_type_phone_item SET pid=?, cid=?, n=?, phone=?, format=?, comment=?");
			insertHistoryPs 	= con.prepareStatement("INSERT INTO contract_parameter_type_phone_log SET pid=?, cid=?, val=?, data=?, dt_change=?, user_id=?");

			rs = selectCurrentPs.executeQuery();
			while(rs.next())
			{
				int pid = rs.getInt("pid");
				int cid = rs.getInt("cid");

				// pid and cid are set once per source row; the item statement below reuses them
				// for all five slots.
				insertCurrentPs.setInt(1, pid);
				insertCurrentPs.setInt(2, cid);
				insertCurrentPs.setString(3, rs.getString("value"));
				insertCurrentPs.executeUpdate();

				insertCurrentItemPs.setInt(1, pid);
				insertCurrentItemPs.setInt(2, cid);

				// index runs 1..5 and maps to the columns phone1..phone5, phone_format1..5 and
				// phone_comm1..5.
				for(int index=1; index < 6; index++)
				{
					String phone = rs.getString("phone"+index);
					String format = rs.getString("phone_format"+index);
					String comment = rs.getString("phone_comm"+index);

					insertCurrentItemPs.setInt(3, index);
					insertCurrentItemPs.setString(4, phone);
					insertCurrentItemPs.setString(5, format);
					insertCurrentItemPs.setString(6, comment);

					// Slots whose phone is null or empty get no item row, so n can have gaps. For
					// example, a row with only phone1 and phone3 filled gives items with n=1 and
					// n=3.
					if(phone != null && !phone.isEmpty())
						insertCurrentItemPs.executeUpdate();
				}
			}
			rs.close();
			selectCurrentPs.close();

			rs = selectHistoryPs.executeQuery();
			while(rs.next())
			{
				// Each slot adds one line "phone.<n>=<phone> <format> <comment>". For example,
				// phone "123", null format and comment "x" give "phone.1=123  x", with two spaces
				// where the empty format sits.
				StringBuilder data = new StringBuilder();
				for(int index=1; index < 6; index++)
				{
					data.append("phone.");
					data.append(index);
					data.append("=");
					data.append(maskNull(rs.getString("phone"+index)));
					data.append(" ");
					data.append(maskNull(rs.getString("phone_format"+index)));
					data.append(" ");
					data.append(maskNull(rs.getString("phone_comm"+index)));
					data.append("\n");
				}

				insertHistoryPs.setInt(1, rs.getInt("pid"));
				insertHistoryPs.setInt(2, rs.getInt("cid"));
				insertHistoryPs.setString(3, rs.getString("val"));
				insertHistoryPs.setString(4, data.toString());
				insertHistoryPs.setTimestamp(5, rs.getTimestamp("dt_change"));
				insertHistoryPs.setInt(6, rs.getInt("user_id"));
				insertHistoryPs.executeUpdate();
			}
			rs.close();
			selectHistoryPs.close();

			// Renaming runs only after both copies succeed. Because contract_parameter_type_9 no
			// longer exists afterwards, a second run stops at the probe query.
			st.executeUpdate("ALTER TABLE contract_parameter_type_9 RENAME TO contract_parameter_type_9_old");
			st.executeUpdate("ALTER TABLE contract_parameter_type_9_log RENAME TO contract_parameter_type_9_log_old");

			st.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
	
	/**
	 * Turns null into an empty string and newlines into spaces, so each slot stays on its own line
	 * of the history text.
	 */
	private String maskNull(String value)
	{
		String result = "";
		if(value != null)
		{
			result = value.replace('\n', ' ');
		}
		return result;
	}
	
	/**
	 * Builds a commons-dbcp pool from the db.* settings. Returns null if loading the driver or
	 * building the pool throws; the exception is only printed.
	 */
	public static final DataSource getDataSource(DefaultServerSetup setup)
	{
		PoolingDataSource source = null;

		String dbDriver = setup.get("db.driver", null);
		String dbURL = setup.get("db.url", null);
		String dbUser = setup.get("db.user", null);
		String dbPswd = setup.get("db.pswd", null);

		int minIdle = setup.getInt("db.minIdle", MIN_IDLE_DEFAULT);
		int maxIdle = setup.getInt("db.maxIdle", MAX_IDLE_DEFAULT);
		int maxActive = setup.getInt("db.maxActive", MAX_ACTIVE_DEFAULT);

		Properties properties = new Properties();

		setDataSourceProperty(properties, PROPERTY_USER, dbUser);
		setDataSourceProperty(properties, PROPERTY_PASSWORD, dbPswd);

		boolean testOnBorrow = true;
		boolean testOnReturn = false;

		try
		{
			Class.forName(dbDriver).newInstance();

			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, properties);

			// The pool is created without a factory. The PoolableConnectionFactory made below
			// attaches to it, and until then the pool cannot create connections.
			GenericObjectPool connectionPool = new GenericObjectPool(null);
			connectionPool.setMinIdle(minIdle);
			connectionPool.setMaxIdle(maxIdle);
			connectionPool.setMaxActive(maxActive);
			// Each borrowed connection is validated with the "SELECT 1" query given to the factory
			// below. Connections come with autocommit on, so each insert commits on its own.
			connectionPool.setTestOnBorrow(testOnBorrow);
			connectionPool.setTestOnReturn(testOnReturn);

			// фабрика сама регистрируется в пуле
			new PoolableConnectionFactory(connectionFactory, connectionPool, null, "SELECT 1", false, true);

			source = new PoolingDataSource(connectionPool);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return source;
	}

	/**
	 * Null keys or values are skipped, because Properties rejects null values with a
	 * NullPointerException.
	 */
	private static final void setDataSourceProperty(Properties properties, String key, String value)
	{
		if (key != null && value != null)
			properties.setProperty(key, value);
	}
}

/*
 * Writes one error entry per call into a table chosen by the entry's own month, creating that
 * table first when it is reported missing, so each month's errors go to a separate table.
 */
package seltevo.billing.server.util;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ErrorJournal
{
	private Connection _con;

	public ErrorJournal(Connection con)
	{
		_con = con;
	}

	public void insert(GregorianCalendar dt, int mid, String msgTitle, String msgText)
	{
		try
		{
			// The yyyyMM suffix ties the table to the year and month of dt, not to the current
			// time.
			String tableName = "data_log_error_" + TimeUtils.format(dt, "yyyyMM");
			String query = null;
			if (!ServerUtils.tableExists(_con, tableName))
			{
				// IF NOT EXISTS keeps this harmless if the table appears between the existence
				// check and this statement.
				query = "CREATE TABLE IF NOT EXISTS " + tableName + "( "
						+ "id int(11) NOT NULL auto_increment, "
						+ "dt date NOT NULL default '0000-00-00', "
						+ "hh tinyint(4) NOT NULL default '0', "
						+ "mid int(11) NOT NULL default '0', "
						+ "msg_title varchar(100) NOT NULL default '', "
						+ "msg_data text NOT NULL default '', "
						+ "PRIMARY KEY (id), KEY mid_dt_hh (mid,dt,hh) )";
				try (Statement st = _con.createStatement())
				{
					st.executeUpdate(query);
				}
			}
			int pos = 1;
			// The leading null lets auto_increment assign id; the placeholders follow the column
			// order dt, hh, mid, msg_title, msg_data.
			query = "INSERT INTO " + tableName + " VALUES ( null, ?, ?, ?, ?, ? )";
			try (PreparedStatement psInsertError = _con.prepareStatement(query))
			{
				psInsertError.setDate(pos++, TimeUtils.convertCalendarToSqlDate(dt));
				// hh keeps only the hour of dt, 0 to 23.
				psInsertError.setInt(pos++, dt.get(GregorianCalendar.HOUR_OF_DAY));
				psInsertError.setInt(pos++, mid);
				psInsertError.setString(pos++, msgTitle);
				psInsertError.setString(pos++, msgText);
				psInsertError.executeUpdate();
			}
		}
		catch (Exception ex)
		{
			// Failures are only printed, so the caller gets no sign the entry was lost.
			ex.printStackTrace();
		}
	}
}

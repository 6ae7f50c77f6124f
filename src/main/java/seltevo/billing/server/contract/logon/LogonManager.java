package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

/**
 * Журнал входов договоров в веб: contract_logon_ok, contract_logon_error и счётчики
 * contract_logon_last.
 */
public class LogonManager
{
	private Connection con;

	public LogonManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Записывает удачный вход; passwordType: c - пароль договора, a - пароль администратора,
	 * p - одноразовый пароль.
	 */
	public void saveLogonOk(int contractId, String ip, String sessionId, String passwordType)
		throws SQLException
	{
		String query = "INSERT INTO contract_logon_ok (cid, dt, ip, session_id, pswd_type) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setString(3, ip);
			ps.setString(4, sessionId);
			ps.setString(5, passwordType);
			ps.executeUpdate();
		}
	}

	/**
	 * Записывает неудачный вход с логином, введённым в запросе (параметр user).
	 */
	public void saveLogonError(int contractId, String ip, HttpServletRequest request)
		throws SQLException
	{
		String login = request.getParameter("user");
		String query = "INSERT INTO contract_logon_error (cid, dt, ip, login) VALUES (?, ?, ?, ?)";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setString(3, ip);
			ps.setString(4, login != null ? login : "");
			ps.executeUpdate();
		}
	}

	/**
	 * @return последний вход договора или null, если входов не было
	 */
	public ContractLogonLast getContractLogonLast(int contractId)
		throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("SELECT dt FROM contract_logon_last WHERE cid=?"))
		{
			ps.setInt(1, contractId);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			return new ContractLogonLast(rs.getTimestamp("dt"));
		}
	}

	/**
	 * Отмечает попытку входа сейчас с адреса ip: отрицательная delta прибавляет -delta к счётчику
	 * удачных входов, положительная - delta к счётчику неудачных.
	 */
	public void updateContractLogonLast(int contractId, int delta, String ip)
		throws SQLException
	{
		int ok = delta < 0 ? -delta : 0;
		int error = delta > 0 ? delta : 0;
		String query = "INSERT INTO contract_logon_last (cid, dt, ip, ok, error) VALUES (?, ?, ?, ?, ?)"
			+ " ON DUPLICATE KEY UPDATE dt=VALUES(dt), ip=VALUES(ip), ok=ok+VALUES(ok), error=error+VALUES(error)";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setString(3, ip);
			ps.setInt(4, ok);
			ps.setInt(5, error);
			ps.executeUpdate();
		}
	}

	/**
	 * Оставляет в журнале удачных входов договора не больше records новых записей, и ни одной
	 * старше periodDays дней.
	 */
	public void clearLogonOkLog(int contractId, int records, int periodDays)
		throws SQLException
	{
		clearLog("contract_logon_ok", contractId, records, periodDays);
	}

	/**
	 * То же для журнала неудачных входов.
	 */
	public void clearLogonErrorLog(int contractId, int records, int periodDays)
		throws SQLException
	{
		clearLog("contract_logon_error", contractId, records, periodDays);
	}

	private void clearLog(String table, int contractId, int records, int periodDays)
		throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE cid=? AND dt<?"))
		{
			ps.setInt(1, contractId);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - periodDays * 86400000L));
			ps.executeUpdate();
		}

		int count = 0;
		try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE cid=?"))
		{
			ps.setInt(1, contractId);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				count = rs.getInt(1);
			}
		}

		int extra = count - records;
		if (extra > 0)
		{
			// самые старые записи сверх records
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE cid=? ORDER BY dt LIMIT ?"))
			{
				ps.setInt(1, contractId);
				ps.setInt(2, extra);
				ps.executeUpdate();
			}
		}
	}
}

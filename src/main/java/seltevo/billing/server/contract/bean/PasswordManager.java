package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Одноразовые пароли договоров (таблица contract_password_once).
 */
public class PasswordManager
{
	private Connection con;

	public PasswordManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * @return название (логин) договора, которому выдан одноразовый пароль, или null
	 */
	public String findContractTitle(String passwordOnce)
		throws SQLException
	{
		String query = "SELECT c.title FROM contract_password_once AS p JOIN contract AS c ON c.id=p.cid WHERE p.pswd=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setString(1, passwordOnce);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Удаляет одноразовый пароль, после чего им больше не войти.
	 */
	public void deleteContractTitle(String passwordOnce)
		throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_password_once WHERE pswd=?"))
		{
			ps.setString(1, passwordOnce);
			ps.executeUpdate();
		}
	}
}

/*
 * Loads Contract beans from the contract table over a connection the caller owns: each public
 * lookup passes select a WHERE fragment and one int, and select maps every row's columns onto a
 * new bean.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Чтение договоров из таблицы contract. Ошибка базы пишется в лог, результат тогда null
 * (пустой список).
 */
public class ContractManager
{
	private static final Logger log = Logger.getLogger(ContractManager.class);

	private Connection con;

	public ContractManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * @return договор или null, если его нет
	 */
	public Contract getContractById(int id)
	{
		List<Contract> list = select("id=?", id);
		// Only the first row is taken; an empty list, whether no row matched or an error was
		// logged, gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return суб-договоры супердоговора, по названию
	 */
	public List<Contract> getSubContracts(int superId)
	{
		return select("super_id=? ORDER BY title", superId);
	}

	private List<Contract> select(String filter, int param)
	{
		List<Contract> result = new ArrayList<Contract>();
		// The filter is concatenated into the SQL, so it must be a fixed fragment with exactly one
		// ? placeholder for param.
		try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract WHERE " + filter))
		{
			ps.setInt(1, param);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				Contract contract = new Contract();
				contract.setId(rs.getInt("id"));
				contract.setTitle(rs.getString("title"));
				contract.setStatus(rs.getInt("status"));
				contract.setDateFrom(rs.getDate("date1"));
				contract.setDateTo(rs.getDate("date2"));
				contract.setSuperId(rs.getInt("super_id"));
				contract.setSuper(rs.getInt("is_super") != 0);
				result.add(contract);
			}
		}
		catch (SQLException e)
		{
			log.error(e.getMessage(), e);
		}
		// After an SQLException the rows read so far stay in the list, so the result may be
		// partial.
		return result;
	}
}

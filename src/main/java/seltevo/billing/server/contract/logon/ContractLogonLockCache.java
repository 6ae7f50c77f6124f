package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Кэш блокировок логинов по журналу неудачных входов contract_logon_error: web.logon.lock.count (5)
 * и больше неудачных входов договора за последние web.logon.lock.time секунд (300) блокируют логин,
 * пока самый старый из них не выйдет из этого окна. Удачные входы не считаются.
 */
public class ContractLogonLockCache
{
	private static final Logger log = Logger.getLogger(ContractLogonLockCache.class);

	/**
	 * Логин - время, до которого он заблокирован.
	 */
	private final Map<String, Date> lockMap = new ConcurrentHashMap<String, Date>();

	/**
	 * Перечитывает неудачные входы договора contractId и блокирует или разблокирует логин login.
	 */
	public void updateLogonLock(int contractId, String login)
	{
		Setup setup = Setup.getSetup();
		long window = setup.getInt("web.logon.lock.time", 300) * 1000L;
		Date lockTime = null;
		Connection con = setup.getDBConnectionFromPool();
		try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*), MIN(dt) FROM contract_logon_error WHERE cid=? AND dt>?"))
		{
			ps.setInt(1, contractId);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - window));
			ResultSet rs = ps.executeQuery();
			if (rs.next() && rs.getInt(1) >= setup.getInt("web.logon.lock.count", 5))
			{
				lockTime = new Date(rs.getTimestamp(2).getTime() + window);
			}
		}
		catch (SQLException e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}

		if (lockTime != null)
		{
			lockMap.put(login, lockTime);
		}
		else
		{
			lockMap.remove(login);
		}
	}

	/**
	 * @return время, до которого логин заблокирован, или null
	 */
	public Date checkLogonLock(String login)
	{
		Date lockTime = lockMap.get(login);
		return lockTime != null && lockTime.getTime() > System.currentTimeMillis() ? lockTime : null;
	}
}

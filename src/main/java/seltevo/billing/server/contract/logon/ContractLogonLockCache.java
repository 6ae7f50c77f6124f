package seltevo.billing.server.contract.logon;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Блокировка логина при частых попытках входа: больше web.logon.lock.count попыток (5) за окно
 * в web.logon.lock.time секунд (300), считая от первой попытки окна, блокируют логин до конца окна.
 */
public class ContractLogonLockCache
{
	/**
	 * Окно попыток одного логина.
	 */
	private static class Attempts
	{
		private final long start;
		private int count;

		private Attempts(long start)
		{
			this.start = start;
		}
	}

	private final Map<String, Attempts> attemptsMap = new HashMap<String, Attempts>();

	/**
	 * Учитывает попытку входа под логином login (договор contractId).
	 */
	public synchronized void updateLogonLock(int contractId, String login)
	{
		long now = System.currentTimeMillis();
		long window = getLockTime();
		// окна, которые уже кончились, больше не нужны
		attemptsMap.values().removeIf(a -> a.start + window <= now);
		attemptsMap.computeIfAbsent(login, k -> new Attempts(now)).count++;
	}

	/**
	 * @return время, до которого логин заблокирован, или null
	 */
	public synchronized Date checkLogonLock(String login)
	{
		Attempts attempts = attemptsMap.get(login);
		if (attempts == null)
		{
			return null;
		}
		long end = attempts.start + getLockTime();
		if (end <= System.currentTimeMillis() || attempts.count <= getLockCount())
		{
			return null;
		}
		return new Date(end);
	}

	private static long getLockTime()
	{
		Setup setup = Setup.getSetup();
		return (setup != null ? setup.getInt("web.logon.lock.time", 300) : 300) * 1000L;
	}

	private static int getLockCount()
	{
		Setup setup = Setup.getSetup();
		return setup != null ? setup.getInt("web.logon.lock.count", 5) : 5;
	}
}

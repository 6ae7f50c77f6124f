package seltevo.billing.server.admin.errorlog;

import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.util.ErrorJournal;

/**
 * Отправка аварийных сообщений: в лог и в журнал ошибок, не чаще заданного интервала для ключа.
 */
public class AlarmSender
{
	private static final Logger log = Logger.getLogger(AlarmSender.class);

	/** key - the time of the last alarm sent, ms */
	private static final ConcurrentHashMap<String, Long> lastSendTimes = new ConcurrentHashMap<String, Long>();

	/**
	 * @return true when no alarm of this key went out within minInterval ms before time.
	 */
	public static boolean needAlarmSend(String key, long time, long minInterval)
	{
		Long last = lastSendTimes.get(key);
		return last == null || time - last >= minInterval;
	}

	/**
	 * Records the time for the key, logs the alarm and writes it to the error journal over a direct
	 * connection (not the pool, which may be the one failing). Without a database no row is written.
	 */
	public static void sendAlarm(AlarmErrorMessage alarm, long time)
	{
		lastSendTimes.put(alarm.getKey(), time);
		String text = alarm.getText();
		log.error("Alarm [" + alarm.getKey() + "] " + alarm.getTitle() + "\n" + text);

		Setup setup = Setup.getSetup();
		Connection con = setup == null ? null : setup.getDBConnection();
		if (con != null)
		{
			try
			{
				GregorianCalendar dt = new GregorianCalendar();
				dt.setTimeInMillis(time);
				new ErrorJournal(con).insert(dt, 0, alarm.getTitle(), text);
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}
		}
	}
}

package ru.seltevo.bgbilling.server.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Выбор Trash базы для помесячной таблицы (имя оканчивается на _yyyyMM) по периодам
 * db.trash.&lt;id&gt;.period=yyyyMM-yyyyMM (любой из концов может быть пуст).
 */
public class TrashDatabaseSelector
{
	private static final Pattern MONTH_TABLE = Pattern.compile("_(\\d{6})$");

	private final Map<String, Map<String, String>> trashBases;

	public TrashDatabaseSelector(DefaultServerSetup setup)
	{
		trashBases = setup.parseObjectsNoOrder("db.trash.");
	}

	/**
	 * @return id of the trash base whose period holds the table's month, or null.
	 */
	public String getDatabaseName(String tableName)
	{
		Matcher m = MONTH_TABLE.matcher(tableName);
		if (!m.find())
			return null;
		String month = m.group(1);
		for (Map.Entry<String, Map<String, String>> e : trashBases.entrySet())
		{
			String period = e.getValue().get("period");
			if (period == null || !period.contains("-"))
				continue;
			String from = period.substring(0, period.indexOf('-')).trim();
			String to = period.substring(period.indexOf('-') + 1).trim();
			if ((from.isEmpty() || month.compareTo(from) >= 0) && (to.isEmpty() || month.compareTo(to) <= 0))
				return e.getKey();
		}
		return null;
	}
}

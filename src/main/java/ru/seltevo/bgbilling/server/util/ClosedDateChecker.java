package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

/**
 * Класс для проверки даты на "попадание" в заданный закрытый период, а также для установки и получения границы закрытого периода.
 */
public class ClosedDateChecker
{
	/**
	 * Created eagerly. The class holds no state, so one shared instance serves all callers.
	 */
	private static ClosedDateChecker instance = new ClosedDateChecker();

	public static ClosedDateChecker getInstance()
	{
		return instance;
	}
	
	public Calendar getClosePeriodDate(int typeId)
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		// The boundary is stored as a setup value keyed "closed_date_" + typeId.
		// setClosePeriodDate writes the same key, so the two must stay in step.
		Calendar dt = TimeUtils.convertStringToCalendar(ServerUtils.getSetupValue(con, "closed_date_" + typeId));
		ServerUtils.closeConnection(con);
		return dt;
	}

	/**
	 * Chooses which stored boundary applies. For example, a type of 2 reads closed_date_2. The
	 * value defaults to 1 and comes from the module config when mid > 0, otherwise from the global
	 * config.
	 */
	private int getClosePeriodType(String key, int mid)
	{
		Setup setup = Setup.getSetup();
		if (mid > 0)
			return setup.getModuleSetup(mid).getInt("closed.date.type." + key, 1);
		return setup.getInt("closed.date.type." + key, 1);
	}

	public void setClosePeriodDate(int typeId, Date dt)
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		ServerUtils.setSetupValue(con, "closed_date_" + typeId, TimeUtils.formatDate(dt));
		ServerUtils.closeConnection(con);
	}

	/**
	 * Возвращает границу закрытого периода, если для данного типа записи, модуля и пользователя
	 * проверка закрытого периода включена. Иначе возвращает null.
	 * @param key	тип проверяемой записи
	 * @param mid	код модуля
	 * @param userId	идентификатор пользователя
	 * @return граница закрытого периода или null
	 */
	public static Calendar getClosePeriodDateIfChecking(String key, int mid, int userId)
	{
		return getInstance().getClosePeriodDateIfCheckingNoStatic(key, mid, userId);
	}

	private Calendar getClosePeriodDateIfCheckingNoStatic(String key, int mid, int userId)
	{
		if (!isDateCheckingEnabled(key, mid, userId))
			return null;
		return getClosePeriodDate(getClosePeriodType(key, mid));
	}

	/**
	 * Checks run in this order. Checking is off everywhere while closed.date.enabled is 0. A user
	 * in any group listed in closed.date.groups.id is exempt. A null key means checking is on. The
	 * per-key disable flag is read from the module config only when mid > 0, and from the global
	 * config only when mid == -1. Any other mid skips the per-key flag.
	 */
	private boolean isDateCheckingEnabled(String key, int mid, Integer userId)
	{
		if (Setup.getSetup().getInt("closed.date.enabled", 0) == 0)
			return false;
	    Connection con = Setup.getSetup().getDBConnectionFromPool();
	    final List<Integer> userGroups = new UserGroupManager(con).getUserGroups(userId);
	    ServerUtils.closeConnection(con);
	    final List<Integer> exemptGroups = Setup.getSetup().getIntegerList("closed.date.groups.id", null);
	    // If either list is null, the group exemption is skipped rather than failing.
	    if (userGroups != null && exemptGroups != null)
			for (Integer i: exemptGroups)
				if (userGroups.contains(i))
					return false;
		if (key == null)
			return true;

		// сначала проверяем для конкретного модуля, потом в общем конфиге и только тогда возвращаем true
		if (mid > 0 && Setup.getSetup().getModuleSetup(mid).getInt("closed.date.disabled." + key, 0) != 0)
			return false;
		if (mid == -1 && Setup.getSetup().getInt("closed.date.disabled." + key, 0) != 0)
			return false;

		return true;
	}

	/**
	 * Выбрасывает исключение, если дата date раньше closedDate.
	 * @param closedDate
	 * @param date проверка производится, если date не равна null
	 * @throws BGMessageException
	 */
	public static void checkDatesForDelete(Calendar closedDate, Date date) throws BGMessageException
	{
		checkDatesForDelete(closedDate, TimeUtils.convertDateToCalendar(date));
	}
	
	/**
	 * Выбрасывает исключение, если дата dateFrom раньше closedDate.
	 * @param closedDate
	 * @param dateFrom проверка производится, если dateFrom не равна null
	 * @throws BGMessageException
	 */
	public static void checkDatesForDelete(Calendar closedDate, Calendar dateFrom) throws BGMessageException
	{
		// A null date never throws. Only a date that TimeUtils.dateBefore places before the
		// boundary blocks deletion.
		boolean leftBeforeClosed = dateFrom != null && TimeUtils.dateBefore(dateFrom, closedDate);

		if (leftBeforeClosed)
		{
			throw new BGMessageException("Дата пересекает закрытый период - удаление невозможно!");
		}
	}

	/**
	 * Выбрасывает BGMessageException, если изменение периода с левой и правой границами затрагивает закрытый период.
	 * @param closedDate
	 * @param dateFrom
	 * @param dateTo
	 * @param newDateFrom
	 * @param newDateTo
	 * @throws BGMessageException
	 */
	public static void checkDatesForUpdate(Calendar closedDate, Date dateFrom, Date dateTo, Date newDateFrom, Date newDateTo) throws BGMessageException
	{
		checkDatesForUpdate(closedDate, TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo),
				TimeUtils.convertDateToCalendar(newDateFrom), TimeUtils.convertDateToCalendar(newDateTo));
	}

	/**
	 * Выбрасывает BGMessageException, если date или newDate лежит в закрытом периоде.
	 * @param closedDate
	 * @param date
	 * @param newDate
	 * @throws BGMessageException
	 */
	public static void checkDatesForUpdate(Calendar closedDate, Date date, Date newDate) throws BGMessageException
	{
		checkDatesForUpdate(closedDate, TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(newDate));
	}

	/**
	 * Выбрасывает BGMessageException, если изменение периода с левой и правой границами затрагивает закрытый период.
	 * @param closedDate
	 * @param dateFrom
	 * @param dateTo
	 * @param newDateFrom
	 * @param newDateTo
	 * @throws BGMessageException
	 */
	public static void checkDatesForUpdate(Calendar closedDate, Calendar dateFrom, Calendar dateTo, Calendar newDateFrom, Calendar newDateTo) throws BGMessageException
	{
		// The order of these checks decides which message key reaches the caller. A period whose
		// old end is before the boundary is rejected even if nothing in it changes. A null end
		// never triggers this check.
		boolean rightBeforeClosed = dateTo != null && TimeUtils.dateBefore(dateTo, closedDate);

		if (rightBeforeClosed)
		{
			throw new BGMessageException("Период полностью лежит в закрытом периоде - изменение невозможно!", "closedPeriodError.period");
		}

		// Moving a left bound that is still open is allowed here. Moving it into the closed period
		// is caught by the last check.
		boolean leftBeforeClosed = dateFrom != null && TimeUtils.dateBefore(dateFrom, closedDate);
		boolean leftChanged = !TimeUtils.dateEqual(dateFrom, newDateFrom);
		if (leftBeforeClosed && leftChanged)
		{
			throw new BGMessageException("Левая граница периода лежит в закрытом периоде - ее изменение невозможно!", "closedPeriodError.from");
		}

		boolean rightChanged = !TimeUtils.dateEqual(dateTo, newDateTo);
		// With the boundary on the 1st, changing the end to the 15th of the previous month is
		// rejected. Changing it to the 20th of the current month passes.
		boolean newRightBeforeClosed = newDateTo != null && TimeUtils.dateBefore(newDateTo, closedDate);
		if (rightChanged && newRightBeforeClosed)
		{
			throw new BGMessageException("Новое значение правой границы периода попадает в закрытый период - изменение невозможно!", "closedPeriodError.newTo");
		}

		boolean newLeftBeforeClosed = newDateFrom != null && TimeUtils.dateBefore(newDateFrom, closedDate);
		if (leftChanged && newLeftBeforeClosed)
		{
			throw new BGMessageException("Новое значение левой границы периода попадает в закрытый период - изменение невозможно!", "closedPeriodError.newFrom");
		}
	}

	/**
	 * Выбрасывает BGMessageException, если date или newDate лежит в закрытом периоде.
	 * @param closedDate
	 * @param date
	 * @param newDate
	 * @throws BGMessageException
	 */
	public static void checkDatesForUpdate(Calendar closedDate, Calendar date, Calendar newDate) throws BGMessageException
	{
		if (date != null && TimeUtils.dateBefore(date, closedDate))
		{
			throw new BGMessageException("Дата лежит в закрытом периоде - изменение невозможно!");
		}
		
		if (newDate != null && TimeUtils.dateBefore(newDate, closedDate))
		{
			throw new BGMessageException("Новая дата лежит в закрытом периоде - изменение невозможно!");
		}
	}

}

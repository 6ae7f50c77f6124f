package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Старый помощник для дат: SQL-формат, разница в месяцах, названия дней и месяцев, маски расписания.
 */
public class TimeUtils
	extends ru.seltevo.common.TimeUtils
{
	/** Дни недели, с понедельника. */
	public static final String[] weekDayName = { "пн", "вт", "ср", "чт", "пт", "сб", "вс" };

	/** Месяцы, с января. */
	public static final String[] monthNames = { "январь", "февраль", "март", "апрель", "май", "июнь",
			"июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь" };

	/**
	 * Whole calendar months from from to to, e.g. 15.01 to 02.03 gives 2; negative when to is earlier.
	 */
	public static int monthsDelta(Calendar from, Calendar to)
	{
		return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
	}

	public static String formatSQLDate(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String formatSQLDate(Calendar date)
	{
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * The calendar's time in a SimpleDateFormat pattern.
	 */
	public static String format(Calendar date, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(date.getTimeZone());
		return format.format(date.getTime());
	}

	public static java.sql.Date convertCalendarToSqlDate(Calendar date)
	{
		return new java.sql.Date(date.getTimeInMillis());
	}

	public static Date convertTimestampToDate(Timestamp time)
	{
		return new Date(time.getTime());
	}

	/**
	 * true when date's day is before other's day; a null date (an open end) never is.
	 */
	public static boolean dateBefore(Date date, Date other)
	{
		return dateBefore(convertDateToCalendar(date), convertDateToCalendar(other));
	}

	/**
	 * Whether time matches the masks; a mask of 0 means any value. Bits: hour of day, minute, day of
	 * month - 1, month from 0, day of week Monday 0 ... Sunday 6.
	 */
	public static boolean checkMasks(Calendar time, int hour, int dayOfWeek, int month, int day, long min)
	{
		int weekDay = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		return bitSet(hour, time.get(Calendar.HOUR_OF_DAY))
				&& bitSet(min, time.get(Calendar.MINUTE))
				&& bitSet(day, time.get(Calendar.DAY_OF_MONTH) - 1)
				&& bitSet(month, time.get(Calendar.MONTH))
				&& bitSet(dayOfWeek, weekDay);
	}

	private static boolean bitSet(long mask, int bit)
	{
		return mask == 0 || (mask >>> bit & 1L) != 0;
	}
}

/*
 * Collects, in ascending order and without duplicates, the first day of every month that the added
 * periods touch.
 */
package seltevo.billing.server.util;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SortedSet;
import java.util.TreeSet;

public class MonthForRecalc
{
	private SortedSet<Calendar> months = new TreeSet<Calendar>();

	public void addPeriod(Date date1, Date date2)
	{
		addPeriod(TimeUtils.convertDateToCalendar(date1),
				TimeUtils.convertDateToCalendar(date2));
	}

	public void addPeriod(Calendar date1, Calendar date2)
	{
		Calendar dateFrom = date1;
		// A null end means the period runs to the current moment.
		if (date2 == null)
			date2 = new GregorianCalendar();

		while (TimeUtils.monthsDelta(dateFrom, date2) >=0)
		{
			// Normalising to day 1 makes overlapping periods yield equal calendars, which the
			// TreeSet keeps once.
			months.add(new GregorianCalendar(dateFrom.get(Calendar.YEAR), dateFrom.get(Calendar.MONTH), 1));
			// dateFrom is date1 itself, so a Calendar passed by the caller is moved forward.
			dateFrom.add(Calendar.MONTH, 1);
		}
	}

	public SortedSet<Calendar> getMonths()
	{
		return months;
	}
}

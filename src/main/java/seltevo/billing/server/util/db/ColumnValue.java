/*
 * Turns a column value into the text of a SQL literal: raw expressions pass through unchanged,
 * strings are quoted and escaped, integers are written bare, and dates and calendars are formatted
 * by TimeUtils and quoted.
 */
package seltevo.billing.server.util.db;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Значение колонки
 */
public class ColumnValue
{
	private boolean isValue = false;
	private Object value;

	public ColumnValue(boolean isValue, Object value)
	{
		this.isValue = isValue;
		this.value = value;
	}

	public String getInsertString()
	{
		String result = null;
		// In raw mode the value is cast to String and used as is; types not handled below give
		// null.
		if (!isValue)
		{
			result = (String) value;
		}
		else if (value instanceof String)
		{
			result = "'" + escapeString((String) value) + "'";
		}
		else if (value instanceof Integer)
		{
			result = String.valueOf(value);
		}
		else if (value instanceof Date)
		{
			result = "'" + TimeUtils.formatSQLDate((Date) value) + "'";
		}
		else if (value instanceof Calendar)
		{
			result = "'" + TimeUtils.formatSQLDate((Calendar) value) + "'";
		}
		return result;
	}

	private static String escapeString(String str)
	{
		// Backslashes are doubled before quotes so that the backslashes added here are not doubled
		// again; for example, a'b becomes a''b.
		return str.replace("\\", "\\\\").replace("'", "''");
	}
}

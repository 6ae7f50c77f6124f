package ru.seltevo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.common.model.Period;

/**
 * Помощники для дат: преобразования, формат dd.MM.yyyy, сравнение по дням.
 */
public class TimeUtils {
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

    public static LocalDateTime convertDateToLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static Date convertLocalDateTimeToDate(LocalDateTime time) {
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDateTime convertSecEpochToLocalDateTime(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault());
    }

    /**
     * null stays null.
     */
    public static Calendar convertDateToCalendar(Date date) {
        if (date == null) {
            return null;
        }
        Calendar result = new GregorianCalendar();
        result.setTime(date);
        return result;
    }

    /**
     * dd.MM.yyyy; "" for null. convertStringToCalendar reads it back.
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Reads dd.MM.yyyy; null for blank or bad text.
     */
    public static Calendar convertStringToCalendar(String value) {
        if (Utils.isBlankString(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            return convertDateToCalendar(format.parse(value.trim()));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "dd.MM.yyyy - dd.MM.yyyy", an unset bound left empty.
     */
    public static String formatPeriod(Period period) {
        return formatDate(period.getDateFrom()) + " - " + formatDate(period.getDateTo());
    }

    /**
     * "dd.MM.yyyy HH:mm:ss - dd.MM.yyyy HH:mm:ss", an unset bound left empty.
     */
    public static String formatPeriodWithTime(Date from, Date to) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
        return (from == null ? "" : format.format(from)) + " - " + (to == null ? "" : format.format(to));
    }

    /**
     * true when date's day is before the day of other; false when either is null.
     */
    public static boolean dateBefore(Calendar date, Calendar other) {
        return date != null && other != null && dayNumber(date) < dayNumber(other);
    }

    /**
     * Same day (time ignored); two nulls are equal.
     */
    public static boolean dateEqual(Calendar date, Calendar other) {
        if (date == null || other == null) {
            return date == other;
        }
        return dayNumber(date) == dayNumber(other);
    }

    private static int dayNumber(Calendar date) {
        return date.get(Calendar.YEAR) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DAY_OF_MONTH);
    }
}

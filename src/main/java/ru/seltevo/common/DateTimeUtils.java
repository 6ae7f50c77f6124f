package ru.seltevo.common;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateTimeUtils {
    public static final String DATE_FORMAT_PATTERN_DDMMYYYY = "dd.MM.yyyy";

    /**
     * Разбор строки в LocalDate по образцу. При ошибке вернет null.
     * @param value
     * @param dateFormat
     * @return LocalDate или null
     */
    public static LocalDate parseLocalDate(String value, String dateFormat) {
        // The pattern is compiled before the null check, so an invalid pattern throws even for a
        // null value; only parse errors are swallowed into null.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        LocalDate date = null;
        if (value != null) {
            try {
                date = LocalDate.parse(value, formatter);
            } catch (Exception e) {}
        }
        return date;
    }

    /**
     * Преобразование в строку LocalDate по образцу. При null вернет пустую строку.
     * @param localDate
     * @param dateFormat
     * @return дата или пустая строка
     */
    final public static String format(LocalDate localDate, String dateFormat) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        return localDate == null ? "" : localDate.format(formatter);
    }

    /**
     * The day is taken in the JVM default time zone, so the same instant can give different dates
     * on servers in different zones.
     */
    final public static LocalDate toLocalDate(Date date) {
        if (date == null) {
            return null;
        }
        Instant instant = date.toInstant();
        ZonedDateTime zdt = instant.atZone(ZoneId.systemDefault());
        return zdt.toLocalDate();
    }
}

/*
 * Represents a date range whose start and end are both inclusive, storing each bound twice, as a
 * java.util.Date and as a LocalDate. Each setter writes one form and derives the other through the
 * system default time zone, so the pair stays in step whichever form a constructor or XML binding
 * uses. compareTo orders periods by start date, then by end date, with unset bounds sorting first.
 */
package ru.seltevo.common.model;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Отрезок времени
 * <UL>
 * <LI> Начало периода {@link #dateFrom} -- включается в период
 * <LI> Окончание периода {@link #dateTo} -- включается в период
 * </UL>
 * <b>Важно!</b>
 * Внимание! При указании границ периода используйте только дату, не указывайте время.
 * Для интервала точного времени используйте класс {@link PeriodWithTime}
 *
 * Для корректной работы сравнения периодов используется метод {@link #compareTo(Period)}
 */
public class Period implements Comparable<Period>{

    private Date dateFrom;
    /**
     * Kept in step with dateFrom by both setters; a LocalDate set here becomes a Date at midnight
     * local time.
     */
    private LocalDate localDateFrom;
    private Date dateTo;
    private LocalDate localDateTo;

    public Period() {
    }

    public Period(Date fromDate, Date toDate) {
        setDateFrom(fromDate);
        setDateTo(toDate);
    }

    public Period(LocalDate localDateFrom, LocalDate localDateTo) {
        setLocalDateFrom(localDateFrom);
        setLocalDateTo(localDateTo);
    }

    public Period(long startEpoch, long stopEpoch) {
        // Only the date part of each converted timestamp is kept, so the time of day carried by
        // the epoch seconds is dropped.
        setLocalDateFrom(TimeUtils.convertSecEpochToLocalDateTime(startEpoch).toLocalDate());
        setLocalDateTo(TimeUtils.convertSecEpochToLocalDateTime(stopEpoch).toLocalDate());
    }

    /**
     * Создание периода.
     * @param year - Год
     * @param month - Месяц (с 0)
     * @param dayFrom - число начала
     * @param dayTo - число окончания
     * @throws DateTimeException - некорректные данные
     */
    public Period(int year, int month, int dayFrom, int dayTo) {
        // The month argument is zero-based, as in Calendar, so 1 selects February. Out-of-range
        // day numbers are clamped into the month: dayFrom 0 becomes 1, and dayTo 31 becomes 28 or
        // 29 there. An invalid year or month still makes LocalDate.of throw.
        final LocalDate localDate = LocalDate.of(year, month+1, 1);
        final int maxday = localDate.lengthOfMonth();
        setLocalDateFrom(localDate.withDayOfMonth(dayFrom<1?1:dayFrom>maxday?maxday:dayFrom));
        setLocalDateTo(localDate.withDayOfMonth(dayTo<1?1:dayTo>maxday?maxday:dayTo));
    }

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date date) {
        this.dateFrom = date;
        // A Date that carries a time of day keeps that time in dateFrom, while localDateFrom holds
        // only its calendar date in the default zone.
        this.localDateFrom = date == null ? null : LocalDate.from(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()));
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(type=LocalDate.class, value=XmlAdapters.LocalDateAdapter.class)
    public LocalDate getLocalDateFrom() {
        return localDateFrom;
    }

    public void setLocalDateFrom(LocalDate localDate) {
        this.localDateFrom = localDate;
        this.dateFrom = localDate == null ? null : Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Returns a month from 1 to 12, unlike the zero-based month the four-int constructor takes, or
     * -1 when no start is set.
     */
    public int getMonthFrom(){
        int month = -1;
        if (localDateFrom != null){
            month = localDateFrom.getMonthValue();
        }
        return month;
    }

    public int getYearFrom(){
        int year = -1;
        if (localDateFrom != null){
            year = localDateFrom.getYear();
        }
        return year;
    }

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date date) {
        this.dateTo = date;
        this.localDateTo = date == null ? null : LocalDate.from(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()));
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(type=LocalDate.class, value=XmlAdapters.LocalDateAdapter.class)
    public LocalDate getLocalDateTo() {
        return localDateTo;
    }

    public void setLocalDateTo(LocalDate localDate) {
        this.localDateTo = localDate;
        this.dateTo = localDate == null ? null : Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    public Calendar getDateFromCalendar() { return TimeUtils.convertDateToCalendar(dateFrom); }
    public Calendar getDateToCalendar() { return TimeUtils.convertDateToCalendar(dateTo); }

    @Override
    public String toString() {
        return TimeUtils.formatPeriod(this);
    }

    /**
     * Сравнение двух периодов.
     */
    @Override
    public int compareTo(Period period){
        int result = 0;

        // A null argument is treated like a period with both bounds unset.
        Date periodDateFrom = period != null && period.getDateFrom() != null ? period.getDateFrom() : null;
        Date periodDateTo = period != null && period.getDateTo() != null ? period.getDateTo() : null;

        // Unset bounds sort before set ones. When both starts are unset or equal, the ends decide,
        // and an unset end comes first; two periods with all four bounds null compare as 0.
        if (this.dateFrom == null){
            if (periodDateFrom == null){
                if (this.dateTo == null){
                    result = periodDateTo == null ? 0 : -1;
                } else {
                    result = periodDateTo == null ? 1 : this.dateTo.compareTo(periodDateTo);
                }
            } else {
                result = -1;
            }
        } else {
            if (periodDateFrom == null){
                result = 1;
            } else {
                if (this.dateFrom.equals(periodDateFrom)){
                    if (this.dateTo == null){
                        result = periodDateTo == null ? 0 : -1;
                    } else {
                        result = periodDateTo == null ? 1 : this.dateTo.compareTo(periodDateTo);
                    }
                } else {
                    // Starts are compared as Date instants, including any time of day kept from
                    // setDateFrom.
                    result = this.dateFrom.compareTo(periodDateFrom);
                }
            }
        }
        return result;
    }
}

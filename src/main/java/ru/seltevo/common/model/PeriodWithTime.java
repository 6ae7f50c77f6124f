/*
 * Holds a time range with exact times as two LocalDateTime values, either of which may be null.
 * The Date forms are not stored but converted through TimeUtils on each call to getDateFrom or
 * getDateTo, and toString formats those converted Dates. XML binding goes through the
 * LocalDateTime getters and their adapter.
 */
package ru.seltevo.common.model;

import java.time.LocalDateTime;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.xml.XmlAdapters;

@XmlRootElement
public class PeriodWithTime {

    private LocalDateTime from;
    private LocalDateTime to;

    public PeriodWithTime() {
        // Leaves both bounds null; the casts select the LocalDateTime constructor rather than the
        // Date one.
        this((LocalDateTime)null, (LocalDateTime)null);
    }

    public PeriodWithTime(final Date from, final Date to) {
        this.from = TimeUtils.convertDateToLocalDateTime(from);
        this.to = TimeUtils.convertDateToLocalDateTime(to);
    }

    public PeriodWithTime(final LocalDateTime from, final LocalDateTime to) {
        this.from = from;
        this.to = to;
    }

    public Date getDateFrom() {
        return TimeUtils.convertLocalDateTimeToDate(from);
    }

    @XmlAttribute
    @XmlJavaTypeAdapter( type=LocalDateTime.class, value=XmlAdapters.LocalDateTimeAdapter.class)
    public LocalDateTime getLocalDateTimeFrom() {
        return from;
    }

    public void setLocalDateTimeFrom(LocalDateTime from) {
        this.from = from;
    }

    public Date getDateTo() {
        return TimeUtils.convertLocalDateTimeToDate(to);
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(type=LocalDateTime.class, value= XmlAdapters.LocalDateTimeAdapter.class)
    public LocalDateTime getLocalDateTimeTo() {
        return to;
    }

    public void setLocalDateTimeTo(LocalDateTime to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return TimeUtils.formatPeriodWithTime(getDateFrom(), getDateTo());
    }
}

/*
 * Describes a recurring schedule as bit masks for month, day of month, day of week, hour and
 * minute. It converts the masks to and from a comma-separated text form. It also renders them as a
 * Russian phrase by joining one section per field, where a zero month, day or weekday mask adds no
 * section. Checking a Calendar instant against the masks is delegated to TimeUtils.
 */
package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;

import ru.seltevo.common.Utils;

public class ScheduleTime {

    /**
     * In each mask, bit i stands for the i-th value: months and weekdays index the TimeUtils name
     * arrays from bit 0, and bit 0 of day is day 1. Minutes use a long, which leaves room for more
     * bits than an int holds.
     */
    private int month;
    private int day;
    private int hour;
    private int dayOfWeek;
    private long min;
    /**
     * These three strings are overwritten by their getters on every call and are not read anywhere
     * else in this class.
     */
    private String humanReadable;
    private String humanReadableWithoutTime;
    private String dayOfWeekAsString;

    public ScheduleTime() {
        this.month = 0;
        this.day = 0;
        this.hour = 0;
        this.dayOfWeek = 0;
        this.min = 0;
        this.humanReadable = "";
        this.humanReadableWithoutTime = "";
        this.dayOfWeekAsString = "";
    }

    public ScheduleTime(ScheduleTime st) {
        // Copies only the five masks; the text fields are rebuilt by their getters.
        this(st.getMonth(), st.getDay(), st.getHour(), st.getDayOfWeek(), st.getMin());
    }

    public ScheduleTime(final int month, final int day, final int hour, final int dayOfWeek, final long min) {
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.dayOfWeek = dayOfWeek;
        this.min = min;
    }

    public static String serialize(ScheduleTime st) {

        if (st == null) {
            return "";
        }

        final StringBuilder result = new StringBuilder();

        // The order is min, hour, day, dayOfWeek, month, and deserialize reads the parts at the
        // same positions; for example, minute mask 1 with the others zero gives "1,0,0,0,0".
        result.append(st.min);
        result.append(',');
        result.append(st.hour);
        result.append(',');
        result.append(st.day);
        result.append(',');
        result.append(st.dayOfWeek);
        result.append(',');
        result.append(st.month);

        return result.toString();
    }

    public static ScheduleTime deserialize(final String str) {

        // A blank string gives null, mirroring the empty string serialize returns for null. The
        // input must have at least five comma-separated parts, or indexing the split array throws.
        if (Utils.isBlankString(str)) {
            return null;
        }

        final String[] parts = str.split(",");

        return new ScheduleTime(Utils.parseInt(parts[4]), Utils.parseInt(parts[2]), Utils.parseInt(parts[1]), Utils.parseInt(parts[3]), Utils.parseLong(parts[0]));
    }

    public static String toHumanReadable(ScheduleTime time) {

        return toHumanReadable(time, true);
    }

    private static String toHumanReadable(ScheduleTime time, boolean hoursAndMins) {

        if (time == null) {
            return "";
        }

        final StringBuilder result = new StringBuilder(100);

        // Sections go in the order month, day, weekday, time; they are joined with "; " and
        // skipped when empty. With time included and every section empty, the text becomes "каждую
        // минуту"; without time, an all-zero schedule gives an empty string.
        result.append(processMonth(time.month));

        final String days = processDay(time.day);

        if (result.length() > 0 && !days.isEmpty()) {
            result.append("; ");
        }

        result.append(days);

        final String daysOfWeek = processDayOfWeek(time.dayOfWeek);

        if (result.length() > 0 && !daysOfWeek.isEmpty()) {
            result.append("; ");
        }

        result.append(daysOfWeek);

        if (hoursAndMins) {
            final String hourAndMinutes = processHourAndMinute(time.hour, time.min);

            if (result.length() > 0 && !hourAndMinutes.isEmpty()) {
                result.append("; ");
            }

            result.append(hourAndMinutes);

            if (result.length() == 0) {
                result.append("каждую минуту");
            }
        }

        return result.toString();
    }

    private static String processHourAndMinute(final int hour, final long min) {

        // Builds every hour:minute pair from the two comma-separated lists returned by
        // Utils.maskToEnum. For example, hours "9,18" and minutes "30" give "в 9:30, 18:30", and a
        // blank minute prints as "00".
        final String[] hours = Utils.maskToEnum(hour).split(",");
        final String[] minutes = Utils.maskToEnum(min).split(",");
        final String appender = " минут каждого часа";
        boolean needAppender = false;

        final StringBuilder result = new StringBuilder();

        result.append("в ");

        for (final String hh : hours) {
            final boolean hhBlank = Utils.isBlankString(hh);

            if (hhBlank) {
                // A blank hour part means minutes with no fixed hour, so the list ends with "
                // минут каждого часа" instead.
                needAppender = true;
            }

            for (final String mm : minutes) {
                final boolean mmBlank = Utils.isBlankString(mm);

                if (mmBlank && hhBlank) {
                    //не надо — просит каждую минуту!
                    return "";
                }

                if (!hhBlank) {
                    result.append(hh);
                    result.append(":");
                }

                result.append(mmBlank ? "00" : mm);
                result.append(", ");
            }
        }

        if (needAppender) {
            // Drops the trailing ", " left by the loop before adding the suffix.
            result.setLength(result.length() - 2);
            result.append(appender);
            return result.toString();
        }

        return result.length() > 0 ? result.substring(0, result.length() - 2) : "";
    }

    private static String processDayOfWeek(final int dayOfWeek) {

        switch (dayOfWeek) {
            case 0:
                return "";

            default:
                return processNames(dayOfWeek, 7, "по ", TimeUtils.weekDayName);
        }
    }

    private static String processDay(final int day) {

        switch (day) {
            case 0:
                return "";

            default:
                return processNumbers(day, 1, 31, "по ", " числам");
        }
    }

    private static String processMonth(final int month) {

        switch (month) {
            case 0:
                return "";

            default:
                return processNames(month, 12, "каждый ", TimeUtils.monthNames);
        }
    }

    private static String processNames(final int value, final int maximum, final String prefix, final String[] values) {

        final StringBuilder sresult = new StringBuilder();

        for (int i = 0; i < maximum; i++) {
            // A set bit i selects values[i]; month mask 5 (bits 0 and 2) gives "каждый " followed
            // by the first and third month names, separated by ", ".
            if ((value >> i & 1) > 0) {
                if (sresult.length() == 0) {
                    sresult.append(prefix);
                }
                sresult.append(values[i] + ", ");
            }
        }

        String result = "";
        if (sresult.length() > 0) {
            result = sresult.substring(0, sresult.length() - 2);
        }
        return result;
    }

    private static String processNumbers(final int value, final int add, final int maximum, final String prefix, final String suffix) {

        int first = -1;
        int last = -1;
        final StringBuilder semiResult = new StringBuilder();

        // Collapses runs of set bits into ranges, running one step past the last bit so that the
        // final run is flushed. Day mask 23 (bits 0, 1, 2, 4) gives "по 1-3, 5 числам". Bits 0 and
        // 1 alone give "по 1, 2 числам", because a run of two is written as a list rather than a
        // range. Bits at or above maximum are ignored.
        for (int i = 0; i <= maximum; i++) {
            if (i == maximum || (value >> i & 1) > 0) {
                if (first != -1 && (last + 1 != i || i == maximum)) {
                    if (first != last) {
                        if (first != last - 1) {
                            semiResult.append("-");
                        }
                        else {
                            semiResult.append(", ");
                        }

                        semiResult.append(last + add);
                    }

                    semiResult.append(", ");
                    first = -1;
                    last = i;
                }
                if (i != maximum && first == -1) {
                    first = i;
                    semiResult.append(first + add);
                }
                last = i;
            }
        }
        String result = "";
        if (semiResult.length() > 0) {
            result = prefix + semiResult.substring(0, semiResult.length() - 2) + suffix;
        }
        return result;
    }

    public boolean isTimeTick(final Calendar time) {
        // Matching is done by seltevo.billing.common.TimeUtils, the same class that supplies the
        // names above.
        return TimeUtils.checkMasks(time, hour, dayOfWeek, month, day, min);
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(final int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(final int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(final int hour) {
        this.hour = hour;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(final int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public long getMin() {
        return min;
    }

    public void setMin(final long min) {
        this.min = min;
    }

    public String getHumanReadable() {
        humanReadable = toHumanReadable(this);
        return humanReadable;
    }

    /**
     * This setter ignores its argument; the getter always derives the text from the masks.
     */
    public void setHumanReadable(String s) {}

    public String getHumanReadableWithoutTime() {
        humanReadableWithoutTime = toHumanReadable(this, false);
        return humanReadableWithoutTime;
    }

    public void setHumanReadableWithoutTime(String s) {}

    public String getDayOfWeekAsString() {
        dayOfWeekAsString = Utils.unpackValues(dayOfWeek, 1);
        return dayOfWeekAsString;
    }

    public void setDayOfWeekAsString(String s) {}

}

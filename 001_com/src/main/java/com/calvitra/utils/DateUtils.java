/*
 * Collects static date helpers: formatting for filenames and display, parsing with fixed patterns,
 * calendar arithmetic, and day counts and expiry checks between timestamps. Formatting and parsing
 * use the JVM default time zone, and a new SimpleDateFormat is built per call, so the methods
 * share no state.
 */
package com.calvitra.utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Months;

public class DateUtils {

    /**
     * Append current date to a given file name
     *
     * @param name File name without extension
     * @return String
     */
    public static String appendDateToFilename(String name) {

        Date date = Calendar.getInstance().getTime();
        // Fixed English locale keeps month abbreviations the same on any server: the name, a
        // space, then two-digit day, three-letter month and two-digit year.
        DateFormat df = new SimpleDateFormat("dd-MMM-yy", new Locale("en"));
        String dateString = df.format(date);

        return name + " " + dateString;
    }

    public static String getDateFormatted(Date date) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return dt.format(date);
    }

    /**
     * Returns the latest monthly anniversary of signDate that is not after now; signed on the 10th
     * and now three months and fifteen days later gives three whole months, so signDate plus three
     * months.
     */
    public static Timestamp getStartDateTimeUsageBySignDate(Timestamp signDate) {
        DateTime startDateTime = new DateTime(signDate);
        DateTime currentDateTime = DateTime.now();
        int months = Months.monthsBetween(startDateTime, currentDateTime).getMonths();
        DateTime startSumMonth = startDateTime.plusMonths(months);
        return new Timestamp(startSumMonth.getMillis());
    }

    /**
     * Parse a {@link String} to a {@link Timestamp} using an {@link MaskType}
     *
     * @param dateString dateString
     * @param maskType One of the possible values of the enum: {@link MaskType}
     * @return {@link Timestamp}
     */
    public static Timestamp parseStringToTimestamp(String dateString, MaskType maskType) throws ParseException {
        // Uses the pattern held by the enum; text that does not fit that pattern throws
        // ParseException.
        SimpleDateFormat datetimeFormatter = new SimpleDateFormat(maskType.toString());
        return new Timestamp(datetimeFormatter.parse(dateString).getTime());
    }

    /**
     * The Enum MaskType.
     */
    public enum MaskType {
        /**
         * Only date
         */
        DATE("yyyy-MM-dd"),

        /**
         * Date and time
         */
        DATE_TIME("dd/MM/yyyy HH:mm:ss");

        /**
         * Holds the SimpleDateFormat pattern that toString returns.
         */
        private String name;

        MaskType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Add {@code amount} of {@code field} to a date.
     *
     * @param date The date
     * @param field The time unit of the addition (e.g. minutes, months, years)
     * @param amount The amount to add
     * @return A new {@link Timestamp} with {@code amount} of {@code field} added
     *          to the input date
     */
    public static Timestamp incrementDateTo(Date date, int field, int amount) {
        Timestamp newDate = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add carries into larger fields and accepts negatives, so adding one month to
        // the last day of a month, or passing a negative amount, still gives a valid date.
        cal.add(field, amount);
        newDate = new Timestamp(cal.toInstant().toEpochMilli());
        return newDate;
    }

    /**
     * Calculates the number of days remaining between the start date and the end date.
     *
     * If the `start` date is after the `end` date, it is considered expired, and the method
     * returns 0. Otherwise, it calculates the remaining 24-hour periods, rounding any fraction
     * of a day up to the next whole day using {@link Math#ceil}.
     *
     * For example:
     * - If `end` is exactly one day after `start`, the result will be `1`.
     * - If `end` is 12 hours after `start`, the result will be `1`.
     *
     * **Edge cases:**
     * - If `start` and `end` are the same instant, the result is `0`.
     * - If `start` is after `end`, the method assumes the date is expired and returns `0`.
     *
     * @param start the starting {@link Timestamp}, typically representing the current date/time.
     * @param end the ending {@link Timestamp}, representing the target date/time.
     * @return the number of days remaining as an integer, rounded up.
     */
    public static int getDaysRemaining(Timestamp start, Timestamp end) {
        if (start.after(end)) {
            return 0;
        }

        // Whole seconds are compared and divided by 86400.0, then rounded up; 36 hours gives
        // 129600 / 86400 = 1.5, returned as 2.
        return (int) Math.ceil((end.toInstant().getEpochSecond() - start.toInstant().getEpochSecond()) / 86400.0);
    }

    /**
     * Compares two dates and returns false if the second one is null;
     * otherwise returns whether the first is after the second.
     *
     * @param start  Presumed start date.
     * @param end    Presumed end date.
     *
     * @return True if end is not null and start is after end.
     */
    public static boolean isExpired(Timestamp start, Timestamp end) {
        // A null start throws even though a null end is allowed.
        return (end != null && start.after(end));
    }
}

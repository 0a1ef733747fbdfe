/*
 * Converts between epoch milliseconds and Jalali year, month and day by way of a GregorianCalendar
 * in a time zone and the JalaliCalendar library, and formats Jalali dates as text. Each public
 * method uses the device's default time zone and delegates to a package-private overload that
 * takes the zone explicitly. fromEpochMillis feeds both formatters, toEpochMillis goes the other
 * way while keeping a reference time of day, and isTodayOrPast compares calendar days.
 */
package ir.evrario.util;

import ir.huri.jcal.JalaliCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Converts timestamps to and from Jalali calendar dates. */
public final class JalaliDateUtils {
    private JalaliDateUtils() {
    }

    public static String format(long epochMillis) {
        return format(epochMillis, TimeZone.getDefault());
    }

    /**
     * Locale.US keeps the format's digits ASCII before they are handed to PersianDigits.localize.
     * Example: 1403, month 5, day 7 becomes "1403/05/07" before localizing.
     */
    static String format(long epochMillis, TimeZone timeZone) {
        JalaliDate date = fromEpochMillis(epochMillis, timeZone);
        return PersianDigits.localize(String.format(
                Locale.US,
                "%04d/%02d/%02d",
                date.year,
                date.month,
                date.day));
    }

    /**
     * monthNames is indexed by month minus one, so month 1 uses monthNames[0] and the array needs
     * twelve entries. The day is not zero-padded, as in "7 name 1403".
     */
    public static String formatLong(long epochMillis, String[] monthNames) {
        JalaliDate date = fromEpochMillis(epochMillis);
        return PersianDigits.localize(
                date.day + " " + monthNames[date.month - 1] + " " + date.year);
    }

    public static JalaliDate fromEpochMillis(long epochMillis) {
        return fromEpochMillis(epochMillis, TimeZone.getDefault());
    }

    /**
     * The Jalali date is the calendar day of the instant in the given zone, so one instant can
     * give different days in different zones.
     */
    static JalaliDate fromEpochMillis(long epochMillis, TimeZone timeZone) {
        GregorianCalendar gregorian = new GregorianCalendar(timeZone, Locale.US);
        gregorian.setTimeInMillis(epochMillis);
        JalaliCalendar jalali = new JalaliCalendar(gregorian);
        return new JalaliDate(jalali.getYear(), jalali.getMonth(), jalali.getDay());
    }

    public static long toEpochMillis(int year, int month, int day, long referenceEpochMillis) {
        return toEpochMillis(year, month, day, referenceEpochMillis, TimeZone.getDefault());
    }

    /**
     * The Jalali day is converted to a Gregorian date, and only that date's year, month and day
     * are copied onto a calendar holding the reference instant. The hour, minute, second and
     * millisecond of the reference are therefore kept in the result.
     */
    static long toEpochMillis(int year,
                               int month,
                               int day,
                               long referenceEpochMillis,
                               TimeZone timeZone) {
        GregorianCalendar selected = new JalaliCalendar(year, month, day).toGregorian();
        Calendar result = Calendar.getInstance(timeZone, Locale.US);
        result.setTimeInMillis(referenceEpochMillis);
        result.set(Calendar.DAY_OF_MONTH, 1);
        // Both calendars use the zero-based Calendar.MONTH, so the month is copied without any
        // offset.
        result.set(Calendar.YEAR, selected.get(Calendar.YEAR));
        result.set(Calendar.MONTH, selected.get(Calendar.MONTH));
        result.set(Calendar.DAY_OF_MONTH, selected.get(Calendar.DAY_OF_MONTH));
        return result.getTimeInMillis();
    }

    /**
     * Day 1 exists in every month, so building that date only to ask for its month length works
     * for any valid year and month.
     */
    public static int getMonthLength(int year, int month) {
        return new JalaliCalendar(year, month, 1).getMonthLength();
    }

    public static boolean isTodayOrPast(long selectedEpochMillis) {
        return isTodayOrPast(
                selectedEpochMillis,
                System.currentTimeMillis(),
                TimeZone.getDefault());
    }

    /**
     * Compares calendar days in the given zone and ignores the time of day, so any moment later
     * today still returns true while any moment tomorrow returns false.
     */
    static boolean isTodayOrPast(long selectedEpochMillis,
                                  long nowEpochMillis,
                                  TimeZone timeZone) {
        Calendar selected = Calendar.getInstance(timeZone, Locale.US);
        selected.setTimeInMillis(selectedEpochMillis);
        Calendar today = Calendar.getInstance(timeZone, Locale.US);
        today.setTimeInMillis(nowEpochMillis);
        // Era is compared first so that a year number in an earlier era, which counts differently,
        // is not mistaken for a later year.
        int eraComparison = Integer.compare(
                selected.get(Calendar.ERA),
                today.get(Calendar.ERA));
        if (eraComparison != 0) {
            return eraComparison < 0;
        }
        int yearComparison = Integer.compare(
                selected.get(Calendar.YEAR),
                today.get(Calendar.YEAR));
        if (yearComparison != 0) {
            return yearComparison < 0;
        }
        // Within the same year, the day of year orders the days directly; equal days mean today.
        return selected.get(Calendar.DAY_OF_YEAR) <= today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Holds one Jalali date with a month from 1 to 12, the range formatLong relies on when it
     * subtracts one to index month names.
     */
    public static final class JalaliDate {
        public final int year;
        public final int month;
        public final int day;

        JalaliDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}

/*
 * Builds the Persian date and time strings for sale screens from epoch milliseconds. Day, month
 * and year come from the Jalali conversion in JalaliDateUtils, while the weekday and clock time
 * come from the default-time-zone Calendar and SimpleDateFormat. Every number passes through
 * PersianDigits. Callers supply the month-name array, which is indexed by the 1-based Jalali month
 * minus one.
 */
package ir.evrario.ui.sale;

import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.PersianDigits;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Persian sale-date formatting. */
public final class SaleDatePresentation {
    private SaleDatePresentation() {}

    // Full date of the business day including its Jalali year, followed by the recording time.
    public static String recorded(long businessDate, long createdAt, String[] months) {
        JalaliDateUtils.JalaliDate date = JalaliDateUtils.fromEpochMillis(businessDate);
        return fullDate(businessDate, months) + " "
                + PersianDigits.localize(Integer.toString(date.year))
                + " · ساعت ثبت " + clock(createdAt);
    }

    /**
     * Formats 24-hour time in the device's default zone: 14:05 is first produced as ASCII "14:05"
     * and then its digits are localized.
     */
    public static String clock(long timeMs) {
        return PersianDigits.localize(new SimpleDateFormat("HH:mm", Locale.ROOT)
                .format(new Date(timeMs)));
    }

    /**
     * Steps back whole calendar days rather than 24-hour blocks, so the time of day survives a
     * daylight-saving change.
     */
    public static long daysBefore(long now, int days) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        c.add(Calendar.DATE, -days); return c.getTimeInMillis();
    }

    public static String shortDate(long ms, String[] months) {
        JalaliDateUtils.JalaliDate d = JalaliDateUtils.fromEpochMillis(ms);
        return PersianDigits.localize(Integer.toString(d.day)) + " " + months[d.month - 1];
    }

    public static String header(long ms, long now, String[] months) {
        // The prefix is added only when both instants format to the same Jalali date, not whenever
        // they are less than 24 hours apart.
        return (JalaliDateUtils.format(ms).equals(JalaliDateUtils.format(now)) ? "امروز، " : "") + shortDate(ms, months);
    }

    public static String fullDate(long ms, String[] months) {
        // Ordered to match Calendar.DAY_OF_WEEK, where SUNDAY is 1, so subtracting one gives index
        // 0 for Sunday.
        String[] days = {"یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return days[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + shortDate(ms, months);
    }
}

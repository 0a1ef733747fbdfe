/*
 * Computes half-open [start, end) time windows and filters history rows by their business date.
 * Day boundaries come from Calendar in the default time zone. ALL spans the whole long range and
 * contains accepts every value. TODAY runs from today's midnight to tomorrow's midnight. WEEK and
 * MONTH move only the start, back to Saturday or to the first day of the Jalali month. CUSTOM
 * covers whole days from customStart through customEnd.
 */
package ir.evrario.ui.history;

import ir.evrario.util.JalaliDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Half-open period in epoch milliseconds. Weeks begin on Saturday; months use the Jalali calendar.
 */
public final class HistoryPeriod {
    public enum Kind { TODAY, WEEK, MONTH, ALL, CUSTOM }
    public final Kind kind;
    public final long startInclusive;
    public final long endExclusive;
    private HistoryPeriod(Kind kind, long startInclusive, long endExclusive) {
        this.kind = kind; this.startInclusive = startInclusive; this.endExclusive = endExclusive;
    }
    public static long midnight(long epochMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochMillis);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    /**
     * Adds one calendar day with Calendar.add rather than a fixed 24 hours, so days of other
     * lengths still end on midnight.
     */
    public static long nextDay(long epochMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight(epochMillis));
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }
    public static HistoryPeriod of(Kind kind, long now, long customStart, long customEnd) {
        if (kind == Kind.ALL) return new HistoryPeriod(kind, Long.MIN_VALUE, Long.MAX_VALUE);
        long start = midnight(now), end = nextDay(now);
        if (kind == Kind.WEEK) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(start);
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so %7 gives the days since Saturday.
            // For example, Wednesday (4) steps back 4 days, and Saturday (7) stays put.
            c.add(Calendar.DATE, -(c.get(Calendar.DAY_OF_WEEK) % 7));
            start = c.getTimeInMillis();
        } else if (kind == Kind.MONTH) {
            JalaliDateUtils.JalaliDate today = JalaliDateUtils.fromEpochMillis(now);
            // Start is the first of the current Jalali month; end stays at tomorrow's midnight.
            start = midnight(JalaliDateUtils.toEpochMillis(today.year, today.month, 1, now));
        } else if (kind == Kind.CUSTOM) {
            // Both bounds are cut to midnight before comparing, so two times on the same day give
            // a one-day window, and nextDay makes the end day inclusive.
            start = midnight(customStart); end = midnight(customEnd);
            if (start > end) throw new IllegalArgumentException("Reversed period");
            end = nextDay(end);
        }
        return new HistoryPeriod(kind, start, end);
    }
    public boolean contains(long epochMillis) {
        // ALL short-circuits so the extreme bounds are never compared.
        return kind == Kind.ALL || (epochMillis >= startInclusive && epochMillis < endExclusive);
    }
    public List<ActivityHistoryRow> filter(List<ActivityHistoryRow> rows) {
        List<ActivityHistoryRow> filtered = new ArrayList<>();
        // Returns a new list in the input order; the given list is not changed.
        for (ActivityHistoryRow row : rows) if (contains(row.businessDate)) filtered.add(row);
        return filtered;
    }
}

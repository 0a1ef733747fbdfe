/*
 * Splits statement entries into day sections, inserting a header item whenever an entry's calendar
 * day, in the given zone, differs from the entry before it. Each entry item records whether it is
 * the last of its day. Entries must already be grouped by day, because a day that appears again
 * later gets a second header.
 */
package ir.evrario.ui.customer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** Splits statement entries into day sections, each preceded by a date header. */
public final class StatementSections {
    public static final class Item {
        public final long dateMillis;
        /**
         * A header item copies the date of the first entry of its day.
         */
        public final CustomerStatement.Entry entry; // null means date header
        public final boolean lastInDay;
        Item(long dateMillis, CustomerStatement.Entry entry, boolean lastInDay) {
            this.dateMillis = dateMillis;
            this.entry = entry;
            this.lastInDay = lastInDay;
        }
        public boolean isHeader() { return entry == null; }
    }

    private StatementSections() {}

    public static List<Item> from(List<CustomerStatement.Entry> entries, TimeZone zone) {
        ArrayList<Item> out = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(zone);
        // Long.MIN_VALUE never equals a real day key, so the first entry always gets a header.
        long activeDay = Long.MIN_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            CustomerStatement.Entry entry = entries.get(i);
            long day = dayKey(calendar, entry.transaction.dateMillis);
            if (day != activeDay) {
                out.add(new Item(entry.transaction.dateMillis, null, false));
                activeDay = day;
            }
            // The last entry, or one whose next entry falls on another day, closes its section.
            boolean last = i == entries.size() - 1
                    || day != dayKey(calendar, entries.get(i + 1).transaction.dateMillis);
            out.add(new Item(entry.transaction.dateMillis, entry, last));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * The one Calendar is reused for every key; its state is overwritten on each call.
     */
    private static long dayKey(Calendar calendar, long value) {
        calendar.setTimeInMillis(value);
        // Packs era, year and day-of-year into one number; for example era 1, year 5, day 45 gives
        // 1_000_005_045.
        return calendar.get(Calendar.ERA) * 1_000_000_000L
                + calendar.get(Calendar.YEAR) * 1000L
                + calendar.get(Calendar.DAY_OF_YEAR);
    }
}

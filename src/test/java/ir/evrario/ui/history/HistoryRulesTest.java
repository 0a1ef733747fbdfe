/*
 * Unit tests for the rules behind the history screen's periods and totals. Before each test the
 * default time zone is set to Asia/Tehran, and it is restored after, so local day edges and the at
 * helper agree. The tests cover periods as half-open ranges, summary totals that turn null when
 * they cannot be trusted, and how receipts are matched and split between a period and the rest.
 */
package ir.evrario.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.evrario.domain.history.HistorySummary;
import ir.evrario.domain.history.ReceiptHistoryScope;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the history screen filters and totals with. */
public class HistoryRulesTest {
    /**
     * Holds the default zone from before the test so restoreZone can put it back for other tests.
     */
    private TimeZone saved;

    @Before
    public void tehranDays() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    /**
     * Calling clear zeroes the minutes, seconds and milliseconds. Months are passed from 1, and
     * Calendar counts them from 0.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static void assertRange(HistoryPeriod period, long start, long end) {
        assertEquals(start, period.startInclusive);
        assertEquals(end, period.endExclusive);
    }

    @Test
    public void periodsAreHalfOpenLocalDaysWeeksFromSaturdayAndJalaliMonths() {
        // Tuesday 26 March 2024 is 7 Farvardin 1403; the Jalali month began on 20 March.
        long now = at(2024, 3, 26, 15);
        // From 15:00 on the 26th, TODAY runs from that midnight up to the next one.
        assertRange(HistoryPeriod.of(HistoryPeriod.Kind.TODAY, now, 0, 0),
                at(2024, 3, 26, 0), at(2024, 3, 27, 0));
        // The week starts on Saturday the 23rd and ends at the close of today, not at the close of
        // the week.
        assertRange(HistoryPeriod.of(HistoryPeriod.Kind.WEEK, now, 0, 0),
                at(2024, 3, 23, 0), at(2024, 3, 27, 0));
        // On a Saturday, the week so far is that one day.
        assertRange(HistoryPeriod.of(HistoryPeriod.Kind.WEEK, at(2024, 3, 23, 9), 0, 0),
                at(2024, 3, 23, 0), at(2024, 3, 24, 0));
        // The Jalali month starts on 20 March, and the range again ends at the close of today.
        assertRange(HistoryPeriod.of(HistoryPeriod.Kind.MONTH, now, 0, 0),
                at(2024, 3, 20, 0), at(2024, 3, 27, 0));
        // A custom range widens to whole days: the 10th at 18:00 through the 12th at 08:00 becomes
        // the 10th at 00:00 up to the 13th at 00:00.
        assertRange(HistoryPeriod.of(HistoryPeriod.Kind.CUSTOM, now,
                at(2024, 3, 10, 18), at(2024, 3, 12, 8)), at(2024, 3, 10, 0), at(2024, 3, 13, 0));
        assertRange(HistoryPeriod.of(HistoryPeriod.Kind.CUSTOM, now,
                at(2024, 3, 10, 8), at(2024, 3, 10, 18)), at(2024, 3, 10, 0), at(2024, 3, 11, 0));
        // An end before the start is refused.
        assertThrows(IllegalArgumentException.class, () -> HistoryPeriod.of(
                HistoryPeriod.Kind.CUSTOM, now, at(2024, 3, 12, 0), at(2024, 3, 11, 0)));

        HistoryPeriod today = HistoryPeriod.of(HistoryPeriod.Kind.TODAY, now, 0, 0);
        // The start is included and the end is excluded; ALL includes even Long.MIN_VALUE.
        assertTrue(today.contains(at(2024, 3, 26, 0)));
        assertFalse(today.contains(at(2024, 3, 27, 0)));
        assertTrue(HistoryPeriod.of(HistoryPeriod.Kind.ALL, now, 0, 0).contains(Long.MIN_VALUE));
    }

    @Test
    public void summaryCountsActiveSalesAndEveryReceiptAndDropsTotalsItCannotTrust() {
        // The second sale has its second flag set and is neither counted nor totalled. Receipts
        // give 200 + 100 = 300. The linked total is 1,000 - 300 = 700, where the fourth value is
        // the sale's remaining amount.
        HistorySummary totals = HistorySummary.from(Arrays.asList(
                new HistorySummary.Fact(true, false, 1_000, 300L),
                new HistorySummary.Fact(true, true, 500, 500L),
                new HistorySummary.Fact(false, false, 200, null),
                new HistorySummary.Fact(false, false, 100, null)));
        assertEquals(1, totals.salesCount);
        assertEquals(2, totals.receiptsCount);
        assertEquals(Long.valueOf(1_000), totals.salesRial);
        assertEquals(Long.valueOf(300), totals.receiptsRial);
        assertEquals(Long.valueOf(700), totals.linkedRial);
        assertEquals(Long.valueOf(300), totals.remainingRial);

        // A single unknown remaining amount makes the linked and remaining totals null, while the
        // sales total still adds up to 1,400.
        HistorySummary unknownRemaining = HistorySummary.from(Arrays.asList(
                new HistorySummary.Fact(true, false, 1_000, null),
                new HistorySummary.Fact(true, false, 400, 100L)));
        assertEquals(Long.valueOf(1_400), unknownRemaining.salesRial);
        assertNull(unknownRemaining.linkedRial);
        assertNull(unknownRemaining.remainingRial);

        // Both sales still count, but either the zero-amount sale or the sale whose 20 exceeds its
        // 10 nulls the sales total. Receipts of MAX_VALUE + 1 overflow, so the receipts total is
        // null.
        HistorySummary broken = HistorySummary.from(Arrays.asList(
                new HistorySummary.Fact(true, false, 0, 0L),
                new HistorySummary.Fact(false, false, Long.MAX_VALUE, null),
                new HistorySummary.Fact(false, false, 1, null),
                new HistorySummary.Fact(true, false, 10, 20L)));
        assertEquals(2, broken.salesCount);
        assertEquals(2, broken.receiptsCount);
        assertNull(broken.salesRial);
        assertNull(broken.receiptsRial);
        assertNull(broken.linkedRial);
    }

    @Test
    public void receiptScopeMatchesByLinkAndSplitsTotalsBySaleDate() {
        // LINKED needs a link, INDEPENDENT needs none, and ALL takes both.
        assertTrue(ReceiptHistoryScope.matches(ReceiptHistoryScope.Kind.ALL, true));
        assertTrue(ReceiptHistoryScope.matches(ReceiptHistoryScope.Kind.ALL, false));
        assertTrue(ReceiptHistoryScope.matches(ReceiptHistoryScope.Kind.LINKED, true));
        assertFalse(ReceiptHistoryScope.matches(ReceiptHistoryScope.Kind.LINKED, false));
        assertTrue(ReceiptHistoryScope.matches(ReceiptHistoryScope.Kind.INDEPENDENT, false));
        assertFalse(ReceiptHistoryScope.matches(ReceiptHistoryScope.Kind.INDEPENDENT, true));

        java.util.List<ReceiptHistoryScope.Fact> facts = Arrays.asList(
                new ReceiptHistoryScope.Fact(100, 10L),
                new ReceiptHistoryScope.Fact(50, 20L),
                new ReceiptHistoryScope.Fact(30, null));
        // Within the period [10, 20), only the receipt at 10 is related. The one at 20 falls on
        // the excluded end, so other is 50 + 30 = 80.
        ReceiptHistoryScope period = ReceiptHistoryScope.from(facts, 10, 20, false);
        assertEquals(Long.valueOf(100), period.related);
        assertEquals(Long.valueOf(80), period.other);
        // Over all time, every linked receipt is related (100 + 50), and only the unlinked 30 is
        // other.
        ReceiptHistoryScope allTime = ReceiptHistoryScope.from(facts, 10, 20, true);
        assertEquals(Long.valueOf(150), allTime.related);
        assertEquals(Long.valueOf(30), allTime.other);

        // A zero-amount unlinked receipt nulls the other total, while the related 40 at date 15
        // still counts.
        ReceiptHistoryScope invalid = ReceiptHistoryScope.from(Arrays.asList(
                new ReceiptHistoryScope.Fact(0, null),
                new ReceiptHistoryScope.Fact(40, 15L)), 10, 20, false);
        assertEquals(Long.valueOf(40), invalid.related);
        assertNull(invalid.other);
    }
}

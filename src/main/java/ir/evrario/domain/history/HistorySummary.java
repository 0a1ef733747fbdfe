/*
 * Folds history rows into counts and totals. Sales that aren't cancelled add to the sales count
 * and total and to the linked and remaining totals; receipt rows add to the receipt count and
 * total. Counts always advance, but each total turns null at its first bad row or overflow and
 * then stays null, because add passes null through.
 */
package ir.evrario.domain.history;

import java.util.List;

/** Aggregates exact amounts; a total becomes null once a row is invalid or the sum overflows. */
public final class HistorySummary {
    public final long salesCount;
    public final long receiptsCount;
    public final Long salesRial;
    public final Long receiptsRial;
    public final Long linkedRial;
    public final Long remainingRial;

    private HistorySummary(long salesCount, long receiptsCount, Long salesRial,
                           Long receiptsRial, Long linkedRial, Long remainingRial) {
        this.salesCount = salesCount;
        this.receiptsCount = receiptsCount;
        this.salesRial = salesRial;
        this.receiptsRial = receiptsRial;
        this.linkedRial = linkedRial;
        this.remainingRial = remainingRial;
    }

    public static HistorySummary from(List<Fact> facts) {
        long salesCount = 0L;
        long receiptsCount = 0L;
        Long sales = 0L;
        Long receipts = 0L;
        Long linked = 0L;
        Long remaining = 0L;
        for (Fact fact : facts) {
            if (fact.sale) {
                // Cancelled sales are left out of every count and total; the cancelled flag is
                // read only for sales.
                if (fact.cancelled) continue;
                salesCount++;
                sales = fact.amount <= 0L ? null : add(sales, fact.amount);
                // A nonpositive amount, a missing or negative remainder, or a
                // remainder above the amount invalidates the linked totals.
                if (fact.amount <= 0L || fact.remaining == null
                        || fact.remaining < 0L || fact.remaining > fact.amount) {
                    linked = null;
                    remaining = null;
                } else {
                    // The paid part is amount minus remaining: amount 1000 with remaining 300 adds
                    // 700 to linked and 300 to remaining. The checks above keep this subtraction
                    // between 0 and the amount.
                    linked = add(linked, Math.subtractExact(
                            fact.amount, fact.remaining));
                    remaining = add(remaining, fact.remaining);
                }
            } else {
                receiptsCount++;
                receipts = fact.amount <= 0L ? null : add(receipts, fact.amount);
            }
        }
        return new HistorySummary(salesCount, receiptsCount, sales, receipts,
                linked, remaining);
    }

    private static Long add(Long current, long amount) {
        if (current == null) return null;
        try {
            return Math.addExact(current, amount);
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    /**
     * One history row; remaining is read only for sales and may be null.
     */
    public static final class Fact {
        public final boolean sale;
        public final boolean cancelled;
        public final long amount;
        public final Long remaining;

        public Fact(boolean sale, boolean cancelled, long amount, Long remaining) {
            this.sale = sale;
            this.cancelled = cancelled;
            this.amount = amount;
            this.remaining = remaining;
        }
    }
}

/*
 * Splits receipt amounts into two totals: related, for receipts whose sale date falls in the
 * chosen range, and other, for the rest. matches separately decides whether a receipt passes a
 * linked or independent filter.
 */
package ir.evrario.domain.history;

import java.util.List;

public final class ReceiptHistoryScope {
    public enum Kind {
        ALL,
        INDEPENDENT,
        LINKED
    }

    public final Long related;
    public final Long other;

    public static boolean matches(Kind filter, boolean linked) {
        // LINKED keeps linked receipts and INDEPENDENT keeps the rest, since both reduce to
        // comparing filter == LINKED with the flag.
        return filter == Kind.ALL || (filter == Kind.LINKED) == linked;
    }

    private ReceiptHistoryScope(Long related, Long other) {
        this.related = related;
        this.other = other;
    }

    public static ReceiptHistoryScope from(List<Fact> facts, long from, long to,
                                           boolean includeAllTime) {
        Long related = 0L;
        Long other = 0L;
        // Receipts without a sale date, or with one outside the range, count as "other".
        for (Fact fact : facts) {
            // The range is half-open: with from 100 and to 200, a sale date of 100 is related and
            // 200 is other. includeAllTime drops both bounds but still needs a sale date.
            if (fact.saleDate != null
                    && (includeAllTime || (fact.saleDate >= from
                    && fact.saleDate < to))) {
                related = add(related, fact.amount);
            } else {
                other = add(other, fact.amount);
            }
        }
        return new ReceiptHistoryScope(related, other);
    }

    // A nonpositive amount or an overflow turns the total into null.
    private static Long add(Long current, long amount) {
        if (current == null || amount <= 0L) return null;
        try {
            return Math.addExact(current, amount);
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    public static final class Fact {
        public final long amount;
        public final Long saleDate;

        public Fact(long amount, Long saleDate) {
            this.amount = amount;
            this.saleDate = saleDate;
        }
    }
}

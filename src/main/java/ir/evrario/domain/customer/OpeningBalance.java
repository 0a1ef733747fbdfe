/*
 * Checks and applies a customer's opening balance in the signed ledger, where sales raise the
 * balance and receipts lower it. validate checks the opening amount against its registration time.
 * balance combines the opening with summed sales and payments, and validateLedger replays single
 * entries in date order. All three pass through requireAmount, so Long.MIN_VALUE is rejected
 * wherever they take or return an amount.
 */
package ir.evrario.domain.customer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Signed-ledger arithmetic around a customer's opening balance. */
public final class OpeningBalance {
    private OpeningBalance() {}

    /**
     * A nonzero opening needs a positive openingAt, and a zero opening needs a null one. Opening 0
     * with openingAt 5 fails, as does opening 200 with null.
     */
    public static void validate(long openingRial, Long openingAt) {
        requireAmount(openingRial);
        if ((openingRial == 0L) == (openingAt != null)
                || (openingAt != null && openingAt <= 0L)) {
            throw new IllegalArgumentException("Invalid opening registration metadata");
        }
    }

    public static long requireAmount(long amount) {
        // Long.MIN_VALUE has no positive magnitude in a long.
        if (amount == Long.MIN_VALUE) {
            throw new ArithmeticException("Balance magnitude overflow");
        }
        return amount;
    }

    public static long balance(long openingRial, long activeSalesRial,
                               long activePaymentsRial) {
        requireAmount(openingRial);
        if (activeSalesRial < 0L || activePaymentsRial < 0L) {
            throw new IllegalArgumentException("Negative ledger totals");
        }
        // BigInteger keeps the intermediate sum from wrapping. The bit-length test rejects results
        // outside the long range, but Long.MIN_VALUE has bit length 63 and passes it, so
        // requireAmount still runs on the result.
        BigInteger exact = BigInteger.valueOf(openingRial)
                .add(BigInteger.valueOf(activeSalesRial))
                .subtract(BigInteger.valueOf(activePaymentsRial));
        if (exact.bitLength() > Long.SIZE - 1) {
            throw new ArithmeticException("Balance overflow");
        }
        return requireAmount(exact.longValue());
    }

    /**
     * Checks all cumulative prefix states in dated ledger order; at the same
     * instant sales come before receipts.
     */
    public static long validateLedger(long openingRial, List<Entry> entries) {
        long balance = requireAmount(openingRial);
        // Sorting a copy leaves the caller's list order unchanged. Ties on date and kind fall back
        // to id.
        List<Entry> ordered = new ArrayList<>(entries);
        Collections.sort(ordered, (first, second) -> {
            int byDate = Long.compare(first.dateMillis, second.dateMillis);
            if (byDate != 0) return byDate;
            int sameInstant = Integer.compare(!first.sale ? 1 : 0, !second.sale ? 1 : 0);
            if (sameInstant != 0) return sameInstant;
            return Long.compare(first.id, second.id);
        });
        for (Entry entry : ordered) {
            // Negative amounts are rejected even on cancelled entries, which are otherwise
            // skipped. Example: opening 100, with a receipt of 150 and a sale of 80 at the same
            // instant, goes 100, 180, 30 and returns 30.
            if (entry.amountRial < 0L) {
                throw new IllegalArgumentException("Negative transaction amount");
            }
            if (!entry.cancelled) {
                balance = requireAmount(entry.sale
                        ? Math.addExact(balance, entry.amountRial)
                        : Math.subtractExact(balance, entry.amountRial));
            }
        }
        return balance;
    }

    public static final class Entry {
        public final long dateMillis;
        public final boolean sale;
        public final long id;
        public final long amountRial;
        public final boolean cancelled;

        public Entry(long dateMillis, boolean sale, long id, long amountRial,
                     boolean cancelled) {
            this.dateMillis = dateMillis;
            this.sale = sale;
            this.id = id;
            this.amountRial = amountRial;
            this.cancelled = cancelled;
        }
    }
}

/*
 * Turns a customer's history rows into a running account statement. Rows are sorted oldest first
 * and each row adds or subtracts its amount to give the balance after it. The entries are then
 * reversed so they are stored newest first. `filter` selects one type, or every type when given
 * null, and can restore oldest-first order.
 */
package ir.evrario.ui.customer;

import ir.evrario.domain.customer.OpeningBalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Time-ordered account statement with the balance after each row. */
public final class CustomerStatement {
    /** Display order of statement entries. */
    public enum Order { NEWEST_FIRST, OLDEST_FIRST }

    public static final class Entry {
        public final CustomerHistoryRow transaction;
        public final long balanceAfterRial;
        private Entry(CustomerHistoryRow row, long balance) {
            transaction = row;
            balanceAfterRial = balance;
        }
    }

    public final List<Entry> entries;
    /** Positive is debtor; negative is creditor. */
    public final long balanceRial;

    private CustomerStatement(List<Entry> entries, long balance) {
        this.entries = Collections.unmodifiableList(entries);
        this.balanceRial = balance;
    }

    /**
     * Starts from a zero opening balance.
     */
    public static CustomerStatement from(List<CustomerHistoryRow> rows) { return from(rows, 0L); }

    /** {@code openingRial} is the balance the statement starts from. */
    public static CustomerStatement from(List<CustomerHistoryRow> rows, long openingRial) {
        // Example: opening 0, a sale of 1000, then a payment of 400 gives balances 1000 and 600,
        // stored as [600, 1000], with `balanceRial` 600.
        OpeningBalance.requireAmount(openingRial);
        List<CustomerHistoryRow> sorted = new ArrayList<>(rows);
        // Tie-breaking by row identity keeps cumulative balances stable for same-date entries.
        Collections.sort(sorted, (a, b) -> {
            int date = Long.compare(a.dateMillis, b.dateMillis);
            if (date != 0) return date;
            // Same-date rows are ordered by the enum order of their type, then by their sale or
            // payment id.
            int type = a.type.compareTo(b.type);
            if (type != 0) return type;
            return Long.compare(id(a), id(b));
        });
        List<Entry> out = new ArrayList<>();
        long balance = openingRial;
        for (CustomerHistoryRow row : sorted) {
            // A negative amount anywhere rejects the whole list.
            if (row.amountRial < 0L) throw new IllegalArgumentException("Negative transaction amount");
            // Cancelled rows stay listed but don't change the balance.
            if (!row.cancelled) {
                // Sales raise what the customer owes and every other type lowers it; the exact
                // operations throw instead of wrapping on overflow.
                balance = row.type == CustomerHistoryRow.Type.SALE
                        ? Math.addExact(balance, row.amountRial)
                        : Math.subtractExact(balance, row.amountRial);
            }
            // Long.MIN_VALUE has no positive counterpart, so a balance at that value could not be
            // shown as a magnitude.
            if (balance == Long.MIN_VALUE) throw new ArithmeticException("Balance magnitude overflow");
            out.add(new Entry(row, balance));
        }
        Collections.reverse(out);
        return new CustomerStatement(out, balance);
    }

    public List<Entry> filter(CustomerHistoryRow.Type type) {
        return filter(type, Order.NEWEST_FIRST);
    }

    /**
     * `entries` are already newest first, so only OLDEST_FIRST needs a reversal.
     */
    public List<Entry> filter(CustomerHistoryRow.Type type, Order order) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries) {
            if (type == null || entry.transaction.type == type) out.add(entry);
        }
        if (order == Order.OLDEST_FIRST) Collections.reverse(out);
        return Collections.unmodifiableList(out);
    }

    /**
     * Picks the id field that belongs to the row's type.
     */
    private static long id(CustomerHistoryRow row) {
        return row.type == CustomerHistoryRow.Type.SALE ? row.saleId : row.paymentId;
    }
}

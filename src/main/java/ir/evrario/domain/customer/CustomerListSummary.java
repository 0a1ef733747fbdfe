/*
 * Summarizes customer balances, where positive means debt: from counts and sums the positive
 * balances, and matches tests one balance against a list filter.
 */
package ir.evrario.domain.customer;

import java.util.List;

public final class CustomerListSummary {
    public enum Filter {
        ALL,
        DEBT,
        CREDIT,
        SETTLED
    }

    public final Long receivable;
    public final int debtors;

    private CustomerListSummary(Long receivable, int debtors) {
        this.receivable = receivable;
        this.debtors = debtors;
    }

    /**
     * Example: balances 300, -100, 0 and 200 give a receivable of 500 and two debtors. Credit and
     * zero balances are ignored, and once the sum is null it stays null.
     */
    public static CustomerListSummary from(List<Long> balances) {
        Long receivable = 0L;
        int debtors = 0;
        // An overflowing receivable sum becomes null; debtors are still counted.
        for (long balance : balances) {
            if (balance > 0L) {
                debtors++;
                if (receivable != null) {
                    try {
                        receivable = Math.addExact(receivable, balance);
                    } catch (ArithmeticException overflow) {
                        receivable = null;
                    }
                }
            }
        }
        return new CustomerListSummary(receivable, debtors);
    }

    /**
     * ALL accepts any balance, while the other three filters split by sign, so each balance
     * matches exactly one of DEBT, CREDIT and SETTLED.
     */
    public static boolean matches(Filter filter, long balance) {
        return filter == Filter.ALL
                || (filter == Filter.DEBT && balance > 0L)
                || (filter == Filter.CREDIT && balance < 0L)
                || (filter == Filter.SETTLED && balance == 0L);
    }
}

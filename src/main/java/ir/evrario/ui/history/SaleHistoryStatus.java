/*
 * Classifies a sale row as unpaid, partly paid, settled, cancelled or unavailable from its total
 * and the payments linked to it. Cancellation wins over everything; a non-positive total, a
 * negative linked payment, inconsistent calculated amounts or an ArithmeticException all give
 * UNAVAILABLE. Otherwise InvoiceCalculator sums the linked payments and computes the amounts that
 * pick the state and remaining balance.
 */
package ir.evrario.ui.history;

import ir.evrario.invoice.InvoiceCalculator;

import java.util.List;

/**
 * Row status derived from the linked payment rows used by invoice calculations.
 */
public final class SaleHistoryStatus {
    public enum State { UNPAID, PARTIAL, SETTLED, CANCELLED, UNAVAILABLE }

    public final State state;
    /**
     * Null for CANCELLED and UNAVAILABLE rows.
     */
    public final Long remainingRial;

    private SaleHistoryStatus(State state, Long remainingRial) {
        this.state = state;
        this.remainingRial = remainingRial;
    }

    public static SaleHistoryStatus unavailable() {
        return new SaleHistoryStatus(State.UNAVAILABLE, null);
    }

    public static SaleHistoryStatus from(boolean cancelled, long totalRial, long saleId,
                                         List<InvoiceCalculator.PaymentValue> payments) {
        if (cancelled) return new SaleHistoryStatus(State.CANCELLED, null);
        if (totalRial <= 0L) return unavailable();
        for (InvoiceCalculator.PaymentValue p : payments) {
            // A negative payment linked to this sale makes the whole row unavailable rather than
            // reducing the paid sum.
            if (p.saleId != null && p.saleId == saleId && p.amountRial < 0L) return unavailable();
        }
        try {
            long paid = InvoiceCalculator.sumLinkedPaymentsForSale(saleId, payments);
            InvoiceCalculator.Amounts amounts = InvoiceCalculator.calculate(totalRial, paid);
            if (amounts.adjustedInconsistentData) return unavailable();
            // SETTLED is checked first, so a settled sale is never reported as UNPAID; any
            // non-zero unsettled payment gives PARTIAL.
            State state = amounts.settled ? State.SETTLED : amounts.paidAmountRial == 0L
                    ? State.UNPAID : State.PARTIAL;
            return new SaleHistoryStatus(state, amounts.remainingAmountRial);
        } catch (ArithmeticException ignored) {
            return unavailable();
        }
    }
}

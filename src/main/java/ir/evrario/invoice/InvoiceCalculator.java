/*
 * Turns a sale total and the sum of its linked payments into consistent paid and remaining
 * amounts. sumLinkedPaymentsForSale adds up the payments that belong to one sale. calculate then
 * bounds that sum by the total and records whether any value had to be adjusted.
 */
package ir.evrario.invoice;

import java.util.List;

public final class InvoiceCalculator {
    private InvoiceCalculator() {
    }

    /**
     * Negative totals become 0, and the paid sum is held within 0..total, so the remaining amount
     * is never negative. For example, total 1000 with payments 1500 gives paid 1000, remaining 0,
     * settled true and adjusted true. A total of 0 always counts as settled.
     */
    public static Amounts calculate(long totalAmountRial, long linkedPaymentTotalRial) {
        long total = Math.max(0L, totalAmountRial);
        long paid = Math.min(Math.max(0L, linkedPaymentTotalRial), total);
        return new Amounts(
                total,
                paid,
                total - paid,
                paid == total,
                total != totalAmountRial || paid != linkedPaymentTotalRial
        );
    }

    public static long sumLinkedPaymentsForSale(
            long saleId,
            List<PaymentValue> payments
    ) {
        if (payments == null) {
            return 0L;
        }
        long total = 0L;
        for (PaymentValue payment : payments) {
            // Payments with a null sale id are skipped, and the Long is unboxed for the
            // comparison. Math.addExact throws ArithmeticException instead of wrapping when the
            // running sum overflows a long.
            if (payment.saleId != null && payment.saleId == saleId) {
                total = Math.addExact(total, payment.amountRial);
            }
        }
        return total;
    }

    public static final class Amounts {
        public final long totalAmountRial;
        public final long paidAmountRial;
        public final long remainingAmountRial;
        public final boolean settled;
        public final boolean adjustedInconsistentData;

        Amounts(long total, long paid, long remaining, boolean settled, boolean adjusted) {
            this.totalAmountRial = total;
            this.paidAmountRial = paid;
            this.remainingAmountRial = remaining;
            this.settled = settled;
            this.adjustedInconsistentData = adjusted;
        }
    }

    public static final class PaymentValue {
        public final Long saleId;
        public final long amountRial;

        public PaymentValue(Long saleId, long amountRial) {
            this.saleId = saleId;
            this.amountRial = amountRial;
        }
    }
}

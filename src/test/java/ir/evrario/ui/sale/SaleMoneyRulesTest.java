/*
 * Checks the money arithmetic that the sale screens use: line totals, the running sale total, the
 * invoice total after a discount, the customer balance after a sale, and the paid and remaining
 * amounts of an invoice. Each rule is shown with a worked value and with the inputs that are
 * refused. Refusals go through `refused`, which compares the `CalculationException`'s error code,
 * so a wrong refusal reason fails the test. `InvoiceCalculator` is different: instead of refusing
 * inconsistent amounts, it clamps them and flags the change.
 */
package ir.evrario.ui.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.evrario.domain.sale.SaleMoneyCalculator;
import ir.evrario.domain.sale.SaleMoneyCalculator.CalculationException;
import ir.evrario.domain.sale.SaleMoneyCalculator.Error;
import ir.evrario.invoice.InvoiceCalculator;
import ir.evrario.invoice.InvoiceCalculator.PaymentValue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The money rules the sale screens rest on. */
public class SaleMoneyRulesTest {
    @Test
    public void linesAndDiscountMakeAPositiveInvoiceTotal() {
        // Quantity times unit price: 3 × 2,500 = 7,500.
        assertEquals(7_500L, SaleMoneyCalculator.calculateLineTotalRial(3, 2_500L));
        assertEquals(17_500L, SaleMoneyCalculator.addLineTotalRial(7_500L, 10_000L));
        assertEquals(10_000L, SaleMoneyCalculator.invoiceTotalRial(10_000L, 0L));
        // A discount one rial below the total leaves 1, the smallest accepted invoice total; a
        // discount equal to the total is refused further down.
        assertEquals(1L, SaleMoneyCalculator.invoiceTotalRial(10_000L, 9_999L));

        refused(Error.INVALID_QUANTITY, () -> SaleMoneyCalculator.calculateLineTotalRial(0, 100L));
        refused(Error.INVALID_UNIT_PRICE, () -> SaleMoneyCalculator.calculateLineTotalRial(1, 0L));
        // (Long.MAX_VALUE / 2 + 1) × 2 is larger than Long.MAX_VALUE, so the product must be
        // refused as an overflow rather than wrap to a negative value.
        refused(Error.LINE_TOTAL_OVERFLOW,
                () -> SaleMoneyCalculator.calculateLineTotalRial(2, Long.MAX_VALUE / 2 + 1));
        refused(Error.INVALID_LINE_TOTAL, () -> SaleMoneyCalculator.addLineTotalRial(100L, 0L));
        // Adding past Long.MAX_VALUE is reported as its own error rather than wrapping.
        refused(Error.SALE_TOTAL_OVERFLOW,
                () -> SaleMoneyCalculator.addLineTotalRial(Long.MAX_VALUE, 1L));
        refused(Error.INVALID_INVOICE_DISCOUNT,
                () -> SaleMoneyCalculator.invoiceTotalRial(10_000L, 10_000L));
        refused(Error.INVALID_INVOICE_DISCOUNT,
                () -> SaleMoneyCalculator.invoiceTotalRial(10_000L, -1L));
        // A zero subtotal is refused even with a zero discount, so the discount check also covers
        // an empty sale.
        refused(Error.INVALID_INVOICE_DISCOUNT, () -> SaleMoneyCalculator.invoiceTotalRial(0L, 0L));
    }

    @Test
    public void balanceAfterSaleAddsWhatTheSaleLeavesUnpaid() {
        // The assertions below trace the result: 5,000 − 2,000 = 3,000 previous balance, 1,000 −
        // 400 = 600 left unpaid on this sale, and 3,000 + 600 = 3,600 after the sale.
        SaleMoneyCalculator.BalanceSnapshot snapshot =
                SaleMoneyCalculator.calculateBalanceSnapshot(5_000L, 2_000L, 1_000L, 400L);
        assertEquals(3_000L, snapshot.previousBalanceRial);
        assertEquals(600L, snapshot.currentSaleRemainingRial);
        assertEquals(3_600L, snapshot.balanceAfterSaleRial);
        // A credit carried in from paper lowers what the customer owes after the sale.
        assertEquals(-500L, SaleMoneyCalculator.calculateBalanceSnapshot(
                -1_000L, 0L, 0L, 1_000L, 500L).balanceAfterSaleRial);

        // A payment of 1,001 on a 1,000 sale is refused, so a payment may not exceed its sale.
        refused(Error.INVALID_SALE_PAYMENT,
                () -> SaleMoneyCalculator.calculateBalanceSnapshot(0L, 0L, 1_000L, 1_001L));
        refused(Error.INVALID_SALE_TOTAL,
                () -> SaleMoneyCalculator.calculateBalanceSnapshot(0L, 0L, 0L, 0L));
        // The four-argument form refuses a negative first amount, unlike the five-argument credit
        // case above.
        refused(Error.INVALID_LEDGER_TOTAL,
                () -> SaleMoneyCalculator.calculateBalanceSnapshot(-1L, 0L, 1_000L, 0L));
        refused(Error.BALANCE_OVERFLOW, () -> SaleMoneyCalculator.calculateBalanceSnapshot(
                Long.MAX_VALUE, 0L, 1_000L, 0L));
    }

    @Test
    public void invoiceAmountsKeepPaidWithinTheTotal() {
        InvoiceCalculator.Amounts partial = InvoiceCalculator.calculate(1_000L, 400L);
        assertEquals(400L, partial.paidAmountRial);
        assertEquals(600L, partial.remainingAmountRial);
        assertFalse(partial.settled);
        assertFalse(partial.adjustedInconsistentData);

        // Paying 1,500 on 1,000 is clamped to 1,000 paid and 0 remaining, and the adjustment is
        // flagged.
        InvoiceCalculator.Amounts over = InvoiceCalculator.calculate(1_000L, 1_500L);
        assertEquals(1_000L, over.paidAmountRial);
        assertEquals(0L, over.remainingAmountRial);
        assertTrue(over.settled);
        assertTrue(over.adjustedInconsistentData);
        // A negative total is raised to 0, which counts as settled.
        InvoiceCalculator.Amounts negative = InvoiceCalculator.calculate(-5L, -1L);
        assertEquals(0L, negative.totalAmountRial);
        assertTrue(negative.settled);
        assertTrue(negative.adjustedInconsistentData);

        // Only payments whose sale id is 7 are summed: 300 + 400 = 700; the null-linked and sale-8
        // payments are skipped.
        assertEquals(700L, InvoiceCalculator.sumLinkedPaymentsForSale(7L, Arrays.asList(
                new PaymentValue(7L, 300L), new PaymentValue(null, 900L),
                new PaymentValue(8L, 50L), new PaymentValue(7L, 400L))));
        assertEquals(0L, InvoiceCalculator.sumLinkedPaymentsForSale(7L, null));
        // Linked payments summing past Long.MAX_VALUE throw ArithmeticException instead of
        // wrapping.
        assertThrows(ArithmeticException.class, () -> InvoiceCalculator.sumLinkedPaymentsForSale(
                7L, Arrays.asList(new PaymentValue(7L, Long.MAX_VALUE), new PaymentValue(7L, 1L))));
    }

    /**
     * Passes only if the calculation throws `CalculationException` carrying exactly the given
     * error.
     */
    private static void refused(Error error, ThrowingRunnable calculation) {
        assertEquals(error, assertThrows(CalculationException.class, calculation).error);
    }
}

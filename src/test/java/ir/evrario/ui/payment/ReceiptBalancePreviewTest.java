/*
 * Checks the arithmetic of ReceiptBalancePreview.after: the second argument is added back to the
 * first and the third is taken off, so after(1_000, 200, 500) is 1,000 + 200 − 500 = 700. A
 * negative second or third argument is rejected, and a result outside the long range throws
 * instead of wrapping.
 */
package ir.evrario.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ir.evrario.domain.payment.ReceiptBalancePreview;

import org.junit.Test;

/** The balance preview that the receipt screen shows before saving or editing. */
public class ReceiptBalancePreviewTest {

    @Test
    public void addsBackTheOldAmountTakesOffTheNewAndRefusesWhatCannotBeShown() {
        assertEquals(70_000L, ReceiptBalancePreview.after(100_000, 0, 30_000));
        assertEquals(-20_000L, ReceiptBalancePreview.after(0, 0, 20_000));
        assertEquals(700L, ReceiptBalancePreview.after(1_000, 200, 500));
        // Long.MIN_VALUE + 5 − 5 lands exactly on Long.MIN_VALUE, which is allowed; one less, as
        // in the ArithmeticException case below, is not.
        assertEquals(Long.MIN_VALUE, ReceiptBalancePreview.after(Long.MIN_VALUE + 5, 0, 5));

        assertThrows(IllegalArgumentException.class, () -> ReceiptBalancePreview.after(0, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> ReceiptBalancePreview.after(0, 0, -1));
        assertThrows(ArithmeticException.class,
                () -> ReceiptBalancePreview.after(Long.MIN_VALUE, 0, 1));
        assertThrows(ArithmeticException.class,
                () -> ReceiptBalancePreview.after(Long.MAX_VALUE, 1, 0));
    }
}

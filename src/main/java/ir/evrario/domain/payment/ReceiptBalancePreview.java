/*
 * Previews a balance after a receipt changes from originalRial to proposedRial. The old amount is
 * added back and the new one taken off, so current 500, original 200 and proposed 300 give 400;
 * BigInteger keeps this from wrapping before the range check.
 */
package ir.evrario.domain.payment;

import java.math.BigInteger;

public final class ReceiptBalancePreview {
    private ReceiptBalancePreview() {}

    public static long after(long currentRial, long originalRial,
                             long proposedRial) {
        if (originalRial < 0L || proposedRial < 0L) {
            throw new IllegalArgumentException("Receipt amounts must be nonnegative");
        }
        BigInteger exact = BigInteger.valueOf(currentRial)
                .add(BigInteger.valueOf(originalRial))
                .subtract(BigInteger.valueOf(proposedRial));
        if (exact.bitLength() > Long.SIZE - 1) {
            throw new ArithmeticException("Balance outside long range");
        }
        return exact.longValue();
    }
}

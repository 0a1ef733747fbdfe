/*
 * Previews a balance after cancelling a sale by removing its total: 800 minus 300 gives 500. An
 * overflow throws ArithmeticException.
 */
package ir.evrario.domain.sale;

public final class SaleCancellationPreview {
    private SaleCancellationPreview() {}

    public static long after(long currentBalanceRial,
                             long activeSaleTotalRial) {
        if (activeSaleTotalRial < 0L) {
            throw new IllegalArgumentException("Negative sale total");
        }
        return Math.subtractExact(currentBalanceRial, activeSaleTotalRial);
    }
}

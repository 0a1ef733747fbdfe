/*
 * Reports whether content of `requiredHeight` starting at `y` would pass `contentBottom`; content
 * ending exactly on it still fits.
 */
package ir.evrario.invoice;

public final class InvoicePagePlanner {
    private InvoicePagePlanner() {
    }

    public static boolean needsNewPage(float y, float requiredHeight, float contentBottom) {
        return y + requiredHeight > contentBottom;
    }
}

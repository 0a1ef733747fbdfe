/*
 * Turns a global history row into the target for opening sale detail, tagged with the
 * global-history entry source, and accepts only sale rows that have a positive sale id.
 */
package ir.evrario.ui.history;

import ir.evrario.ui.sale.SaleDetailEntrySource;

/** Resolves navigation targets for global activity history rows. */
public final class ActivityHistoryNavigation {
    private ActivityHistoryNavigation() { }
    public static SaleTarget forSale(ActivityHistoryRow row) {
        // Throws IllegalArgumentException for a null row, a payment row, or a sale id that is
        // null, zero or negative.
        if (row == null || row.type != ActivityHistoryRow.Type.SALE || row.saleId == null || row.saleId <= 0L) {
            throw new IllegalArgumentException("Only persisted Sale rows can open Sale detail.");
        }
        return new SaleTarget(row.saleId, SaleDetailEntrySource.GLOBAL_HISTORY.value);
    }
    public static final class SaleTarget {
        public final long saleId;
        public final String entrySource;
        /**
         * Package-private, so targets are only built through forSale or within this package.
         */
        SaleTarget(long saleId, String entrySource) { this.saleId = saleId; this.entrySource = entrySource; }
    }
}

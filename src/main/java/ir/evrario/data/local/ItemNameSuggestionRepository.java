/*
 * Reads up to HISTORY_LIMIT recent sale-item name candidates from the DAO. Each row is copied into
 * a HistoricalItemName, keeping the DAO's order and field values.
 */
package ir.evrario.data.local;

import ir.evrario.data.local.dao.SaleItemDao;
import ir.evrario.data.local.projection.RecentSaleItemNameProjection;
import ir.evrario.domain.sale.autocomplete.HistoricalItemName;

import java.util.ArrayList;
import java.util.List;

public final class ItemNameSuggestionRepository {
    public static final int HISTORY_LIMIT = 256;
    private final SaleItemDao saleItemDao;

    public ItemNameSuggestionRepository(SaleItemDao saleItemDao) {
        this.saleItemDao = saleItemDao;
    }

    public List<HistoricalItemName> loadRecentHistory() {
        List<RecentSaleItemNameProjection> rows =
                saleItemDao.getRecentNameCandidates(HISTORY_LIMIT);
        // Sized to the row count, since each row maps to exactly one result.
        List<HistoricalItemName> result = new ArrayList<>(rows.size());
        for (RecentSaleItemNameProjection row : rows) {
            result.add(new HistoricalItemName(row.description, row.usedAt,
                    row.itemId, row.suggestedPriceRial, row.saleDate));
        }
        return result;
    }
}

/*
 * Declares inserts and lookups for sale items, including a limited list of recent item-name
 * candidates.
 */
package ir.evrario.data.local.dao;

import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.projection.RecentSaleItemNameProjection;

import java.util.List;

public interface SaleItemDao {
    long insert(SaleItemEntity item);

    List<Long> insertAll(List<SaleItemEntity> items);

    List<SaleItemEntity> getBySaleId(long saleId);

    List<RecentSaleItemNameProjection> getRecentNameCandidates(int limit);
}

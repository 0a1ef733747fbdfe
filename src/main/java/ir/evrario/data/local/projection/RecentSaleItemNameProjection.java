/*
 * Receives one row of the recent item name query, filled field by field.
 */
package ir.evrario.data.local.projection;

public final class RecentSaleItemNameProjection {
    public String description;
    public long usedAt;
    public long itemId;
    public Long suggestedPriceRial;
    public long saleDate;
}

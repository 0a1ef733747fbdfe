package ir.evrario.domain.sale.autocomplete;

/** Historical item-name fact containing no document, customer, seller, or file identifiers. */
public final class HistoricalItemName {
    /** Original display name, possibly containing arbitrary digits or formatting. */
    public final String displayName;
    /** Instant when this name was used; larger values are more recent. */
    public final long usedAt;
    /** Sale-item identifier used as a deterministic tie-breaker. */
    public final long itemId;
    /** Historical unit price in Rial when this display name has a known price. */
    public final Long suggestedPriceRial;
    /** Historical sale date of the price; only positive values are treated as known. */
    public final long saleDate;

    /**
     * Form for names with no known price: the price is null and the sale date 0, so the engine
     * never uses this entry as a price source.
     */
    public HistoricalItemName(String displayName, long usedAt, long itemId) {
        this(displayName, usedAt, itemId, null, 0L);
    }

    public HistoricalItemName(String displayName, long usedAt, long itemId, Long suggestedPriceRial, long saleDate) {
        this.displayName = displayName;
        this.usedAt = usedAt;
        this.itemId = itemId;
        this.suggestedPriceRial = suggestedPriceRial;
        this.saleDate = saleDate;
    }
}

package ir.evrario.domain.sale.autocomplete;

/** One local autocomplete suggestion for a historical sale-item name. */
public final class ItemNameSuggestion {
    /** User-visible text of the selected historical item name, as entered. */
    public final String displayName;
    /** Shared normalized form of {@link #displayName} for matching. */
    public final String normalizedName;
    /** Instant for the retained historical use; larger values are more recent. */
    public final long usedAt;
    /** Sale-item identifier used only as a local tie-breaker. */
    public final long itemId;
    /** Unit price suggested from the selected canonical name's most recent historical price, when known. */
    public final Long suggestedPriceRial;
    /** Sale date for the price selected for this suggestion, or 0 when no price is known. */
    public final long saleDate;

    /**
     * The engine passes the normalize result of displayName here, and that value is the key for
     * both duplicate collapse and matching.
     */
    ItemNameSuggestion(String displayName, String normalizedName, long usedAt, long itemId, Long suggestedPriceRial, long saleDate) {
        this.displayName = displayName;
        this.normalizedName = normalizedName;
        this.usedAt = usedAt;
        this.itemId = itemId;
        this.suggestedPriceRial = suggestedPriceRial;
        this.saleDate = saleDate;
    }

    /**
     * Callers that render with toString show the user-visible text, not the normalized form.
     */
    @Override public String toString() { return displayName; }
}

package ir.evrario.domain.sale.autocomplete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure local item-name suggestion ranking and display-name collapse. */
public final class ItemNameSuggestionEngine {
    private ItemNameSuggestionEngine() {
    }

    /**
     * Returns retained display names whose normalized value equals, starts with, or contains the normalized query.
     * Duplicate normalized names keep only their best recency representative and rank exact, prefix, then substring
     * matches before newer retained usages and larger item ids. An empty query returns the most recently used names.
     *
     * @param history historical item facts; null entries and names that normalize to empty are skipped
     * @param query user-entered text; null and whitespace are empty
     * @param maxResults maximum number of results; non-positive values return an empty list
     */
    public static List<ItemNameSuggestion> suggest(List<HistoricalItemName> history, String query, int maxResults) {
        // Null or empty history, or a non-positive maxResults, returns the shared immutable empty
        // list.
        if (history == null || history.isEmpty() || maxResults <= 0) return Collections.emptyList();
        ArrayList<HistoricalItemName> eligible = new ArrayList<>();
        for (HistoricalItemName entry : history) {
            if (entry != null && !ItemNameNormalizer.normalize(entry.displayName).isEmpty()) eligible.add(entry);
        }
        // Newest use first, with the larger itemId breaking ties. Both later loops rely on this
        // order, so the first entry seen for a normalized name is its most recent use.
        Collections.sort(eligible, (left, right) -> {
            int byRecency = Long.compare(right.usedAt, left.usedAt);
            return byRecency != 0 ? byRecency : Long.compare(right.itemId, left.itemId);
        });
        Map<String, HistoricalItemName> priceSources = new LinkedHashMap<>();
        for (HistoricalItemName entry : eligible) {
            String normalized = ItemNameNormalizer.normalize(entry.displayName);
            // A price counts only when the price and the sale date are both positive, and the
            // first such entry in recency order wins. The price may therefore come from an older
            // use than the displayed name: a use at 200 with no price and a use at 100 priced
            // 50000 show the name from 200 with price 50000.
            if (entry.suggestedPriceRial != null && entry.suggestedPriceRial > 0L && entry.saleDate > 0L
                    && !priceSources.containsKey(normalized)) priceSources.put(normalized, entry);
        }
        Map<String, ItemNameSuggestion> unique = new LinkedHashMap<>();
        for (HistoricalItemName entry : eligible) {
            String normalized = ItemNameNormalizer.normalize(entry.displayName);
            // Later, older duplicates are dropped here, so each normalized name keeps its newest
            // display form.
            if (!unique.containsKey(normalized)) {
                HistoricalItemName priceSource = priceSources.get(normalized);
                unique.put(normalized, new ItemNameSuggestion(entry.displayName, normalized, entry.usedAt, entry.itemId,
                        priceSource == null ? null : priceSource.suggestedPriceRial,
                        priceSource == null ? 0L : priceSource.saleDate));
            }
        }
        String normalizedQuery = ItemNameNormalizer.normalize(query);
        ArrayList<RankedSuggestion> matches = new ArrayList<>();
        for (ItemNameSuggestion suggestion : unique.values()) {
            int rank = matchRank(suggestion.normalizedName, normalizedQuery);
            if (rank >= 0) matches.add(new RankedSuggestion(suggestion, rank));
        }
        Collections.sort(matches, (left, right) -> {
            int byRank = Integer.compare(left.matchRank, right.matchRank);
            if (byRank != 0) return byRank;
            int byRecency = Long.compare(right.suggestion.usedAt, left.suggestion.usedAt);
            if (byRecency != 0) return byRecency;
            int byItemId = Long.compare(right.suggestion.itemId, left.suggestion.itemId);
            if (byItemId != 0) return byItemId;
            // Normalized names are unique after the collapse, so this last key makes the ordering
            // total and deterministic.
            return left.suggestion.normalizedName.compareTo(right.suggestion.normalizedName);
        });
        int count = Math.min(maxResults, matches.size());
        ArrayList<ItemNameSuggestion> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(matches.get(i).suggestion);
        return result;
    }

    private static int matchRank(String candidate, String query) {
        // An empty query matches every name at rank 0, so ordering falls back to recency and item
        // id.
        if (query.isEmpty()) return 0;
        if (candidate.equals(query)) return 0;
        if (candidate.startsWith(query)) return 1;
        if (candidate.contains(query)) return 2;
        return -1;
    }

    private static final class RankedSuggestion {
        final ItemNameSuggestion suggestion;
        final int matchRank;

        RankedSuggestion(ItemNameSuggestion suggestion, int matchRank) {
            this.suggestion = suggestion;
            this.matchRank = matchRank;
        }
    }
}

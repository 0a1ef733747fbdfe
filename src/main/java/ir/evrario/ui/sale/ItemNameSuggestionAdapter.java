/*
 * Supplies item-name suggestions to an auto-complete view without narrowing them itself. replace
 * swaps the list under a lock and notifies, and the filter just copies the current list and
 * triggers a refresh. Whatever replace last supplied is what the view shows. When a row is picked,
 * convertResultToString puts its display name into the text field.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.domain.sale.autocomplete.ItemNameSuggestion;
import ir.evrario.ui.designsystem.DesignSystemTypography;

import java.util.ArrayList;
import java.util.List;

final class ItemNameSuggestionAdapter extends BaseAdapter implements Filterable {
    /**
     * Guarded by its own monitor because performFiltering runs on a worker thread while replace
     * runs on the caller's thread.
     */
    private final ArrayList<ItemNameSuggestion> suggestions = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Ignores the typed text entirely; matching is expected to have happened before replace.
     */
    private final Filter passThroughFilter = new Filter() {
        @Override protected FilterResults performFiltering(CharSequence value) {
            FilterResults results = new FilterResults();
            synchronized (suggestions) {
                // The copied values are never read back: publishResults only notifies, and the
                // adapter reads suggestions directly.
                results.values = new ArrayList<>(suggestions);
                results.count = suggestions.size();
            }
            return results;
        }

        @Override protected void publishResults(CharSequence value, FilterResults results) {
            notifyDataSetChanged();
        }

        // Anything that isn't a suggestion converts to an empty string.
        @Override public CharSequence convertResultToString(Object value) {
            return value instanceof ItemNameSuggestion
                    ? ((ItemNameSuggestion) value).displayName : "";
        }
    };

    ItemNameSuggestionAdapter(Context context) { inflater = LayoutInflater.from(context); }

    void replace(List<ItemNameSuggestion> values) {
        synchronized (suggestions) {
            suggestions.clear();
            suggestions.addAll(values);
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() { return suggestions.size(); }
    @Override public ItemNameSuggestion getItem(int position) { return suggestions.get(position); }
    /**
     * Uses the item's id as the row id.
     */
    @Override public long getItemId(int position) { return suggestions.get(position).itemId; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when possible; typography and color are reapplied on every bind.
        TextView view = (TextView) convertView;
        if (view == null)
            view = (TextView) inflater.inflate(R.layout.item_sale_item_suggestion, parent, false);
        DesignSystemTypography.applyCompact(view);
        view.setTextColor(view.getContext().getColor(R.color.sale_entry_ink));
        view.setText(getItem(position).displayName);
        return view;
    }

    @Override public Filter getFilter() { return passThroughFilter; }
}

/*
 * Backs a list of statement entries with `LedgerTransactionRowView` rows. `submit` wraps each
 * entry as a non-header `StatementSections.Item` and refreshes the list. `getView` gives the rows
 * together the look of one rounded card and leaves their content to the supplied `Binder`. Rows
 * whose transaction is not actionable are disabled.
 */
package ir.evrario.ui.customer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerTransactionRowView;
import ir.evrario.ui.sale.SourceSaleStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CustomerStatementAdapter extends BaseAdapter {
    interface Binder { void bind(LedgerTransactionRowView row, CustomerStatement.Entry entry); }

    private final Context context;
    private final Binder binder;
    private List<StatementSections.Item> items = Collections.emptyList();

    CustomerStatementAdapter(Context context, Binder binder) {
        this.context = context;
        this.binder = binder;
    }

    /**
     * Every item gets `lastInDay` false and no date headers are added, so `getItem(...).entry` is
     * never null here.
     */
    void submit(List<CustomerStatement.Entry> entries) {
        items = new ArrayList<>();
        for (CustomerStatement.Entry entry : entries) {
            items.add(new StatementSections.Item(entry.transaction.dateMillis, entry, false));
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public StatementSections.Item getItem(int position) { return items.get(position); }
    /**
     * Positions are the ids, so ids are not stable across `submit` calls.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean isEnabled(int position) {
        return getItem(position).entry.transaction.isActionable();
    }

    @Override
    public View getView(int position, View reuse, ViewGroup parent) {
        LedgerTransactionRowView row = reuse == null
                ? new LedgerTransactionRowView(context, LedgerTransactionRowView.Presentation.ACCOUNT_STATEMENT)
                : (LedgerTransactionRowView) reuse;
        // A fresh background is built on each bind because its corners depend on the row's
        // position.
        GradientDrawable shape = SourceSaleStyle.surface(context, context.getColor(R.color.ds_color_surface),
                context.getColor(R.color.ds_color_divider), 0);
        // Only the first row rounds its top corners and only the last its bottom ones.
        float radius = dp(18);
        boolean first = position == 0;
        boolean last = position == getCount() - 1;
        // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left; a
        // single-row list is both first and last, so all four corners are rounded.
        shape.setCornerRadii(new float[]{
                first ? radius : 0, first ? radius : 0,
                first ? radius : 0, first ? radius : 0,
                last ? radius : 0, last ? radius : 0,
                last ? radius : 0, last ? radius : 0
        });
        // Removes the stroke the surface helper was given, so only the fill remains.
        shape.setStroke(0, 0);
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(
                context.getColor(R.color.ds_color_ripple)), shape, null));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The last row hides its divider, since the card edge ends the list.
        row.setDividerVisible(!last);
        binder.bind(row, getItem(position).entry);
        return row;
    }

    /**
     * Returning false makes the list ask `isEnabled` for each row.
     */
    @Override public boolean areAllItemsEnabled() { return false; }
    private int dp(int value) { return SourceSaleStyle.dp(context, value); }
}

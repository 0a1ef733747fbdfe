/*
 * Shows a banner with the total receivable and the number of debtors. `bind` switches the title
 * between the whole customer list and search results, and fills the amount and count from a
 * `CustomerListSummary`.
 */
package ir.evrario.ui.customer;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.domain.customer.CustomerListSummary;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.PersianDigits;

final class CustomerSummaryView extends LinearLayout {
    private final TextView title;
    private final TextView amount;
    private final TextView count;

    CustomerSummaryView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(16), dp(14), dp(16), dp(14));
        // Rounded warm-tinted surface with no stroke.
        setBackground(SourceSaleStyle.surface(context, 0xFFFFF1E3, 0, 16));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        title = text(13, 400);
        amount = text(20, 800);
        labels.addView(title);
        labels.addView(amount);
        addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        count = text(13, 600);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(12));
        addView(count, params);
        // A fixed tag for finding this view in the hierarchy.
        setTag("customers-summary");
    }

    void bind(CustomerListSummary summary, boolean searching) {
        title.setText(searching ? "طلب از نتایج جستجو" : "طلب از مشتریان");
        // A null receivable shows a fixed message instead of an amount.
        amount.setText(summary.receivable == null ? "قابل محاسبه نیست"
                : SourceSaleStyle.rial(getContext(), summary.receivable.longValue(), 13, 500));
        // The count and its label are joined first, then the digits are localized.
        count.setText(PersianDigits.localize(summary.debtors + " نفر بدهکار"));
    }

    private int dp(int v) { return SourceSaleStyle.dp(getContext(), v); }
    /**
     * Every label shares one colour; only size and weight differ.
     */
    private TextView text(int sp, int weight) {
        TextView t = new TextView(getContext());
        t.setTextSize(sp);
        t.setTextColor(0xFF6E3200);
        SourceSaleStyle.weight(t, weight);
        return t;
    }
}

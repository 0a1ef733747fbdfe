/*
 * Builds a card row in code that stacks three parts: a bold title, a strip that splits quantity
 * and unit price into equal halves, and the line total in the sale color. bind is the only way to
 * fill it. It sets all four texts and one spoken description that joins them.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

/** Sale item row: description, quantity and unit price, then the line total. */
public final class LedgerSaleItemRowView extends LinearLayout {
    private final TextView titleView;
    private final TextView quantityView;
    private final TextView unitPriceView;
    private final TextView lineTotalView;

    public LedgerSaleItemRowView(Context context) { this(context, null); }

    public LedgerSaleItemRowView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public LedgerSaleItemRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Layout stays RTL while text direction follows the locale, so each value's script decides
        // its own alignment within the fixed layout.
        setTextDirection(View.TEXT_DIRECTION_LOCALE);
        setPadding(DsViewUtils.dp(context, 14), DsViewUtils.dp(context, 12),
            DsViewUtils.dp(context, 14), DsViewUtils.dp(context, 12));
        setBackgroundResource(R.drawable.ds_sale_item_card);

        titleView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        titleView.setTypeface(DesignSystemTypography.bold(context));
        titleView.setGravity(Gravity.START);
        titleView.setMaxLines(2);
        addView(titleView, matchWrap());

        LinearLayout metrics = new LinearLayout(context);
        metrics.setOrientation(HORIZONTAL);
        // In an RTL row the first child, quantity, sits at the right and unit price at the left.
        metrics.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        quantityView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        unitPriceView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        // Zero width with weight 1 on both gives each half the same width, whatever the length of
        // its text.
        metrics.addView(quantityView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        metrics.addView(unitPriceView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams metricsParams = matchWrap();
        metricsParams.topMargin = DsViewUtils.dp(context, 6);
        addView(metrics, metricsParams);

        lineTotalView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        lineTotalView.setTypeface(DesignSystemTypography.bold(context));
        lineTotalView.setTextColor(context.getColor(R.color.ds_color_sale));
        lineTotalView.setGravity(Gravity.START);
        LayoutParams totalParams = matchWrap();
        totalParams.topMargin = DsViewUtils.dp(context, 8);
        addView(lineTotalView, totalParams);
    }

    public void bind(CharSequence title, CharSequence quantity,
        CharSequence unitPrice, CharSequence lineTotal) {
        titleView.setText(title);
        quantityView.setText(quantity);
        unitPriceView.setText(unitPrice);
        lineTotalView.setText(lineTotal);
        // Values are joined with the Arabic comma. For example "Tea", "2", "5,000", "10,000" gives
        // "Tea، 2، 5,000، 10,000". Concatenation calls toString, so spans are dropped and a null
        // argument appears as the text "null".
        setContentDescription(title + "، " + quantity + "، " + unitPrice + "، " + lineTotal);
    }

    /**
     * Returns a new instance on each call because callers set top margins on the result, and a
     * shared instance would carry those margins to every child.
     */
    private static LayoutParams matchWrap() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}

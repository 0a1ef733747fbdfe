/*
 * Rebuilds a LedgerFieldView into a receipt amount line. Its first child, expected to be a
 * TextView label, gets a smaller text size. Its input is moved into a new horizontal row that
 * pairs a bold amount input with a rial unit label, and the row is inserted at child index 1,
 * directly after the label.
 */
package ir.evrario.ui.sale;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.designsystem.DesignSystemTypography;

/** Turns the generic text/amount component into the sale screen's receipt-entry line. */
final class SaleReceiptFieldStyle {
    private SaleReceiptFieldStyle() {}

    static void apply(LedgerFieldView field) {
        EditText input = field.getInput();
        ((TextView) field.getChildAt(0)).setTextSize(13);
        // The input must leave its current parent before it can be added to the row, otherwise
        // addView throws.
        field.removeView(input);
        LinearLayout line = new LinearLayout(field.getContext());
        line.setGravity(Gravity.CENTER_VERTICAL);
        // Lets the row's background drawable follow the input's focus and pressed states.
        line.setAddStatesFromChildren(true);
        line.setBackgroundResource(R.drawable.sale_receipt_amount_field);
        input.setBackgroundResource(android.R.color.transparent);
        input.setTextSize(18);
        input.setTypeface(DesignSystemTypography.bold(field.getContext()));
        input.setHint("۰");
        // Zero width with weight 1 makes the input take all the space the unit label leaves.
        line.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView rial = new TextView(field.getContext());
        rial.setText(R.string.sale_item_rial);
        DesignSystemTypography.apply(rial, R.style.TextAppearance_Ds_Caption);
        rial.setTextSize(13);
        // Converts 12 dp to pixels, e.g. 24 px at density 2.
        int sides = Math.round(12 * field.getResources().getDisplayMetrics().density);
        rial.setPadding(sides, 0, sides, 0);
        line.addView(rial);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, -2);
        lineParams.topMargin = Math.round(6 * field.getResources().getDisplayMetrics().density);
        field.addView(line, 1, lineParams);
    }
}

/*
 * Grid that picks its column count at measure time: 2 columns when narrower than 310dp or when the
 * font scale is above 1.15, otherwise one column per child (at least 1). Children are reassigned
 * to cells only when that count changes.
 */
package ir.evrario.ui.payment;

import android.widget.GridLayout;

/** Lays out the payment method reference as a grid that drops to two columns on narrow or scaled layouts. */
public final class PaymentMethodsReferenceView extends GridLayout {
    private int columns;

    public PaymentMethodsReferenceView(android.content.Context context,
            android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = MeasureSpec.getSize(widthSpec);
        // For example, 800px at density 2.75 is about 291dp, giving 2 columns; a wider screen with
        // four children gives 4.
        int measuredColumns = width / density < 310f
                || getResources().getConfiguration().fontScale > 1.15f
                ? 2 : Math.max(1, getChildCount());
        // columns starts at 0, so the first measure always assigns cells.
        if (columns != measuredColumns) {
            columns = measuredColumns;
            setColumnCount(columns);
            for (int i = 0; i < getChildCount(); i++) {
                // Child i goes to row i / columns and column i % columns with equal weight, and
                // width 0 lets the weights share the space. A 6dp gap separates columns and
                // separates each row after the first.
                LayoutParams params = new LayoutParams(spec(i / columns),
                        spec(i % columns, 1.0f));
                params.width = 0;
                params.height = LayoutParams.WRAP_CONTENT;
                if (i % columns > 0) params.setMarginStart(Math.round(6 * density));
                if (i >= columns) params.topMargin = Math.round(6 * density);
                getChildAt(i).setLayoutParams(params);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}

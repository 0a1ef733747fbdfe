/*
 * Lays out a two-child header side by side, switching to a vertical stack when the width is under
 * 350dp or the font scale is above 1.15.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public final class InvoiceShareHeaderView extends LinearLayout {
    /**
     * -1 matches neither orientation, so the first measure always applies a layout.
     */
    private int mode = -1;

    public InvoiceShareHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float widthDp = MeasureSpec.getSize(widthSpec)
                / getResources().getDisplayMetrics().density;
        // Stack the two children vertically on narrow screens or large font scales.
        boolean stacked = widthDp < 350f
                || getResources().getConfiguration().fontScale > 1.15f;
        int requestedMode = stacked ? VERTICAL : HORIZONTAL;
        // Layout params are rebuilt only when the orientation changes and exactly two children
        // exist, so an unchanged mode adds no extra work.
        if (mode != requestedMode && getChildCount() == 2) {
            mode = requestedMode;
            setOrientation(requestedMode);
            // Side by side, the first child has width 0 and weight 1, so it takes the space the
            // second child leaves; stacked, it spans the full width.
            getChildAt(0).setLayoutParams(new LayoutParams(
                    stacked ? LayoutParams.MATCH_PARENT : 0,
                    LayoutParams.WRAP_CONTENT, stacked ? 0f : 1f));
            LayoutParams controlsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            controlsParams.gravity = stacked ? Gravity.END : Gravity.CENTER_VERTICAL;
            getChildAt(1).setLayoutParams(controlsParams);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}

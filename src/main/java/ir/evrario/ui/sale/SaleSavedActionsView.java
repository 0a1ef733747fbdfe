/*
 * Lays out two TextView actions in equal halves separated by 10dp, and stacks them full-width with
 * a 10dp top gap once either label, plus a 52dp allowance, no longer fits its half. The decision
 * is made on every measure, and params are rebuilt only when the orientation flips.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SaleSavedActionsView extends LinearLayout {
    public SaleSavedActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without baseline alignment, the two children are not shifted vertically to line up their
        // text baselines.
        setBaselineAligned(false);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 2) {
            int spacing = Math.round(getResources().getDisplayMetrics().density * 10f);
            int available = View.MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft()
                    - getPaddingRight();
            // With 300px available at density 2, spacing is 20px and each cell is 140px.
            float cellWidth = (available - spacing) / 2f;
            boolean stack = false;
            for (int i = 0; i < 2; i++) {
                TextView text = (TextView) getChildAt(i);
                // At density 2 the allowance is 104px, so in that example a label wider than 36px
                // stacks both; one overflowing label is enough.
                stack |= Layout.getDesiredWidth(text.getText(), text.getPaint())
                        + Math.round(getResources().getDisplayMetrics().density * 52f) > cellWidth;
            }
            if (getOrientation() != (stack ? VERTICAL : HORIZONTAL)) {
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                for (int i = 0; i < 2; i++) {
                    // Fresh params each time mean the second child's margin is either a top margin
                    // when stacked or a start margin side by side, never both.
                    LayoutParams params = new LayoutParams(stack ? -1 : 0, -2, stack ? 0f : 1f);
                    if (i == 1) {
                        if (stack) {
                            params.topMargin = spacing;
                        } else {
                            params.setMarginStart(spacing);
                        }
                    }
                    getChildAt(i).setLayoutParams(params);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Lays out two children side by side, and stacks them vertically when the second child's text
 * needs more than 55% of the inner width. Only exactly two children trigger this, and the second
 * must be a TextView.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SaleRemainingRowView extends LinearLayout {
    public SaleRemainingRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 2) {
            TextView value = (TextView) getChildAt(1);
            int available = View.MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft()
                    - getPaddingRight();
            // With a 500px spec and 20px padding on each side, the available width is 460px, so
            // text wider than 253px stacks; params are swapped only when the orientation changes.
            boolean stack = Layout.getDesiredWidth(value.getText(), value.getPaint()) > available * 0.55f;
            if (getOrientation() != (stack ? VERTICAL : HORIZONTAL)) {
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                getChildAt(0).setLayoutParams(new LayoutParams(stack ? -1 : 0, -2, stack ? 0f : 1f));
                value.setLayoutParams(new LayoutParams(stack ? -1 : -2, -2));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

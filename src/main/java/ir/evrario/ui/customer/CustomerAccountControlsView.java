/*
 * Picks a side-by-side or a stacked layout for a button strip and an amount label before each
 * measure pass, by comparing their natural text widths with the offered width. It acts only when
 * it holds exactly two children, and the first must be a LinearLayout of buttons and the second a
 * TextView, or the casts fail.
 */
package ir.evrario.ui.customer;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.ui.sale.SourceSaleStyle;

public final class CustomerAccountControlsView extends LinearLayout {
    public CustomerAccountControlsView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 2) {
            LinearLayout buttons = (LinearLayout) getChildAt(0);
            TextView amount = (TextView) getChildAt(1);
            float longestButton = 0;
            for (int i = 0; i < buttons.getChildCount(); i++) {
                View child = buttons.getChildAt(i);
                if (child instanceof TextView) {
                    TextView button = (TextView) child;
                    longestButton = Math.max(longestButton, Layout.getDesiredWidth(button.getText(), button.getPaint())
                            + button.getPaddingLeft() + button.getPaddingRight());
                }
            }
            // Sized as three buttons as wide as the widest one plus 30dp of gaps. At density 1, a
            // widest button of 80px and a 100px amount give 270 + 116 = 386, which exceeds a 360px
            // width, so the children stack vertically.
            float requiredButtons = longestButton * 3 + dp(30);
            float balanceText = Layout.getDesiredWidth(amount.getText(), amount.getPaint())
                    + amount.getPaddingLeft() + amount.getPaddingRight() + dp(16);
            boolean vertical = requiredButtons + balanceText > MeasureSpec.getSize(widthMeasureSpec);
            setOrientation(vertical ? VERTICAL : HORIZONTAL);
            // Layout params change before super.onMeasure so the new orientation, weight and
            // margins apply in this same pass.
            LayoutParams buttonParams = (LayoutParams) buttons.getLayoutParams();
            buttonParams.width = vertical ? LayoutParams.MATCH_PARENT : 0;
            buttonParams.weight = vertical ? 0 : 1;
            LayoutParams balanceParams = (LayoutParams) amount.getLayoutParams();
            balanceParams.gravity = Gravity.END;
            balanceParams.topMargin = vertical ? dp(8) : 0;
            balanceParams.setMarginStart(vertical ? 0 : dp(8));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dp(int value) {
        return SourceSaleStyle.dp(getContext(), value);
    }
}

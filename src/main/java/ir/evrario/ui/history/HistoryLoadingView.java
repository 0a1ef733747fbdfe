/*
 * Draws a scrolling skeleton placeholder while history loads: a tall grey block above a white
 * rounded card holding four placeholder rows. Inside each row, a text column stacks a title bar
 * and a shorter subtitle bar and takes the spare width, and a fixed amount bar sits beside it.
 * Every bar is a plain View with a rounded background from SourceSaleStyle, and all sizes pass
 * through SourceSaleStyle.dp. The tag lets callers find this view with findViewWithTag, and the
 * content description is what accessibility services announce.
 */
package ir.evrario.ui.history;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ir.evrario.ui.sale.SourceSaleStyle;

final class HistoryLoadingView extends ScrollView {
    HistoryLoadingView(Context context) {
        super(context);
        setTag("history-source-loading");
        setContentDescription("در حال بارگذاری فروش\u200cها");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // No top padding, so the header block sits flush with the top of the scroll area.
        root.setPadding(dp(16), 0, dp(16), dp(16));
        addView(root);

        // Header block 130dp tall, corner radius 20.
        root.addView(bar(0xffd5d8de, 20),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(130)));
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(8), dp(16), dp(8));
        card.setBackground(SourceSaleStyle.surface(context, Color.WHITE, 0xffe3e5e9, 18));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(12);
        root.addView(card, cardParams);
        for (int i = 0; i < 4; i++) {
            // Dividers go only between rows, so four rows get three 1dp lines.
            if (i > 0) {
                card.addView(bar(0xffeef0f2, 0),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(14), 0, dp(14));
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.RIGHT);
            text.addView(bar(0xffe3e5e9, 6),
                    new LinearLayout.LayoutParams(dp(120), dp(12)));
            LinearLayout.LayoutParams subtitle = new LinearLayout.LayoutParams(dp(80), dp(10));
            subtitle.topMargin = dp(8);
            text.addView(bar(0xffeef0f2, 5), subtitle);
            // Zero width with weight 1 lets the text column fill whatever width the amount bar
            // leaves.
            row.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams amount = new LinearLayout.LayoutParams(dp(70), dp(12));
            amount.setMarginStart(dp(12));
            row.addView(bar(0xffe3e5e9, 6), amount);
            card.addView(row);
        }
    }
    private int dp(int value) { return SourceSaleStyle.dp(getContext(), value); }
    /**
     * Builds a rounded block filled with the given color and a transparent border.
     */
    private View bar(int color, int radius) {
        View view = new View(getContext());
        view.setBackground(SourceSaleStyle.surface(getContext(), color, Color.TRANSPARENT, radius));
        return view;
    }
}

/*
 * Builds one tappable row for a customer choice in right-to-left layout. The identity side shows
 * an avatar letter, the name, and the phone, or the customer code when there is no phone. The
 * values side shows the balance coloured by sign. The row is horizontal at normal sizes.
 * `onMeasure` switches it to a vertical stack when the font scale is large or the width is narrow,
 * and rebuilds the child layout params only when that choice flips.
 */
package ir.evrario.ui.customer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.ui.sale.SaleCustomerChoicesLoader;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;
import ir.evrario.util.PhoneDisplay;

final class CustomerSourceRow extends LinearLayout {
    private final LinearLayout identity;
    private final LinearLayout values;
    private boolean stacked;

    CustomerSourceRow(Context c, SaleCustomerChoicesLoader.Choice row) {
        super(c);
        // The ripple mask is an opaque white fill, so the touch ripple covers the whole row.
        setForeground(new RippleDrawable(ColorStateList.valueOf(0x16000000), null,
                new ColorDrawable(Color.WHITE)));
        setFocusable(true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dp(16), dp(10), dp(16), dp(10));
        setMinimumHeight(dp(64));

        identity = new LinearLayout(c);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        // The avatar uses the name's first code point, so a surrogate pair is not split; an empty
        // name shows the placeholder character instead.
        TextView avatar = text(row.customer.name.isEmpty() ? "؟" : row.customer.name.substring(0,
                Character.offsetByCodePoints(row.customer.name, 0, 1)), 16, 700, 0xFF111318);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(SourceSaleStyle.surface(c, 0xFFE6E8EC, 0, 20));
        identity.addView(avatar, new LayoutParams(dp(40), dp(40)));
        LinearLayout labels = new LinearLayout(c);
        labels.setOrientation(VERTICAL);
        labels.addView(text(row.customer.name, 15, 600, 0xFF111318));
        // A null or blank phone falls back to the customer code; that code only gets localized
        // digits, while a real phone goes through `PhoneDisplay.format`.
        String phone = row.customer.phone == null || row.customer.phone.trim().isEmpty()
                ? row.customer.customerCode : row.customer.phone;
        TextView phoneText = text(row.customer.phone == null || row.customer.phone.trim().isEmpty()
                ? PersianDigits.localize(phone) : PhoneDisplay.format(phone),
                12, 400, 0xFF5B616E);
        // Left-to-right direction keeps the digits in order inside the right-to-left row.
        phoneText.setTextDirection(View.TEXT_DIRECTION_LTR);
        phoneText.setGravity(Gravity.RIGHT);
        labels.addView(phoneText);
        LayoutParams labelsP = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        labelsP.setMarginStart(dp(12));
        identity.addView(labels, labelsP);
        addView(identity, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        values = new LinearLayout(c);
        values.setOrientation(VERTICAL);
        values.setGravity(Gravity.END);
        // Positive balances (debtor) and negative balances (creditor) get different accents; zero
        // uses grey and shows a single label instead of an amount.
        int accent = row.balanceRial > 0 ? 0xFF9A4400 : row.balanceRial < 0 ? 0xFF1A56B8 : 0xFF5B616E;
        if (row.balanceRial == 0) values.addView(text("تسویه", 14, 600, accent));
        else {
            // The amount is shown without its sign; the label underneath carries the direction.
            values.addView(text(SourceSaleStyle.number(Math.abs(row.balanceRial)), 15, 700, accent));
            values.addView(text(row.balanceRial > 0 ? "بدهکار" : "بستانکار", 12, 400, accent));
        }
        LayoutParams valuesP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valuesP.setMarginStart(dp(12));
        addView(values, valuesP);
        // The customer id is stored as the tag on the row view.
        setTag(row.customer.id);
        for (int i = 0; i < values.getChildCount(); i++)
            ((TextView) values.getChildAt(i)).setGravity(Gravity.LEFT);
        // Accessibility text joins the name, the phone or code, and the formatted signed balance.
        setContentDescription(row.customer.name + "، " + phone + "، "
                + MoneyUtils.formatRial(row.balanceRial));
    }

    private int dp(int v) { return SourceSaleStyle.dp(getContext(), v); }
    private TextView text(CharSequence s, int sp, int weight, int color) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        SourceSaleStyle.weight(t, weight);
        return t;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stack the balance under the identity on large fonts or narrow widths.
        boolean stack = getResources().getConfiguration().fontScale > 1.15f
                || MeasureSpec.getSize(widthMeasureSpec) / getResources().getDisplayMetrics().density < 330;
        if (stack != stacked) {
            stacked = stack;
            setOrientation(stack ? VERTICAL : HORIZONTAL);
            // When stacked, both parts span the full width and the balance drops the start margin,
            // with a 6 dp top gap instead.
            identity.setLayoutParams(new LayoutParams(stack ? LayoutParams.MATCH_PARENT : 0,
                    LayoutParams.WRAP_CONTENT, stack ? 0f : 1f));
            LayoutParams params = new LayoutParams(stack ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMarginStart(stack ? 0 : dp(12));
            params.topMargin = stack ? dp(6) : 0;
            values.setLayoutParams(params);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

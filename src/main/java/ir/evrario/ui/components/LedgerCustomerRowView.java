/*
 * A tappable customer list row: a 40 dp letter avatar, a content area with the name and a balance
 * column (amount over status), and a trailing chevron. bind fills the texts, colours the balance
 * by a debt, credit or settled semantic, and builds one spoken description for the whole row.
 * During measuring, onMeasure checks whether the name and balance fit side by side. If not, it
 * switches the content area to a vertical stack, and it rebuilds layout params only when that
 * choice changes.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

public final class LedgerCustomerRowView extends LinearLayout {
    /**
     * Chooses the balance colour in bind: debt, credit, or a neutral colour for settled.
     */
    public enum BalanceSemantic { DEBT, CREDIT, SETTLED }
    private final TextView avatarView;
    private final TextView nameView;
    private final TextView amountView;
    private final TextView statusView;
    private final LinearLayout balance;
    private final LinearLayout content;
    /**
     * Mirrors the content area's current orientation; it starts false to match the horizontal
     * layout built in the constructor.
     */
    private boolean stacked;

    public LedgerCustomerRowView(Context context) {
        this(context, null);
    }

    public LedgerCustomerRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedgerCustomerRowView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setOrientation(HORIZONTAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(DsViewUtils.dp(context, 80));
        setPadding(DsViewUtils.dp(context, 12), DsViewUtils.dp(context, 12), DsViewUtils.dp(context, 12), DsViewUtils.dp(context, 12));
        setBackgroundResource(R.drawable.ds_customer_row_touch);
        setClickable(true);
        setFocusable(true);

        // The avatar is a bold text view showing the first character of the name over a background
        // drawable, not an image.
        avatarView = text(context, R.style.TextAppearance_Ds_Section, Gravity.CENTER, true);
        avatarView.setBackgroundResource(R.drawable.account_avatar_background);
        LayoutParams avatarParams = new LayoutParams(DsViewUtils.dp(context, 40), DsViewUtils.dp(context, 40));
        avatarParams.setMarginEnd(DsViewUtils.dp(context, 12));
        addView(avatarView, avatarParams);
        avatarView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the content area take all the width between the avatar and
        // the chevron.
        addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        nameView = text(context, R.style.TextAppearance_Ds_Body, Gravity.START, true);
        content.addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        balance = new LinearLayout(context);
        balance.setOrientation(VERTICAL);
        balance.setGravity(Gravity.END);
        amountView = text(context, R.style.TextAppearance_Ds_Body, Gravity.END, true);
        balance.addView(amountView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        statusView = text(context, R.style.TextAppearance_Ds_Caption, Gravity.END, false);
        balance.addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutParams balanceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        balanceParams.setMarginStart(DsViewUtils.dp(context, 12));
        content.addView(balance, balanceParams);

        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.sabt_ic_chevron_left);
        chevron.setColorFilter(context.getColor(R.color.ds_color_text_secondary));
        chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams chevronParams = new LayoutParams(DsViewUtils.dp(context, 18), DsViewUtils.dp(context, 18));
        chevronParams.setMarginStart(DsViewUtils.dp(context, 8));
        addView(chevron, chevronParams);
        // Hiding the descendants makes screen readers announce the single row description set in
        // bind instead of each text view.
        content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Every text view gets 2 dp of horizontal padding, which desired() adds back in when it
     * measures the text.
     */
    private static TextView text(Context context, int appearance, int gravity, boolean bold) {
        TextView view = DsViewUtils.text(context, appearance);
        view.setGravity(gravity);
        view.setIncludeFontPadding(true);
        int boundsPadding = DsViewUtils.dp(context, 2);
        view.setPadding(boundsPadding, 0, boundsPadding, 0);
        if (bold) view.setTypeface(DesignSystemTypography.bold(context));
        return view;
    }

    // Stacks the balance below the name when both don't fit side by side.
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width gives nothing to compare against, so the last stacking choice is
        // kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The 78 dp equals the avatar's 40 plus its 12 end margin, plus the chevron's 18 plus
            // its 8 start margin, which leaves the content area's width. For example, at 1 px per
            // dp with 360 px offered: 360 − 24 − 78 = 258.
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
                    - DsViewUtils.dp(getContext(), 78);
            // The 12 dp is the balance start margin in the side-by-side layout; amount and status
            // share one column, so only the wider one counts. A 170 px name with a 90 px amount
            // gives 272 > 258, so the row stacks.
            float combined = desired(nameView) + Math.max(desired(amountView), desired(statusView))
                    + DsViewUtils.dp(getContext(), 12);
            boolean vertical = combined > available;
            // setLayoutParams requests another layout, so params are rebuilt only when the choice
            // flips. The super call below then measures with the new params in this same pass.
            if (vertical != stacked) {
                stacked = vertical;
                content.setOrientation(vertical ? VERTICAL : HORIZONTAL);
                content.setGravity(vertical ? Gravity.START : Gravity.CENTER_VERTICAL);
                // Stacked, the name spans the full width without weight, and the balance goes
                // below it at full width with a 4 dp top margin; its END-gravity texts stay
                // aligned to the end.
                nameView.setLayoutParams(new LayoutParams(vertical ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, vertical ? 0f : 1f));
                LayoutParams params = new LayoutParams(vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (vertical) params.topMargin = DsViewUtils.dp(getContext(), 4);
                else params.setMarginStart(DsViewUtils.dp(getContext(), 12));
                balance.setLayoutParams(params);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Width of the text on one unwrapped line plus horizontal padding, so a name that would only
     * fit by wrapping still triggers stacking.
     */
    private static float desired(TextView view) {
        return Layout.getDesiredWidth(view.getText(), view.getPaint()) + view.getPaddingLeft() + view.getPaddingRight();
    }

    public void bind(CharSequence name, CharSequence status, CharSequence amount, CharSequence activity, BalanceSemantic semantic) {
        nameView.setText(name);
        String display = name == null ? "" : name.toString().trim();
        // Takes the first code point, not the first char, so a surrogate pair is never split; a
        // null or blank name leaves the avatar empty.
        avatarView.setText(display.isEmpty() ? "" : display.substring(0, display.offsetByCodePoints(0, 1)));
        // DEBT uses the sale colour and CREDIT the positive colour; SETTLED, and a null semantic
        // too, fall back to the secondary text colour.
        int color = semantic == BalanceSemantic.DEBT ? R.color.ds_color_sale
                : semantic == BalanceSemantic.CREDIT ? R.color.ds_color_positive : R.color.ds_color_text_secondary;
        amountView.setTextColor(getContext().getColor(color));
        statusView.setTextColor(getContext().getColor(color));
        statusView.setText(status);
        // The amount is displayed in compact form, while the content description below uses the
        // amount as passed in.
        amountView.setText(DesignSystemTypography.compactAmount(getContext(), amount));
        // Joins the parts with an Arabic comma and leaves out a null name or status, ending with
        // the view-details hint.
        setContentDescription((name == null ? "" : name + "، ") + (status == null ? "" : status + "، ") + amount + "، "
                + getContext().getString(R.string.ds_accessibility_view_details));
    }
}

/*
 * Draws a tappable customer card with two states, chosen by bind(): a selected customer, or an
 * empty prompt. A selected customer shows an initial, name, phone, a balance badge and a change
 * label. The prompt shows a placeholder icon and an arrow. The constructor builds the views and
 * then calls bind with nulls, so the card starts as the prompt. setInvoiceEditAppearance sets a
 * flag that bind reapplies after every rebind. The metadata row measures its own text and stacks
 * phone and badge vertically when they don't fit side by side.
 */
package ir.evrario.ui.sale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

/**
 * Tappable customer selector (or prompt) — identity on the top row, phone and balance
 * state beneath.
 */
public final class SaleCustomerSelectorView extends LinearLayout {
    private final LinearLayout body;
    private final TextView avatar;
    private final ImageView emptyAvatar;
    private final LinearLayout copy;
    private final TextView name;
    private final LinearLayout metadata;
    private final TextView phone;
    private final TextView badge;
    private final TextView change;
    private final ImageView emptyArrow;
    private final TextView error;

    /**
     * Nothing here ever sets this back to false. Once set, every bind ends by reapplying the
     * invoice-edit look.
     */
    private boolean invoiceEdit;
    private boolean invoiceError;

    public SaleCustomerSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Layout is forced right-to-left, so start margins and START gravity resolve to the right
        // side.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setBackgroundResource(R.drawable.sale_customer_surface);
        setClickable(true);
        setFocusable(true);
        setPadding(dp(16), dp(10), dp(12), dp(10));
        setMinimumHeight(dp(68));

        body = new LinearLayout(context);
        body.setGravity(Gravity.CENTER_VERTICAL);
        addView(body, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        avatar = text(17, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackgroundResource(R.drawable.sale_reference_avatar);
        avatar.setTextColor(context.getColor(R.color.ds_color_surface));
        // The frame overlays the initial text and the placeholder icon. bind clears the text and
        // shows the icon when no customer is chosen.
        FrameLayout avatarFrame = new FrameLayout(context);
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        emptyAvatar = new ImageView(context);
        emptyAvatar.setImageResource(R.drawable.sabt_ic_customer);
        emptyAvatar.setColorFilter(context.getColor(R.color.ds_color_text_secondary));
        emptyAvatar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatarFrame.addView(emptyAvatar,
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        body.addView(avatarFrame, new LayoutParams(dp(44), dp(44)));

        copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        LayoutParams copyParams = new LayoutParams(0, WRAP_CONTENT, 1);
        copyParams.setMarginStart(dp(12));
        copyParams.setMarginEnd(dp(8));
        body.addView(copy, copyParams);
        name = text(16, true);
        copy.addView(name, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        metadata = new LinearLayout(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int available = MeasureSpec.getSize(widthSpec);
                // The required width is the phone text width plus, if the badge shows, the badge
                // text width, its horizontal padding and the 8dp gap. For example, at density 1,
                // phone 120 + badge 90 + 16 + 8 = 234 exceeds an available 200, so the row stacks.
                float required = Layout.getDesiredWidth(phone.getText(), phone.getPaint())
                        + (badge.getVisibility() == GONE ? 0
                        : Layout.getDesiredWidth(badge.getText(), badge.getPaint())
                        + badge.getPaddingLeft() + badge.getPaddingRight() + dp(8));
                // Stack phone and badge when they don't fit on one line.
                boolean vertical = required > available;
                // setLayoutParams requests a new layout, so the params are replaced only when the
                // orientation actually flips.
                if (getOrientation() != (vertical ? VERTICAL : HORIZONTAL)) {
                    setOrientation(vertical ? VERTICAL : HORIZONTAL);
                    phone.setLayoutParams(new LayoutParams(vertical ? MATCH_PARENT : WRAP_CONTENT,
                            WRAP_CONTENT));
                    LayoutParams badgeParams = new LayoutParams(vertical ? MATCH_PARENT : WRAP_CONTENT,
                            WRAP_CONTENT);
                    if (vertical) badgeParams.topMargin = dp(2);
                    else badgeParams.setMarginStart(dp(8));
                    badge.setLayoutParams(badgeParams);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        // The row starts vertical, matching the initial params below: a full-width phone and a top
        // margin on the badge.
        metadata.setOrientation(LinearLayout.VERTICAL);
        metadata.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        copy.addView(metadata, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        phone = text(13, false);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Left-to-right direction keeps the phone digits in order, and right gravity aligns them
        // with the RTL text.
        phone.setGravity(Gravity.RIGHT);
        metadata.addView(phone, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        badge = text(12, true);
        badge.setPadding(dp(8), dp(2), dp(8), dp(2));
        LayoutParams badgeParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        badgeParams.topMargin = dp(2);
        metadata.addView(badge, badgeParams);

        change = text(13, true);
        change.setMinHeight(dp(48));
        change.setGravity(Gravity.CENTER);
        body.addView(change, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        emptyArrow = new ImageView(context);
        emptyArrow.setImageResource(R.drawable.sabt_ic_chevron_left);
        emptyArrow.setColorFilter(context.getColor(R.color.ds_color_text_secondary));
        emptyArrow.setPadding(dp(12), dp(12), dp(12), dp(12));
        emptyArrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.addView(emptyArrow, new LayoutParams(dp(48), dp(48)));

        error = text(13, false);
        error.setTextColor(context.getColor(R.color.ds_color_error));
        error.setVisibility(GONE);
        addView(error, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Starts the card in the empty prompt state.
        bind(null, null, false, null);
    }

    /** @param balanceRial positive means the customer owes, negative owed to them, null unknown */
    public void bind(String customerName, String customerPhone, boolean isNewCustomer, Long balanceRial) {
        // A blank or whitespace-only name counts as no customer.
        boolean hasCustomer = customerName != null && !customerName.trim().isEmpty();
        name.setText(hasCustomer ? customerName : getContext().getString(R.string.sale_reference_select));
        avatar.setText(hasCustomer
                ? customerName.substring(0, customerName.offsetByCodePoints(0, 1)) : "");
        emptyAvatar.setVisibility(hasCustomer ? GONE : VISIBLE);
        emptyArrow.setVisibility(hasCustomer ? GONE : VISIBLE);
        change.setVisibility(hasCustomer ? VISIBLE : GONE);
        setBackgroundResource(hasCustomer
                ? R.drawable.sale_customer_surface : R.drawable.sale_customer_empty_surface);
        avatar.setBackgroundResource(hasCustomer
                ? R.drawable.sale_reference_avatar : R.drawable.account_avatar_background);
        avatar.setTextColor(getContext().getColor(
                hasCustomer ? R.color.ds_color_surface : R.color.ds_color_text_secondary));
        // Three cases: a customer with a phone gets it formatted, a customer without one gets the
        // no-phone string, and no customer gets the search hint.
        phone.setText(hasCustomer ? (customerPhone == null || customerPhone.isEmpty()
                ? getContext().getString(R.string.sale_customer_no_phone) : displayPhone(customerPhone))
                : getContext().getString(R.string.sale_reference_search));
        phone.setTextDirection(hasCustomer ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        change.setText("تغییر");
        badge.setVisibility(hasCustomer ? VISIBLE : GONE);
        // The new-customer label takes priority over the balance, and a null balance shows a
        // checking message.
        badge.setText(isNewCustomer ? "مشتری جدید · ثبت همراه فروش"
                : balanceRial == null ? "در حال بررسی مانده…" : balanceText(balanceRial));
        // The colour is neutral for unknown, new or zero balances. The background, however,
        // depends only on a positive balance, so a new customer with a positive balance still gets
        // the debt badge background.
        int balanceColor = balanceRial == null || isNewCustomer || balanceRial == 0
                ? R.color.ds_color_text_secondary
                : balanceRial > 0 ? R.color.ds_color_sale : R.color.ds_color_positive;
        badge.setTextColor(getContext().getColor(balanceColor));
        badge.setBackgroundResource(balanceRial != null && balanceRial > 0
                ? R.drawable.sale_customer_debt_badge : R.drawable.account_receipt_label);
        // bind has just made the badge visible again, so the invoice-edit look must be reapplied
        // to hide it.
        if (invoiceEdit) applyInvoiceEdit();
        describe();
    }

    private void describe() {
        // The badge text is left out when no customer is chosen, because the badge is hidden then,
        // as is the change action.
        setContentDescription(name.getText() + "، " + phone.getText() + "، "
                + (change.getVisibility() == VISIBLE ? badge.getText() : "") + "، انتخاب مشتری");
    }

    public void setInvoiceEditAppearance(boolean errorState) {
        invoiceEdit = true;
        invoiceError = errorState;
        applyInvoiceEdit();
    }

    /**
     * Error state also hides the phone, shrinks the name to 15sp and lowers the minimum height
     * from 64dp to 60dp. Calling setInvoiceEditAppearance(false) later brings the phone back.
     */
    private void applyInvoiceEdit() {
        badge.setVisibility(GONE);
        phone.setVisibility(invoiceError ? GONE : VISIBLE);
        name.setTextSize(invoiceError ? 15 : 16);
        SourceSaleStyle.weight(name, 700);
        SourceSaleStyle.weight(phone, 400);
        SourceSaleStyle.weight(change, 600);
        change.setTextColor(0xFF5B616E);
        setMinimumHeight(dp(invoiceError ? 60 : 64));
    }

    public void showBalanceUnavailable() {
        // Changes only the text and the matching description. Colour and background stay from the
        // last bind, and the next bind overwrites this.
        badge.setText("مانده در دسترس نیست");
        describe();
    }

    public void setError(CharSequence message) {
        error.setText(message);
        // A null or empty message hides the error line; any other text shows it below the card.
        error.setVisibility(message == null || message.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * 0 gives the settled word. Otherwise the side word precedes the absolute amount. For example,
     * -25000 gives the creditor word followed by formatRial(25000).
     */
    public static String balanceText(long rial) {
        if (rial == 0) return "تسویه";
        String amount = MoneyUtils.formatRial(Math.abs(rial));
        return rial > 0 ? "بدهکار " + amount : "بستانکار " + amount;
    }

    /**
     * The phone is formatted 4-3-4 only when the canonical form from
     * SaleNewCustomerDialog.canonical has 11 characters; otherwise the input is kept as given. In
     * both cases the digits are then localized. For example, "09121234567" becomes "0912 123 4567"
     * in Persian digits.
     */
    static String displayPhone(String phone) {
        String digits = SaleNewCustomerDialog.canonical(phone);
        String formatted = digits.length() == 11
                ? digits.substring(0, 4) + " " + digits.substring(4, 7) + " " + digits.substring(7) : phone;
        return PersianDigits.localize(formatted);
    }

    /**
     * Bold text gets the primary colour and regular text the secondary colour; callers override it
     * where needed.
     */
    private TextView text(int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTextSize(sp);
        view.setTypeface(bold ? DesignSystemTypography.bold(getContext())
                : DesignSystemTypography.regular(getContext()));
        view.setTextColor(getContext().getColor(
                bold ? R.color.ds_color_text_primary : R.color.ds_color_text_secondary));
        return view;
    }

    /**
     * Converts dp to pixels with rounding. For example, 12dp at density 2.75 gives 33px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

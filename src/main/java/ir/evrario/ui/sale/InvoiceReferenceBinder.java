/*
 * Fills the sale detail screen's invoice reference section and its line items from already loaded
 * sale data. bind sets the header title and date, the totals, note and balance texts, and switches
 * the active or cancelled sections on or off from the cancelled flag. It also stores that flag as
 * the phone view's tag, and bindCustomer reads the tag to hide the phone and the account icon. So
 * bind has to run before bindCustomer for a cancelled sale to show correctly. addItem adds one
 * styled row per item to a host layout, and the text and label helpers look up or build the text
 * views.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

/**
 * Holds only static members. All view lookups go through the Activity passed in, so every call
 * binds against that Activity's current layout.
 */
final class InvoiceReferenceBinder {
    /**
     * Sets most toggled views for both states, so binding the same screen again with a different
     * cancelled value clears the old visibility, color and strike-through.
     */
    static void bind(Activity activity, SaleDetailData detail) {
        String[] months = activity.getResources().getStringArray(R.array.jalali_month_names);
        // Swaps that separator phrase, where present, for a comma, so the date and clock read as
        // one short line.
        String date = SaleDatePresentation.recorded(detail.saleDate, detail.createdAt, months)
                .replace(" · ساعت ثبت ", "، ");
        text(activity, R.id.invoice_reference_date).setText(date);
        // The date is still set on its own view but hidden, because it is shown as the second line
        // of the header title instead.
        text(activity, R.id.invoice_reference_date).setVisibility(View.GONE);
        LedgerPageHeaderView header = activity.findViewById(R.id.sale_detail_header);
        String base = activity.getString(R.string.invoice_reference_title, PersianDigits.localize(detail.invoiceNumber));
        // The two spaces matter: the badge span starts at base.length() + 2 and covers only the
        // cancelled word. With a 10-character base, it runs from 12 to the end of the title.
        String title = base + (detail.cancelled ? "  لغو شده" : "");
        SpannableString spannable = new SpannableString(title + "\n" + date);
        if (detail.cancelled) {
            spannable.setSpan(new SourceCancelledBadge(activity), base.length() + 2, title.length(), 0);
        }
        // Starting at title.length() + 1 skips the newline, so the size, color and weight spans
        // style only the date line.
        spannable.setSpan(new AbsoluteSizeSpan(12, true), title.length() + 1, spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(0xFF5B616E), title.length() + 1, spannable.length(), 0);
        spannable.setSpan(SourceSaleStyle.span(activity, 400), title.length() + 1, spannable.length(), 0);
        header.setTitle(spannable);
        // This relies on the header's title TextView being its second child.
        TextView headerTitle = (TextView) header.getChildAt(1);
        headerTitle.setTextSize(20f);
        // Lifts any line limit so the appended date line is not cut off.
        headerTitle.setMaxLines(Integer.MAX_VALUE);
        SourceSaleStyle.weight(headerTitle, 800);
        activity.findViewById(R.id.invoice_cancelled_badge).setVisibility(View.GONE);
        // The cancelled flag travels to bindCustomer through this view's tag.
        text(activity, R.id.invoice_reference_phone).setTag(detail.cancelled);
        SourceSaleStyle.weight(text(activity, R.id.invoice_cancelled_badge), 700);
        // Uses the first UTF-16 character of the name as the avatar. An empty name leaves the
        // avatar blank instead of throwing.
        text(activity, R.id.invoice_reference_avatar).setText(detail.customerName.isEmpty() ? "" : detail.customerName.substring(0, 1));
        text(activity, R.id.invoice_reference_total).setText(MoneyUtils.formatRial(detail.totalAmountRial));
        text(activity, R.id.invoice_reference_total).setTextSize(detail.cancelled ? 14f : 16f);
        SourceSaleStyle.weight(text(activity, R.id.invoice_reference_total), detail.cancelled ? 700 : 800);
        text(activity, R.id.invoice_reference_paid).setText(SourceSaleStyle.number(detail.paidAmountRial));
        text(activity, R.id.invoice_reference_remaining).setText(SourceSaleStyle.number(detail.remainingAmountRial));
        text(activity, R.id.invoice_reference_remaining).setTextColor(0xFF6E3200);
        SourceSaleStyle.weight(text(activity, R.id.invoice_reference_remaining), 800);
        ViewGroup remainingRow = activity.findViewById(R.id.invoice_remaining_row);
        TextView remainingLabel = (TextView) remainingRow.getChildAt(0);
        remainingLabel.setTextColor(0xFF6E3200);
        SourceSaleStyle.weight(remainingLabel, 700);
        text(activity, R.id.invoice_total_label).setText(detail.cancelled
                ? R.string.source_cancelled_total : R.string.sale_saved_total);
        TextView total = text(activity, R.id.invoice_reference_total);
        total.setTextColor(detail.cancelled ? 0xFF5B616E : 0xFF111318);
        // Paint flags stay on the view, so strike-through is added or removed explicitly rather
        // than only set.
        total.setPaintFlags(detail.cancelled
                ? total.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : total.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        activity.findViewById(R.id.invoice_active_actions).setVisibility(detail.cancelled ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.invoice_cancelled_footer).setVisibility(detail.cancelled ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.invoice_cancelled_account).setVisibility(detail.cancelled ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.invoice_receipt_rows).setVisibility(detail.cancelled ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.invoice_cancelled_receipts_card).setVisibility(detail.cancelled ? View.VISIBLE : View.GONE);
        remainingRow.setVisibility(detail.cancelled ? View.GONE : View.VISIBLE);
        // The note row shows only for an active sale with a non-null note. An empty note string
        // still shows the row.
        activity.findViewById(R.id.row_sale_note).setVisibility(detail.cancelled || detail.note == null ? View.GONE : View.VISIBLE);
        SourceSaleStyle.weight(text(activity, R.id.text_sale_note), 700);
        activity.findViewById(R.id.invoice_cancelled_receipt_note).setVisibility(View.GONE);
        if (detail.cancelled) {
            String reason = "این فروش " + SaleDatePresentation.shortDate(detail.cancelledAt, months)
                    + "، " + SaleDatePresentation.clock(detail.cancelledAt) + " لغو شد"
                    + (detail.cancellationReason == null ? "" : " · دلیل: " + detail.cancellationReason);
            // Only the first line, the reason, gets the bold weight and 14sp size. The explanation
            // below keeps the view's 13sp, 400 weight.
            SpannableString status = new SpannableString(reason + "\n"
                    + activity.getString(R.string.source_cancelled_explanation));
            status.setSpan(SourceSaleStyle.span(activity, 700), 0, reason.length(), 0);
            status.setSpan(new AbsoluteSizeSpan(14, true), 0, reason.length(), 0);
            TextView cancelledStatus = text(activity, R.id.text_sale_cancelled_status);
            cancelledStatus.setText(status);
            cancelledStatus.setTextSize(13f);
            cancelledStatus.setTextColor(0xFF2B2F36);
            SourceSaleStyle.weight(cancelledStatus, 400);
            SourceSaleStyle.lineHeight(cancelledStatus, 23.4f);
        }
        // The receipt action is both disabled and faded, while the generate-invoice button is only
        // faded here.
        activity.findViewById(R.id.invoice_reference_receipt).setEnabled(!detail.cancelled);
        activity.findViewById(R.id.invoice_reference_receipt).setAlpha(detail.cancelled ? .4f : 1f);
        activity.findViewById(R.id.button_generate_invoice).setAlpha(detail.cancelled ? .4f : 1f);
        text(activity, R.id.invoice_reference_receipt).setText(R.string.source_receipt_action);
        TextView cancel = text(activity, R.id.button_cancel_sale);
        SourceSaleStyle.weight(cancel, 700);
        Drawable cancelIcon = activity.getDrawable(R.drawable.sabt_ic_cancel_sale);
        cancelIcon.setTint(0xFFB42318);
        // setCompoundDrawablesRelative does not size the drawable itself, so its bounds are set to
        // 18dp square first.
        cancelIcon.setBounds(0, 0, SourceSaleStyle.dp(activity, 18), SourceSaleStyle.dp(activity, 18));
        cancel.setCompoundDrawablesRelative(cancelIcon, null, null, null);
        // Applies the same 15sp, 700-weight style to the three action buttons.
        for (int id : new int[]{R.id.button_generate_invoice, R.id.invoice_reference_receipt, R.id.invoice_cancelled_account}) {
            TextView button = text(activity, id);
            button.setTextSize(15f);
            SourceSaleStyle.weight(button, 700);
        }
        SourceSaleStyle.weight(text(activity, R.id.text_after_balance_value), detail.cancelled ? 600 : 700);
        text(activity, R.id.text_after_balance_label).setTextColor(0xFF5B616E);
        text(activity, R.id.text_after_balance_label).setText("مانده حساب پس از این فروش"
                + (detail.cancelled ? " (سابقه، " : " (") + SaleDatePresentation.shortDate(detail.saleDate, months)
                + "، " + SaleDatePresentation.clock(detail.createdAt) + ")");
        text(activity, R.id.text_after_balance_label).setTextSize(13f);
        text(activity, R.id.text_after_balance_value).setTextColor(detail.cancelled ? 0xFF5B616E : 0xFF111318);
        // The value is replaced only for a cancelled sale with a stored balance; otherwise it
        // keeps whatever text it already has.
        if (detail.cancelled && detail.balanceAfterSaleRial != null) {
            text(activity, R.id.text_after_balance_value).setText(SourceSaleStyle.number(detail.balanceAfterSaleRial));
        }
    }

    /**
     * A null choice clears the phone and shows the unavailable text in grey. Before bind has run,
     * the tag is null, which counts as not cancelled.
     */
    static void bindCustomer(Activity activity, SaleCustomerChoicesLoader.Choice choice) {
        TextView phone = text(activity, R.id.invoice_reference_phone);
        phone.setText(choice == null || choice.customer.phone == null
                ? "" : SaleCustomerSelectorView.displayPhone(choice.customer.phone));
        // The phone is hidden when it is empty or when the stored tag says the sale is cancelled.
        phone.setVisibility(phone.length() == 0 || Boolean.TRUE.equals(phone.getTag())
                ? View.GONE : View.VISIBLE);
        TextView account = text(activity, R.id.button_customer_account);
        if (Boolean.TRUE.equals(phone.getTag())) {
            account.setCompoundDrawablesRelative(null, null, null, null);
        }
        // Padding and minimum widths are reset so the balance text hugs the end of its row.
        account.setPadding(0, 0, 0, 0);
        account.setMinWidth(0);
        account.setMinimumWidth(0);
        account.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        account.setTextSize(13f);
        SourceSaleStyle.weight(account, 800);
        if (choice == null) {
            account.setText(R.string.payment_detail_unavailable);
            account.setTextColor(0xFF5B616E);
            return;
        }
        long balance = choice.balanceRial;
        // Zero shows the settled string. Otherwise the formatted number loses any minus sign and
        // gets one suffix for positive balances and another for negative ones. For example,
        // -250000 shows as the formatted 250000 with the negative suffix, in blue.
        account.setText(balance == 0 ? activity.getString(R.string.customer_settled)
                : SourceSaleStyle.number(balance).replace("-", "") + (balance > 0 ? " بدهکار" : " بستانکار"));
        account.setTextColor(balance > 0 ? 0xFF9A4400 : balance < 0 ? 0xFF1A56B8 : 0xFF5B616E);
    }

    /**
     * Builds a row with a weighted details column (description plus quantity × unit price) and a
     * fixed-width amount. Cancelled items are greyed and struck through.
     */
    static void addItem(Activity activity, LinearLayout host, SaleDetailData.Item item, boolean cancelled) {
        SaleRemainingRowView row = new SaleRemainingRowView(activity, null);
        row.setGravity(Gravity.TOP);
        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        TextView product = label(activity, item.description, 14, 600, cancelled ? 0xFF5B616E : 0xFF111318);
        // The quantity goes through PersianDigits and the price through SourceSaleStyle.number.
        // Quantity 3 at 50000 shows those two values around " × ".
        TextView count = label(activity, PersianDigits.localize(Long.toString(item.quantity))
                + " × " + SourceSaleStyle.number(item.unitPriceRial), 12, 400, 0xFF5B616E);
        details.addView(product, new LinearLayout.LayoutParams(-1, -2));
        details.addView(count, new LinearLayout.LayoutParams(-1, -2));
        // A width of 0 with weight 1 lets the details column take all the width the amount does
        // not need.
        row.addView(details, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView amount = label(activity, SourceSaleStyle.number(item.amountRial), 14,
                cancelled ? 400 : 700, cancelled ? 0xFF5B616E : 0xFF111318);
        if (cancelled) {
            amount.setPaintFlags(amount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        row.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The 8dp top margin is added only when the host already has rows, so the first row sits
        // flush.
        if (host.getChildCount() > 0) {
            params.topMargin = SourceSaleStyle.dp(activity, 8);
        }
        host.addView(row, params);
    }

    /**
     * Creates a fresh TextView with the given text, size in sp, weight and color.
     */
    private static TextView label(Activity activity, CharSequence text, int size, int weight, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        SourceSaleStyle.weight(view, weight);
        return view;
    }

    /**
     * The generic findViewById result is cast to TextView, so each id passed here must name a
     * TextView in the current layout.
     */
    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }
}

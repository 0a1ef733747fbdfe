/*
 * Rebuilds a container's children as one tappable row per payment for the given customer, and each
 * row opens the payment detail screen with that payment's id and the ledger revision. The
 * container's id picks one of three looks. The sale-edit container gets larger text on a padded
 * grey rounded surface. The cancelled-invoice container adds a preserved-receipt note under the
 * labels. Any other container puts a fixed prefix before the amount and before the label. Each row
 * picks side-by-side or stacked layout when it is measured, and an empty-state text replaces the
 * list when no row was added.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.ui.payment.PaymentDetailActivity;
import ir.evrario.ui.payment.ReceiptMethodText;

import java.util.List;

final class SaleReceiptRows {
    static void bind(Activity activity, LinearLayout container, List<PaymentEntity> payments, long customerId, String ledgerRevision) {
        // Clearing first makes bind safe to call again and lets the later child-count checks see
        // only rows added by this call.
        container.removeAllViews();
        boolean sourceRow = container.getId() == R.id.sale_edit_receipts;
        boolean preservedRow = container.getId() == R.id.invoice_cancelled_receipts;
        for (PaymentEntity payment : payments) {
            // Other customers' payments are skipped, so a list with no matching payment ends in
            // the empty-state text.
            if (payment.customerId != customerId) {
                continue;
            }
            // Only the default look puts the prefix character before the number; size is 14 for
            // sale-edit rows and 13 otherwise, with weight 700.
            TextView amount = text(activity, (sourceRow || preservedRow ? "" : "\u2212") + SourceSaleStyle.number(payment.amountRial), sourceRow ? 14 : 13, 700, 0xff1a56b8);
            // Amount followed by a decorative chevron.
            LinearLayout amountWithChevron = new LinearLayout(activity);
            amountWithChevron.setGravity(Gravity.CENTER_VERTICAL);
            amountWithChevron.addView(amount, new LinearLayout.LayoutParams(-2, -2));
            ImageView chevron = new ImageView(activity);
            chevron.setImageResource(R.drawable.source_chevron_left);
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(activity, 16), dp(activity, 16));
            chevronParams.setMarginStart(dp(activity, 4));
            amountWithChevron.addView(chevron, chevronParams);
            // At measure time, stacks when the amount's unwrapped width plus 20dp exceeds 55% of
            // the width spec. At density 2 with a 400px spec the threshold is 220px, so a 180px
            // amount (180 + 40 = 220) stays side by side. Layout params are replaced only when the
            // orientation actually changes.
            LinearLayout row = new LinearLayout(activity) {
                // Stack the amount under the labels when it needs more than 55% of the width.
                @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    float amountWidth = Layout.getDesiredWidth(amount.getText(), amount.getPaint()) + dp(activity, 20);
                    boolean stack = amountWidth > View.MeasureSpec.getSize(widthMeasureSpec) * 0.55f;
                    if (getOrientation() != (stack ? VERTICAL : HORIZONTAL)) {
                        setOrientation(stack ? VERTICAL : HORIZONTAL);
                        // Child 0 is the labels block added below; stacked it fills the width
                        // without weight, side by side it takes zero width with weight 1 to absorb
                        // the space left beside the amount.
                        getChildAt(0).setLayoutParams(new LayoutParams(stack ? -1 : 0, -2, stack ? 0f : 1f));
                        amountWithChevron.setLayoutParams(new LayoutParams(stack ? -1 : -2, -2));
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Minimum heights are 44dp for sale-edit, 40dp for cancelled-invoice and 32dp
            // otherwise.
            row.setMinimumHeight(dp(activity, sourceRow ? 44 : preservedRow ? 40 : 32));
            if (sourceRow) {
                row.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
                row.setBackground(SourceSaleStyle.surface(activity, 0xfff3f4f6, 0, 12));
            }

            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(text(
                    activity,
                    (sourceRow || preservedRow ? "" : "\u062f\u0631\u06cc\u0627\u0641\u062a \u00b7 ")
                            + ReceiptMethodText.label(activity, payment.paymentMethod)
                            + " \u00b7 "
                            + SaleDatePresentation.shortDate(payment.paymentDate, activity.getResources().getStringArray(R.array.jalali_month_names)),
                    sourceRow ? 14 : 13,
                    400,
                    sourceRow || preservedRow ? 0xff111318 : 0xff5b616e
            ));
            if (preservedRow) {
                labels.addView(text(activity, activity.getString(R.string.source_preserved_receipt), 12, 400, 0xff5b616e));
            }
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(amountWithChevron, new LinearLayout.LayoutParams(-2, -2));
            row.setFocusable(true);
            // The lambda captures this loop pass's payment, so each row opens its own payment.
            row.setOnClickListener(v -> activity.startActivity(new Intent(activity, PaymentDetailActivity.class)
                    .putExtra("ir.evrario.extra.PAYMENT_ID", payment.id)
                    .putExtra("ledger_revision", ledgerRevision)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get the 8dp top margin, giving gaps between rows but none
            // above the list.
            if (container.getChildCount() > 0) {
                params.topMargin = dp(activity, 8);
            }
            container.addView(row, params);
        }
        if (container.getChildCount() == 0) {
            container.addView(text(activity, activity.getString(R.string.invoice_no_linked_receipts), 13, 400, 0xff5b616e));
        }
    }

    /**
     * setTextSize without a unit takes sp, and the weight goes through SourceSaleStyle.weight so
     * the view is tagged for later restyling.
     */
    private static TextView text(Activity activity, String value, int size, int weight, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        SourceSaleStyle.weight(text, weight);
        return text;
    }

    private static int dp(Activity activity, int value) { return SourceSaleStyle.dp(activity, value); }
}

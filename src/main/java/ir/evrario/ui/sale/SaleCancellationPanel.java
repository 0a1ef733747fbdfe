/*
 * Asks the user to confirm cancelling a sale, shows what will happen, optionally previews the
 * customer's new balance, and requires a reason. On submit the reason is normalized by
 * CancellationReason. A valid reason locks the panel with setPending(true) and then goes to the
 * Submit callback, while an invalid one shows an error and leaves the panel editable. The caller
 * unlocks it again through showFailure, which clears the pending state. A layout listener pads the
 * bottom by the keyboard's height so the card stays above it.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.domain.sale.CancellationReason;
import ir.evrario.domain.sale.SaleCancellationPreview;
import ir.evrario.util.PersianDigits;

/** Cancellation panel with a required reason and pending state. */
final class SaleCancellationPanel extends Dialog {
    /**
     * Receives the normalized reason, never the raw text.
     */
    interface Submit { void accept(String reason); }

    private final EditText reason;
    private final TextView error;
    private final Button keep;
    private final Button submit;

    /**
     * A null balance means no balance preview row is shown.
     */
    SaleCancellationPanel(Activity activity, SaleDetailData detail, Long balance,
                          Submit confirm) {
        super(activity, R.style.Theme_Ds_SalePanel);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setTextDirection(View.TEXT_DIRECTION_RTL); root.setPadding(dp(20), dp(22), dp(20), dp(18));
        root.setBackground(SourceSaleStyle.surface(activity, 0xFFFFFFFF, 0, 24));
        ImageView icon = new ImageView(activity); icon.setImageResource(R.drawable.sabt_ic_cancel_sale);
        icon.setColorFilter(0xFFB42318); icon.setPadding(dp(12), dp(12), dp(12), dp(12));
        icon.setBackground(SourceSaleStyle.surface(activity, 0xFFFDECEA, 0, 24));
        root.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("فروش " + PersianDigits.localize(detail.invoiceNumber) + " لغو شود؟", 20,
                800, 0xFF111318);
        add(root, title, 14);
        // The first bullet is always shown, and a second bullet naming the paid amount is added
        // only when paidAmountRial is positive.
        StringBuilder summary = new StringBuilder(
                "• فاکتور با برچسب «لغو شده» در تاریخچه می\u200cماند و از جمع فروش\u200cها کم می\u200cشود.\n");
        if (detail.paidAmountRial > 0) {
            summary.append("• دریافت ").append(SourceSaleStyle.number(detail.paidAmountRial))
                    .append(" ریال حذف نمی\u200cشود و به\u200cصورت علی\u200cالحساب در حساب مشتری می\u200cماند.");
        }
        TextView effects = text(summary.toString(), 14, 400, 0xFF4A505C);
        SourceSaleStyle.lineHeight(effects, 25.2f);
        add(root, effects, 14);
        // The new balance comes from SaleCancellationPreview.after using the sale total. If that
        // throws ArithmeticException, the whole row is skipped.
        if (balance != null) {
            try {
                long after = SaleCancellationPreview.after(balance, detail.totalAmountRial);
                SaleRemainingRowView row = new SaleRemainingRowView(activity, null); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14), dp(12), dp(14), dp(12));
                row.setBackground(SourceSaleStyle.surface(activity, 0xFFF3F4F6, 0, 12));
                row.addView(text("مانده حساب " + detail.customerName, 13, 400, 0xFF5B616E),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                String oldBalance = SourceSaleStyle.number(balance);
                String newBalance = SourceSaleStyle.number(after);
                // The "new ← old" text is wrapped as left-to-right, so the two numbers and the
                // arrow keep that order inside the right-to-left layout.
                row.addView(text(BidiFormatter.getInstance(true).unicodeWrap(
                        newBalance + " ← " + oldBalance, TextDirectionHeuristics.LTR),
                        13, 800, 0xFF111318), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                add(root, row, 14);
            } catch (ArithmeticException ignored) {
                // The balance preview row is left out when the new balance can't be computed.
            }
        }
        add(root, text(activity.getString(R.string.source_cancel_reason), 13, 400, 0xFF5B616E), 14);
        reason = new EditText(activity); reason.setId(R.id.source_cancel_reason_input); reason.setTextSize(15);
        reason.setContentDescription(activity.getString(R.string.source_cancel_reason));
        reason.setSingleLine(true); reason.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        reason.setPadding(dp(14), 0, dp(14), 0);
        reason.setBackground(SourceSaleStyle.surface(activity, 0xFFFFFFFF, 0xFFD5D8DE, 12));
        SourceSaleStyle.weight(reason, 400);
        LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(-1, dp(48));
        reasonParams.topMargin = dp(6); root.addView(reason, reasonParams);
        // The error line stays hidden until showFailure fills it in.
        error = text("", 13, 400, 0xFFB42318); error.setVisibility(View.GONE);
        add(root, error, 6);
        LinearLayout actions = new SaleSavedActionsView(activity, null); actions.setOrientation(LinearLayout.HORIZONTAL);
        keep = button(activity.getString(R.string.source_cancel_keep), false);
        submit = button(activity.getString(R.string.source_cancel_confirm), true);
        submit.setId(R.id.source_cancel_submit);
        actions.addView(keep, new LinearLayout.LayoutParams(0, dp(52), 1));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(0, dp(52), 1);
        submitParams.setMarginStart(dp(10)); actions.addView(submit, submitParams);
        add(root, actions, 18);
        keep.setOnClickListener(v -> dismiss());
        // The panel is locked before the callback runs, so a second tap cannot submit again. An
        // invalid reason throws IllegalArgumentException before the lock, so the inputs stay
        // enabled and only the error message appears.
        submit.setOnClickListener(v -> {
            try {
                String normalized = CancellationReason.normalize(reason.getText().toString());
                setPending(true); confirm.accept(normalized);
            } catch (IllegalArgumentException e) {
                showFailure(activity.getString(R.string.source_reason_invalid));
            }
        });
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(root);
        FrameLayout frame = new FrameLayout(activity);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        frameParams.setMargins(dp(20), dp(20), dp(20), dp(20)); frame.addView(scroll, frameParams);
        // The keyboard height is how far the frame's bottom reaches below the visible window area.
        // For example, a frame bottom at 2000px with the visible bottom at 1200px gives 800px of
        // padding. Overlaps of 150dp or less count as no keyboard, and padding is set only when it
        // changes, which avoids triggering layout again for nothing.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect(); frame.getWindowVisibleDisplayFrame(visible);
            int[] location = new int[2]; frame.getLocationOnScreen(location);
            int keyboard = Math.max(0, location[1] + frame.getHeight() - visible.bottom);
            if (keyboard <= dp(150)) keyboard = 0;
            if (frame.getPaddingBottom() != keyboard) {
                frame.setPadding(0, 0, 0, keyboard);
            }
        });
        setContentView(frame); setCanceledOnTouchOutside(true);
        // A transparent, full-screen window lets the frame's 20dp margins and the centred rounded
        // card show over the screen.
        setOnShowListener(dialog -> {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(-1, -1);
        });
    }

    /**
     * Returns the raw, unnormalized text, which restoreReason can later put back.
     */
    String reason() { return reason.getText().toString(); }

    void restoreReason(String value) { reason.setText(value); }

    /**
     * While pending, the reason field, both buttons, the back key and outside taps are all
     * disabled, so the panel cannot be closed or edited mid-submit.
     */
    void setPending(boolean pending) {
        reason.setEnabled(!pending); submit.setEnabled(!pending); keep.setEnabled(!pending);
        setCancelable(!pending); setCanceledOnTouchOutside(!pending);
    }

    /**
     * Unlocks the panel before showing the message, so the user can correct the reason and submit
     * again.
     */
    void showFailure(String message) {
        setPending(false); error.setText(message); error.setVisibility(View.VISIBLE);
    }

    private TextView text(CharSequence value, int size, int weight, int color) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); SourceSaleStyle.weight(view, weight);
        return view;
    }

    /**
     * The danger style is a red fill with white text. The other style is a white fill with a grey
     * border and dark text.
     */
    private Button button(String value, boolean danger) {
        Button view = new Button(getContext()); view.setText(value); view.setAllCaps(false);
        view.setTextSize(15); view.setTextColor(danger ? 0xFFFFFFFF : 0xFF111318);
        view.setMinHeight(dp(52)); view.setMinimumHeight(dp(52));
        view.setPadding(dp(8), 0, dp(8), 0); view.setStateListAnimator(null);
        view.setBackground(SourceSaleStyle.surface(getContext(), danger ? 0xFFB42318 : 0xFFFFFFFF,
                danger ? 0 : 0xFFD5D8DE, 14));
        SourceSaleStyle.weight(view, 700); return view;
    }

    /**
     * Adds the child at full width and wrap-content height, with a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top); parent.addView(child, params);
    }

    private int dp(int value) { return SourceSaleStyle.dp(getContext(), value); }
}

/*
 * Renders one sale or payment transaction from a TransactionRowUiModel as a row in one of five
 * layouts, fixed when the view is constructed. The private constructor takes one branch.
 * ACCOUNT_STATEMENT, the two history presentations and WARM_COMPACT each add a single nested
 * content view (AccountContent, InvoiceContent or CompactContent). STANDARD instead builds its own
 * header, customer line, date and amount cards, secondary lines and balance row. bind stores the
 * model, hands it to whichever content view exists or else fills the standard views, and on every
 * path finishes with updateActionState. Clicks go through dispatchClick, which reaches the row
 * listener only for an actionable bound model.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;

/**
 * A final LinearLayout whose child tree is built once in the constructor and is never rebuilt.
 * Switching presentation therefore means creating a new instance, while bind can be called again
 * on the same instance to reuse it for another model.
 */
public final class LedgerTransactionRowView extends LinearLayout {

    /**
     * Selects the child tree in the constructor. Only the (Context, Presentation) constructor can
     * pick a value other than STANDARD. The three framework-style constructors always pass
     * STANDARD.
     */
    public enum Presentation {
        STANDARD,
        WARM_COMPACT,
        INVOICE_HISTORY,
        RECEIPT_HISTORY,
        ACCOUNT_STATEMENT
    }

    /**
     * Receives the model that was bound when the click happened. dispatchClick calls it only when
     * that model is actionable.
     */
    public interface OnRowClickListener {
        void onRowClick(TransactionRowUiModel model);
    }

    /**
     * One Paint shared by every divider draw. onDraw resets its colour on each call, so the colour
     * follows the current context resources.
     */
    private final Paint dividerPaint = new Paint();
    /**
     * At most one of accountContent, invoiceContent and compactContent is non-null, and which one
     * matches the presentation. When all three are null the row is STANDARD and the view fields
     * below are populated. In the other presentations those fields stay null, so bind must return
     * before it reaches them.
     */
    private AccountContent accountContent;
    private InvoiceContent invoiceContent;
    private CompactContent compactContent;
    private ImageView typeIconView;
    private TextView typeView;
    private TextView cancelledView;
    private ImageView actionView;
    private TextView customerView;
    private TextView dateView;
    private TextView amountView;
    private TextView referenceView;
    private TextView noteView;
    private TextView balanceView;
    private LinearLayout balanceRow;
    private TextView balanceLabelView;
    private TextView balanceAmountView;
    /**
     * Null until the first bind. dispatchClick checks it, so a click before binding does nothing.
     */
    private TransactionRowUiModel model;
    private OnRowClickListener rowClickListener;
    /**
     * Read by onDraw. Only setDividerVisible writes it, and that method also toggles
     * setWillNotDraw to match.
     */
    private boolean dividerVisible;

    public LedgerTransactionRowView(Context context) {
        // The cast picks this class's AttributeSet overload. A bare null would also match the
        // (Context, Presentation) constructor, and the call would be ambiguous.
        this(context, (AttributeSet) null);
    }

    public LedgerTransactionRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation from layout XML goes through this chain, so an inflated row is always STANDARD.
     */
    public LedgerTransactionRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, Presentation.STANDARD);
    }

    public LedgerTransactionRowView(Context context, Presentation presentation) {
        this(context, null, 0, presentation);
    }

    private LedgerTransactionRowView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            Presentation presentation
    ) {
        // Every presentation forces right-to-left layout and text direction on the row itself.
        // This is independent of the device locale.
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTextDirection(TEXT_DIRECTION_RTL);
        setGravity(Gravity.START);
        // Statement rows skip the card background and padding and rely only on a 62dp minimum
        // height. The early return leaves all STANDARD-only fields null.
        if (presentation == Presentation.ACCOUNT_STATEMENT) {
            accountContent = new AccountContent(context);
            setMinimumHeight(DsViewUtils.dp(context, 62));
            addView(accountContent, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // setOnClickListener also makes the view clickable. updateActionState later sets
            // clickable and focusable from the model's actionable flag.
            super.setOnClickListener(view -> dispatchClick());
            return;
        }
        if (presentation == Presentation.INVOICE_HISTORY || presentation == Presentation.RECEIPT_HISTORY) {
            // Receipt rows get a 62dp minimum height and invoice rows get 60dp. The boolean passed
            // to InvoiceContent switches it to the receipt layout with the icon.
            setMinimumHeight(
                    DsViewUtils.dp(context, presentation == Presentation.RECEIPT_HISTORY ? 62 : 60));
            addView(invoiceContent = new InvoiceContent(context,
                            presentation == Presentation.RECEIPT_HISTORY), new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            super.setOnClickListener(view -> dispatchClick());
            return;
        }
        // The warm compact row draws its own card background, uses equal padding on all sides from
        // a dimension resource, and puts everything else in CompactContent.
        if (presentation == Presentation.WARM_COMPACT) {
            setBackgroundResource(R.drawable.account_row_card);
            int padding = getResources().getDimensionPixelSize(R.dimen.ds_space_3);
            setPadding(padding, padding, padding, padding);
            setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ds_history_row_min_height));
            compactContent = new CompactContent(context);
            addView(compactContent, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            super.setOnClickListener(view -> dispatchClick());
            return;
        }
        // STANDARD path: everything below builds the detailed card directly as children of this
        // LinearLayout. Each addView call appends, so the order of the statements is the vertical
        // order on screen.
        setBackgroundResource(R.drawable.ds_transaction_card);
        int padding = getResources().getDimensionPixelSize(R.dimen.ds_card_padding);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(getResources().getDimensionPixelSize(
                R.dimen.ds_history_detailed_min_height));

        // The header row holds, in order: the type icon, the type label, the cancelled badge and
        // the chevron. The label has width 0 and weight 1, so it takes whatever width the
        // fixed-size items leave. Under RTL the first child sits at the right edge.
        LinearLayout headerRow = horizontalRow(context);
        typeIconView = new ImageView(context);
        typeIconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.ds_history_detailed_icon);
        headerRow.addView(typeIconView, new LayoutParams(iconSize, iconSize));

        typeView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        typeView.setTypeface(DesignSystemTypography.bold(context));
        LayoutParams typeParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        typeParams.setMarginStart(DsViewUtils.dp(context, 8));
        headerRow.addView(typeView, typeParams);

        cancelledView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Caption);
        cancelledView.setText(R.string.account_cancelled_status);
        cancelledView.setTextColor(context.getColor(R.color.ds_color_error));
        cancelledView.setBackgroundResource(R.drawable.ds_cancelled_label);
        cancelledView.setPadding(
                DsViewUtils.dp(context, 8),
                DsViewUtils.dp(context, 2),
                DsViewUtils.dp(context, 8),
                DsViewUtils.dp(context, 2));
        // The cancelled badge starts hidden. bind shows it only for cancelled models.
        cancelledView.setVisibility(GONE);
        headerRow.addView(cancelledView, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        actionView = new ImageView(context);
        actionView.setImageResource(R.drawable.sabt_ic_chevron_left);
        actionView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams chevron = new LayoutParams(
                DsViewUtils.dp(context, 18), DsViewUtils.dp(context, 18));
        chevron.setMarginStart(DsViewUtils.dp(context, 8));
        headerRow.addView(actionView, chevron);
        addView(headerRow, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The customer name may wrap to two lines, with 4dp extra line spacing and a 10dp gap
        // below the header.
        customerView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Section);
        customerView.setTypeface(DesignSystemTypography.bold(context));
        customerView.setMaxLines(2);
        customerView.setLineSpacing(DsViewUtils.dp(context, 4), 1f);
        LayoutParams customerParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        customerParams.topMargin = DsViewUtils.dp(context, 10);
        addView(customerView, customerParams);

        // Date and amount sit side by side with weights 0.85 and 1.15, both with width 0. Of the
        // width left after the 8dp margin, the amount card gets 1.15/2.0 = 57.5% and the date card
        // 42.5%.
        LinearLayout metricRow = horizontalRow(context);
        LayoutParams metricRowParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        metricRowParams.topMargin = DsViewUtils.dp(context, 12);

        LinearLayout dateCard = metricCard(context);
        dateCard.setBackgroundResource(R.drawable.ds_transaction_meta_card);
        TextView dateLabel = metricLabel(context, R.string.transaction_date_label);
        dateView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        dateView.setTypeface(DesignSystemTypography.bold(context));
        dateView.setMaxLines(1);
        dateCard.addView(dateLabel);
        dateCard.addView(dateView);
        // The height is MATCH_PARENT inside a WRAP_CONTENT row, so both cards stretch to the
        // taller one. A two-line amount then does not leave the date card shorter.
        LayoutParams dateParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.85f);
        dateParams.setMarginEnd(DsViewUtils.dp(context, 8));
        metricRow.addView(dateCard, dateParams);

        LinearLayout amountCard = metricCard(context);
        amountCard.setBackgroundResource(R.drawable.ds_transaction_meta_card);
        TextView amountLabel = metricLabel(context, R.string.transaction_amount_label);
        amountView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Section);
        amountView.setTypeface(DesignSystemTypography.bold(context));
        amountView.setGravity(Gravity.START);
        amountView.setMaxLines(2);
        amountCard.addView(amountLabel);
        amountCard.addView(amountView);
        metricRow.addView(amountCard, new LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.15f));
        addView(metricRow, metricRowParams);

        // secondaryLine adds each view to this layout as it creates it. The order therefore fixes
        // the vertical order: reference (6dp gap), note (4dp), balance text (6dp), then
        // balanceRow. Reference and note are cut to one line with a trailing ellipsis.
        referenceView = secondaryLine(context, 6);
        referenceView.setMaxLines(1);
        referenceView.setEllipsize(TextUtils.TruncateAt.END);
        noteView = secondaryLine(context, 4);
        noteView.setMaxLines(1);
        noteView.setEllipsize(TextUtils.TruncateAt.END);
        // Two ways to show a balance. balanceView shows the single balanceText, and balanceRow
        // shows a label on one side and an amount on the other. bind makes at most one of them
        // visible.
        balanceView = secondaryLine(context, 6);
        int paddingHorizontal = DsViewUtils.dp(context, 10);
        int paddingVertical = DsViewUtils.dp(context, 8);
        balanceView.setPadding(
                paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        balanceView.setBackgroundResource(R.drawable.ds_transaction_balance_section);
        balanceRow = horizontalRow(context);
        balanceRow.setPadding(
                paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        balanceRow.setBackgroundResource(R.drawable.ds_transaction_balance_section);
        LayoutParams balanceParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        balanceParams.topMargin = DsViewUtils.dp(context, 6);
        balanceLabelView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        balanceLabelView.setGravity(Gravity.START);
        // Label and amount each have weight 1, so they split the balance row in half. The label is
        // aligned to start and the amount to end.
        balanceRow.addView(balanceLabelView, new LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        balanceAmountView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        balanceAmountView.setTypeface(DesignSystemTypography.bold(context));
        balanceAmountView.setGravity(Gravity.END);
        balanceRow.addView(balanceAmountView, new LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(balanceRow, balanceParams);
        super.setOnClickListener(view -> dispatchClick());
    }

    /**
     * Requires a non-null model and throws IllegalArgumentException otherwise. The model is stored
     * before any other step, so dispatchClick and getModel see it even when a delegated content
     * view does the rendering.
     */
    public void bind(TransactionRowUiModel nextModel) {
        if (nextModel == null) throw new IllegalArgumentException("model is required");
        model = nextModel;
        // The three delegated presentations hand all rendering to their content view. They share
        // only updateActionState with the standard path.
        if (accountContent != null) {
            accountContent.bind(nextModel);
            updateActionState(nextModel);
            return;
        }
        if (invoiceContent != null) {
            invoiceContent.bind(nextModel);
            updateActionState(nextModel);
            return;
        }
        if (compactContent != null) {
            compactContent.bind(nextModel);
            updateActionState(nextModel);
            return;
        }
        // A cancelled row shows the sale type string in place of typeLabel, along with the
        // cancelled badge. The description built in buildDescription uses the same substitution.
        typeView.setText(nextModel.cancelled
                ? getContext().getString(R.string.history_sale_type)
                : nextModel.typeLabel);
        cancelledView.setVisibility(nextModel.cancelled ? VISIBLE : GONE);
        dateView.setText(nextModel.dateText);
        customerView.setText(nextModel.customerText);
        // The amount goes through styledAmount, which shrinks and greys a trailing currency unit
        // when the unit is present.
        amountView.setText(styledAmount(nextModel.amountText));
        setOptional(referenceView, nextModel.referenceText);
        setOptional(noteView, nextModel.noteText);
        // A non-empty balanceLabel or balanceAmount selects the two-part row. Passing "" to
        // setOptional then hides the single-line balanceView. Otherwise balanceText decides
        // whether the single line appears, and the row is hidden.
        boolean separateBalance = !nextModel.balanceLabel.isEmpty()
                || !nextModel.balanceAmount.isEmpty();
        setOptional(balanceView, separateBalance ? "" : nextModel.balanceText);
        balanceRow.setVisibility(separateBalance ? VISIBLE : GONE);
        balanceLabelView.setText(nextModel.balanceLabel);
        balanceAmountView.setText(nextModel.balanceAmount);
        // Sale rows use the sale colour for the icon tint and the type label. Every other type
        // uses the primary colour and the receive-payment icon.
        int color = nextModel.type == TransactionRowUiModel.Type.SALE
                ? R.color.ds_color_sale
                : R.color.ds_color_primary;
        typeIconView.setImageResource(nextModel.type == TransactionRowUiModel.Type.SALE
                ? R.drawable.sabt_ic_sale
                : R.drawable.sabt_ic_receive_payment);
        typeIconView.setColorFilter(getContext().getColor(color));
        typeView.setTextColor(getContext().getColor(color));
        actionView.setVisibility(nextModel.actionable ? VISIBLE : GONE);
        updateActionState(nextModel);
    }

    /**
     * Clearing willNotDraw makes the framework call onDraw for this layout so the divider can be
     * painted. invalidate makes the change show on the next frame.
     */
    public void setDividerVisible(boolean visible) {
        dividerVisible = visible;
        setWillNotDraw(!visible);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!dividerVisible) return;
        dividerPaint.setColor(getContext().getColor(R.color.ds_color_divider));
        // The line runs along the last pixel row, y = height - 1, inset by the left and right
        // padding. For example, a row 120px tall is drawn at y = 119.
        canvas.drawLine(getPaddingLeft(), getHeight() - 1,
                getWidth() - getPaddingRight(), getHeight() - 1, dividerPaint);
    }

    public TransactionRowUiModel getModel() {
        return model;
    }

    public void setOnRowClickListener(OnRowClickListener listener) {
        rowClickListener = listener;
    }

    private void dispatchClick() {
        // All three conditions must hold: a model has been bound, that model is actionable, and a
        // listener is set. Otherwise the click is dropped silently.
        if (model != null && model.actionable && rowClickListener != null) {
            rowClickListener.onRowClick(model);
        }
    }

    /**
     * Clickable and focusable follow the actionable flag on each bind. Enabled and alpha are reset
     * to true and 1 every time, so a reused row starts from those values.
     */
    private void updateActionState(TransactionRowUiModel nextModel) {
        setClickable(nextModel.actionable);
        setFocusable(nextModel.actionable);
        setEnabled(true);
        setContentDescription(buildDescription(nextModel));
        setAlpha(1f);
    }

    /**
     * Creates a secondary-style line and appends it to this layout right away with the given top
     * margin in dp. It must be called in the order the lines should stack.
     */
    private TextView secondaryLine(Context context, int topMarginDp) {
        TextView view = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DsViewUtils.dp(context, topMarginDp);
        addView(view, params);
        return view;
    }

    /**
     * A horizontal row with vertically centred children and its own RTL direction. Nested rows
     * need this so they lay out right to left like the outer row.
     */
    private static LinearLayout horizontalRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        return row;
    }

    /**
     * A vertical card for one label and value pair. It has 12dp horizontal and 10dp vertical
     * padding, and a minimum height from a dimension resource.
     */
    private static LinearLayout metricCard(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int horizontal = DsViewUtils.dp(context, 12);
        int vertical = DsViewUtils.dp(context, 10);
        card.setPadding(horizontal, vertical, horizontal, vertical);
        card.setMinimumHeight(context.getResources().getDimensionPixelSize(
                R.dimen.ds_history_metric_min_height));
        return card;
    }

    private static TextView metricLabel(Context context, int labelRes) {
        TextView label = DsViewUtils.text(context, R.style.TextAppearance_Ds_Caption);
        label.setText(labelRes);
        label.setTextColor(context.getColor(R.color.ds_color_text_secondary));
        return label;
    }

    /**
     * Null and empty values behave the same: the text is cleared and the view becomes GONE, so it
     * takes no space and leaves no gap.
     */
    private static void setOptional(TextView view, String value) {
        boolean visible = value != null && !value.isEmpty();
        view.setText(visible ? value : "");
        view.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Looks for the last occurrence of the currency unit string from resources. The text from that
     * index to the end gets 0.72 relative size and the secondary colour. For example, with a
     * one-character unit at index 6 of a seven-character amount, only index 6 is styled. With no
     * unit, the plain string is returned.
     */
    private CharSequence styledAmount(String amount) {
        if (amount == null || amount.isEmpty()) return "";
        String unit = getContext().getString(R.string.transaction_currency_rial);
        int start = amount.lastIndexOf(unit);
        if (start < 0) return amount;
        SpannableString text = new SpannableString(amount);
        text.setSpan(new RelativeSizeSpan(0.72f), start, amount.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(
                        getContext().getColor(R.color.ds_color_text_secondary)),
                start, amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private CharSequence buildDescription(TransactionRowUiModel nextModel) {
        // A non-empty actionContentDescription from the model replaces the whole built
        // description.
        if (!nextModel.actionContentDescription.isEmpty()) {
            return nextModel.actionContentDescription;
        }
        // The parts go in a fixed spoken order: type, cancelled status, customer, amount, date,
        // reference, balance label and amount, and the details hint. Empty parts are skipped by
        // append.
        StringBuilder builder = new StringBuilder();
        append(builder, nextModel.cancelled
                ? getContext().getString(R.string.history_sale_type) : nextModel.typeLabel);
        if (nextModel.cancelled) {
            append(builder, getContext().getString(R.string.account_cancelled_status));
        }
        append(builder, nextModel.customerText);
        append(builder, nextModel.amountText);
        append(builder, nextModel.dateText);
        append(builder, nextModel.referenceText);
        // The warm compact presentation never shows a balance, so its description leaves out the
        // balance parts. All other presentations include them.
        if (compactContent == null) {
            append(builder, nextModel.balanceLabel);
            append(builder, nextModel.balanceAmount);
        }
        if (nextModel.actionable) {
            append(builder, getContext().getString(R.string.ds_accessibility_view_details));
        }
        return builder;
    }

    /**
     * Skips null and empty values, and writes the separator only between two non-empty parts.
     * Appending "A", "" and "B" gives "A", the separator, then "B", with no doubled separator and
     * none at the start.
     */
    private static void append(StringBuilder builder, String value) {
        if (value == null || value.isEmpty()) return;
        if (builder.length() > 0) builder.append("\u060c ");
        builder.append(value);
    }

    /**
     * Statement row: an icon, a text column (customer, date, cancelled note) and a values column
     * (signed amount, balance). onMeasure moves the values column between the icon line and a
     * second line under it.
     */
    private static final class AccountContent extends LinearLayout {
        private final LinearLayout line;
        private final ImageView icon;
        private final LinearLayout copy;
        private final TextView title;
        private final TextView date;
        private final TextView cancelled;
        private final LinearLayout values;
        private final TextView amount;
        private final TextView balance;

        AccountContent(Context c) {
            super(c);
            setOrientation(VERTICAL);
            // line holds the icon, the text column and, by default, the values column. The values
            // column is moved out of line when it has to stack below.
            line = horizontalRow(c);
            icon = new ImageView(c);
            icon.setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10));
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            line.addView(icon, new LayoutParams(dp(c, 36), dp(c, 36)));
            copy = new LinearLayout(c);
            copy.setOrientation(VERTICAL);
            title = text(c, 14, 700);
            date = text(c, 12, 400);
            date.setTextColor(c.getColor(R.color.ds_color_text_secondary));
            copy.addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutParams dateParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dateParams.topMargin = dp(c, 5);
            copy.addView(date, dateParams);
            cancelled = text(c, 11, 600);
            cancelled.setText(R.string.account_cancelled_status);
            cancelled.setTextColor(c.getColor(R.color.ds_color_error));
            copy.addView(cancelled, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The text column takes the remaining width with weight 1. It has a 10dp start margin
            // from the icon and a 12dp end margin before the values.
            LayoutParams copyParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            copyParams.setMarginStart(dp(c, 10)); copyParams.setMarginEnd(dp(c, 12));
            line.addView(copy, copyParams);
            values = new LinearLayout(c);
            values.setOrientation(VERTICAL);
            amount = text(c, 14, 700); balance = text(c, 11, 500);
            // The amount is forced to left gravity and left-to-right direction, so the sign and
            // digits stay in order inside the RTL row.
            amount.setGravity(Gravity.LEFT); amount.setTextDirection(View.TEXT_DIRECTION_LTR);
            balance.setTextColor(c.getColor(R.color.ds_color_text_secondary));
            balance.setGravity(Gravity.LEFT);
            values.addView(amount, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutParams balanceParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); balanceParams.topMargin = dp(c, 5);
            values.addView(balance, balanceParams);
            line.addView(values, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Only Type.PAYMENT counts as a payment here. Every other type gets the invoice icon,
         * primary colours and the plus sign.
         */
        void bind(TransactionRowUiModel model) {
            boolean payment = model.type == TransactionRowUiModel.Type.PAYMENT;
            icon.setImageResource(payment ? R.drawable.sabt_ic_receive_payment : R.drawable.sabt_ic_invoice);
            icon.setColorFilter(getContext().getColor(payment ? R.color.ds_color_positive : R.color.ds_color_text_primary));
            icon.setBackground(SourceSaleStyle.surface(getContext(), getContext().getColor(payment ? R.color.ds_color_positive_soft : R.color.ds_color_screen), 0, 50));
            title.setText(model.customerText); date.setText(model.dateText);
            // The amount is prefixed with one sign character for payments and a plus sign
            // otherwise, then passed to compactAmount.
            amount.setText(DesignSystemTypography.compactAmount((payment ? "\u2212" : "+") + model.amountText));
            // The cancelled colour takes precedence over both type colours. The strike-through
            // below also depends only on cancelled.
            amount.setTextColor(getContext().getColor(model.cancelled ? R.color.ds_color_text_secondary : (payment ? R.color.ds_color_positive : R.color.ds_color_text_primary)));
            // Sets or clears only the strike-through bit, so the other paint flags already on the
            // view are kept. A reused row therefore loses the strike when rebound with a model
            // that is not cancelled.
            amount.setPaintFlags(model.cancelled
                    ? amount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : amount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            String creditWord = getContext().getString(R.string.balance_credit);
            // When balanceLabel ends with the credit word from resources, that word is added again
            // after the formatted balance, separated by a space. Otherwise nothing is added.
            String creditSuffix = model.balanceLabel.endsWith(creditWord) ? " " + creditWord : "";
            balance.setText(getContext().getString(R.string.account_source_balance, model.balanceAmount) + creditSuffix);
            cancelled.setVisibility(model.cancelled ? VISIBLE : GONE);
        }

        // Moves the amount/balance column below the title when the title would get too little room.
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The text column gets the full width minus the wider of amount and balance, minus
            // 58dp. The 58dp is the 36dp icon plus the 10dp and 12dp margins. With a density of 2,
            // a 600px width and a 200px amount, 284px remain. That is above the 280px threshold at
            // font scale 1.0, so the row stays on one line. At font scale 1.3 the threshold is
            // 364px, so it stacks.
            float full = MeasureSpec.getSize(widthMeasureSpec);
            float required = Math.max(Layout.getDesiredWidth(amount.getText(), amount.getPaint()), Layout.getDesiredWidth(balance.getText(), balance.getPaint()));
            float textWidth = full - required - dp(getContext(), 58);
            boolean stack = textWidth < dp(getContext(), 140) * getResources().getConfiguration().fontScale;
            // Checking the current parent makes each move happen once. Later measure passes with
            // the same outcome leave the tree alone.
            if (stack && values.getParent() == line) {
                line.removeView(values); addView(values, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // When stacked, a 46dp right padding is applied. That is the 36dp icon plus the
                // 10dp start margin, so under RTL the values line up under the title text.
                values.setPadding(0, dp(getContext(), 8), dp(getContext(), 46), 0);
            } else if (!stack && values.getParent() == this) {
                removeView(values); line.addView(values, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                values.setPadding(0, 0, 0, 0);
            }
            // The rearrangement happens before super.onMeasure, so the new child tree is measured
            // in this same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private static int dp(Context c, int v) { return DsViewUtils.dp(c, v); }
        /**
         * Builds a plain TextView with the size in sp, start gravity, the primary colour, and the
         * given numeric weight applied by SourceSaleStyle.weight.
         */
        private static TextView text(Context c, int sp, int weight) {
            TextView t = new TextView(c); t.setTextSize(sp);
            t.setGravity(Gravity.START); t.setTextColor(c.getColor(R.color.ds_color_text_primary));
            SourceSaleStyle.weight(t, weight); return t;
        }
    }

    /**
     * Warm compact row. An icon, a title area (type label and cancelled badge), a customer summary
     * and an amount share one line, with a chevron at the end. The title area switches between one
     * row and two rows while measuring.
     */
    private static final class CompactContent extends LinearLayout {
        private final ImageView iconView;
        private final TextView typeView;
        private final TextView summaryView;
        private final TextView dateView;
        private final TextView amountView;
        private final ImageView chevronView;
        private final TextView noteView;

        CompactContent(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setLayoutDirection(LAYOUT_DIRECTION_RTL);
            setTextDirection(TEXT_DIRECTION_RTL);
            setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout line = horizontalRow(context);
            iconView = new ImageView(context);
            iconView.setBackgroundResource(R.drawable.account_receipt_icon_background);
            int iconSize = getResources().getDimensionPixelSize(R.dimen.ds_icon);
            // The padding centres a smaller glyph inside the icon box. For example, a 40px box and
            // a 24px glyph give (40 - 24) / 2 = 8px on each side.
            int iconPadding = (iconSize - getResources().getDimensionPixelSize(R.dimen.account_icon)) / 2;
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            line.addView(iconView, new LayoutParams(iconSize, iconSize));

            LinearLayout center = new LinearLayout(context);
            center.setOrientation(VERTICAL);
            center.setGravity(Gravity.START);
            typeView = accountText(context, R.style.TextAppearance_Account_Label,
                    R.color.account_color_ink);
            center.addView(typeView, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            summaryView = accountText(context, R.style.TextAppearance_Account_Secondary,
                    R.color.account_color_muted);
            summaryView.setMaxLines(2);
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams summaryParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            summaryParams.topMargin = getResources().getDimensionPixelSize(R.dimen.ds_space_1);
            center.addView(summaryView, summaryParams);
            // The centre and end columns use weights 0.85 and 1.15, the same split as the standard
            // metric row. The amount side gets the larger share.
            LayoutParams centerParams = new LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f);
            centerParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ds_space_2));
            line.addView(center, centerParams);

            LinearLayout end = new LinearLayout(context);
            end.setOrientation(VERTICAL);
            end.setGravity(Gravity.END);
            dateView = accountText(context, R.style.TextAppearance_Account_Caption,
                    R.color.account_color_muted);
            dateView.setGravity(Gravity.END);
            // The date is laid out left to right inside the RTL row. bind always hides it anyway.
            dateView.setTextDirection(View.TEXT_DIRECTION_LTR);
            end.addView(dateView);
            amountView = accountText(context, R.style.TextAppearance_Account_Heading,
                    R.color.account_color_ink);
            amountView.setGravity(Gravity.END);
            LayoutParams amountParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            amountParams.topMargin = getResources().getDimensionPixelSize(R.dimen.ds_space_1);
            end.addView(amountView, amountParams);
            LayoutParams endParams = new LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f);
            endParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ds_space_2));
            line.addView(end, endParams);

            chevronView = new ImageView(context);
            chevronView.setImageResource(R.drawable.sabt_ic_chevron_left);
            chevronView.setColorFilter(context.getColor(R.color.account_color_ink));
            chevronView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            int chevron = getResources().getDimensionPixelSize(R.dimen.account_icon_chevron);
            LayoutParams chevronParams = new LayoutParams(chevron, chevron);
            chevronParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ds_space_2));
            line.addView(chevronView, chevronParams);
            addView(line, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Although named noteView, bind always fills it with the cancelled status text and
            // badge styling. It is visible only for cancelled models.
            noteView = accountText(context, R.style.TextAppearance_Account_Caption,
                    R.color.ds_color_error);
            LayoutParams noteParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noteParams.topMargin = getResources().getDimensionPixelSize(R.dimen.ds_space_2);

            // typeView is detached from center so it can be placed in titleRow next to the badge.
            // titleRow is then inserted at index 0, which keeps it above the summary.
            center.removeView(typeView);
            // Puts the cancelled label under the type when both do not fit on one line.
            LinearLayout titleRow = new LinearLayout(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Estimates the one-line width: both texts measured with their own paints,
                    // plus both views' horizontal padding, plus the 8dp badge margin. For example,
                    // at a density of 2, texts of 120px and 90px, 32px of badge padding and a 16px
                    // margin give 258px. A 240px limit then switches to two rows.
                    int content = Math.round(typeView.getPaint().measureText(typeView.getText().toString())
                            + noteView.getPaint().measureText(noteView.getText().toString()))
                            + typeView.getPaddingLeft() + typeView.getPaddingRight()
                            + noteView.getPaddingLeft() + noteView.getPaddingRight()
                            + DsViewUtils.dp(context, 8);
                    // The title row goes vertical only when the badge is visible and the estimate
                    // exceeds the given width. Otherwise it stays horizontal. The orientation is
                    // set before super.onMeasure so it applies in this pass.
                    setOrientation(noteView.getVisibility() == VISIBLE
                            && content > MeasureSpec.getSize(widthMeasureSpec) ? VERTICAL : HORIZONTAL);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            titleRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            titleRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            titleRow.addView(typeView, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The note's params are made wrap-width with no top margin and an 8dp start margin, so
            // it sits beside the type label as a badge.
            noteParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            noteParams.topMargin = 0;
            noteParams.setMarginStart(DsViewUtils.dp(context, 8));
            titleRow.addView(noteView, noteParams);
            center.addView(titleRow, 0, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Colour priority: cancelled rows use the debt colour, sales the sale colour, and
         * everything else the receipt colour. The same colour tints the type label, the amount and
         * the icon.
         */
        void bind(TransactionRowUiModel model) {
            boolean sale = model.type == TransactionRowUiModel.Type.SALE;
            int color = model.cancelled ? R.color.account_color_debt
                    : (sale ? R.color.account_color_sale : R.color.account_color_receipt);
            // A sale always shows the fixed sale type string. Other types show typeLabel with the
            // receipt label background and padding, while sales clear both.
            typeView.setText(sale
                    ? getContext().getString(R.string.history_sale_type) : model.typeLabel);
            typeView.setTextColor(getContext().getColor(color));
            typeView.setBackgroundResource(sale ? 0 : R.drawable.account_receipt_label);
            int typePadding = sale ? 0 : getResources().getDimensionPixelSize(R.dimen.ds_space_2);
            typeView.setPadding(typePadding, 0, typePadding, 0);
            summaryView.setText(model.customerText);
            // The summary is hidden when the customer text equals the type label, so the same
            // words are not shown twice.
            summaryView.setVisibility(model.customerText.equals(model.typeLabel) ? GONE : VISIBLE);
            dateView.setText(model.dateText);
            dateView.setVisibility(GONE);
            amountView.setText(model.amountText);
            amountView.setTextColor(getContext().getColor(color));
            iconView.setBackgroundResource(sale
                    ? R.drawable.account_sale_icon_background
                    : R.drawable.account_receipt_icon_background);
            // mutate gives this row its own drawable state, so setTint does not change the same
            // resource drawn elsewhere.
            Drawable icon = getContext().getDrawable(sale
                    ? R.drawable.sabt_ic_sale : R.drawable.sabt_ic_receive_payment).mutate();
            icon.setTint(getContext().getColor(color));
            iconView.setImageDrawable(icon);
            noteView.setText(R.string.account_cancelled_status);
            noteView.setBackgroundResource(R.drawable.ds_cancelled_label);
            noteView.setTextColor(getContext().getColor(R.color.ds_color_error));
            noteView.setPadding(DsViewUtils.dp(getContext(), 8),
                    DsViewUtils.dp(getContext(), 2),
                    DsViewUtils.dp(getContext(), 8),
                    DsViewUtils.dp(getContext(), 2));
            noteView.setVisibility(model.cancelled ? VISIBLE : GONE);
            // Sales show no icon and have the icon background cleared. Other rows show the icon
            // with the receipt background set just above.
            iconView.setVisibility(sale ? GONE : VISIBLE);
            if (sale) iconView.setBackground(null);
            chevronView.setVisibility(model.actionable ? VISIBLE : GONE);
        }

        /**
         * Applies a typography appearance and a colour resource, and forces RTL text direction.
         */
        private static TextView accountText(Context context, int appearance, int color) {
            TextView view = new TextView(context);
            DesignSystemTypography.apply(view, appearance);
            view.setTextColor(context.getColor(color));
            view.setTextDirection(View.TEXT_DIRECTION_RTL);
            return view;
        }
    }

    /**
     * Invoice and receipt history row: an identity column (name and reference) and a values column
     * (amount, and a status that invoices show). Receipts add a tinted icon beside the identity
     * text. onMeasure can stack values below identity.
     */
    private static final class InvoiceContent extends LinearLayout {
        private final LinearLayout identity;
        private final TextView name;
        private final TextView reference;
        private final LinearLayout values;
        private final TextView amount;
        private final TextView status;
        private final boolean receipt;
        /**
         * Records the current orientation, so onMeasure replaces the layout params only when the
         * stacking decision changes.
         */
        private boolean stacked;

        InvoiceContent(Context c, boolean receiptCard) {
            super(c);
            receipt = receiptCard;
            setOrientation(HORIZONTAL);
            setLayoutDirection(LAYOUT_DIRECTION_RTL);
            setGravity(Gravity.CENTER_VERTICAL);
            identity = new LinearLayout(c);
            identity.setOrientation(VERTICAL);
            name = invoiceText(c, 15, true);
            name.setTag("invoice-name");
            reference = invoiceText(c, 12, false);
            reference.setTag("invoice-meta");
            reference.setTextColor(c.getColor(R.color.ds_color_text_secondary));
            identity.addView(name, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            identity.addView(reference, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            values = new LinearLayout(c);
            values.setOrientation(VERTICAL);
            values.setGravity(Gravity.END);
            amount = invoiceText(c, 15, true);
            SourceSaleStyle.weight(amount, 700);
            amount.setTag("invoice-amount");
            amount.setGravity(Gravity.END);
            status = invoiceText(c, 12, false);
            SourceSaleStyle.weight(status, 600);
            status.setTag("invoice-status");
            status.setGravity(Gravity.END);
            values.addView(amount, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            values.addView(status, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // For receipts the identity column becomes a horizontal row: icon first, then a
            // vertical text column. removeAllViews has to come first, because name and reference
            // can have only one parent at a time.
            if (receiptCard) {
                ImageView icon = new ImageView(c);
                icon.setImageResource(R.drawable.sabt_ic_receive_payment);
                icon.setColorFilter(0xFF1A56B8);
                icon.setPadding(DsViewUtils.dp(c, 9), DsViewUtils.dp(c, 9),
                        DsViewUtils.dp(c, 9), DsViewUtils.dp(c, 9));
                icon.setBackground(SourceSaleStyle.surface(c, 0xFFEAF1FC, 0, 18));
                LayoutParams iconParams = new LayoutParams(DsViewUtils.dp(c, 36), DsViewUtils.dp(c, 36));
                iconParams.setMarginEnd(DsViewUtils.dp(c, 12));
                identity.removeAllViews();
                identity.setOrientation(HORIZONTAL);
                identity.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout text = new LinearLayout(c);
                text.setOrientation(VERTICAL);
                text.addView(name, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                text.addView(reference, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                identity.addView(icon, iconParams);
                identity.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(identity, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Receipt values take their natural width with no weight. Invoice values take weight
            // 1, so they split the width evenly with the identity column.
            LayoutParams valueParams = new LayoutParams(receiptCard ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, receiptCard ? 0f : 1f);
            valueParams.setMarginStart(DsViewUtils.dp(c, 12));
            addView(values, valueParams);
        }

        void bind(TransactionRowUiModel model) {
            // Only receipts whose customer text ends with two spaces and a fixed word get the
            // badge span. Every other name is shown as plain text.
            if (receipt && model.customerText.endsWith("  \u0645\u0633\u062a\u0642\u0644")) {
                android.text.SpannableString styled = new android.text.SpannableString(model.customerText);
                // The span covers the last five characters of the name, starting five characters
                // before the end. IndependentBadge replaces them with a drawn pill.
                int start = model.customerText.length() - 5;
                styled.setSpan(new IndependentBadge(getContext()),
                        start, styled.length(), 0);
                name.setText(styled);
            } else {
                name.setText(model.customerText);
            }
            reference.setText(model.referenceText);
            // Every occurrence of a fixed word is removed and the result trimmed before
            // compactAmount formats the amount. The status text is cleaned the same way.
            amount.setText(DesignSystemTypography.compactAmount(getContext(),
                    model.amountText.replace("\u0631\u06cc\u0627\u0644", "").trim()));
            status.setText(model.balanceLabel.replace("\u0631\u06cc\u0627\u0644", "").trim());
            // Status is hidden for receipts, so only invoices show the balance label.
            status.setVisibility(receipt ? GONE : VISIBLE);
            int color = getContext().getColor(model.cancelled
                    ? R.color.ds_color_text_secondary : R.color.ds_color_text_primary);
            name.setTextColor(color);
            amount.setTextColor(receipt ? 0xFF1A56B8 : color);
            amount.setPaintFlags(model.cancelled
                    ? amount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : amount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // The DEBT balance tone gets its own status colour. Every other tone uses a second
            // colour.
            status.setTextColor(model.balanceTone
                    == TransactionRowUiModel.BalanceTone.DEBT
                    ? 0xFF9A4400 : 0xFF5B616E);
            // Cancelled rows put the status on a background with 6dp horizontal padding. Otherwise
            // both are cleared, so a reused view drops them.
            status.setBackgroundResource(model.cancelled
                    ? R.drawable.fidelity_segment : 0);
            int horizontalPadding = model.cancelled ? DsViewUtils.dp(getContext(), 6) : 0;
            status.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        }

        // Stacks the values under the identity on narrow widths, large font scales or wide amounts.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Three independent triggers for stacking: width under 300dp, font scale above 1.15,
            // or an amount wider than 48% of the width. For example, 720px at a density of 2 is
            // 360dp, not narrow, but a 400px amount exceeds 345.6px and stacks.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            boolean narrow = width / getResources().getDisplayMetrics().density < 300f;
            boolean largeText = getResources().getConfiguration().fontScale > 1.15f;
            boolean longAmount = Layout.getDesiredWidth(amount.getText(), amount.getPaint())
                    > width * 0.48f;
            boolean stack = narrow || largeText || longAmount;
            // New layout params are set only on a change of state. Setting them on every measure
            // would request another layout each pass.
            if (stack != stacked) {
                stacked = stack;
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                identity.setLayoutParams(new LayoutParams(
                        stack ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, stack ? 0 : 1));
                LayoutParams params = new LayoutParams(
                        stack ? ViewGroup.LayoutParams.MATCH_PARENT : (receipt ? ViewGroup.LayoutParams.WRAP_CONTENT : 0),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        stack || receipt ? 0 : 1f
                );
                // Stacked values get a 4dp gap above them. Side-by-side values get the 12dp start
                // margin used in the constructor.
                if (stack) params.topMargin = DsViewUtils.dp(getContext(), 4);
                else params.setMarginStart(DsViewUtils.dp(getContext(), 12));
                values.setLayoutParams(params);
            }
            // The orientation and params are updated before super.onMeasure, so this pass measures
            // the chosen arrangement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Builds a TextView with the size in sp, start gravity, RTL direction, and weight 600 when
         * strong or 400 otherwise.
         */
        private static TextView invoiceText(Context c, int sp, boolean strong) {
            TextView view = new TextView(c);
            view.setTextSize(sp);
            view.setGravity(Gravity.START);
            view.setTextDirection(View.TEXT_DIRECTION_RTL);
            SourceSaleStyle.weight(view, strong ? 600 : 400);
            return view;
        }

        /**
         * A span that draws the text it covers as a small pill, with its own 11sp bold paint, in
         * place of the surrounding text style.
         */
        private static final class IndependentBadge extends ReplacementSpan {
            private final Context context;

            private IndependentBadge(Context context) {
                this.context = context;
            }

            /**
             * Works on a copy, so the line's own paint is never changed. The text size is absolute
             * (11sp scaled), so calling it on an already styled paint gives the same result.
             */
            private Paint ink(Paint source) {
                Paint paint = new Paint(source);
                paint.setTypeface(SourceSaleStyle.face(context, 700));
                paint.setTextSize(11f * context.getResources().getDisplayMetrics().scaledDensity);
                paint.setColor(0xFF4A505C);
                return paint;
            }

            @Override
            public int getSize(Paint paint, CharSequence text, int start, int end,
                               Paint.FontMetricsInt fontMetrics) {
                // Width is the measured badge text rounded up, plus 8dp of padding on each side.
                // For example, 41.3px of text at a density of 2 gives 42 + 32 = 74px.
                return (int) Math.ceil(ink(paint).measureText(text, start, end))
                        + DsViewUtils.dp(context, 16);
            }

            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end,
                             float x, int top, int y, int bottom, Paint paint) {
                Paint badge = ink(paint);
                // getSize applies ink again to the badge copy. The size is unchanged, so the drawn
                // pill matches the space the layout reserved.
                int width = getSize(badge, text, start, end, null);
                badge.setColor(0xFFF3F4F6);
                // The pill spans from 14dp above the baseline to 4dp below it, with 9dp corner
                // radii. The text is then drawn 8dp in from the pill's left edge, on the line's
                // baseline.
                canvas.drawRoundRect(
                        x,
                        y - DsViewUtils.dp(context, 14),
                        x + width,
                        y + DsViewUtils.dp(context, 4),
                        DsViewUtils.dp(context, 9),
                        DsViewUtils.dp(context, 9),
                        badge);
                badge.setColor(0xFF4A505C);
                canvas.drawText(text, start, end,
                        x + DsViewUtils.dp(context, 8), y, badge);
            }
        }
    }
}

/*
 * A right-to-left summary card shows a title, a status line, an amount and an optional detail
 * line, and can be switched into several one-way layout modes. The constructor builds a default
 * row with a text column beside an amount column, plus a hidden detail line under the row. The
 * appearance setters move these same four text views between containers and set flags. The flags
 * then steer how bind and bindBreakdown colour and fill the views, and how onMeasure decides
 * whether the row stacks vertically. Call the setters before binding, because they restyle views
 * and do not re-apply text.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;

public final class LedgerSummaryView extends LinearLayout {
    /**
     * Colour selector for status, amount and detail. DEBT maps to sale or debt colours, POSITIVE
     * to positive colours, and NEUTRAL usually to the plain text colours.
     */
    public enum Semantic { NEUTRAL, DEBT, POSITIVE }

    private final TextView titleView;
    private final TextView amountView;
    private final TextView statusView;
    private final TextView detailView;
    private final LinearLayout textColumn;
    private final LinearLayout amountColumn;
    /**
     * One-way mode flags. Each setter returns early once its flag is set, so a mode is never
     * applied twice and is never undone.
     */
    private boolean warmAppearance;
    private boolean warmCompactAppearance;
    private boolean saleTotalAppearance;
    private boolean accountAppearance;
    private boolean accountSourceAppearance;

    public LedgerSummaryView(Context context) { this(context, null); }

    public LedgerSummaryView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    /**
     * Builds row, then textColumn (title over status) and amountColumn (amount), then detailView
     * below the row. The weights are 1 for text and 1.15 for amount. On a 430px row this gives
     * about 200px to the text column and 230px to the amount column, before the 12dp end margin.
     */
    public LedgerSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTextDirection(TEXT_DIRECTION_RTL);
        setGravity(Gravity.START);
        setPadding(DsViewUtils.dp(context, 16), DsViewUtils.dp(context, 16),
                DsViewUtils.dp(context, 16), DsViewUtils.dp(context, 16));
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        titleView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        titleView.setGravity(Gravity.START);
        textColumn.addView(titleView, matchWrap());
        statusView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        statusView.setId(R.id.text_balance_status);
        statusView.setGravity(Gravity.START);
        statusView.setTypeface(DesignSystemTypography.bold(context));
        LayoutParams statusParams = matchWrap();
        statusParams.topMargin = DsViewUtils.dp(context, 4);
        textColumn.addView(statusView, statusParams);
        // Zero width plus a weight lets LinearLayout split the row by weight rather than by
        // measured content.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginEnd(DsViewUtils.dp(context, 12));
        row.addView(textColumn, textParams);
        amountColumn = new LinearLayout(context);
        amountColumn.setOrientation(VERTICAL);
        amountColumn.setGravity(Gravity.END);
        amountView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Title);
        amountView.setId(R.id.text_balance_amount);
        amountView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        amountView.setTypeface(DesignSystemTypography.bold(context));
        amountColumn.addView(amountView, matchWrap());
        row.addView(amountColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.15f));
        addView(row, matchWrap());
        detailView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        detailView.setGravity(Gravity.START);
        detailView.setVisibility(GONE);
        LayoutParams detailParams = matchWrap();
        detailParams.topMargin = DsViewUtils.dp(context, 4);
        addView(detailView, detailParams);
        // Binding empty strings once installs the neutral colours and the rounded soft background,
        // so an unbound card still has its standard look.
        bind("", "", "", Semantic.NEUTRAL);
    }

    /**
     * Fills title, status and amount, clears and hides the detail line, and picks text colour and
     * background from semantic. Status visibility is not changed here.
     */
    public void bind(CharSequence title, CharSequence status, CharSequence amount, Semantic semantic) {
        titleView.setText(title);
        statusView.setText(status);
        amountView.setText(amount);
        detailView.setText("");
        detailView.setVisibility(GONE);
        // DEBT gives the sale colour, POSITIVE the positive colour, and anything else the primary
        // text colour. Status and amount always share this colour.
        int colorRes = semantic == Semantic.DEBT ? R.color.ds_color_sale
                : semantic == Semantic.POSITIVE ? R.color.ds_color_positive : R.color.ds_color_text_primary;
        // NEUTRAL and DEBT both fall back to the primary soft fill. Only POSITIVE gets the
        // positive soft fill.
        int bgRes = semantic == Semantic.DEBT ? R.color.ds_color_primary_soft
                : semantic == Semantic.POSITIVE ? R.color.ds_color_positive_soft : R.color.ds_color_primary_soft;
        statusView.setTextColor(getContext().getColor(colorRes));
        amountView.setTextColor(getContext().getColor(colorRes));
        // The compact warm mode is checked before the plain warm mode. The compact setter never
        // sets warmAppearance, so the order only matters if both setters were called.
        if (warmCompactAppearance) {
            setBackgroundResource(R.drawable.account_card);
        } else if (warmAppearance) {
            setBackgroundResource(R.drawable.ds_warm_card);
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setColor(getContext().getColor(bgRes));
            background.setCornerRadius(getResources().getDimension(R.dimen.ds_radius_medium));
            setBackground(background);
        }
        // The spoken description joins the parts with an Arabic comma, the same separator used
        // everywhere in this view.
        setContentDescription(title + "، " + status + "، " + amount);
    }

    /**
     * Fills all four lines, with one branch per mode: account (with a source variant), compact
     * warm, then the shared path for sale total, warm and default. Empty or null supporting or
     * detail text hides that view.
     */
    public void bindBreakdown(CharSequence title, CharSequence amount, CharSequence supporting,
                              CharSequence detail, Semantic detailSemantic) {
        if (accountAppearance) {
            titleView.setText(title);
            amountView.setText(amount);
            statusView.setText(supporting);
            statusView.setVisibility(supporting == null || supporting.length() == 0 ? GONE : VISIBLE);
            // NEUTRAL falls to secondary text here, unlike bind, which uses primary text.
            int colorRes = detailSemantic == Semantic.DEBT ? R.color.ds_color_sale
                    : detailSemantic == Semantic.POSITIVE ? R.color.ds_color_positive
                    : R.color.ds_color_text_secondary;
            amountView.setTextColor(getContext().getColor(colorRes));
            statusView.setTextColor(getContext().getColor(colorRes));
            // The status pill uses the sale icon background for DEBT and the receipt label
            // otherwise. The source variant below then replaces it.
            statusView.setBackgroundResource(detailSemantic == Semantic.DEBT
                    ? R.drawable.account_sale_icon_background : R.drawable.account_receipt_label);
            // The source variant overrides the colours just set: the amount goes back to primary
            // ink, and the status pill becomes a tinted surface built by SourceSaleStyle.
            if (accountSourceAppearance) {
                statusView.setBackground(SourceSaleStyle.surface(getContext(),
                        getContext().getColor(detailSemantic == Semantic.DEBT
                                ? R.color.account_color_sale_soft : R.color.account_color_soft), 0, 8));
                amountView.setTextColor(getContext().getColor(R.color.ds_color_text_primary));
                SpannableString styled = new SpannableString(amount);
                // Only the first occurrence of the four-character currency word is restyled, so
                // rial + 4 ends the span right after it. If the word is absent, the amount keeps
                // its plain text.
                int rial = styled.toString().indexOf("ریال");
                if (rial >= 0) {
                    styled.setSpan(new AbsoluteSizeSpan(14, true), rial, rial + 4, 0);
                    styled.setSpan(SourceSaleStyle.span(getContext(), 500), rial, rial + 4, 0);
                    styled.setSpan(new ForegroundColorSpan(
                            getContext().getColor(R.color.ds_color_text_secondary)), rial, rial + 4, 0);
                }
                amountView.setText(styled);
            }
            detailView.setText(detail);
            detailView.setVisibility(detail == null || detail.length() == 0 ? GONE : VISIBLE);
            setContentDescription(title + "، " + supporting + "، " + amount + "، " + detail);
            return;
        }
        if (warmCompactAppearance) {
            titleView.setText(title);
            amountView.setText(amount);
            statusView.setText(supporting);
            statusView.setVisibility(supporting == null || supporting.length() == 0 ? GONE : VISIBLE);
            detailView.setText(detail);
            // The detail text is stored but the line stays hidden in this mode. The content
            // description still speaks the detail when it is non-empty.
            detailView.setVisibility(GONE);
            // Here NEUTRAL is treated like POSITIVE. Only DEBT switches to the debt colour.
            int colorRes = detailSemantic == Semantic.DEBT ? R.color.account_color_debt : R.color.account_color_positive;
            amountView.setTextColor(getContext().getColor(colorRes));
            statusView.setTextColor(getContext().getColor(colorRes));
            setBackgroundResource(R.drawable.account_card);
            setContentDescription(title + "، " + amount + "، " + supporting
                    + (detail == null || detail.length() == 0 ? "" : "، " + detail));
            return;
        }
        // The sale total card never shows a detail line, so the detail is cleared before it
        // reaches the view or the content description.
        if (saleTotalAppearance) {
            detail = "";
        }
        titleView.setText(title);
        // Sale totals pass the amount through compactAmount. Every other mode shows it unchanged.
        amountView.setText(saleTotalAppearance ? DesignSystemTypography.compactAmount(getContext(), amount) : amount);
        statusView.setText(supporting);
        statusView.setVisibility(supporting == null || supporting.length() == 0 ? GONE : VISIBLE);
        detailView.setText(detail);
        detailView.setVisibility(detail == null || detail.length() == 0 ? GONE : VISIBLE);
        amountView.setTextColor(getContext().getColor(warmAppearance ? R.color.ds_color_warm_ink : R.color.ds_color_text_primary));
        statusView.setTextColor(getContext().getColor(warmAppearance ? R.color.ds_color_warm_muted : R.color.ds_color_text_secondary));
        // The debt detail uses secondary text rather than the sale colour. A neutral detail
        // follows the warm muted tone only when the warm mode is on.
        int detailColor = detailSemantic == Semantic.DEBT ? R.color.ds_color_text_secondary
                : detailSemantic == Semantic.POSITIVE ? R.color.ds_color_positive
                : (warmAppearance ? R.color.ds_color_warm_muted : R.color.ds_color_text_secondary);
        detailView.setTextColor(getContext().getColor(detailColor));
        detailView.setTypeface(saleTotalAppearance ? DesignSystemTypography.regular(getContext())
                : DesignSystemTypography.bold(getContext()));
        if (warmAppearance) {
            // A resource id of 0 clears the background, so a sale total sits flat inside its
            // parent. Other warm cards get the warm card drawable.
            setBackgroundResource(saleTotalAppearance ? 0 : R.drawable.ds_warm_card);
            setContentDescription(title + "، " + amount + "، " + supporting + "، " + detail);
        } else {
            GradientDrawable background = new GradientDrawable();
            int bgRes = detailSemantic == Semantic.DEBT ? R.color.ds_color_primary_soft
                    : detailSemantic == Semantic.POSITIVE ? R.color.ds_color_positive_soft : R.color.ds_color_primary_soft;
            background.setColor(getContext().getColor(bgRes));
            background.setCornerRadius(getResources().getDimension(R.dimen.ds_radius_medium));
            setBackground(background);
            setContentDescription(title + "، " + amount + "، " + supporting + "، " + detail);
        }
    }

    /**
     * Moves status under the amount inside amountColumn. The title column shrinks to its content
     * and the amount column takes the remaining width. It then applies the account text styles and
     * one ink colour to all three texts.
     */
    public void setWarmCompactAppearance() {
        if (warmCompactAppearance) return;
        warmCompactAppearance = true;
        // The status view must leave textColumn before it joins amountColumn, because Android
        // rejects adding a view that still has a parent.
        textColumn.removeView(statusView);
        LayoutParams statusParams = matchWrap();
        statusParams.topMargin = getResources().getDimensionPixelSize(R.dimen.ds_space_1);
        amountColumn.addView(statusView, statusParams);
        LayoutParams textParams = (LayoutParams) textColumn.getLayoutParams();
        textParams.width = LayoutParams.WRAP_CONTENT;
        textParams.weight = 0f;
        textParams.setMarginEnd(0);
        textColumn.setLayoutParams(textParams);
        LayoutParams amountParams = (LayoutParams) amountColumn.getLayoutParams();
        amountParams.width = 0;
        amountParams.weight = 1f;
        amountParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.ds_space_3));
        amountColumn.setLayoutParams(amountParams);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        amountView.setGravity(Gravity.END);
        amountView.setTextDirection(TEXT_DIRECTION_RTL);
        statusView.setGravity(Gravity.END);
        DesignSystemTypography.apply(titleView, R.style.TextAppearance_Account_Body);
        DesignSystemTypography.apply(amountView, R.style.TextAppearance_Account_Balance);
        DesignSystemTypography.apply(statusView, R.style.TextAppearance_Account_Label);
        int ink = getContext().getColor(R.color.account_color_ink);
        titleView.setTextColor(ink);
        amountView.setTextColor(ink);
        statusView.setTextColor(ink);
        int padding = getResources().getDimensionPixelSize(R.dimen.ds_card_padding);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.account_card);
    }

    /**
     * Applies the warm text styles and card. bindBreakdown reads warmAppearance to choose its warm
     * ink, muted colours and background.
     */
    public void setWarmAppearance() {
        if (warmAppearance) return;
        warmAppearance = true;
        DesignSystemTypography.apply(titleView, R.style.TextAppearance_Ds_Warm_Secondary);
        DesignSystemTypography.apply(statusView, R.style.TextAppearance_Ds_Warm_Secondary);
        DesignSystemTypography.apply(amountView, R.style.TextAppearance_Ds_Warm_Title);
        DesignSystemTypography.apply(detailView, R.style.TextAppearance_Ds_Warm_Secondary);
        setBackgroundResource(R.drawable.ds_warm_card);
    }

    /**
     * Fixed sp sizes with no guard flag. A later appearance setter that applies a text style may
     * override them.
     */
    public void setSaleReferenceScale() {
        titleView.setTextSize(12);
        amountView.setTextSize(18);
        amountView.setTypeface(DesignSystemTypography.bold(getContext()));
    }


    /**
     * Goes through setWarmAppearance first, so the warm flag is set and bindBreakdown takes its
     * warm path. The status line then moves into the amount column.
     */
    public void setSaleTotalAppearance() {
        if (saleTotalAppearance) return;
        setWarmAppearance();
        saleTotalAppearance = true;
        textColumn.removeView(statusView);
        amountColumn.addView(statusView, matchWrap());
        statusView.setGravity(Gravity.END);
        DesignSystemTypography.apply(titleView, R.style.TextAppearance_Ds_Warm_Secondary);
        DesignSystemTypography.apply(statusView, R.style.TextAppearance_Ds_Warm_Caption);
        DesignSystemTypography.apply(detailView, R.style.TextAppearance_Ds_Warm_Caption);
        LayoutParams textParams = (LayoutParams) textColumn.getLayoutParams();
        // This drops the text weight to 0.75 against the amount's 1.15. onMeasure uses these two
        // weights to work out the amount column's share.
        textParams.weight = .75f;
        textColumn.setLayoutParams(textParams);
        setBackground(null);
        // Zero side padding lets the total line up with the parent's content edges.
        setPadding(0, DsViewUtils.dp(getContext(), 8), 0, DsViewUtils.dp(getContext(), 4));
    }

    /**
     * Adjusts child layout from the offered width before the normal LinearLayout measure runs, so
     * each pass measures with the already-chosen orientation and sizes. More than one branch can
     * run if several flags are set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (accountSourceAppearance) {
            LinearLayout row = (LinearLayout) amountView.getParent();
            // The width left for content is the offered width minus this view's horizontal
            // padding.
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            TextPaint paint = new TextPaint(amountView.getPaint());
            float density = getResources().getDisplayMetrics().scaledDensity;
            // The amount starts at 30sp and drops 1sp at a time to a floor of 16sp. For example,
            // at scaled density 3 the first trial is 90px, and it stops as soon as the desired
            // width fits.
            int size = 30;
            paint.setTextSize(size * density);
            // Shrink the amount text until it fits, down to a minimum of 16sp
            while (size > 16 && Layout.getDesiredWidth(amountView.getText(), paint) > available) {
                paint.setTextSize(--size * density);
            }
            // The real text size is changed only when it differs by more than half a pixel, so a
            // size that has already settled is not set again on every measure.
            if (Math.abs(amountView.getTextSize() - size * density) > .5f) amountView.setTextSize(size);
            // The amount and status pill share one line only if both widths plus 48dp fit.
            // Otherwise the amount row turns vertical, the amount fills the width, and status
            // drops 8dp below it.
            boolean stack = Layout.getDesiredWidth(amountView.getText(), amountView.getPaint())
                    + Layout.getDesiredWidth(statusView.getText(), statusView.getPaint())
                    + DsViewUtils.dp(getContext(), 48) > available;
            row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            LayoutParams amountParams = (LayoutParams) amountView.getLayoutParams();
            amountParams.width = stack ? LayoutParams.MATCH_PARENT : 0;
            amountParams.weight = stack ? 0f : 1f;
            LayoutParams statusParams = (LayoutParams) statusView.getLayoutParams();
            statusParams.topMargin = stack ? DsViewUtils.dp(getContext(), 8) : 0;
            statusParams.setMarginStart(stack ? 0 : DsViewUtils.dp(getContext(), 12));
        }
        if (saleTotalAppearance) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            float amountWidth = Layout.getDesiredWidth(amountView.getText(), amountView.getPaint());
            float statusWidth = Layout.getDesiredWidth(statusView.getText(), statusView.getPaint());
            // 1.15 / 1.9 is the amount column's share of the 0.75 + 1.15 weights. For example,
            // with 400px available and 12dp equal to 24px, the limit is 376 × 1.15 / 1.9 ≈
            // 227.6px. A wider amount or status stacks the row.
            boolean stack = Math.max(amountWidth, statusWidth) > (available - DsViewUtils.dp(getContext(), 12)) * 1.15f / 1.9f;
            LinearLayout row = (LinearLayout) textColumn.getParent();
            // Layout params are rewritten only when the orientation actually flips, so a stable
            // layout is not touched again.
            if (row.getOrientation() != (stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)) {
                row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                LayoutParams textParams = (LayoutParams) textColumn.getLayoutParams();
                textParams.width = stack ? LayoutParams.MATCH_PARENT : 0;
                textParams.weight = stack ? 0f : .75f;
                textParams.setMarginEnd(stack ? 0 : DsViewUtils.dp(getContext(), 12));
                textColumn.setLayoutParams(textParams);
                LayoutParams amountParams = (LayoutParams) amountColumn.getLayoutParams();
                amountParams.width = stack ? LayoutParams.MATCH_PARENT : 0;
                amountParams.weight = stack ? 0f : 1.15f;
                amountColumn.setLayoutParams(amountParams);
            }
        }
        // The default mode is skipped under an UNSPECIFIED width, because then the spec size does
        // not describe the real space available.
        if (!accountAppearance && !warmCompactAppearance && !saleTotalAppearance && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            float textWidth = Math.max(Layout.getDesiredWidth(titleView.getText(), titleView.getPaint()),
                    Layout.getDesiredWidth(statusView.getText(), statusView.getPaint()));
            float amountWidth = Layout.getDesiredWidth(amountView.getText(), amountView.getPaint());
            // Stacks when the wider of title and status, plus the amount, plus the 12dp gap exceed
            // the width. For example, 180 + 220 + 24 = 424px does not fit in 400px, so the row
            // stacks.
            boolean stack = textWidth + amountWidth + DsViewUtils.dp(getContext(), 12) > available;
            LinearLayout row = (LinearLayout) textColumn.getParent();
            if (row.getOrientation() != (stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)) {
                row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                LayoutParams textParams = new LayoutParams(stack ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, stack ? 0f : 1f);
                textParams.setMarginEnd(stack ? 0 : DsViewUtils.dp(getContext(), 12));
                textColumn.setLayoutParams(textParams);
                LayoutParams amountParams = new LayoutParams(stack ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, stack ? 0f : 1.15f);
                amountParams.topMargin = stack ? DsViewUtils.dp(getContext(), 8) : 0;
                amountColumn.setLayoutParams(amountParams);
                // When stacked, the amount sits on its own line under the text, so it aligns to
                // the start edge like the title.
                amountView.setGravity(stack ? Gravity.START : Gravity.END);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rebuilds the card as a header row (title weighted, with the status pill), then the amount on
     * its own line, then the detail. The original row and both columns are dropped from the view
     * tree.
     */
    public void setAccountAppearance() {
        if (accountAppearance) return;
        accountAppearance = true;
        // Each view is detached from any container it could be in before removeAllViews, so all of
        // them can be re-added without still having a parent.
        textColumn.removeView(titleView);
        textColumn.removeView(statusView);
        amountColumn.removeView(statusView);
        amountColumn.removeView(amountView);
        removeAllViews();
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        statusView.setBackgroundResource(R.drawable.account_receipt_label);
        statusView.setPadding(DsViewUtils.dp(getContext(), 12), DsViewUtils.dp(getContext(), 4),
                DsViewUtils.dp(getContext(), 12), DsViewUtils.dp(getContext(), 4));
        header.addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, matchWrap());
        LayoutParams amountParams = matchWrap();
        amountParams.topMargin = DsViewUtils.dp(getContext(), 12);
        amountView.setGravity(Gravity.START);
        amountView.setTextDirection(TEXT_DIRECTION_RTL);
        DesignSystemTypography.apply(amountView, R.style.TextAppearance_Account_Balance);
        addView(amountView, amountParams);
        LayoutParams detailParams = matchWrap();
        detailParams.topMargin = DsViewUtils.dp(getContext(), 4);
        addView(detailView, detailParams);
        titleView.setTextColor(getContext().getColor(R.color.ds_color_text_secondary));
        statusView.setTextColor(getContext().getColor(R.color.ds_color_text_secondary));
        amountView.setTextColor(getContext().getColor(R.color.ds_color_text_primary));
        setBackgroundResource(R.drawable.account_card);
    }

    /**
     * Builds on the account layout. Status moves out of the header into a new row beside the
     * amount, and that row is inserted at index 1, between the header and the detail line.
     */
    public void setAccountSourceAppearance() {
        if (accountSourceAppearance) return;
        setAccountAppearance();
        accountSourceAppearance = true;
        ((LinearLayout) titleView.getParent()).removeView(statusView);
        removeView(amountView);
        LinearLayout amountRow = new LinearLayout(getContext());
        amountRow.setOrientation(HORIZONTAL);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        amountRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        amountRow.addView(amountView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams statusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusParams.setMarginStart(DsViewUtils.dp(getContext(), 12));
        amountRow.addView(statusView, statusParams);
        // Index 1 keeps the amount row directly under the header and above detailView.
        addView(amountRow, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        amountView.setTextSize(30);
        titleView.setTextSize(14);
        statusView.setTextSize(13);
        // The numeric weights go through SourceSaleStyle rather than typeface styles.
        SourceSaleStyle.weight(amountView, 800);
        SourceSaleStyle.weight(titleView, 600);
        SourceSaleStyle.weight(statusView, 800);
        ((LayoutParams) amountRow.getLayoutParams()).topMargin = DsViewUtils.dp(getContext(), 8);
        setPadding(DsViewUtils.dp(getContext(), 16), DsViewUtils.dp(getContext(), 16),
                DsViewUtils.dp(getContext(), 16), DsViewUtils.dp(getContext(), 16));
        setBackground(SourceSaleStyle.surface(getContext(),
                getContext().getColor(R.color.ds_color_surface),
                getContext().getColor(R.color.ds_color_divider), 20));
    }

    /**
     * Replaces the ids the constructor gave amount and status, and gives detailView its first id,
     * so several cards on one screen can expose distinct ids.
     */
    public void setContentViewIds(int amountId, int statusId, int detailId) {
        amountView.setId(amountId);
        statusView.setId(statusId);
        detailView.setId(detailId);
    }

    /**
     * Returns a new params object on every call, because one LayoutParams instance should belong
     * to only one child.
     */
    private static LayoutParams matchWrap() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}

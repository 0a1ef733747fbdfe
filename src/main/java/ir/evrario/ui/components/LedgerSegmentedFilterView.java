/*
 * Builds a three-option single-choice control from Buttons in a horizontal RTL row. The current
 * choice lives in selection, and updateSelection mirrors it onto each button's selected state and
 * content description. A tap goes through selectFromUser, which ignores a repeat of the current
 * choice and notifies the listener; setSelection changes the choice without notifying.
 * applySourceTabs and applyAccountSourceTabs set flags that setSelected reads, so their styling is
 * reapplied on every later update. The other appearance methods restyle the buttons once.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;

/** RTL segmented filter with all, sales and payments options. */
public final class LedgerSegmentedFilterView extends LinearLayout {
    public enum Selection { ALL, SALES, PAYMENTS }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(Selection selection);
    }

    private final Button allButton;
    private final Button salesButton;
    private final Button paymentsButton;
    /**
     * Never null: setSelection maps null to ALL, and clicks pass enum constants.
     */
    private Selection selection = Selection.ALL;
    private OnSelectionChangedListener listener;
    /**
     * Read by setSelected on each update. applyAccountSourceTabs clears it, but applySourceTabs
     * does not clear accountSourceTabs. If both end up true, both blocks run and the account
     * styling is applied last.
     */
    private boolean sourceTabs;
    private boolean accountSourceTabs;

    public LedgerSegmentedFilterView(Context context) { this(context, null); }
    public LedgerSegmentedFilterView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public LedgerSegmentedFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setBackgroundResource(R.drawable.ds_filter_container);
        int pad = DsViewUtils.dp(context, 4);
        setPadding(pad, pad, pad, pad);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ds_control_height));

        allButton = createButton(context, context.getString(R.string.history_filter_all));
        salesButton = createButton(context, context.getString(R.string.history_filter_sales));
        paymentsButton = createButton(context, context.getString(R.string.history_filter_payments));
        // The first option gets no start margin and the other two get 4dp, which leaves even gaps
        // between three equal-weight cells.
        addOption(allButton, Selection.ALL, /* marginStart= */ false);
        addOption(salesButton, Selection.SALES, true);
        addOption(paymentsButton, Selection.PAYMENTS, true);
        // Marks ALL as selected at start, before any listener is set.
        updateSelection();
    }

    public void applySourceTabs() {
        sourceTabs = true;
        // Removes vertical padding so the segment backgrounds, inset 5dp top and bottom in
        // setSelected, set the visual height.
        setPadding(DsViewUtils.dp(getContext(), 4), 0, DsViewUtils.dp(getContext(), 4), 0);
        updateSelection();
    }

    public void applyAccountSourceTabs() {
        accountSourceTabs = true;
        // Clearing sourceTabs keeps setSelected from also applying the source-tab background and
        // text size.
        sourceTabs = false;
        int inset = DsViewUtils.dp(getContext(), 3);
        setPadding(inset, 0, inset, 0);
        setMinimumHeight(DsViewUtils.dp(getContext(), 48));
        // The surface is inset 2dp top and bottom inside the 48dp minimum height.
        setBackground(new InsetDrawable(SourceSaleStyle.surface(getContext(),
            getContext().getColor(R.color.account_source_filter_surface), 0, 12),
            0, DsViewUtils.dp(getContext(), 2), 0, DsViewUtils.dp(getContext(), 2)));
        // setBackground can replace the view's padding with the drawable's own padding, so the
        // horizontal inset is set again afterwards.
        setPadding(inset, 0, inset, 0);
        // The cast holds because addOption gave each button LinearLayout params.
        for (Button button : new Button[]{ allButton, salesButton, paymentsButton }) {
            ((LinearLayout.LayoutParams) button.getLayoutParams()).setMarginStart(
                button == allButton ? 0 : DsViewUtils.dp(getContext(), 2));
            button.setMinHeight(DsViewUtils.dp(getContext(), 48));
            button.setMinimumHeight(DsViewUtils.dp(getContext(), 48));
            // With no state list animator, pressing does not animate elevation, so the 1dp
            // elevation that setSelected gives the selected cell stays as set.
            button.setStateListAnimator(null);
            button.setPadding(DsViewUtils.dp(getContext(), 4), 0,
                DsViewUtils.dp(getContext(), 4), 0);
        }
        updateSelection();
    }

    /**
     * Hiding ALL also drops the sales option's start margin so the two remaining cells start
     * flush. The selection is unchanged, so if it is ALL, no visible cell appears selected.
     */
    public void setMixedOptionVisible(boolean visible) {
        allButton.setVisibility(visible ? VISIBLE : GONE);
        ((LinearLayout.LayoutParams) salesButton.getLayoutParams()).setMarginStart(
            visible ? DsViewUtils.dp(getContext(), 4) : 0);
    }

    public Selection getSelection() { return selection; }

    /**
     * Updates visuals only and never calls the listener, so code can restore a saved choice
     * without triggering a callback.
     */
    public void setSelection(Selection value) {
        selection = value == null ? Selection.ALL : value;
        updateSelection();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        allButton.setEnabled(enabled);
        salesButton.setEnabled(enabled);
        paymentsButton.setEnabled(enabled);
        // A disabled control is dimmed to 64% opacity as a whole, besides disabling each button.
        setAlpha(enabled ? 1f : 0.64f);
    }

    public void setLabels(CharSequence all, CharSequence sales, CharSequence payments) {
        allButton.setText(all);
        salesButton.setText(sales);
        paymentsButton.setText(payments);
    }

    /**
     * Arguments are resource ids. In account-source mode, the next update replaces these text
     * colors with a plain color.
     */
    public void setAppearance(int containerBackground, int optionBackground, int textColors) {
        setBackgroundResource(containerBackground);
        for (Button button : new Button[]{ allButton, salesButton, paymentsButton }) {
            button.setBackgroundResource(optionBackground);
            button.setTextColor(getContext().getColorStateList(textColors));
        }
    }

    /** Warm ledger segmented control: adjacent flat cells separated by hairlines. */
    public void setWarmAppearance(int containerBackground, int optionBackground,
        int textColors, int separatorColor) {
        setAppearance(containerBackground, optionBackground, textColors);
        for (Button button : new Button[]{ allButton, salesButton, paymentsButton }) {
            DesignSystemTypography.apply(button, R.style.TextAppearance_Account_Body);
            button.setTextColor(getContext().getColorStateList(textColors));
            button.setElevation(0f);
            button.setStateListAnimator(null);
        }
        ((LinearLayout.LayoutParams) salesButton.getLayoutParams()).setMarginStart(0);
        ((LinearLayout.LayoutParams) paymentsButton.getLayoutParams()).setMarginStart(0);
        // Separators go in at child indexes 1 and 3. After the first insert the order is all,
        // separator, sales, payments, and the second makes it all, separator, sales, separator,
        // payments. This assumes only the three buttons are present, and each call adds two more
        // separators. Math.max keeps the width at least 1px if the dimension rounds to 0.
        for (int i = 0; i < 2; i++) {
            View separator = new View(getContext());
            separator.setBackgroundColor(getContext().getColor(separatorColor));
            addView(separator, 1 + 2 * i,
                new LayoutParams(Math.max(1, getResources().getDimensionPixelSize(
                    R.dimen.account_divider_width)),
                    getResources().getDimensionPixelSize(R.dimen.account_divider_height)));
        }
    }

    /**
     * Zero width with weight 1 gives the three options equal widths. Each click listener captures
     * its own Selection value.
     */
    private void addOption(Button button, Selection value, boolean marginStart) {
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        if (marginStart) params.setMarginStart(DsViewUtils.dp(getContext(), 4));
        addView(button, params);
        button.setOnClickListener(view -> selectFromUser(value));
    }

    /**
     * setMinWidth(0) removes the platform Button minimum width, so the equal weights alone decide
     * each cell's width.
     */
    private static Button createButton(Context context, CharSequence label) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(14f);
        button.setTextColor(context.getColorStateList(R.color.ds_filter_text));
        button.setTypeface(DesignSystemTypography.bold(context));
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.ds_filter_option);
        button.setMinWidth(0);
        button.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.ds_touch_target));
        int pad = DsViewUtils.dp(context, 4);
        button.setPadding(pad, 0, pad, 0);
        return button;
    }

    /**
     * The early return keeps a tap on the already selected option from calling the listener again.
     */
    private void selectFromUser(Selection next) {
        if (selection == next) return;
        selection = next;
        updateSelection();
        if (listener != null) listener.onSelectionChanged(next);
    }

    /**
     * Exactly one of the three comparisons is true, so exactly one button is marked selected.
     */
    private void updateSelection() {
        setSelected(allButton, selection == Selection.ALL);
        setSelected(salesButton, selection == Selection.SALES);
        setSelected(paymentsButton, selection == Selection.PAYMENTS);
    }

    /**
     * Each call builds a new InsetDrawable with 5dp vertical insets. The content description wraps
     * the selected button's label in a format string, while unselected buttons are read by their
     * label alone.
     */
    private void setSelected(Button button, boolean selected) {
        button.setSelected(selected);
        if (sourceTabs) {
            SourceSaleStyle.weight(button, selected ? 700 : 600);
            button.setTextSize(14f);
            button.setBackground(new InsetDrawable(getContext().getDrawable(R.drawable.history_source_segment),
                0, DsViewUtils.dp(getContext(), 5), 0, DsViewUtils.dp(getContext(), 5)));
        }
        if (accountSourceTabs) {
            SourceSaleStyle.weight(button, selected ? 800 : 700);
            button.setTextSize(13f);
            button.setTextColor(getContext().getColor(selected ? R.color.ds_color_text_primary : R.color.account_source_filter_ink));
            button.setBackground(new InsetDrawable(getContext().getDrawable(R.drawable.account_source_segment),
                0, DsViewUtils.dp(getContext(), 5), 0, DsViewUtils.dp(getContext(), 5)));
            button.setElevation(selected ? DsViewUtils.dp(getContext(), 1) : 0f);
        }
        button.setContentDescription(selected
            ? getContext().getString(R.string.ds_accessibility_selected, button.getText())
            : button.getText());
    }
}

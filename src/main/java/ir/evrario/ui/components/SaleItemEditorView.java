/*
 * A vertical LinearLayout that edits one sale line. It holds a multi-line autocomplete item name
 * with a remove button, a quantity field that starts at one, a money-formatted unit price field
 * and a bold line-total text. The constructor builds the expanded form. On its first call,
 * setWarmAppearance regroups the same views into a tappable compact summary heading, an editor
 * body and a footer with a done button; after that, setExpanded moves the line total and the
 * remove button between the expanded and compact containers. One text watcher forwards quantity
 * and price edits to the caller's onValuesChanged callback, and a second, installed only in warm
 * mode, clears field errors, updates the done button and rewrites the compact summary. The
 * reference and invoice-edit methods restyle that compact heading, so they need setWarmAppearance
 * to have run first.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.MoneyInputFormatter;

/**
 * One product line in the sale item list. Quantity and unit price have
 * separate fields; the Toman helper belongs to the price field.
 */
public final class SaleItemEditorView extends LinearLayout {

    private final LedgerFieldView descriptionField;
    private final LedgerFieldView quantityField;
    private final LedgerFieldView unitPriceField;
    private final TextView lineTotalView;
    /**
     * Binding returned when the money formatter is attached to the unit price input; kept so
     * detach can release it.
     */
    private final MoneyInputFormatter.Binding unitPriceFormatter;
    /**
     * Shared by the quantity and unit price inputs; each finished edit in either one runs
     * onValuesChanged. Description edits do not trigger it.
     */
    private final TextWatcher valueWatcher;
    /**
     * Single caller callback; it may be null, and it is checked on every edit.
     */
    private Runnable onValuesChanged;
    private final ImageButton removeButton;
    /**
     * Stays null until setWarmAppearance builds the compact layout, and serves as the marker for
     * it: setExpanded does nothing while it is null, and later setWarmAppearance calls skip the
     * rebuild once it is set.
     */
    private LinearLayout editorBody;
    /**
     * From here down through compactWatcher, the views and the watcher are created only in
     * setWarmAppearance and are null before it.
     */
    private LinearLayout descriptionControlRow;
    private LinearLayout totalFooter;
    private LinearLayout compactHeading;
    private LinearLayout compactContent;
    private LinearLayout compactAmountColumn;
    private LinearLayout compactActions;
    private Button closeEditorButton;
    private ImageButton editButton;
    private TextView compactOrdinal;
    private TextView compactName;
    private TextView compactMetrics;
    private TextWatcher compactWatcher;
    /**
     * Starts true, matching the constructor's fully expanded layout; onMeasure, the description
     * layout listener and refreshCompactText all read it.
     */
    private boolean expanded = true;
    /**
     * Once set, every later setExpanded call keeps compactActions hidden, even when collapsing
     * would otherwise show the edit button.
     */
    private boolean referenceAppearance;
    /**
     * Switches the compact metrics line from the formatted string resource to a plain "quantity ×
     * price" text.
     */
    private boolean invoiceEditAppearance;

    public SaleItemEditorView(Context context) {
        this(context, null);
    }

    public SaleItemEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the expanded layout as three rows in this order: name plus remove button, quantity
     * plus unit price, and the line total. The view tags set on the row and on its children let
     * the views be found by tag id.
     */
    public SaleItemEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTag(R.id.tag_sale_item_row, true);
        setOrientation(VERTICAL);
        // Both the layout direction and the text direction are forced to right-to-left, whatever
        // the locale, so start margins fall on the left.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTextDirection(View.TEXT_DIRECTION_RTL);
        setBackgroundResource(R.drawable.ds_sale_item_card);
        int pad = DsViewUtils.dp(context, 16);
        setPadding(pad, pad, pad, pad);

        LinearLayout descriptionRow = new LinearLayout(context);
        descriptionRow.setOrientation(HORIZONTAL);
        descriptionRow.setGravity(android.view.Gravity.TOP);
        descriptionRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        descriptionField = new LedgerFieldView(context);
        descriptionField.configureSale(LedgerFieldView.Variant.AUTOCOMPLETE,
                R.string.sale_entry_item_name, R.string.sale_entry_item_name_hint);
        AutoCompleteTextView description = descriptionField.getAutoCompleteInput();
        description.setTag(R.id.tag_sale_item_description, true);
        description.setThreshold(0);
        description.setSingleLine(false);
        // Long product names remain visible instead of being hidden behind a
        // horizontally scrolling one-line field.
        description.setMinLines(1);
        description.setMaxLines(2);
        // Width 0 with weight 1 lets the name field take all the space the 48dp remove button
        // leaves free.
        descriptionRow.addView(descriptionField, new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        removeButton = new ImageButton(context);
        removeButton.setTag(R.id.tag_remove_sale_item, true);
        removeButton.setContentDescription(context.getString(R.string.sale_remove_item_description));
        removeButton.setBackgroundResource(R.drawable.ds_sale_icon_control);
        // Clearing the tint list and the state list animator leaves the icon control drawable
        // uncoloured and stops the button from animating its elevation on press.
        removeButton.setBackgroundTintList(null);
        removeButton.setMinimumHeight(DsViewUtils.dp(context, 48));
        removeButton.setMinimumWidth(DsViewUtils.dp(context, 48));
        removeButton.setStateListAnimator(null);
        removeButton.setPadding(DsViewUtils.dp(context, 14),
                DsViewUtils.dp(context, 14), DsViewUtils.dp(context, 14),
                DsViewUtils.dp(context, 14));
        removeButton.setImageResource(R.drawable.sabt_ic_delete_item);
        removeButton.setColorFilter(context.getColor(R.color.ds_color_text_secondary));
        removeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A fixed 48dp square touch target; the 14dp padding on each side leaves a 20dp box for
        // the icon.
        LayoutParams removeParams = new LayoutParams(
                DsViewUtils.dp(context, 48), DsViewUtils.dp(context, 48));
        removeParams.setMarginStart(DsViewUtils.dp(context, 8));
        descriptionRow.addView(removeButton, removeParams);
        addView(descriptionRow, matchWrap());

        LinearLayout numbers = new LinearLayout(context);
        numbers.setOrientation(HORIZONTAL);
        numbers.setGravity(android.view.Gravity.TOP);
        numbers.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        LayoutParams numbersParams = matchWrap();
        numbersParams.topMargin = DsViewUtils.dp(context, 12);
        addView(numbers, numbersParams);

        quantityField = new LedgerFieldView(context);
        quantityField.configure(LedgerFieldView.Variant.NUMBER,
                R.string.sale_item_quantity_hint, R.string.sale_item_quantity_hint);
        EditText quantity = quantityField.getInput();
        quantity.setTag(R.id.tag_sale_item_quantity, true);
        // The default is the Persian digit one; hasUserContent treats this value, or its ASCII or
        // Arabic-Indic form, as untouched.
        quantity.setText("۱");
        // Selecting all on focus means the first keystroke replaces the default quantity instead
        // of adding to it.
        quantity.setSelectAllOnFocus(true);
        // Quantity gets a fixed 104dp width, and the unit price field, with weight 1, takes the
        // rest of the row.
        numbers.addView(quantityField, new LayoutParams(DsViewUtils.dp(context, 104),
                LayoutParams.WRAP_CONTENT));

        unitPriceField = new LedgerFieldView(context);
        unitPriceField.configure(LedgerFieldView.Variant.MONEY,
                R.string.sale_entry_unit_price, R.string.sale_item_unit_price_hint);
        EditText unitPrice = unitPriceField.getInput();
        unitPrice.setTag(R.id.tag_sale_item_unit_price, true);
        unitPriceField.getHelperView().setTag(R.id.tag_sale_item_unit_price_toman_helper, true);
        LayoutParams unitPriceParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        unitPriceParams.setMarginStart(DsViewUtils.dp(context, 10));
        numbers.addView(unitPriceField, unitPriceParams);

        LinearLayout totalRow = new LinearLayout(context);
        totalRow.setOrientation(HORIZONTAL);
        totalRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        totalRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        LayoutParams totalParams = matchWrap();
        totalParams.topMargin = DsViewUtils.dp(context, 12);
        addView(totalRow, totalParams);
        lineTotalView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        lineTotalView.setTag(R.id.tag_sale_item_line_total, true);
        lineTotalView.setTypeface(DesignSystemTypography.bold(context));
        totalRow.addView(lineTotalView,
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The formatter is bound to the unit price input before valueWatcher is added to it.
        unitPriceFormatter = MoneyInputFormatter.attach(unitPrice, null);
        valueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A missing callback is allowed; edits then have no outside effect.
                if (onValuesChanged != null) {
                    onValuesChanged.run();
                }
            }
        };
        quantity.addTextChangedListener(valueWatcher);
        unitPrice.addTextChangedListener(valueWatcher);
    }

    /** Returns the editable item-name field for list binding. */
    public AutoCompleteTextView getDescriptionInput() {
        return descriptionField.getAutoCompleteInput();
    }

    /**
     * Applies the ds_sale_line look and, on first call, rebuilds the row into a
     * collapsible compact summary above the full editing fields.
     */
    public void setWarmAppearance() {
        // These style changes run on every call; only the structural rebuild below is guarded by
        // editorBody.
        setBackgroundResource(R.drawable.ds_sale_line);
        setPadding(DsViewUtils.dp(getContext(), 12), DsViewUtils.dp(getContext(), 8),
                DsViewUtils.dp(getContext(), 12), DsViewUtils.dp(getContext(), 8));
        descriptionField.setSaleAppearance();
        quantityField.setSaleAppearance();
        unitPriceField.setSaleAppearance();
        DesignSystemTypography.apply(lineTotalView,
                R.style.TextAppearance_Ds_Warm_Heading);
        lineTotalView.setGravity(android.view.Gravity.START);
        if (editorBody != null) {
            return;
        }
        // These are the three rows the constructor created, found through their children's parents
        // because the constructor kept no fields for them.
        descriptionControlRow = (LinearLayout) descriptionField.getParent();
        LinearLayout numbers = (LinearLayout) quantityField.getParent();
        totalFooter = (LinearLayout) lineTotalView.getParent();
        // The remove button leaves the description row first so it can be re-added under
        // compactActions; a view with a parent cannot be added to another ViewGroup.
        descriptionControlRow.removeView(removeButton);
        // The three rows are detached from this view so they can be re-parented under the new
        // heading, body and footer order.
        removeView(descriptionControlRow);
        removeView(numbers);
        removeView(totalFooter);

        // The heading is horizontal: compactContent takes weight 1, and a decorative chevron sits
        // at the end as child index 1.
        compactHeading = new LinearLayout(getContext());
        compactHeading.setOrientation(HORIZONTAL);
        compactHeading.setGravity(android.view.Gravity.TOP);
        compactContent = new LinearLayout(getContext());
        compactContent.setOrientation(HORIZONTAL);
        compactContent.setGravity(android.view.Gravity.TOP);
        compactHeading.addView(compactContent, new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        ImageView compactArrow = new ImageView(getContext());
        compactArrow.setImageResource(R.drawable.sabt_ic_chevron_left);
        compactArrow.setColorFilter(getContext().getColor(R.color.ds_color_text_secondary));
        compactArrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams compactArrowParams = new LayoutParams(
                DsViewUtils.dp(getContext(), 20), DsViewUtils.dp(getContext(), 20));
        compactArrowParams.setMarginStart(DsViewUtils.dp(getContext(), 8));
        compactHeading.addView(compactArrow, compactArrowParams);
        compactHeading.setBackgroundResource(R.drawable.ds_flat_touch);
        compactHeading.setFocusable(true);
        // Tapping the collapsed summary expands the row and moves focus to the item name.
        compactHeading.setOnClickListener(v -> {
            setExpanded(true);
            getDescriptionInput().requestFocus();
        });
            // The summary column stacks a title row, made of the ordinal and the name, above the
            // quantity-and-price metrics line.
            LinearLayout summaryText = new LinearLayout(getContext());
            summaryText.setOrientation(VERTICAL);
            compactName = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Warm_Body);
            compactName.setTypeface(DesignSystemTypography.bold(getContext()));
            compactMetrics = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Caption);
            LinearLayout titleRow = new LinearLayout(getContext());
            titleRow.setGravity(android.view.Gravity.TOP);
            compactOrdinal = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Warm_Caption);
            LayoutParams ordinalParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ordinalParams.setMarginEnd(DsViewUtils.dp(getContext(), 8));
            titleRow.addView(compactOrdinal, ordinalParams);
            titleRow.addView(compactName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            summaryText.addView(titleRow, matchWrap());
            summaryText.addView(compactMetrics, matchWrap());
            compactContent.addView(summaryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            editButton = new ImageButton(getContext());
            editButton.setImageResource(R.drawable.sabt_ic_edit);
            editButton.setContentDescription(getContext().getString(R.string.sale_item_edit));
            editButton.setBackgroundResource(R.drawable.ds_sale_icon_control);
            editButton.setPadding(DsViewUtils.dp(getContext(), 14),
                    DsViewUtils.dp(getContext(), 14), DsViewUtils.dp(getContext(), 14),
                    DsViewUtils.dp(getContext(), 14));
            editButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            editButton.setOnClickListener(v -> {
                setExpanded(true);
                getDescriptionInput().requestFocus();
            });
            // When collapsed, setExpanded inserts the line total at index 0 of this column, above
            // the edit and remove actions.
            compactAmountColumn = new LinearLayout(getContext());
            compactAmountColumn.setOrientation(VERTICAL);
            compactAmountColumn.setGravity(android.view.Gravity.END);
            compactActions = new LinearLayout(getContext());
            compactActions.setGravity(android.view.Gravity.END);
            compactActions.addView(editButton, new LayoutParams(
                    DsViewUtils.dp(getContext(), 48), DsViewUtils.dp(getContext(), 48)));
            compactActions.addView(removeButton, new LayoutParams(
                    DsViewUtils.dp(getContext(), 48), DsViewUtils.dp(getContext(), 48)));
            compactAmountColumn.addView(compactActions, matchWrap());
            // Weight 1.1 against the summary's weight 1; onMeasure uses the same two weights to
            // decide whether to stack them.
            LayoutParams compactAmountParams = new LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1.1f);
            compactAmountParams.setMarginStart(DsViewUtils.dp(getContext(), 12));
            compactContent.addView(compactAmountColumn, compactAmountParams);
        // Children end up in this order: compact heading, editor body, total footer.
        addView(compactHeading, matchWrap());

        editorBody = new LinearLayout(getContext());
        editorBody.setOrientation(VERTICAL);
        editorBody.addView(descriptionControlRow, matchWrap());
        // Added without new params, so numbers keeps its existing LayoutParams, including the 12dp
        // top margin set in the constructor.
        editorBody.addView(numbers);
        addView(editorBody, matchWrap());

        closeEditorButton = new Button(getContext());
        closeEditorButton.setText(R.string.sale_item_done);
        closeEditorButton.setAllCaps(false);
        closeEditorButton.setMinHeight(DsViewUtils.dp(getContext(), 48));
        closeEditorButton.setBackgroundResource(R.drawable.ds_sale_confirm_capsule);
        closeEditorButton.setPaddingRelative(DsViewUtils.dp(getContext(), 16), 0,
                DsViewUtils.dp(getContext(), 16), 0);
        DesignSystemTypography.apply(closeEditorButton, R.style.TextAppearance_Ds_Secondary);
        // The done button collapses the row only when no field shows an error. It clears focus and
        // hides the soft keyboard first, so no hidden input keeps focus.
        closeEditorButton.setOnClickListener(v -> {
            if (!descriptionField.hasError()
                    && !quantityField.hasError()
                    && !unitPriceField.hasError()) {
                View focus = findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
                setExpanded(false);
            }
        });
        totalFooter.addView(closeEditorButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // The footer is re-added with its existing params and lands after editorBody, holding the
        // line total and the done button.
        addView(totalFooter);
        // Shared by all three inputs; it identifies the edited field by comparing the Editable
        // instance against each input's current text.
        compactWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing a field clears that field's error.
                if (s == getDescriptionInput().getText()) {
                    descriptionField.setFieldError(null);
                } else if (s == getQuantityInput().getText()) {
                    quantityField.setFieldError(null);
                } else if (s == getUnitPriceInput().getText()) {
                    unitPriceField.setFieldError(null);
                }
                // The done button is updated after the error is cleared, so editing the only field
                // with an error enables it again.
                updateCloseEnabled();
                refreshCompactText();
            }
        };
        getDescriptionInput().addTextChangedListener(compactWatcher);
        getQuantityInput().addTextChangedListener(compactWatcher);
        getUnitPriceInput().addTextChangedListener(compactWatcher);
        // While expanded, this keeps the remove button vertically centred on the description
        // input. For example, with top 0, bottom 112px and 48dp equal to 96px, the translation is
        // 0 + (112 - 96) / 2 = 8px.
        getDescriptionInput().addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (expanded) {
                removeButton.setTranslationY(top
                        + ((bottom - top - DsViewUtils.dp(getContext(), 48)) / 2f));
            }
        });
        // Running setExpanded(true) here moves the remove button back into the description row
        // with its 8dp margin, and moves the line total into the footer beside the done button.
        setExpanded(true);
        DesignSystemTypography.applyCompact(this);
    }

    /** Flat read-only layout: hides the compact actions, the ordinal and the heading's last child. */
    public void setReferenceAppearance() {
        // Must follow setWarmAppearance, because the compact views it touches are created there.
        referenceAppearance = true;
        setPadding(DsViewUtils.dp(getContext(), 16), DsViewUtils.dp(getContext(), 8),
                DsViewUtils.dp(getContext(), 16), DsViewUtils.dp(getContext(), 8));
        compactActions.setVisibility(GONE);
        compactOrdinal.setVisibility(GONE);
        compactName.setTextSize(14f);
        compactMetrics.setTextSize(12f);
        lineTotalView.setTextSize(14f);
        // After setWarmAppearance, the heading's last child is the chevron. If
        // showReferenceRemoveAction has already appended the remove button, that button is the
        // last child and is hidden instead.
        compactHeading.getChildAt(compactHeading.getChildCount() - 1).setVisibility(GONE);
    }

    /** Switches the compact row to the invoice-edit layout with the remove button in the heading. */
    public void showReferenceRemoveAction() {
        // The flag makes refreshCompactText use the plain "quantity × price" format, and that call
        // below applies it at once.
        invoiceEditAppearance = true;
        compactHeading.setGravity(android.view.Gravity.CENTER_VERTICAL);
        compactContent.setGravity(android.view.Gravity.CENTER_VERTICAL);
        compactAmountColumn.setGravity(android.view.Gravity.CENTER_VERTICAL);
        compactName.setTextSize(15f);
        compactMetrics.setTextSize(13f);
        lineTotalView.setTextSize(15f);
        SourceSaleStyle.weight(compactName, 600);
        SourceSaleStyle.weight(compactMetrics, 400);
        SourceSaleStyle.weight(lineTotalView, 700);
        removeButton.setBackgroundResource(android.R.color.transparent);
        // Clears any offset set by the description layout listener before the button is placed in
        // the heading.
        removeButton.setTranslationY(0f);
        refreshCompactText();
        compactActions.setVisibility(GONE);
        editButton.setVisibility(GONE);
        // Index 1 of the heading is the chevron added in setWarmAppearance.
        compactHeading.getChildAt(1).setVisibility(GONE);
        // The remove button moves to the end of the heading. A later setExpanded call moves it
        // back to compactActions or the description row, because neither of those is
        // compactHeading.
        if (removeButton.getParent() != compactHeading) {
            ((LinearLayout) removeButton.getParent()).removeView(removeButton);
            compactHeading.addView(removeButton, new LayoutParams(
                    DsViewUtils.dp(getContext(), 48),
                    DsViewUtils.dp(getContext(), 48)));
        }
    }

    /** Runs the given action when the compact heading is tapped. */
    public void setReferenceEditAction(Runnable edit) {
        // This replaces the heading listener that expands the row and focuses the name.
        compactHeading.setOnClickListener(view -> edit.run());
    }

    /** Sets the ordinal shown in the compact summary. */
    public void setItemOrdinal(CharSequence ordinal) {
        // The ordinal view exists only after setWarmAppearance; calls before that are ignored.
        if (compactOrdinal != null) {
            compactOrdinal.setText(ordinal);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Toggles between the compact summary and the full editing fields. A row
     * with a field error stays expanded.
     */
    public void setExpanded(boolean value) {
        // Before setWarmAppearance there are no compact containers, so the call does nothing and
        // expanded keeps its value.
        if (editorBody == null) { return; }
        // A collapse request is turned into an expand while any field has an error, so the error
        // stays visible.
        if (!value && (descriptionField.hasError()
                || quantityField.hasError() || unitPriceField.hasError())) {
            value = true;
        }
        // Focus is cleared before the body is hidden, so no input in a GONE container keeps focus
        // or the keyboard.
        if (!value && editorBody.findFocus() != null) {
            editorBody.findFocus().clearFocus();
        }
        expanded = value;
        compactHeading.setVisibility(value ? GONE : VISIBLE);
        // Expanded, the line total is the first footer child with weight 1, beside the done
        // button. Collapsed, it spans the width above the edit and remove actions.
        LinearLayout footerParent = value ? totalFooter : compactAmountColumn;
        if (lineTotalView.getParent() != footerParent) {
            ((LinearLayout) lineTotalView.getParent()).removeView(lineTotalView);
            footerParent.addView(lineTotalView, 0, value ? new LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1) : matchWrap());
        }
        lineTotalView.setGravity(value ? android.view.Gravity.START
                : android.view.Gravity.END);
        totalFooter.setVisibility(value ? VISIBLE : GONE);
        // The remove button follows the same rule as the line total: it sits in the description
        // row when expanded and in compactActions when collapsed. It is moved only when its parent
        // differs.
        LinearLayout deleteParent = value ? descriptionControlRow : compactActions;
        if (removeButton.getParent() != deleteParent) {
            ((LinearLayout) removeButton.getParent()).removeView(removeButton);
            LayoutParams deleteParams = new LayoutParams(DsViewUtils.dp(getContext(), 48),
                    DsViewUtils.dp(getContext(), 48));
            if (value) {
                deleteParams.setMarginStart(DsViewUtils.dp(getContext(), 8));
            }
            deleteParent.addView(removeButton, deleteParams);
            // The layout listener's offset applies only in the description row, so it is reset
            // after every move.
            removeButton.setTranslationY(0f);
        }
        editorBody.setVisibility(value ? VISIBLE : GONE);
        closeEditorButton.setVisibility(value ? VISIBLE : GONE);
        editButton.setVisibility(value ? GONE : VISIBLE);
        // Keeps the reference look after each toggle, because the visibility updates above never
        // touch compactActions.
        if (referenceAppearance) {
            compactActions.setVisibility(GONE);
        }
        // This call shows or hides the compact name and metrics to match the new state.
        refreshCompactText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While collapsed, this chooses whether the summary and the amount sit side by side or
        // stacked. For example, a 360px width with 12px padding on each side leaves 308px after
        // the 28px chevron allowance; (308 - 12) × 1.1 / 2.1 ≈ 155px, so a line total wider than
        // 155px stacks.
        if (compactHeading != null && !expanded) {
            int available = MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight()
                    - DsViewUtils.dp(getContext(), 28); // chevron and its margin
            float leftWeight = 1f;
            float rightWeight = 1.1f;
            float rightNatural = Layout.getDesiredWidth(
                    lineTotalView.getText(), lineTotalView.getPaint());
            float gaps = DsViewUtils.dp(getContext(), 12);
            boolean stack = rightNatural > (available - gaps)
                    * rightWeight / (leftWeight + rightWeight);
            // Params are rewritten only when the orientation actually changes. They are set before
            // super.onMeasure, so this same pass uses them.
            if (compactContent.getOrientation() != (stack ? VERTICAL : HORIZONTAL)) {
                compactContent.setOrientation(stack ? VERTICAL : HORIZONTAL);
                LayoutParams summary = (LayoutParams) compactContent.getChildAt(0).getLayoutParams();
                summary.width = stack ? LayoutParams.MATCH_PARENT : 0;
                summary.weight = stack ? 0f : leftWeight;
                compactContent.getChildAt(0).setLayoutParams(summary);
                LayoutParams amount = (LayoutParams) compactAmountColumn.getLayoutParams();
                amount.width = stack ? LayoutParams.MATCH_PARENT : 0;
                amount.weight = stack ? 0f : rightWeight;
                amount.setMarginStart(stack ? 0 : DsViewUtils.dp(getContext(), 12));
                amount.topMargin = stack ? DsViewUtils.dp(getContext(), 8) : 0;
                compactAmountColumn.setLayoutParams(amount);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does nothing before setWarmAppearance, and also when updateCloseEnabled or setExpanded run
     * early.
     */
    private void refreshCompactText() {
        if (compactName == null) { return; }
        String description = getDescriptionInput().getText().toString().trim();
        // An empty or whitespace-only name shows the item-name label instead.
        compactName.setText(description.isEmpty()
                ? getContext().getString(R.string.sale_entry_item_name) : description);
        compactName.setVisibility(expanded ? GONE : VISIBLE);
        compactMetrics.setText(invoiceEditAppearance
                ? getQuantityInput().getText() + " × " + getUnitPriceInput().getText()
                : getContext().getString(R.string.sale_item_compact_metrics,
                getQuantityInput().getText(), getUnitPriceInput().getText()));
        // The accessibility text joins the edit label, the raw trimmed name, the metrics and the
        // line total with an Arabic comma.
        compactHeading.setContentDescription(getContext().getString(R.string.sale_item_edit)
                + "، " + description + "، " + compactMetrics.getText()
                + "، " + lineTotalView.getText());
        compactMetrics.setVisibility(expanded ? GONE : VISIBLE);
    }

    /** Quantity field (pre-filled with one). */
    public EditText getQuantityInput() {
        return quantityField.getInput();
    }

    /** Manual unit-price field. */
    public EditText getUnitPriceInput() {
        return unitPriceField.getInput();
    }

    /** Dynamic helper which displays the converted unit price in Toman. */
    public TextView getUnitPriceHelper() {
        return unitPriceField.getHelperView();
    }

    /** Read-only line total (quantity × unit price). */
    public TextView getLineTotalView() {
        return lineTotalView;
    }

    /** Delete action affordance. */
    public ImageButton getRemoveButton() {
        return removeButton;
    }

    /**
     * Replaces any earlier listener; null turns off the callback.
     */
    public void setOnValuesChanged(Runnable listener) {
        onValuesChanged = listener;
    }

    public void setOnRemoveClickListener(View.OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    /**
     * Only visibility changes; setExpanded still moves the button between parents while it is
     * hidden.
     */
    public void setRemoveVisible(boolean visible) {
        removeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Expands the row, shows the error on the given field and updates the
     * close button.
     */
    public void setFieldError(EditText input, CharSequence message) {
        // The row is expanded before the error is set, so the field is visible. An input that is
        // not one of the three fields still expands the row but sets no error.
        setExpanded(true);
        if (input == getDescriptionInput()) {
            descriptionField.setFieldError(message);
        } else if (input == getQuantityInput()) {
            quantityField.setFieldError(message);
        } else if (input == getUnitPriceInput()) {
            unitPriceField.setFieldError(message);
        }
        updateCloseEnabled();
    }

    /**
     * Errors are cleared without collapsing the row.
     */
    public void clearErrors() {
        descriptionField.setFieldError(null);
        quantityField.setFieldError(null);
        unitPriceField.setFieldError(null);
        updateCloseEnabled();
    }

    private void updateCloseEnabled() {
        // Stays a no-op until setWarmAppearance creates the done button.
        if (closeEditorButton != null) {
            closeEditorButton.setEnabled(!descriptionField.hasError()
                    && !quantityField.hasError() && !unitPriceField.hasError());
        }
    }

    /**
     * Returns whether the user has entered any value, regardless of local
     * validity: a name, a unit price or a quantity other than one.
     */
    public boolean hasUserContent() {
        // Quantity counts as user content unless, after trimming, it is exactly one in ASCII,
        // Persian or Arabic-Indic digits. So "2" or an empty quantity both return true.
        return !getDescriptionInput().getText().toString().trim().isEmpty()
                || !getUnitPriceInput().getText().toString().trim().isEmpty()
                || !getQuantityInput().getText().toString().trim().matches("[1۱١]");
    }

    /** Detaches the row-owned text observers and listeners. */
    public void detach() {
        getQuantityInput().removeTextChangedListener(valueWatcher);
        getUnitPriceInput().removeTextChangedListener(valueWatcher);
        unitPriceFormatter.detach();
        // The compact watcher exists only if setWarmAppearance ran.
        if (compactWatcher != null) {
            getDescriptionInput().removeTextChangedListener(compactWatcher);
            getQuantityInput().removeTextChangedListener(compactWatcher);
            getUnitPriceInput().removeTextChangedListener(compactWatcher);
        }
        onValuesChanged = null;
        removeButton.setOnClickListener(null);
    }

    /**
     * Returns new params on each call, so no two children share a LayoutParams instance.
     */
    private static LayoutParams matchWrap() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}

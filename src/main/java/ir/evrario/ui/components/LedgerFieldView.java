/*
 * A right-to-left vertical form field whose constructor builds the label, helper and error text
 * views but adds only the label. Exactly one configure call must follow before most other methods,
 * and it adds the input and then the helper and error views, giving the order label, input,
 * helper, error. Later appearance methods restyle these existing children in place. The selector
 * appearance moves the input and helper into a horizontal row with icon slots. The error text
 * view's visibility is the single error flag, read by hasError and by the customer-create
 * accessibility delegate. Icons live in fields so that applyIcons can place them either as
 * compound drawables or in the row's image views.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.PersianDigits;

/**
 * Design-system form field with a label, an input and optional helper and error text.
 */
public final class LedgerFieldView extends LinearLayout {
    private final TextView labelView;
    private final TextView helperView;
    private final TextView errorView;
    /**
     * Stays null until configure runs; requireConfigured treats null as unconfigured, and
     * configure treats non-null as a second call and throws.
     */
    private EditText inputView;
    /**
     * Set once by configure; the appearance methods branch on it later.
     */
    private Variant variant;
    /**
     * The last start and end icons are kept so applyIcons can move them into the selector row
     * after the layout changes.
     */
    private Drawable startIcon;
    private Drawable endIcon;
    /**
     * Set by setCustomerCreateAppearance; it switches setFieldError to activated-state signalling
     * and is the precondition for setFieldWarning.
     */
    private boolean customerCreateAppearance;
    /**
     * Remembers the last warning state so setFieldWarning skips repeated background swaps.
     */
    private boolean customerWarning;
    /**
     * Ensures the dropdown setup in setSaleAppearance runs once, and tells onSizeChanged to keep
     * the dropdown as wide as the field.
     */
    private boolean salePopupAppearance;

    /**
     * These views are created only by setSaleCustomerSelectorAppearance; a non-null
     * selectorStartIcon marks the selector layout as active.
     */
    private LinearLayout selectorRow;
    private ImageView selectorStartIcon;
    private ImageView selectorEndIcon;
    /**
     * Created lazily on the first setSaleReferenceIdentity call and inserted at the front of the
     * selector row.
     */
    private TextView referenceAvatar;

    public enum Variant {TEXT, PHONE, NUMBER, MONEY, MULTILINE, AUTOCOMPLETE}

    public LedgerFieldView(Context context) {
        this(context, null);
    }

    public LedgerFieldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The helper and error views are built here but added later by configure, so that they sit
     * below the input.
     */
    public LedgerFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setTextDirection(View.TEXT_DIRECTION_RTL);
        labelView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Body);
        labelView.setTypeface(DesignSystemTypography.bold(context));
        addView(labelView, matchWrap());
        helperView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Caption);
        helperView.setGravity(Gravity.RIGHT);
        helperView.setVisibility(GONE);
        errorView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Caption);
        errorView.setGravity(Gravity.RIGHT);
        errorView.setTextColor(context.getColor(R.color.ds_color_error));
        errorView.setVisibility(GONE);
    }

    public void configure(Variant variant, int labelResId, int hintResId) {
        configure(variant, labelResId, hintResId, 0);
    }

    /**
     * The sale autocomplete style takes effect only for the AUTOCOMPLETE variant; other variants
     * still receive the sale appearance.
     */
    public void configureSale(Variant variant, int labelResId, int hintResId) {
        configure(variant, labelResId, hintResId, R.style.Widget_Ds_SaleAutocomplete);
        setSaleAppearance();
    }

    private void configure(Variant variant, int labelResId, int hintResId, int autoCompleteStyle) {
        if (inputView != null) throw new IllegalStateException("Field is already configured");
        this.variant = variant;
        labelView.setText(labelResId);
        // With a style of 0, the default autoCompleteTextViewStyle attribute is the defStyleAttr;
        // otherwise defStyleAttr is 0 so that the given style resource is the one applied.
        inputView = variant == Variant.AUTOCOMPLETE ?
                new AutoCompleteTextView(getContext(), null, autoCompleteStyle == 0
                        ? android.R.attr.autoCompleteTextViewStyle : 0, autoCompleteStyle)
                : new EditText(getContext());
        // A generated id gives labelView.setLabelFor a target, linking label and input for
        // accessibility.
        inputView.setId(View.generateViewId());
        inputView.setHint(hintResId);
        inputView.setTextAppearance(getContext(), R.style.TextAppearance_Ds_Body);
        inputView.setTypeface(DesignSystemTypography.regular(getContext()));
        inputView.setTextColor(getContext().getColor(R.color.ds_color_text_primary));
        inputView.setHintTextColor(getContext().getColor(R.color.ds_color_text_secondary));
        inputView.setBackgroundResource(R.drawable.ds_field_background);
        // Clearing the tint list lets the field background drawable show its own colors.
        inputView.setBackgroundTintList(null);
        inputView.setPadding(DsViewUtils.dp(getContext(), 14), DsViewUtils.dp(getContext(), 8),
                DsViewUtils.dp(getContext(), 14), DsViewUtils.dp(getContext(), 8));
        inputView.setGravity(Gravity.START | (variant == Variant.MULTILINE ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        inputView.setSingleLine(variant != Variant.MULTILINE);
        // For example, MULTILINE gets a minimum height from 88 and every other variant from 54.
        inputView.setMinHeight(DsViewUtils.dp(getContext(), variant == Variant.MULTILINE ? 88 : 54));
        applyInputType(variant);
        // This overrides the START gravity set above: numeric input is right-aligned, while
        // applyInputType gives it left-to-right text direction.
        if (variant == Variant.MONEY || variant == Variant.NUMBER) {
            inputView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        LayoutParams inputParams = matchWrap();
        inputParams.topMargin = DsViewUtils.dp(getContext(), 6);
        addView(inputView, inputParams);
        // The helper and error views share this one LayoutParams object, so changing it affects
        // both.
        LayoutParams messageParams = matchWrap();
        messageParams.topMargin = DsViewUtils.dp(getContext(), 4);
        addView(helperView, messageParams);
        addView(errorView, messageParams);
        labelView.setLabelFor(inputView.getId());
    }

    /**
     * Phone and numeric variants get left-to-right text direction inside the right-to-left field.
     * TEXT and AUTOCOMPLETE fall to plain text input.
     */
    private void applyInputType(Variant variant) {
        switch (variant) {
            case PHONE:
                inputView.setInputType(InputType.TYPE_CLASS_PHONE);
                inputView.setTextDirection(View.TEXT_DIRECTION_LTR);
                break;
            case NUMBER:
            case MONEY:
                inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputView.setTextDirection(View.TEXT_DIRECTION_LTR);
                break;
            case MULTILINE:
                inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            default:
                inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    public EditText getInput() {
        requireConfigured();
        return inputView;
    }

    public AutoCompleteTextView getAutoCompleteInput() {
        requireConfigured();
        // This throws for every variant except AUTOCOMPLETE, since only that variant creates an
        // AutoCompleteTextView.
        if (!(inputView instanceof AutoCompleteTextView)) {
            throw new IllegalStateException("Field is not autocomplete");
        }
        return (AutoCompleteTextView) inputView;
    }

    /**
     * Has no configure check, so the helper view is reachable before configure.
     */
    public TextView getHelperView() {
        return helperView;
    }

    /** Applies the warm field styling to label, input and helper. */
    public void setWarmAppearance() {
        // Resetting the background resource alone would leave any tint set elsewhere in place, so
        // the tint list is cleared again afterwards.
        requireConfigured();
        DesignSystemTypography.apply(labelView, R.style.TextAppearance_Ds_Warm_Heading);
        DesignSystemTypography.apply(inputView, R.style.TextAppearance_Ds_Warm_Body);
        DesignSystemTypography.apply(helperView, R.style.TextAppearance_Ds_Warm_Caption);
        inputView.setTextColor(getContext().getColor(R.color.ds_color_warm_ink));
        inputView.setHintTextColor(getContext().getColor(R.color.ds_color_warm_muted));
        inputView.setBackgroundResource(R.drawable.ds_warm_field);
        inputView.setBackgroundTintList(null);
    }

    public void setSaleAppearance() {
        requireConfigured();
        // The no-suggestions flag is only added to the text-class input types; phone and numeric
        // types keep their flags.
        if (variant == Variant.TEXT || variant == Variant.AUTOCOMPLETE) {
            inputView.setInputType(inputView.getInputType()
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // The warm styling runs first, and the label style and background lines after it override
        // part of that styling.
        setWarmAppearance();
        DesignSystemTypography.apply(labelView, R.style.TextAppearance_Ds_Warm_Secondary);
        inputView.setBackgroundResource(R.drawable.ds_sale_field);
        // The dropdown is anchored to the whole field rather than the input, and an id is
        // generated first because setDropDownAnchor takes a view id.
        if (variant == Variant.AUTOCOMPLETE && !salePopupAppearance) {
            salePopupAppearance = true;
            if (getId() == NO_ID) setId(View.generateViewId());
            AutoCompleteTextView autoComplete = getAutoCompleteInput();
            autoComplete.setDropDownAnchor(getId());
            autoComplete.setDropDownBackgroundResource(R.drawable.ds_sale_popup);
            autoComplete.setDropDownHorizontalOffset(0);
            autoComplete.setDropDownVerticalOffset(DsViewUtils.dp(getContext(), 4));
        }
    }

    public void setCustomerCreateAppearance() {
        setCustomerCreateAppearance(false);
    }

    /**
     * Restyles the label, input and error text. It then marks the field so that setFieldError and
     * setFieldWarning take their customer-create paths.
     */
    public void setCustomerCreateAppearance(boolean optionalLabel) {
        requireConfigured();
        customerCreateAppearance = true;
        labelView.setTextSize(14);
        labelView.setTextColor(getContext().getColor(R.color.ds_color_text_primary));
        SourceSaleStyle.weight(labelView, 600);
        labelView.setGravity(Gravity.RIGHT);
        inputView.setTextSize(16);
        SourceSaleStyle.weight(inputView, 400);
        if (variant == Variant.MULTILINE) {
            inputView.setMinLines(2);
            inputView.setMaxLines(4);
        }
        inputView.setMinHeight(DsViewUtils.dp(getContext(),
                variant == Variant.MULTILINE ? 72 : 52));
        inputView.setGravity(Gravity.RIGHT
                | (variant == Variant.MULTILINE ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        inputView.setTextColor(getContext().getColor(R.color.ds_color_text_primary));
        inputView.setHintTextColor(getContext().getColor(R.color.customer_create_secondary));
        inputView.setBackgroundResource(R.drawable.customer_create_field);
        inputView.setBackgroundTintList(null);
        errorView.setTextSize(12);
        SourceSaleStyle.weight(errorView, 400);
        errorView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // This searches the label for the optional-string substring. For example, a five-character
        // match at index 5 gets the lighter weight and secondary color over indices 5 to 10. With
        // no match, the label is left unchanged.
        if (optionalLabel) {
            SpannableString label = new SpannableString(labelView.getText());
            String optional = getContext().getString(R.string.customer_create_optional);
            int start = label.toString().indexOf(optional);
            if (start >= 0) {
                label.setSpan(SourceSaleStyle.span(getContext(), 400),
                        start, start + optional.length(), 0);
                label.setSpan(new ForegroundColorSpan(
                                getContext().getColor(R.color.customer_create_secondary)),
                        start, start + optional.length(), 0);
                labelView.setText(label);
            }
        }
        // The delegate calls hasError each time node info is built, so accessibility services see
        // the error state from the latest setFieldError.
        inputView.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentInvalid(hasError());
                info.setError(hasError() ? errorView.getText() : null);
            }
        });
    }

    public void setFieldWarning(boolean warning) {
        requireConfigured();
        // This does nothing without the customer-create appearance, or when the warning state is
        // unchanged.
        if (!customerCreateAppearance || customerWarning == warning) return;
        customerWarning = warning;
        // Padding is saved and restored because setBackgroundResource can replace the view's
        // padding with the new drawable's padding.
        int left = inputView.getPaddingLeft();
        int top = inputView.getPaddingTop();
        int right = inputView.getPaddingRight();
        int bottom = inputView.getPaddingBottom();
        inputView.setBackgroundResource(warning
                ? R.drawable.customer_create_warning_field : R.drawable.customer_create_field);
        inputView.setPadding(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The dropdown width follows the field width; a zero width during layout is ignored.
        if (salePopupAppearance && width > 0) getAutoCompleteInput().setDropDownWidth(width);
    }

    /** Compact search layout; hides the label. */
    public void setCompactSearchAppearance() {
        requireConfigured();
        labelView.setVisibility(GONE);
    }

    /** Compact selector layout; hides the label and removes the input's top margin. */
    public void setCompactSelectorAppearance() {
        requireConfigured();
        labelView.setVisibility(GONE);
        ((LinearLayout.LayoutParams) inputView.getLayoutParams()).topMargin = 0;
    }

    /** Moves the input and helper into a selector row framed by start and end icons. */
    public void setSaleCustomerSelectorAppearance() {
        // Repeat calls return early through the selectorStartIcon check.
        requireConfigured();
        if (selectorStartIcon != null) return;
        setCompactSelectorAppearance();
        // The input and helper are pulled out of the field and reparented into the row, which is
        // inserted at index 1, right after the hidden label and before the error view.
        removeView(inputView);
        removeView(helperView);
        LinearLayout row = selectorRow = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.ds_sale_field);
        // The row takes pressed and focused states from its children, so its background reacts to
        // the input.
        row.setAddStatesFromChildren(true);
        row.setPadding(DsViewUtils.dp(getContext(), 12), 0, DsViewUtils.dp(getContext(), 12), 0);
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // This default click handler focuses the input and shows the keyboard only when the input
        // is enabled. setSelectorInteractionListeners replaces it.
        row.setOnClickListener(view -> {
            if (inputView.isEnabled()) {
                inputView.requestFocus();
                InputMethodManager input = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) input.showSoftInput(inputView, 0);
            }
        });
        selectorStartIcon = new ImageView(getContext());
        selectorStartIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(
                DsViewUtils.dp(getContext(), 24), DsViewUtils.dp(getContext(), 24));
        startParams.setMarginEnd(DsViewUtils.dp(getContext(), 12));
        row.addView(selectorStartIcon, startParams);

        FrameLayout textContainer = new FrameLayout(getContext());
        textContainer.setAddStatesFromChildren(true);
        // The input's own background is removed because the row now carries the sale field
        // background.
        inputView.setBackground(null);
        inputView.setMinHeight(DsViewUtils.dp(getContext(), 56));
        inputView.setSingleLine(false);
        inputView.setMaxLines(3);
        textContainer.addView(inputView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The helper overlays the bottom of the text container. The 24 bottom padding set on the
        // input in the selected state leaves room for it.
        FrameLayout.LayoutParams helperParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        helperParams.bottomMargin = DsViewUtils.dp(getContext(), 8);
        DesignSystemTypography.apply(helperView, R.style.TextAppearance_Ds_Warm_Caption);
        helperView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        textContainer.addView(helperView, helperParams);
        row.addView(textContainer, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        selectorEndIcon = new ImageView(getContext());
        selectorEndIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(
                DsViewUtils.dp(getContext(), 24), DsViewUtils.dp(getContext(), 24));
        endParams.setMarginStart(DsViewUtils.dp(getContext(), 8));
        row.addView(selectorEndIcon, endParams);

        addView(row, 1, matchWrap());
        // applyIcons moves the stored icons into the row's image views, and the unselected call
        // sets the baseline typeface, gravity, padding and hidden helper.
        applyIcons();
        setSaleCustomerSelected(false);
    }

    public void setSelectorInteractionListeners(OnClickListener click, OnTouchListener touch) {
        requireConfigured();
        // This requires the selector layout; the same click and touch listeners go on both the
        // input and the row.
        if (selectorRow == null) throw new IllegalStateException("Selector appearance required");
        inputView.setOnClickListener(click);
        inputView.setOnTouchListener(touch);
        selectorRow.setOnClickListener(click);
        selectorRow.setOnTouchListener(touch);
    }

    /**
     * Does nothing before the selector layout exists. When selected, the text is bold and
     * top-aligned with 24 bottom padding and the role text as helper. When unselected, it is
     * regular and centered with 8 padding and no helper.
     */
    public void setSaleCustomerSelected(boolean selected) {
        if (selectorStartIcon == null) return;
        inputView.setTypeface(selected ? DesignSystemTypography.bold(getContext())
                : DesignSystemTypography.regular(getContext()));
        inputView.setGravity((selected ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.START);
        inputView.setPaddingRelative(DsViewUtils.dp(getContext(), 2),
                DsViewUtils.dp(getContext(), 8), DsViewUtils.dp(getContext(), 2),
                DsViewUtils.dp(getContext(), selected ? 24 : 8));
        setHelper(selected ? getContext().getString(R.string.sale_selected_customer_role) : null);
    }

    /** Shows the selected reference as an avatar initial with its phone as the helper line. */
    public void setSaleReferenceIdentity(boolean selected, CharSequence secondaryLine) {
        // This runs the generic selected state first, then overrides its helper text and padding
        // for the reference display.
        setSaleCustomerSelected(selected);
        if (selectorRow == null) return;
        inputView.setTextSize(14);
        selectorStartIcon.setBackgroundResource(R.drawable.account_avatar_background);
        int padding = DsViewUtils.dp(getContext(), 8);
        selectorStartIcon.setPadding(padding, padding, padding, padding);
        selectorStartIcon.setLayoutParams(new LinearLayout.LayoutParams(
                DsViewUtils.dp(getContext(), 36), DsViewUtils.dp(getContext(), 36)));
        if (referenceAvatar == null) {
            referenceAvatar = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Section);
            referenceAvatar.setGravity(Gravity.CENTER);
            referenceAvatar.setBackgroundResource(R.drawable.sale_reference_avatar);
            referenceAvatar.setTextColor(getContext().getColor(R.color.ds_color_surface));
            referenceAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Inserted at index 0, so when the avatar is visible it replaces the hidden start icon
            // at the start of the row.
            selectorRow.addView(referenceAvatar, 0, new LinearLayout.LayoutParams(
                    DsViewUtils.dp(getContext(), 36), DsViewUtils.dp(getContext(), 36)));
        }
        referenceAvatar.setVisibility(selected ? VISIBLE : GONE);
        selectorStartIcon.setVisibility(selected ? GONE : VISIBLE);
        String name = inputView.getText().toString().trim();
        // The initial is the first code point of the trimmed text. offsetByCodePoints returns 2
        // for a surrogate-pair character and 1 otherwise, so the pair is never split. Empty text
        // gives an empty avatar.
        referenceAvatar.setText(name.isEmpty() ? "" : name.substring(0,
                name.offsetByCodePoints(0, 1)));
        selectorRow.setMinimumHeight(DsViewUtils.dp(getContext(), 68));
        inputView.setHint(getContext().getString(R.string.sale_reference_select));
        // The secondary line is shown, localized, only when selected and non-empty; in every other
        // case the search prompt is shown.
        setHelper(selected && secondaryLine != null && secondaryLine.length() > 0
                ? PersianDigits.localize(secondaryLine.toString())
                : getContext().getString(R.string.sale_reference_search));
        inputView.setPaddingRelative(DsViewUtils.dp(getContext(), 8),
                DsViewUtils.dp(getContext(), 8), 0, DsViewUtils.dp(getContext(), 24));
    }

    public void setInputId(int id) {
        requireConfigured();
        // The label's labelFor target is updated along with the new id, so that the link survives
        // the id change.
        inputView.setId(id);
        labelView.setLabelFor(id);
    }

    /**
     * Helper and error ids need no configure check, since both views exist from construction.
     */
    public void setHelperId(int id) {
        helperView.setId(id);
    }

    public void setErrorId(int id) {
        errorView.setId(id);
    }

    public void setStartIcon(int resId, int tintRes) {
        requireConfigured();
        startIcon = icon(resId, tintRes);
        applyIcons();
    }

    public void setEndIcon(int resId, int tintRes) {
        requireConfigured();
        endIcon = icon(resId, tintRes);
        applyIcons();
    }

    /**
     * Both null and empty text clear the helper and hide it.
     */
    public void setHelper(CharSequence text) {
        helperView.setText(text != null ? text : "");
        helperView.setVisibility(text != null && text.length() > 0 ? VISIBLE : GONE);
    }

    public void setFieldError(CharSequence text) {
        boolean visible = text != null && text.length() > 0;
        errorView.setText(visible ? text : "");
        errorView.setVisibility(visible ? VISIBLE : GONE);
        // In customer-create mode the error shows through the input's activated state, and the
        // built-in error popup is cleared. In every other mode EditText.setError shows the text.
        if (customerCreateAppearance) {
            inputView.setActivated(visible);
            inputView.setError(null);
            return;
        }
        inputView.setError(visible ? text : null);
    }

    public boolean hasError() {
        // The error state is not stored separately; it is the error view's visibility as set by
        // setFieldError.
        return errorView.getVisibility() == VISIBLE;
    }

    public Variant getVariant() {
        return variant;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each child is null-checked, because inputView stays null until configure.
        super.setEnabled(enabled);
        if (labelView != null) labelView.setEnabled(enabled);
        if (helperView != null) helperView.setEnabled(enabled);
        if (errorView != null) errorView.setEnabled(enabled);
        if (inputView != null) inputView.setEnabled(enabled);
    }

    private void requireConfigured() {
        if (inputView == null) throw new IllegalStateException("Configure field first");
    }

    private Drawable icon(int resId, int tintRes) {
        // mutate keeps this tint from spreading to other users of the same drawable resource.
        // Bounds are set here because setCompoundDrawablesRelative uses the drawable's existing
        // bounds.
        Drawable drawable = getContext().getDrawable(resId).mutate();
        drawable.setTint(getContext().getColor(tintRes));
        int size = getResources().getDimensionPixelSize(R.dimen.ds_icon);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    private void applyIcons() {
        // In the selector layout the icons go to the row's image views and the compound drawables
        // are cleared; otherwise the icons are drawn inside the input.
        if (selectorStartIcon != null) {
            selectorStartIcon.setImageDrawable(startIcon);
            selectorEndIcon.setImageDrawable(endIcon);
            inputView.setCompoundDrawablesRelative(null, null, null, null);
            return;
        }
        inputView.setCompoundDrawablePadding(DsViewUtils.dp(getContext(), 10));
        inputView.setCompoundDrawablesRelative(startIcon, null, endIcon, null);
    }

    /**
     * Returns new params on each call, so later margin changes on one child do not touch another.
     */
    private static LayoutParams matchWrap() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}

/*
 * Runs a form for creating a customer and, as the phone number is typed, looks up existing
 * customers with the same number so the user can pick one of them instead. Edits flow from the
 * text watchers into CustomerPhoneLookupViewModel, whose results drive the warning or retry button
 * under the phone field. Save validates the name and opening balance, then hands the values to
 * CustomerCreateViewModel, whose state stream locks the form while SAVING and ends the screen on
 * SAVED. A chosen or newly created customer ends in completeSelection, which sets the result and
 * may open sale registration. The SAVING state is read everywhere: it blocks closing, suppresses
 * lookups and invalidates pending duplicate choices.
 */
package ir.evrario.ui.customer;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import ir.evrario.R;
import ir.evrario.domain.customer.CustomerCreation;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SaleRegistrationActivity;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.MoneyInputFormatter;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

/**
 * Callers can prefill name and phone through EXTRA_INITIAL_NAME and EXTRA_INITIAL_PHONE, which are
 * read on first creation only. EXTRA_RETURN_SELECTION decides whether the screen only returns a
 * result or also opens sale registration. The result intent carries the customer id, whether the
 * customer was just created, and a code.
 */
public final class CustomerCreateActivity extends DesignSystemActivity {
    public static final String EXTRA_SELECTED_CUSTOMER_ID = "customer.selectedId";
    public static final String EXTRA_CREATED = "customer.created";
    public static final String EXTRA_CUSTOMER_CODE = "customer.selectedCode";
    public static final String EXTRA_INITIAL_NAME = "customer.initialName";
    public static final String EXTRA_INITIAL_PHONE = "customer.initialPhone";
    public static final String EXTRA_RETURN_SELECTION = "customer.returnSelection";
    /**
     * detailsExpanded mirrors the visibility of the details body and is changed only by
     * renderDetails. duplicateDialog is kept so it can be closed when the phone text changes,
     * saving starts or the activity stops.
     */
    private CustomerCreateViewModel model; private CustomerPhoneLookupViewModel phoneLookup; private LedgerFieldView nameField; private EditText nameInput,openingInput,phoneInput,addressInput,noteInput; private TextView openingError, errorText, phoneLookupState; private Button saveButton, duplicateButton; private AlertDialog duplicateDialog; private boolean detailsExpanded;
    /**
     * Saved-state key recording whether the name error was showing, so it can be re-shown after
     * recreation.
     */
    private static final String NAME_ERROR = "customer.create.nameError";
    private LedgerFieldView phoneField, addressField, noteField;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_customer_create);
        model = new ViewModelProvider(this).get(CustomerCreateViewModel.class);
        phoneLookup = new ViewModelProvider(this).get(CustomerPhoneLookupViewModel.class);
        // Restored before anything else runs, so the request code survives recreation and is later
        // returned as the customer code once a save succeeds.
        if (saved != null) model.restoreRequestCode(saved.getString("customer.requestCode"));
        bindViews();
        // Runs on first creation too, with false, so the opening block is moved into its collapsed
        // place and its labels and layout are set before the user sees the form.
        renderDetails(saved != null && saved.getBoolean("customer.detailsExpanded"));
        // Prefill happens only on a fresh start; on recreation, skipping it keeps the prefill from
        // overwriting what the user had typed.
        if (saved == null) {
            String initialName = getIntent().getStringExtra(EXTRA_INITIAL_NAME);
            if (initialName != null) {
                nameInput.setText(initialName);
                // Places the cursor after the prefilled text rather than at its start.
                nameInput.setSelection(nameInput.length());
            }
            String initialPhone = getIntent().getStringExtra(EXTRA_INITIAL_PHONE);
            if (initialPhone != null) {
                phoneInput.setText(initialPhone);
                phoneInput.setSelection(phoneInput.length());
            }
        }
        // Listeners are attached after the prefill, so setting the prefilled phone does not
        // trigger a lookup here; onResume runs the first lookup instead.
        setupActions();
        observeState();
        phoneLookup.result.observe(this, this::renderPhoneLookup);
    }

    private void bindViews() {
        SourceSaleStyle.weight(findViewById(R.id.customer_create_title), 800);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(getColor(R.color.ds_color_surface));
        // Registers the layout listeners that size the panel; it must run before the form is first
        // laid out.
        setupPanelSize();
        nameField = findViewById(R.id.field_customer_name);
        nameField.configure(
                LedgerFieldView.Variant.TEXT,
                R.string.customer_create_name,
                R.string.customer_create_name_hint
        );
        nameField.setInputId(R.id.input_customer_name);
        nameField.setErrorId(R.id.customer_create_name_error);
        nameInput = nameField.getInput();
        nameInput.setSingleLine(true);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        nameField.setCustomerCreateAppearance();
        phoneField = findViewById(R.id.field_customer_phone);
        phoneField.configure(
                LedgerFieldView.Variant.PHONE,
                R.string.customer_create_phone,
                R.string.customer_create_phone_hint
        );
        phoneField.setCustomerCreateAppearance(true);
        phoneField.setInputId(R.id.input_customer_phone);
        phoneInput = phoneField.getInput();
        // ReplacementTransformationMethod swaps the character at index i of the original array for
        // index i of the replacement, so both arrays must keep the same order. getText still
        // returns ASCII digits.
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Phone values remain numeric for validation/storage; only their display
        // form follows the app's Persian-numeral presentation.
        phoneInput.setTransformationMethod(
                new android.text.method.ReplacementTransformationMethod() {
                    @Override
                    protected char[] getOriginal() { return new char[]{'0','1','2','3','4','5','6','7','8','9'}; }
                    @Override
                    protected char[] getReplacement() { return new char[]{'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'}; }
                });
        saveButton=findViewById(R.id.button_save_customer);
        errorText=findViewById(R.id.text_customer_create_error);
        SourceSaleStyle.weight(saveButton, 700);
        SourceSaleStyle.weight(errorText, 400);
        duplicateButton = findViewById(R.id.customer_create_duplicate);
        phoneLookupState = findViewById(R.id.customer_create_phone_lookup_state);
        SourceSaleStyle.weight(duplicateButton, 400);
        // Multi-line with no ellipsis, so a long duplicate warning wraps in full instead of being
        // cut off.
        duplicateButton.setSingleLine(false);
        duplicateButton.setEllipsize(null);
        // Dips are turned into pixels with the display density; at density 2.0 the minimum height
        // is round(48 * 2.0) = 96 px.
        duplicateButton.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        SourceSaleStyle.weight(phoneLookupState, 400);
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same resource.
        Drawable warningIcon = getDrawable(R.drawable.source_coverage_error).mutate();
        warningIcon.setTint(getColor(R.color.customer_create_warning_text));
        int iconSize = Math.round(16 * getResources().getDisplayMetrics().density);
        // setCompoundDrawablesRelative uses the drawable's own bounds, so without setBounds the
        // icon would draw at zero size.
        warningIcon.setBounds(0, 0, iconSize, iconSize);
        duplicateButton.setCompoundDrawablesRelative(warningIcon, null, null, null);
        duplicateButton.setCompoundDrawablePadding(
                Math.round(6 * getResources().getDisplayMetrics().density));
        bindImportFields();
        SourceSaleStyle.apply(findViewById(R.id.customer_create_panel));
    }

    private void bindImportFields() {
        addressField = findViewById(R.id.field_customer_address);
        addressField.configure(
                LedgerFieldView.Variant.MULTILINE,
                R.string.customer_create_address,
                R.string.customer_create_address_hint
        );
        addressField.setInputId(R.id.input_customer_address);
        addressField.setCustomerCreateAppearance();
        addressInput = addressField.getInput();
        noteField = findViewById(R.id.field_customer_note);
        noteField.configure(
                LedgerFieldView.Variant.MULTILINE,
                R.string.customer_create_note,
                R.string.customer_create_note_hint
        );
        noteField.setInputId(R.id.input_customer_note);
        noteField.setCustomerCreateAppearance();
        noteInput = noteField.getInput();
        openingInput = findViewById(R.id.input_customer_opening);
        openingError = findViewById(R.id.customer_opening_error);
        SourceSaleStyle.weight(openingInput, 400);
        SourceSaleStyle.weight(openingError, 400);
        SourceSaleStyle.weight(findViewById(R.id.customer_opening_title), 600);
        TextView openingExplanation = findViewById(R.id.customer_opening_explanation);
        SourceSaleStyle.weight(openingExplanation, 400);
        SourceSaleStyle.lineHeight(openingExplanation, 21f);
        ((RadioGroup) findViewById(R.id.customer_opening_kind)).setOnCheckedChangeListener(
                (group, checkedId) -> renderOpeningChoice());
        // Applies the weights once for whichever option the layout checks at start.
        renderOpeningChoice();
        Button toggle = findViewById(R.id.customer_create_details_toggle);
        SourceSaleStyle.weight(toggle, 600);
        toggle.setSingleLine(false);
        toggle.setEllipsize(null);
        MoneyInputFormatter.attach(openingInput);
        // Any edit hides a showing opening error; the visibility check avoids redundant resets on
        // every keystroke.
        openingInput.addTextChangedListener(changed(() -> {
            if (openingError.getVisibility() == View.VISIBLE) setOpeningError(false);
        }));
        // Screen readers get the opening error as content-invalid plus its text; visibility is
        // read each time the node is built, so this follows setOpeningError without further
        // wiring.
        openingInput.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                boolean invalid = openingError.getVisibility() == View.VISIBLE;
                info.setContentInvalid(invalid);
                info.setError(invalid ? openingError.getText() : null);
            }
        });
        // Each tap flips the details section through renderDetails, which also stores the new
        // flag.
        toggle.setOnClickListener(view -> renderDetails(!detailsExpanded));
    }

    /**
     * Expanding shows the details body, moves the opening block to the end of the form, swaps the
     * title and option texts and may lay the controls side by side. Collapsing puts the block back
     * just before the toggle. The panel's height ratio depends on detailsExpanded, so a resize is
     * posted at the end.
     */
    private void renderDetails(boolean expanded) {
        detailsExpanded = expanded;
        findViewById(R.id.customer_create_details_body)
                .setVisibility(expanded ? View.VISIBLE : View.GONE);
        Button toggle = findViewById(R.id.customer_create_details_toggle);
        SourceSaleStyle.weight(toggle, expanded ? 700 : 600);
        toggle.setText(expanded
                ? R.string.customer_create_details_open
                : R.string.customer_create_details);
        Drawable icon = getDrawable(expanded
                ? R.drawable.customer_details_up
                : R.drawable.sabt_ic_add).mutate();
        icon.setTint(getColor(R.color.customer_create_secondary));
        int iconSize = Math.round(18 * getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, iconSize, iconSize);
        toggle.setCompoundDrawablesRelative(expanded ? null : icon, null,
                expanded ? icon : null, null);
        toggle.setCompoundDrawablePadding(
                Math.round(6 * getResources().getDisplayMetrics().density));
        if (Build.VERSION.SDK_INT >= 30) {
            // State description exists only from API 30, so older systems get just the changed
            // button text.
            toggle.setStateDescription(getString(expanded
                    ? R.string.customer_create_details_open
                    : R.string.customer_create_details));
        }
        LinearLayout form = findViewById(R.id.customer_create_form_body);
        View opening = findViewById(R.id.customer_opening_block);
        // The block is removed first so the toggle index is counted without it. Example: children
        // [name, phone, opening, toggle, body] become [name, phone, toggle, body]. Collapsed
        // reinserts at the toggle's index 2, before the toggle; expanded inserts at count 4, last.
        form.removeView(opening);
        int toggleIndex = form.indexOfChild(toggle);
        form.addView(opening, expanded ? form.getChildCount() : toggleIndex);
        findViewById(R.id.customer_opening_explanation)
                .setVisibility(expanded ? View.GONE : View.VISIBLE);
        TextView openingTitle = findViewById(R.id.customer_opening_title);
        openingTitle.setText(expanded
                ? R.string.customer_opening_expanded
                : R.string.customer_opening_title);
        openingTitle.setTextSize(expanded ? 13f : 14f);
        android.text.SpannableString openingText =
                new android.text.SpannableString(openingTitle.getText());
        // Everything from the first '(' to the end is made lighter and secondary-coloured. For a
        // title "Balance (optional)", only "(optional)" changes; without '(' the plain text stays.
        int detailStart = openingText.toString().indexOf('(');
        if (detailStart >= 0) {
            openingText.setSpan(SourceSaleStyle.span(this, 400), detailStart,
                    openingText.length(), 0);
            openingText.setSpan(new ForegroundColorSpan(getColor(R.color.customer_create_secondary)),
                    detailStart, openingText.length(), 0);
            openingTitle.setText(openingText);
        }
        // Side by side only when expanded, font scale is at most 1.15 and the screen is at least
        // 360 dp wide. At font scale 1.3 the controls stay stacked even when expanded.
        boolean horizontal = expanded
                && getResources().getConfiguration().fontScale <= 1.15f
                && getResources().getConfiguration().screenWidthDp >= 360;
        LinearLayout controls = findViewById(R.id.customer_opening_controls);
        controls.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        View kindControl = findViewById(R.id.customer_opening_kind);
        View amountControl = findViewById(R.id.customer_opening_amount_box);
        LinearLayout.LayoutParams kind = (LinearLayout.LayoutParams) kindControl.getLayoutParams();
        LinearLayout.LayoutParams amount = (LinearLayout.LayoutParams) amountControl.getLayoutParams();
        // Horizontally, width 0 with weight 1 splits the row evenly, and the 4 dp end and start
        // margins leave an 8 dp gap. Vertically each control fills the width, and the amount box
        // gets a 10 dp top margin instead.
        kind.width = horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        kind.weight = horizontal ? 1f : 0f;
        kind.setMarginEnd(horizontal
                ? Math.round(4 * getResources().getDisplayMetrics().density)
                : 0);
        amount.width = horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        amount.weight = horizontal ? 1f : 0f;
        amount.topMargin = horizontal
                ? 0
                : Math.round(10 * getResources().getDisplayMetrics().density);
        amount.setMarginStart(horizontal
                ? Math.round(4 * getResources().getDisplayMetrics().density)
                : 0);
        // The params objects were changed in place; setting them back makes the views lay out
        // again.
        kindControl.setLayoutParams(kind);
        amountControl.setLayoutParams(amount);
        TextView debt = findViewById(R.id.customer_opening_debt);
        TextView credit = findViewById(R.id.customer_opening_credit);
        debt.setText(expanded
                ? R.string.balance_owes
                : R.string.customer_opening_debt);
        credit.setText(expanded
                ? R.string.balance_credit
                : R.string.customer_opening_credit);
        // Posted so the resize runs after the new content has been laid out and the overlay height
        // is current.
        findViewById(R.id.customer_create_panel).post(this::resizePanel);
    }

    /**
     * The checked option is drawn at weight 700, the other at 600.
     */
    private void renderOpeningChoice() {
        for (int id : new int[]{R.id.customer_opening_debt, R.id.customer_opening_credit}) {
            RadioButton option = findViewById(id);
            SourceSaleStyle.weight(option, option.isChecked() ? 700 : 600);
        }
    }

    private void setOpeningError(boolean show) {
        // Hiding also clears the text, so the accessibility delegate never reports a stale
        // message.
        openingError.setText(show ? getString(R.string.customer_opening_invalid) : "");
        openingError.setVisibility(show ? View.VISIBLE : View.GONE);
        openingInput.setActivated(show);
        // Posted so the error has a size before it is scrolled into view; isShown is checked again
        // because it may be hidden by then.
        if (show) openingError.post(() -> {
            if (openingError.isShown()) openingError.requestRectangleOnScreen(
                    new Rect(0, 0, openingError.getWidth(),
                            openingError.getHeight()), true);
        });
    }

    /**
     * Resizes the panel with the overlay and keeps the opening error in view
     * when the scroll viewport height changes.
     */
    private void setupPanelSize() {
        // Any overlay layout change, such as rotation or the keyboard opening, recomputes the
        // panel height.
        findViewById(R.id.customer_create_overlay).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        resizePanel());
        findViewById(R.id.customer_create_scroll).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight,
                 oldBottom) -> {
                    // Only a change in viewport height counts; a move at the same height does
                    // nothing. When it shrinks or grows, the opening error is scrolled back into
                    // view, and only while the opening input has focus.
                    if (bottom - top == oldBottom - oldTop) return;
                    view.post(() -> {
                        if (openingError != null && openingError.isShown()
                                && getCurrentFocus() == openingInput) {
                            openingError.requestRectangleOnScreen(
                                    new Rect(0, 0, openingError.getWidth(),
                                            openingError.getHeight()), true);
                        }
                    });
                });
    }

    /**
     * Sizes the panel from the overlay height. At 1600 px and density 2 (800 dp), collapsed gives
     * round(1600 * 0.886) = 1418 and expanded gives round(1600 * 0.993) = 1589. Under 480 dp, such
     * as 900 px at density 2 (450 dp), the panel takes all 900.
     */
    private void resizePanel() {
        View overlay = findViewById(R.id.customer_create_overlay);
        View panel = findViewById(R.id.customer_create_panel);
        int available = overlay.getHeight();
        // Zero height means the overlay has not been laid out yet; the layout listener calls again
        // later.
        if (available <= 0) return;
        float heightDp = available / getResources().getDisplayMetrics().density;
        boolean tightSheet = heightDp < 480f;
        // With a short overlay or a visible keyboard the panel fills the overlay.
        boolean keyboardVisible = Build.VERSION.SDK_INT >= 30
                && overlay.getRootWindowInsets() != null
                && overlay.getRootWindowInsets().isVisible(
                WindowInsets.Type.ime());
        int resized = tightSheet || keyboardVisible
                ? available
                : Math.round(available * (detailsExpanded ? 0.993f : 0.886f));
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        // New params are set only when the height really changes. This stops a loop, since setting
        // them triggers another overlay layout and another call here.
        if (params.height != resized) {
            params.height = resized;
            panel.setLayoutParams(params);
            panel.post(() -> {
                View focused = getCurrentFocus();
                // When the opening input has focus and its error is showing, the error is scrolled
                // into view instead, so the message stays visible after the resize.
                if (focused == openingInput && openingError != null
                        && openingError.isShown()) focused = openingError;
                if (focused != null) focused.requestRectangleOnScreen(
                        new Rect(0, 0, focused.getWidth(),
                                focused.getHeight()), true);
            });
        }
    }

    private void setupActions() {
        // The back button, a tap on the overlay and system back all go through closeUnlessSaving.
        findViewById(R.id.button_customer_create_back).setOnClickListener(v -> closeUnlessSaving());
        findViewById(R.id.customer_create_overlay).setOnClickListener(v -> closeUnlessSaving());
        BackNavigation.register(this, this::closeUnlessSaving);
        saveButton.setOnClickListener(v -> validateAndSave());
        nameInput.addTextChangedListener(changed(() -> {
            // A name error clears as soon as the name holds any non-blank text.
            if (nameField.hasError() && !nameInput.getText().toString().trim().isEmpty()) nameField.setFieldError(null);
        }));
        phoneInput.addTextChangedListener(changed(() -> {
            // Any phone edit closes an open match list, since its matches belong to the old
            // number. A new lookup starts unless a save is running.
            dismissDuplicateDialog();
            if (model.state.getValue() != CustomerCreateViewModel.State.SAVING)
                phoneLookup.query(phoneInput.getText().toString());
        }));
    }

    /**
     * Checks run in order and stop at the first failure, moving focus to the bad field. The name
     * is trimmed before saving; phone, address and note are passed as typed.
     */
    private void validateAndSave() {
        errorText.setVisibility(View.GONE);
        nameField.setFieldError(null);
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) { nameField.setFieldError(getString(R.string.customer_create_name_required)); nameInput.requestFocus(); return; }
        long opening;
        try {
            // Both parseRial and signedOpening are wrapped; any IllegalArgumentException from
            // them, which includes NumberFormatException, shows the opening error instead of
            // saving.
            long openingAbsolute = MoneyUtils.parseRial(openingInput.getText().toString());
            // The credit option decides the flag that signedOpening uses to sign the amount.
            boolean credit = ((RadioButton) findViewById(R.id.customer_opening_credit)).isChecked();
            opening = CustomerCreation.signedOpening(openingAbsolute, credit);
            setOpeningError(false);
        } catch (IllegalArgumentException invalidOpening) {
            setOpeningError(true);
            openingInput.requestFocus();
            return;
        }
        model.save(name, phoneInput.getText().toString(), addressInput.getText().toString(),
                noteInput.getText().toString(), opening);
    }

    private void observeState() {
        model.state.observe(this, state -> {
            // While SAVING every input, both opening options, the details toggle and the save
            // button are disabled. The back button is also dimmed to 45%, any match list is closed
            // and the pending lookup is cancelled.
            boolean saving = state == CustomerCreateViewModel.State.SAVING;
            if (saving) {
                dismissDuplicateDialog();
                phoneLookup.cancel();
            }
            nameField.setEnabled(!saving);
            phoneField.setEnabled(!saving);
            addressField.setEnabled(!saving);
            noteField.setEnabled(!saving);
            openingInput.setEnabled(!saving);
            for (int id : new int[]{R.id.customer_opening_debt,
                    R.id.customer_opening_credit,
                    R.id.customer_create_details_toggle}) {
                findViewById(id).setEnabled(!saving);
            }
            saveButton.setEnabled(!saving);
            View back = findViewById(R.id.button_customer_create_back);
            if (back != null) {
                back.setEnabled(!saving);
                back.setAlpha(saving ? 0.45f : 1f);
            }
            saveButton.setText(saving ? R.string.customer_create_saving : R.string.customer_create_save);
            errorText.setVisibility(state == CustomerCreateViewModel.State.FAILED ? View.VISIBLE : View.GONE);
            // renderPhoneLookup ignores results while saving, so after a failure the lookup runs
            // again to restore the duplicate warning. It is skipped when not resumed, because
            // onResume runs the lookup itself.
            if (state == CustomerCreateViewModel.State.FAILED
                    && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                phoneLookup.query(phoneInput.getText().toString());
            if (state == CustomerCreateViewModel.State.SAVED) {
                // A positive id completes with created = true and the model's request code. Any
                // other value just closes the screen.
                long id = model.takeSavedSelection();
                if (id > 0) completeSelection(id, model.requestCode(), true);
                else finish();
            }
        });
    }
    /**
     * Refreshes the duplicate check on every resume, which also covers a prefilled phone and any
     * data changed while the screen was away.
     */
    @Override protected void onResume() {
        super.onResume();
        if (model.state.getValue() != CustomerCreateViewModel.State.SAVING)
            phoneLookup.query(phoneInput.getText().toString());
    }

    @Override protected void onStop() {
        // Cancels the lookup and closes any match list before stopping, so neither outlives the
        // visible screen.
        phoneLookup.cancel();
        dismissDuplicateDialog();
        super.onStop();
    }

    /**
     * Details state and request code are read back in onCreate. The two error flags are read in
     * onRestoreInstanceState, after the views have their restored text.
     */
    @Override protected void onSaveInstanceState(Bundle saved) {
        saved.putBoolean(NAME_ERROR, nameField.hasError());
        saved.putBoolean("customer.detailsExpanded", detailsExpanded);
        saved.putBoolean("customer.openingError",
                openingError.getVisibility() == View.VISIBLE);
        saved.putString("customer.requestCode", model.requestCode());
        super.onSaveInstanceState(saved);
    }

    @Override protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
        if (saved.getBoolean("customer.openingError")) setOpeningError(true);
        // The name error comes back only if the restored name is still blank.
        if (saved.getBoolean(NAME_ERROR) && nameInput.getText().toString().trim().isEmpty()) {
            nameField.setFieldError(getString(R.string.customer_create_name_required));
        }
    }

    /**
     * All phone feedback is reset first, so each result fully replaces the one before. Results are
     * ignored while saving or when stale, for example when the user typed another digit after the
     * query began.
     */
    private void renderPhoneLookup(CustomerPhoneLookupViewModel.Result result) {
        phoneField.setFieldWarning(false);
        duplicateButton.setVisibility(View.GONE);
        duplicateButton.setOnClickListener(null);
        phoneLookupState.setVisibility(View.GONE);
        if (model.state.getValue() == CustomerCreateViewModel.State.SAVING
                || !CustomerPhoneLookupViewModel.digits(phoneInput.getText().toString())
                        .equals(result.phone)) return;
        if (result.status == CustomerPhoneLookupViewModel.Status.CHECKING) {
            phoneLookupState.setText(R.string.customer_create_phone_checking);
            phoneLookupState.setVisibility(View.VISIBLE);
            return;
        }
        // An unavailable check turns the duplicate button into a retry that runs the lookup again
        // for the current text.
        if (result.status == CustomerPhoneLookupViewModel.Status.UNAVAILABLE) {
            duplicateButton.setText(R.string.customer_create_phone_check_failed);
            duplicateButton.setVisibility(View.VISIBLE);
            duplicateButton.setOnClickListener(v ->
                    phoneLookup.query(phoneInput.getText().toString()));
            revealPhoneFeedback();
            return;
        }
        // A READY result with no matches, or any other status, leaves all feedback hidden.
        if (result.status != CustomerPhoneLookupViewModel.Status.READY
                || result.matches.isEmpty()) return;
        phoneField.setFieldWarning(true);
        // One match names that customer; several show the match count in localized digits.
        String action = getString(result.matches.size() == 1
                ? R.string.customer_create_view_existing
                : R.string.customer_create_view_matches);
        String warning = result.matches.size() == 1
                ? getString(R.string.customer_create_phone_duplicate,
                        result.matches.get(0).name, action)
                : getString(R.string.customer_create_phone_duplicates,
                        PersianDigits.localize(Integer.toString(result.matches.size()))
                        , action);
        android.text.SpannableString styledWarning =
                new android.text.SpannableString(warning);
        // lastIndexOf finds the last occurrence of the action text, so a customer name that
        // contains the same words is not styled. From there to the end the text is bold and
        // underlined.
        int actionStart = warning.lastIndexOf(action);
        styledWarning.setSpan(SourceSaleStyle.span(this, 700), actionStart,
                warning.length(), 0);
        styledWarning.setSpan(new android.text.style.UnderlineSpan(),
                actionStart, warning.length(), 0);
        duplicateButton.setText(styledWarning);
        duplicateButton.setVisibility(View.VISIBLE);
        revealPhoneFeedback();
        duplicateButton.setOnClickListener(v -> {
            // The captured result may be stale by the time of the tap, so it is checked again. One
            // match opens directly; several open a list of "name · code", with the code left out
            // when null or empty.
            if (!currentMatches(result)) return;
            if (result.matches.size() == 1) {
                openMatchedCustomer(result, 0);
                return;
            }
            String[] labels = new String[result.matches.size()];
            for (int match = 0; match < labels.length; match++) {
                CustomerPhoneLookupViewModel.Match candidate = result.matches.get(match);
                labels[match] = candidate.name
                        + (candidate.code != null && !candidate.code.isEmpty()
                        ? " \u00b7 " + PersianDigits.localize(candidate.code) : "");
            }
            // Kept in duplicateDialog so a phone edit, a save or onStop can close it.
            duplicateDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.customer_create_choose_existing)
                    .setItems(labels, (dialog, item) ->
                            openMatchedCustomer(result, item))
                    .setNegativeButton(R.string.customer_create_cancel, null)
                    .create();
            duplicateDialog.show();
            DesignSystemTypography.styleDialog(duplicateDialog);
        });
    }

    /**
     * Posted until after layout; the feedback is scrolled into view only while the phone field has
     * focus and the button is visible.
     */
    private void revealPhoneFeedback() {
        duplicateButton.post(() -> {
            if (!phoneInput.hasFocus() || !duplicateButton.isShown()) return;
            duplicateButton.requestRectangleOnScreen(new Rect(0, 0,
                    duplicateButton.getWidth(), duplicateButton.getHeight()), true);
        });
    }

    /**
     * The identity check against the current LiveData value means any newer lookup result cancels
     * an older one's pending choice.
     */
    private boolean currentMatches(CustomerPhoneLookupViewModel.Result result) {
        return !isFinishing()
                && model.state.getValue() != CustomerCreateViewModel.State.SAVING
                && phoneLookup.result.getValue() == result
                && result.phone.equals(CustomerPhoneLookupViewModel.digits(
                phoneInput.getText().toString()));
    }

    private void openMatchedCustomer(
            CustomerPhoneLookupViewModel.Result result, int index) {
        // Checked again because the list item can be tapped after the phone changed or a save
        // began.
        if (!currentMatches(result)) return;
        completeSelection(result.matches.get(index).id,
                result.matches.get(index).code, false);
    }

    /**
     * The result is always set. Unless the caller asked only for a selection, sale registration is
     * also opened with the customer id, an explicit-selection flag and the expected code. The
     * screen always finishes afterwards.
     */
    private void completeSelection(long customerId, String code, boolean created) {
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_SELECTED_CUSTOMER_ID, customerId)
                .putExtra(EXTRA_CREATED, created)
                .putExtra(EXTRA_CUSTOMER_CODE, code));
        if (!getIntent().getBooleanExtra(EXTRA_RETURN_SELECTION, false)) {
            Intent sale = new Intent(this, SaleRegistrationActivity.class);
            sale.putExtra("ir.evrario.extra.SALE_CUSTOMER_ID",
                    customerId);
            sale.putExtra("sale.explicitCustomerSelection",
                    true);
            sale.putExtra("sale.expectedCustomerCode", code);
            startActivity(sale);
        }
        finish();
    }

    private void dismissDuplicateDialog() {
        if (duplicateDialog != null) { duplicateDialog.dismiss(); duplicateDialog = null; }
    }

    /**
     * Turns a Runnable into a TextWatcher that runs after every edit.
     */
    private static TextWatcher changed(Runnable whenChanged) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence ignored, int start, int count, int after) {}
            public void onTextChanged(CharSequence ignored, int start, int before, int count) {}
            public void afterTextChanged(Editable ignored) { whenChanged.run(); }
        };
    }

    /**
     * Closing is refused while SAVING, so the save finishes and the state observer decides how the
     * screen ends.
     */
    private void closeUnlessSaving() {
        if (model.state.getValue() != CustomerCreateViewModel.State.SAVING) finish();
    }
}

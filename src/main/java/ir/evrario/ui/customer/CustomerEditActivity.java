/*
 * Edits an existing customer's name, phone, address and note. CustomerEditViewModel loads the
 * customer, or takes it back from the saved bundle, and publishes a State that render turns into
 * the screen. The inputs are filled from the model only once. save checks that the name is not
 * blank and then passes the raw texts to the model. Each phone edit starts a lookup, and
 * renderPhone ignores results for any phone other than the one now typed. The lookup is cancelled
 * while saving and on stop. Reaching SAVED returns RESULT_OK with the customer id and finishes the
 * activity.
 */
package ir.evrario.ui.customer;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ReplacementTransformationMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import ir.evrario.R;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

public final class CustomerEditActivity extends DesignSystemActivity {
    public static final String EXTRA_CUSTOMER_ID = "ir.evrario.extra.CUSTOMER_ID";
    /**
     * Optional. When it is given, a loaded or restored customer whose code differs is treated as
     * MISSING.
     */
    public static final String EXTRA_CUSTOMER_CODE = "customer.edit.expectedCode";

    private CustomerEditViewModel model;
    private CustomerPhoneLookupViewModel lookup;
    private LedgerFieldView nameField, phoneField, addressField, noteField;
    private EditText name, phone, address, note;
    private Button save;
    private TextView error, warning, status;
    private LedgerStateView state;
    /**
     * inputsBound turns true once the inputs are filled from the model, so later renders do not
     * overwrite the user's edits. restoringDraft marks a recreation after binding, in which case
     * render leaves focus and the keyboard alone.
     */
    private boolean inputsBound, restoringDraft;
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); setContentView(R.layout.activity_customer_edit);
        restoringDraft = saved != null && saved.getBoolean("inputsBound");
        getWindow().setStatusBarColor(getColor(R.color.ds_color_surface));
        getWindow().setNavigationBarColor(getColor(R.color.ds_color_surface));
        // Both view models survive recreation, so the loaded customer and any pending lookup
        // outlive rotation.
        model = new ViewModelProvider(this).get(CustomerEditViewModel.class);
        lookup = new ViewModelProvider(this).get(CustomerPhoneLookupViewModel.class);
        nameField = field(R.id.field_edit_customer_name, LedgerFieldView.Variant.TEXT, R.string.customer_create_name, R.string.customer_create_name_hint, R.id.input_customer_name, false);
        nameField.setErrorId(R.id.customer_create_name_error); name = nameField.getInput();
        name.setImeOptions(EditorInfo.IME_ACTION_NEXT); name.setNextFocusForwardId(R.id.input_customer_phone);
        phoneField = field(R.id.field_edit_customer_phone, LedgerFieldView.Variant.PHONE, R.string.customer_create_phone, R.string.customer_create_phone_hint, R.id.input_customer_phone, true); phone = phoneField.getInput();
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT); phone.setNextFocusForwardId(R.id.input_customer_address);
        // Shows each ASCII digit as the matching character of the replacement array while the
        // Editable keeps ASCII digits, so getText() still returns what was stored or typed.
        phone.setTransformationMethod(new ReplacementTransformationMethod() { protected char[] getOriginal() { return new char[]{'0','1','2','3','4','5','6','7','8','9'}; } protected char[] getReplacement() { return new char[]{'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'}; } });
        addressField = field(R.id.field_edit_customer_address, LedgerFieldView.Variant.MULTILINE, R.string.customer_create_address, R.string.customer_create_address_hint, R.id.input_customer_address, false); address = addressField.getInput();
        noteField = field(R.id.field_edit_customer_note, LedgerFieldView.Variant.MULTILINE, R.string.customer_create_note, R.string.customer_create_note_hint, R.id.input_customer_note, false); note = noteField.getInput();
        // Sizes are converted from dp, so a minimum height of 76 dp at density 2.0 becomes 152 px.
        for (EditText v : new EditText[] {address, note}) { v.setTextSize(15); SourceSaleStyle.lineHeight(v, 25.5f); v.setPadding(dp(14), dp(12), dp(14), dp(12)); v.setMinHeight(dp(76)); }
        SourceSaleStyle.weight(findViewById(R.id.customer_edit_title), 800);
        SourceSaleStyle.weight(findViewById(R.id.customer_edit_code_label), 600);
        TextView code = findViewById(R.id.customer_edit_code_label);
        SpannableString text = new SpannableString(code.getText());
        // Text from the '·' to the end is drawn with weight 400 and the secondary color. If the
        // label has no '·', it is left unstyled.
        int separator = text.toString().indexOf('·');
        if (separator >= 0) { text.setSpan(SourceSaleStyle.span(this, 400), separator, text.length(), 0); text.setSpan(new ForegroundColorSpan(getColor(R.color.customer_create_secondary)), separator, text.length(), 0); code.setText(text); }
        SourceSaleStyle.weight(findViewById(R.id.customer_edit_code), 400); SourceSaleStyle.weight(findViewById(R.id.customer_edit_opening), 400); SourceSaleStyle.weight(save = findViewById(R.id.customer_edit_save), 700); save.setSingleLine(false); save.setEllipsize(null); error = findViewById(R.id.customer_edit_error); warning = findViewById(R.id.customer_edit_phone_warning); status = findViewById(R.id.customer_edit_phone_status);
        SourceSaleStyle.weight(error, 400); SourceSaleStyle.weight(warning, 600); SourceSaleStyle.weight(status, 400); SourceSaleStyle.weight(findViewById(R.id.customer_edit_phone_retry), 600); SourceSaleStyle.apply(state = findViewById(R.id.customer_edit_state)); state.setSourceTitleWeight(700);
        // Both the close button and the system back action go through close(), so neither can
        // leave the screen while a save runs.
        findViewById(R.id.customer_edit_close).setOnClickListener(v -> close()); BackNavigation.register(this, this::close); save.setOnClickListener(v -> save()); findViewById(R.id.customer_edit_phone_retry).setOnClickListener(v -> checkPhone());
        // The name error clears as soon as the text is non-blank. Every phone change queries the
        // lookup again.
        name.addTextChangedListener(changed(() -> { if (nameField.hasError() && !name.getText().toString().trim().isEmpty()) nameField.setFieldError(null); })); phone.addTextChangedListener(changed(this::checkPhone));
        // initialize can run on each onCreate because the model ignores every call after its
        // first, so a recreated activity keeps the state it already loaded.
        model.initialize(getIntent().getLongExtra(EXTRA_CUSTOMER_ID, 0), getIntent().getStringExtra(EXTRA_CUSTOMER_CODE), saved == null ? null : saved.getBundle("original")); model.state.observe(this, this::render); lookup.result.observe(this, this::renderPhone);
    }
    /**
     * Finds a LedgerFieldView and gives it its variant, label, hint, an input id and the
     * create-form look. The optional flag is passed through to that look.
     */
    private LedgerFieldView field(int fieldId, LedgerFieldView.Variant variant, int label, int hint, int inputId, boolean optional) { LedgerFieldView view = findViewById(fieldId); view.configure(variant, label, hint); view.setInputId(inputId); view.setCustomerCreateAppearance(optional); return view; }
    /**
     * SAVED finishes at once. Otherwise the form is shown only when a customer is held and the
     * state is not MISSING, so READY, CONFLICT and WRITE_FAILED all keep the form visible.
     */
    private void render(CustomerEditViewModel.State value) { if (value == CustomerEditViewModel.State.SAVED) { setResult(RESULT_OK, new Intent().putExtra(EXTRA_CUSTOMER_ID, model.original.id)); finish(); return; } CustomerEntity customer = model.original; boolean ready = customer != null && value != CustomerEditViewModel.State.MISSING;
        // When the form is not ready, READ_FAILED offers a retry that calls model.load(), and
        // MISSING shows an empty state. Any other state, or a state with no customer yet, shows
        // loading. When ready, the inputs and code are filled only on the first ready render. A
        // zero opening balance hides its line. Long.MIN_VALUE shows the unreadable text, and it is
        // checked before Math.abs because the absolute value of MIN_VALUE is still negative. A
        // balance of -5000 shows formatRial(5000) with the credit label, and the span from the
        // amount to the end is drawn bold.
        findViewById(R.id.customer_edit_scroll).setVisibility(ready ? View.VISIBLE : View.GONE); findViewById(R.id.customer_edit_footer).setVisibility(ready ? View.VISIBLE : View.GONE); if (!ready) { if (value == CustomerEditViewModel.State.READ_FAILED) state.showError(getString(R.string.customer_edit_load_failed), "", v -> model.load()); else if (value == CustomerEditViewModel.State.MISSING) state.showEmpty(getString(R.string.customer_edit_missing), ""); else state.showLoading(); }
        else { state.hide(); if (!inputsBound) { inputsBound = true; name.setText(customer.name); phone.setText(customer.phone); address.setText(customer.address); note.setText(customer.note); ((TextView) findViewById(R.id.customer_edit_code)).setText(customer.customerCode == null ? "" : PersianDigits.localize(customer.customerCode)); TextView opening = findViewById(R.id.customer_edit_opening); opening.setVisibility(customer.openingBalanceRial == 0 ? View.GONE : View.VISIBLE); if (customer.openingBalanceRial != 0) { String amount = customer.openingBalanceRial == Long.MIN_VALUE ? getString(R.string.customer_opening_unreadable) : MoneyUtils.formatRial(Math.abs(customer.openingBalanceRial)) + " " + getString(customer.openingBalanceRial > 0 ? R.string.balance_owes : R.string.balance_credit); String label = getString(R.string.customer_edit_opening, amount); SpannableString span = new SpannableString(label); span.setSpan(SourceSaleStyle.span(this, 700), label.indexOf(amount), label.length(), 0); opening.setText(span); } checkPhone(); if (!restoringDraft) { View page = findViewById(R.id.customer_edit_page); page.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(page.getWindowToken(), 0); } } }
        boolean saving = value == CustomerEditViewModel.State.SAVING;
        // The lookup is dropped during a save so that no phone warning appears over a pending
        // write.
        if (saving) lookup.cancel();
        for (LedgerFieldView v : new LedgerFieldView[] {nameField, phoneField, addressField, noteField}) v.setEnabled(ready && !saving);
        // A CONFLICT keeps save disabled, so the user can only close. During a save, close is
        // disabled and dimmed to 45% opacity.
        save.setEnabled(ready && !saving && value != CustomerEditViewModel.State.CONFLICT); renderSaveLabel(saving); findViewById(R.id.customer_edit_close).setEnabled(!saving); findViewById(R.id.customer_edit_close).setAlpha(saving ? .45f : 1f);
        boolean fail = value == CustomerEditViewModel.State.WRITE_FAILED || value == CustomerEditViewModel.State.CONFLICT; error.setVisibility(fail ? View.VISIBLE : View.GONE); if (fail) error.setText(value == CustomerEditViewModel.State.CONFLICT ? R.string.customer_edit_conflict : R.string.customer_edit_failed);
    }
    /**
     * The content description always holds the plain text, so accessibility services never read
     * the placeholder character used for the icon.
     */
    private void renderSaveLabel(boolean saving) { String text = getString(saving ? R.string.customer_create_saving : R.string.customer_edit_save); save.setContentDescription(text);
        if (saving) { save.setText(text); return; }
        // mutate() keeps the tint from changing other users of the same drawable. The bounds make
        // the icon 20 dp square.
        Drawable icon = getDrawable(R.drawable.sabt_ic_check).mutate(); icon.setTint(getColor(R.color.ds_color_surface)); icon.setBounds(0, 0, dp(20), dp(20));
        // The icon replaces the object-replacement character at index 0, followed by a
        // non-breaking space so it stays on the same line as the text. Center alignment is used
        // only on Android 10 and later, and baseline alignment before that.
        SpannableString span = new SpannableString("\uFFFC\u00A0" + text); span.setSpan(new ImageSpan(icon, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); save.setText(span); }
    /**
     * Only the blank check uses the trimmed name. The model receives the texts untrimmed and
     * ignores the call unless it is READY or WRITE_FAILED.
     */
    private void save() { if (name.getText().toString().trim().isEmpty()) { nameField.setFieldError(getString(R.string.customer_create_name_required)); name.requestFocus(); return; } nameField.setFieldError(null); model.save(name.getText().toString(), phone.getText().toString(), address.getText().toString(), note.getText().toString()); }
    /**
     * The lookup starts only once a customer is held, no save is running and the activity is not
     * finishing. The customer id is passed along with the phone text.
     */
    private void checkPhone() { if (model.original != null && model.state.getValue() != CustomerEditViewModel.State.SAVING && !isFinishing()) lookup.query(phone.getText().toString(), model.original.id); }
    /**
     * Every result first clears the warning, status, retry and field warning. A result is ignored
     * when its phone differs from the digits of the current text, so a slow answer for an older
     * entry cannot show. CHECKING shows a status line, and UNAVAILABLE shows retry. READY with
     * matches names the single match, or shows the localized count for two or more. Padding is
     * saved and restored because setting a background resource applies that drawable's padding.
     * The post waits for layout before scrolling the warning into view.
     */
    private void renderPhone(CustomerPhoneLookupViewModel.Result result) { warning.setVisibility(View.GONE); status.setVisibility(View.GONE); findViewById(R.id.customer_edit_phone_retry).setVisibility(View.GONE); phoneField.setFieldWarning(false); if (model.original == null || model.state.getValue() == CustomerEditViewModel.State.SAVING || !result.phone.equals(CustomerPhoneLookupViewModel.digits(phone.getText().toString()))) return; if (result.status == CustomerPhoneLookupViewModel.Status.CHECKING) { status.setText(R.string.customer_edit_checking); status.setVisibility(View.VISIBLE); return; } if (result.status == CustomerPhoneLookupViewModel.Status.UNAVAILABLE) { findViewById(R.id.customer_edit_phone_retry).setVisibility(View.VISIBLE); return; } if (result.status == CustomerPhoneLookupViewModel.Status.READY && !result.matches.isEmpty()) { phoneField.setFieldWarning(true); int left = phone.getPaddingLeft(), top = phone.getPaddingTop(), right = phone.getPaddingRight(), bottom = phone.getPaddingBottom(); phone.setBackgroundResource(R.drawable.customer_edit_duplicate_field); phone.setPadding(left,top,right,bottom); warning.setText(result.matches.size() == 1 ? getString(R.string.customer_edit_duplicate, result.matches.get(0).name) : getString(R.string.customer_edit_duplicates, PersianDigits.localize(Integer.toString(result.matches.size())))); warning.setVisibility(View.VISIBLE); warning.post(() -> { if (phone.hasFocus() && warning.isShown()) warning.requestRectangleOnScreen(new Rect(0,0,warning.getWidth(),warning.getHeight()), true); }); } }
    private void close() { if (model.state.getValue() != CustomerEditViewModel.State.SAVING) finish(); }
    /**
     * onResume queries again only after binding, since earlier the phone field is still empty. The
     * saved bundle carries the model's customer snapshot, whether the inputs were bound, and
     * whether the name error was showing.
     */
    @Override protected void onResume() { super.onResume(); if (inputsBound) checkPhone(); } @Override protected void onStop() { lookup.cancel(); super.onStop(); } @Override protected void onSaveInstanceState(Bundle out) { out.putBundle("original", model.snapshot()); out.putBoolean("inputsBound", inputsBound); out.putBoolean("nameError", nameField.hasError()); super.onSaveInstanceState(out); }
    /**
     * super restores the views' saved text after onStart, and the observer may already have bound
     * the inputs there. If the state was saved before binding, that restore can leave the earlier
     * field contents. Clearing inputsBound and rendering again refills the fields from the model.
     * The name error comes back only if the name is still blank.
     */
    @Override protected void onRestoreInstanceState(Bundle saved) { super.onRestoreInstanceState(saved); if (!saved.getBoolean("inputsBound") && inputsBound) { inputsBound = false; render(model.state.getValue()); } if (saved.getBoolean("nameError") && name.getText().toString().trim().isEmpty()) nameField.setFieldError(getString(R.string.customer_create_name_required));
    }
    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which becomes 39.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Wraps the Runnable so it runs once after each text change and ignores the other two
     * callbacks.
     */
    private static TextWatcher changed(Runnable action) { return new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {} public void afterTextChanged(Editable s) { action.run(); } }; }
}

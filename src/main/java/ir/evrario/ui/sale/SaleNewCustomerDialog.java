/*
 * Shows a bottom panel with name and phone fields for entering a new customer during a sale, and
 * reports the outcome through Listener. Every phone edit starts a background lookup through
 * SaleCustomerChoicesLoader that compares digit-only phone numbers. The result is posted back to
 * the UI thread as a tappable notice offering either the matching customer or the list of
 * duplicates. The generation counter and the closed flag, both updated in dismiss, make stale
 * lookups drop their results. workingState and the initial Bundle share the name and phone keys,
 * so typed text can be restored.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ReplacementTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerBottomPanel;
import ir.evrario.ui.components.LedgerFieldView;

import java.util.ArrayList;
import java.util.List;

/** Name/phone dialog for picking a new customer during a sale. */
public final class SaleNewCustomerDialog extends LedgerBottomPanel {
    /**
     * Each callback runs only after the panel is dismissed. selected gets the typed values,
     * existing gets a single matching customer, and duplicates gets the digit-only phone when
     * several customers match.
     */
    public interface Listener {
        void selected(String name, String phone);
        void existing(SaleCustomerChoicesLoader.Choice choice);
        void duplicates(String phone);
    }
    private final Activity activity;
    private final LedgerFieldView name;
    private final LedgerFieldView phone;
    private final SaleCustomerChoicesLoader loader;
    private final TextView duplicate;
    /**
     * Incremented for every lookup and on dismiss; a lookup's result is applied only while its own
     * number is still the current one.
     */
    private int generation;
    private boolean closed;

    public SaleNewCustomerDialog(Activity activity, SaleCustomerChoicesLoader loader,
                                 Bundle initial, Listener listener) {
        super(activity, R.string.sale_customer_new_title, true, .9f);
        this.activity = activity;
        this.loader = loader;
        name = new LedgerFieldView(activity);
        name.configure(LedgerFieldView.Variant.TEXT, R.string.sale_customer_name, R.string.sale_customer_name);
        name.setSaleAppearance();
        name.setInputId(R.id.sale_customer_new_name);
        body.addView(name, new LinearLayout.LayoutParams(-1, -2));
        gap(body, 12);
        phone = new LedgerFieldView(activity);
        phone.configure(LedgerFieldView.Variant.PHONE, R.string.sale_customer_phone, R.string.sale_customer_phone);
        phone.setSaleAppearance();
        phone.setInputId(R.id.sale_customer_new_phone);
        phone.getInput().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The replacement changes only what is displayed; the field text, workingState and the
        // confirmed phone keep the characters as typed.
        phone.getInput().setTransformationMethod(
                new ReplacementTransformationMethod() {
                    @Override
                    protected char[] getOriginal() {
                        return new char[]{'0','1','2','3','4','5','6','7','8','9'};
                    }
                    @Override
                    protected char[] getReplacement() {
                        return new char[]{'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'};
                    }
                });
        body.addView(phone, new LinearLayout.LayoutParams(-1, -2));
        duplicate = text(R.style.TextAppearance_Ds_Caption, "");
        duplicate.setId(R.id.sale_customer_duplicate_choice);
        duplicate.setMinHeight(dp(48));
        duplicate.setTextColor(activity.getColor(R.color.ds_color_sale));
        duplicate.setVisibility(View.GONE);
        body.addView(duplicate, new LinearLayout.LayoutParams(-1, -2));
        gap(body, 16);
        body.addView(text(R.style.TextAppearance_Ds_Caption,
                activity.getString(R.string.sale_customer_draft_notice)));
        LedgerActionButton confirm = action(R.string.sale_customer_select_new, true);
        confirm.setId(R.id.sale_customer_new_confirm);
        confirm.setOnClickListener(v -> {
            String savedName = name.getInput().getText().toString().trim();
            // The name is required after trimming, while an empty phone is accepted.
            if (savedName.isEmpty()) {
                name.setFieldError("نام مشتری را وارد کنید.");
                name.getInput().requestFocus();
                return;
            }
            String savedPhone = phone.getInput().getText().toString().trim();
            // Dismissing first marks the panel closed, so a pending lookup cannot act after the
            // listener runs.
            dismiss(); listener.selected(savedName, savedPhone);
        });
        footer.addView(confirm, new LinearLayout.LayoutParams(-1, -2));
        // Registered before the initial text is set, so restoring a saved phone also triggers a
        // duplicate check.
        phone.getInput().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c) {}
            @Override public void afterTextChanged(Editable s) { checkDuplicate(listener); }
        });
        name.getInput().setText(initial == null ? "" : initial.getString("name", ""));
        phone.getInput().setText(initial == null ? "" : initial.getString("phone", ""));
        name.getInput().setSelection(name.getInput().length());
        phone.getInput().setSelection(phone.getInput().length());
    }

    /**
     * Values are stored untrimmed under the same keys the constructor reads, so reopening with
     * this Bundle reproduces the fields exactly as typed.
     */
    public Bundle workingState() {
        Bundle b = new Bundle();
        b.putString("name", name.getInput().getText().toString());
        b.putString("phone", phone.getInput().getText().toString());
        return b;
    }

    private void checkDuplicate(Listener listener) {
        // Taking a new number first invalidates any lookup still in flight, even when the new key
        // is empty and no new lookup starts.
        int request = ++generation;
        String key = canonical(phone.getInput().getText().toString());
        duplicate.setVisibility(View.GONE);
        // Warning styling left by an earlier match is cleared before the new result arrives.
        phone.getInput().setBackgroundResource(R.drawable.ds_sale_field);
        if (key.isEmpty()) return;
        new Thread(() -> {
            boolean failed = false; List<SaleCustomerChoicesLoader.Choice> matches = new ArrayList<>();
            try {
                // Loads all choices with an empty query and filters locally on canonical digits,
                // so numbers written with different separators or digit scripts still match.
                for (SaleCustomerChoicesLoader.Choice choice : loader.load("")) {
                    if (key.equals(canonical(choice.customer.phone))) matches.add(choice);
                }
            }
            catch (RuntimeException ignored) { failed = true; }
            boolean lookupFailed = failed;
            activity.runOnUiThread(() -> {
                // Drops the result if the panel was dismissed or a later edit started a newer
                // lookup.
                if (closed || request != generation) return;
                if (lookupFailed) {
                    // A failed lookup shows only an informational notice, with no click action and
                    // no warning background, so confirming stays available.
                    duplicate.setText("بررسی شماره انجام نشد؛ این پیام مانع انتخاب مشتری جدید نیست.");
                    duplicate.setOnClickListener(null);
                    duplicate.setVisibility(View.VISIBLE);
                    return;
                }
                if (activity.isDestroyed() || matches.isEmpty()) return;
                phone.getInput().setBackgroundResource(R.drawable.sale_customer_phone_warning);
                duplicate.setVisibility(View.VISIBLE);
                // A single match offers to select that customer; two or more hand the canonical
                // phone to the listener for review.
                if (matches.size() == 1) {
                    SaleCustomerChoicesLoader.Choice match = matches.get(0);
                    duplicate.setText("این شماره برای «" + match.customer.name
                            + "» ثبت شده است. انتخاب همان مشتری");
                    duplicate.setOnClickListener(v -> {
                        dismiss(); listener.existing(match);
                    });
                } else {
                    duplicate.setText("این شماره برای چند مشتری ثبت شده است. بررسی مشتریان");
                    duplicate.setOnClickListener(v -> {
                        dismiss(); listener.duplicates(key);
                    });
                }
            });
        }, "sale-duplicate-phone").start();
    }

    /**
     * Keeps only decimal digits of any script and writes them as ASCII, e.g. "+98 (912)" becomes
     * "98912"; null gives an empty string.
     */
    static String canonical(String raw) {
        if (raw == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i=0;i<raw.length();i++) {
            int digit = Character.digit(raw.charAt(i), 10);
            if (digit >= 0) digits.append(digit);
        }
        return digits.toString();
    }

    /**
     * Marks the panel closed and bumps the generation, so a lookup that finishes later changes
     * nothing.
     */
    @Override public void dismiss() { closed = true; generation++; super.dismiss(); }
}

/*
 * Drives the collapsible invoice discount row: a toggle button shows or hides a money field with a
 * subtotal line above it. Each toggle and each text edit calls the owner's changed callback, and
 * the owner is expected to answer by calling render with the current totals and whether the
 * discount exceeds them. The expanded flag and raw input text are kept in a Bundle draft.
 */
package ir.evrario.ui.sale;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.util.MoneyInputFormatter;
import ir.evrario.util.MoneyUtils;

final class InvoiceDiscountEditor {
    private final View container; private final Button action; private final TextView subtotal; private final LedgerFieldView field; private boolean expanded;
    /**
     * Input state saving is turned off so the platform doesn't restore the text on its own;
     * restoreDraft restores it together with the expanded flag.
     */
    InvoiceDiscountEditor(View view, Runnable changed) { container = view; action = view.findViewById(R.id.sale_discount_action); subtotal = view.findViewById(R.id.sale_discount_subtotal); field = view.findViewById(R.id.sale_discount_field); field.configure(LedgerFieldView.Variant.MONEY, R.string.invoice_discount_field, R.string.sale_payment_hint); field.setSaleAppearance(); SaleReceiptFieldStyle.apply(field); field.setInputId(R.id.sale_discount_input); field.getInput().setSaveEnabled(false); MoneyInputFormatter.attach(field.getInput()); field.getInput().addTextChangedListener(new TextWatcher() {public void beforeTextChanged(CharSequence s, int start, int count, int after){} public void onTextChanged(CharSequence s, int start, int before, int count){} public void afterTextChanged(Editable s){changed.run();}});
        // On collapse the text is cleared first, and that setText already fires the watcher, so
        // changed runs twice. Focus is requested only after changed has let render make the field
        // visible.
        action.setOnClickListener(__ -> {expanded = !expanded; if (!expanded) field.getInput().setText(""); changed.run(); if (expanded) field.getInput().requestFocus();});
    }
    long amountRial() { return MoneyUtils.parseRial(field.getInput().getText().toString()); }
    /**
     * The row stays visible while expanded even if the items are removed, so a typed discount can
     * still be removed.
     */
    void render(boolean hasItems, String total, boolean exceeded) { container.setVisibility(hasItems || expanded ? View.VISIBLE : View.GONE); action.setText(expanded ? R.string.invoice_discount_remove : R.string.invoice_discount_add); subtotal.setVisibility(expanded ? View.VISIBLE : View.GONE); field.setVisibility(expanded ? View.VISIBLE : View.GONE); subtotal.setText(container.getResources().getString(R.string.invoice_discount_subtotal, total)); field.setFieldError(exceeded ? container.getResources().getString(R.string.invoice_discount_error) : null); }
    /**
     * A zero or negative amount loads as collapsed with empty text. For example, 0 collapses, and
     * 250000 expands with the formatted text.
     */
    void load(long amount) { expanded = amount > 0L; field.getInput().setText(expanded ? MoneyInputFormatter.formatRialInput(Long.toString(amount)) : ""); }
    void saveDraft(Bundle b) { b.putBoolean("discount_expanded", expanded); b.putString("discount_input", field.getInput().getText().toString()); }
    /**
     * Without a saved draft, the state set by load is kept. expanded is set before setText so the
     * watcher's callback sees the restored flag.
     */
    void restoreDraft(Bundle b) { if (!b.containsKey("discount_input")) return; expanded = b.getBoolean("discount_expanded"); field.getInput().setText(b.getString("discount_input", "")); }
}

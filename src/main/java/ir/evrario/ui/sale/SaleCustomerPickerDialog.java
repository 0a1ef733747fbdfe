/*
 * Shows a bottom panel where the user searches customers and either picks one or starts a new one
 * from the typed text. Every text change calls load(), which clears the list and runs the loader
 * on a new background thread. The result is posted back to the UI thread and shown only if no
 * newer load or dismiss has since bumped generation. show() lists the previously selected customer
 * first and builds one tappable row per choice. Both the rows and the create entry dismiss the
 * panel before calling the listener.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerBottomPanel;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import java.util.Collections;
import java.util.List;

public final class SaleCustomerPickerDialog extends LedgerBottomPanel {
    public interface Listener {
        void selected(SaleCustomerChoicesLoader.Choice choice);
        void create(String draftName);
    }

    private final Activity activity;
    private final SaleCustomerChoicesLoader loader;
    private final Listener listener;
    private final long selectedId;
    private final LedgerFieldView search;
    private final TextView count;
    private final LinearLayout results;
    private final TextView create;
    private int generation;
    private boolean closed;

    public SaleCustomerPickerDialog(Activity activity, SaleCustomerChoicesLoader loader,
            Bundle working, Listener listener) {
        super(activity, R.string.sale_customer_picker_title, true, 0.9f);
        this.activity = activity;
        this.loader = loader;
        this.listener = listener;
        // With no saved state the id is 0, so a row is highlighted only if a customer's id is 0.
        selectedId = working == null ? 0 : working.getLong("selected_id", 0);
        search = new LedgerFieldView(activity);
        search.configure(LedgerFieldView.Variant.TEXT, R.string.sale_customer_picker_title,
                R.string.sale_customer_search_hint);
        search.setSaleAppearance();
        search.setCompactSelectorAppearance();
        search.setStartIcon(R.drawable.sabt_ic_search, R.color.ds_color_text_secondary);
        search.setInputId(R.id.sale_customer_picker_search);
        body.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        count = text(R.style.TextAppearance_Ds_Caption, "");
        count.setGravity(Gravity.START);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.topMargin = dp(12);
        countParams.bottomMargin = dp(4);
        body.addView(count, countParams);
        results = new LinearLayout(activity);
        results.setId(R.id.sale_customer_picker_results);
        results.setOrientation(LinearLayout.VERTICAL);
        body.addView(results, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        create = text(R.style.TextAppearance_Ds_Body, "");
        create.setId(R.id.sale_customer_picker_create);
        create.setTypeface(DesignSystemTypography.regular(activity));
        create.setMinHeight(dp(72));
        create.setGravity(Gravity.CENTER_VERTICAL);
        create.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.sale_customer_new_icon, 0, 0, 0);
        create.setCompoundDrawablePadding(dp(12));
        create.setPadding(dp(8), dp(12), dp(8), dp(12));
        create.setBackgroundResource(R.drawable.ds_flat_touch);
        // The query is read before dismiss(); listener.create then receives the trimmed text,
        // which may be empty.
        create.setOnClickListener(view -> {
            String query = query();
            dismiss();
            listener.create(query);
        });
        body.addView(create, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        search.getInput().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }

            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }

            @Override public void afterTextChanged(Editable s) {
                load();
            }
        });
        // Setting the restored query fires the watcher, which starts a load. The explicit load()
        // below bumps generation again, so only its result is shown.
        search.getInput().setText(working == null ? "" : working.getString("query", ""));
        // Places the cursor after the restored text.
        search.getInput().setSelection(search.getInput().length());
        load();
    }

    public Bundle workingState() {
        Bundle state = new Bundle();
        state.putString("query", query());
        return state;
    }

    private String query() {
        return search.getInput().getText().toString().trim();
    }

    private void load() {
        // The token is this load's number. Any later load() or dismiss() increments generation,
        // which makes this result stale. For example, typing "a" then "ab" gives tokens 1 and 2;
        // if the reply for token 1 arrives last, 1 != 2 and it is dropped.
        int token = ++generation;
        String query = query();
        count.setText("در حال جستجو…");
        results.removeAllViews();
        // The create entry repeats the current query inside guillemets, or shows a generic label
        // when the query is empty.
        String createLabel = query.isEmpty() ? "مشتری جدید" : "مشتری جدید «" + query + "»";
        SpannableString createText = new SpannableString(createLabel
                + "\nفقط نام و تلفن — بقیه را بعداً تکمیل کنید");
        // The label line is bold. The hint, from the label's end through the newline to the end,
        // is drawn at 0.85 size in the secondary colour.
        createText.setSpan(new StyleSpan(Typeface.BOLD), 0, createLabel.length(), 0);
        createText.setSpan(new RelativeSizeSpan(0.85f), createLabel.length(), createText.length(), 0);
        createText.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.ds_color_text_secondary)),
                createLabel.length(), createText.length(), 0);
        create.setText(createText);
        // Each load starts its own thread and earlier threads are not stopped; their results are
        // only ignored through the token check.
        new Thread(() -> {
            try {
                List<SaleCustomerChoicesLoader.Choice> choices = loader.load(query);
                activity.runOnUiThread(() -> {
                    // Results are dropped if the panel was dismissed, a newer load started, or the
                    // activity is already destroyed.
                    if (!closed && token == generation && !activity.isDestroyed()) show(choices);
                });
            } catch (RuntimeException ignored) {
                activity.runOnUiThread(() -> {
                    if (closed || token != generation) return;
                    count.setText("جستجو انجام نشد؛ دوباره تلاش کنید");
                    TextView retry = text(R.style.TextAppearance_Ds_Body, "تلاش دوباره");
                    retry.setMinHeight(dp(48));
                    retry.setOnClickListener(view -> load());
                    results.addView(retry);
                });
            }
        }, "sale-customer-choices").start();
    }

    private void show(List<SaleCustomerChoicesLoader.Choice> choices) {
        // Collections.sort is stable, so only the selected customer moves to the top and the rest
        // keep the loader's order. For example, [B, A(selected), C] becomes [A, B, C]. The sort
        // reorders the list the loader returned in place.
        Collections.sort(choices, (a, b) -> {
            int selectedA = a.customer.id == selectedId ? 0 : 1;
            int selectedB = b.customer.id == selectedId ? 0 : 1;
            return Integer.compare(selectedA, selectedB);
        });
        // The result count is converted to Persian digits before being put into the string
        // resource.
        count.setText(getContext().getString(R.string.sale_customer_result_count,
                PersianDigits.localize(Integer.toString(choices.size()))));
        for (SaleCustomerChoicesLoader.Choice choice : choices) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(12), dp(8), dp(12));
            row.setMinimumHeight(dp(68));
            row.setBackgroundResource(R.drawable.ds_flat_touch);
            row.setClickable(true);
            row.setFocusable(true);
            // The avatar takes the name's first code point, so a character made of a surrogate
            // pair is not split. An empty name shows a question mark.
            TextView avatar = text(R.style.TextAppearance_Ds_Section, choice.customer.name.isEmpty()
                    ? "؟" : choice.customer.name.substring(0,
                    choice.customer.name.offsetByCodePoints(0, 1)));
            avatar.setGravity(Gravity.CENTER);
            // The selected customer gets the filled avatar style with surface-coloured text; other
            // rows use the neutral avatar.
            avatar.setTextColor(getContext().getColor(choice.customer.id == selectedId
                    ? R.color.ds_color_surface : R.color.ds_color_text_primary));
            avatar.setBackgroundResource(choice.customer.id == selectedId
                    ? R.drawable.sale_reference_avatar : R.drawable.account_avatar_background);
            row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
            LinearLayout copy = new LinearLayout(getContext());
            copy.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            copyParams.setMarginStart(dp(12));
            copyParams.setMarginEnd(dp(8));
            row.addView(copy, copyParams);
            TextView title = text(R.style.TextAppearance_Ds_Body, choice.customer.name);
            title.setTypeface(DesignSystemTypography.bold(getContext()));
            title.setTextSize(15);
            copy.addView(title);
            // A null phone shows nothing; otherwise it is formatted by
            // SaleCustomerSelectorView.displayPhone.
            TextView phone = text(R.style.TextAppearance_Ds_Caption, choice.customer.phone == null
                    ? "" : SaleCustomerSelectorView.displayPhone(choice.customer.phone));
            phone.setTextDirection(View.TEXT_DIRECTION_LTR);
            phone.setGravity(Gravity.RIGHT);
            copy.addView(phone, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero shows the settled label. Otherwise the absolute amount is shown with a second
            // line naming the side. For example, -50000 shows formatRial(50000) above the creditor
            // word, in the positive colour. A positive balance gets the sale colour.
            TextView balance = text(R.style.TextAppearance_Ds_Caption, choice.balanceRial == 0
                    ? "تسویه" : MoneyUtils.formatRial(Math.abs(choice.balanceRial)) + "\n"
                    + (choice.balanceRial > 0 ? "بدهکار" : "بستانکار"));
            balance.setGravity(Gravity.END);
            balance.setTextColor(getContext().getColor(choice.balanceRial == 0
                    ? R.color.ds_color_text_secondary
                    : choice.balanceRial > 0 ? R.color.ds_color_sale : R.color.ds_color_positive));
            row.addView(balance, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // This replaces the plain touch background set above, so the selected row stands out.
            if (choice.customer.id == selectedId)
                row.setBackgroundResource(R.drawable.sale_customer_selected_row);
            // The row reads out as name, phone and balance text joined with Persian commas.
            row.setContentDescription(choice.customer.name + "، " + phone.getText() + "، " + balance.getText());
            // dismiss() runs first, so closed is set before the listener reacts and any pending
            // load is ignored.
            row.setOnClickListener(view -> {
                dismiss();
                listener.selected(choice);
            });
            results.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A 1dp divider follows every row, including the last one.
            View divider = new View(getContext());
            divider.setBackgroundColor(getContext().getColor(R.color.ds_color_divider));
            results.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
        // With no choices the count still shows zero, and a not-found message is added below it.
        if (choices.isEmpty()) {
            TextView empty = text(R.style.TextAppearance_Ds_Secondary, "مشتری پیدا نشد");
            empty.setPadding(0, dp(16), 0, dp(16));
            results.addView(empty);
        }
    }

    /**
     * Setting closed and bumping generation makes every pending success or error callback return
     * without touching the views.
     */
    @Override public void dismiss() {
        closed = true;
        generation++;
        super.dismiss();
    }
}

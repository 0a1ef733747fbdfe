/*
 * Shows one payment in a panel over a shade, with the customer, the amount, the date, the method,
 * the purpose and note, and the current invoice and account balances. Each onResume calls load,
 * which resets the views to a loading state and reads a PaymentDetailLoader snapshot on a
 * background thread inside one database transaction. The result returns on the UI thread and is
 * dropped when generation has changed since the read began or the activity is finishing. show then
 * rebuilds the fact and balance rows through row and text, and keeps the ledger revision from the
 * read so it can be passed to the edit and invoice screens. The scroll offset survives pauses and
 * recreation.
 */
package ir.evrario.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.domain.sale.SignedBalance;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.sale.SaleConfirmationActivity;
import ir.evrario.ui.sale.SaleDetailEntrySource;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

public final class PaymentDetailActivity
        extends
            ir.evrario.ui.designsystem.DesignSystemActivity {
    public static final String EXTRA_PAYMENT_ID
            = "ir.evrario.extra.PAYMENT_ID";
    private LedgerStateView state;
    private ScrollView scroll;
    private TextView customer;
    private TextView amount;
    private LinearLayout facts;
    private LinearLayout balances;
    private LedgerActionButton edit;
    private long paymentId;
    /**
     * Null while loading, after a failure, or when nothing was found; the edit button and
     * openInvoice check it before acting.
     */
    private PaymentDetailLoader.Detail detail;
    private String loadedLedgerRevision;
    /**
     * Incremented by every load and every onPause; a background result is applied only if the
     * value it captured still equals this field.
     */
    private int generation;
    /**
     * Last known scroll offset, restored after show once content is visible again.
     */
    private int scrollPosition;
    /**
     * True on screens narrower than 350dp or with a font scale above 1.15; rows then stack the
     * label above the value, and the panel takes 90% of the overlay height instead of 72%.
     */
    private boolean stacked;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detail);
        setTitle(R.string.payment_detail_title);
        // A missing extra gives 0, which the loader rejects as an id of 0 or less, so the screen
        // ends in the not-found state.
        paymentId = getIntent().getLongExtra(EXTRA_PAYMENT_ID, 0);
        scrollPosition = savedInstanceState == null ? 0 : savedInstanceState.getInt("detail_scroll");
        stacked = getResources().getConfiguration()
                .screenWidthDp < 350
                || getResources().getConfiguration()
                        .fontScale > 1.15f;
        this.state = findViewById(R.id.payment_detail_state);
        scroll = findViewById(
                R.id.payment_detail_scroll);
        customer = findViewById(
                R.id.payment_detail_customer);
        amount = findViewById(
                R.id.payment_detail_amount);
        // Uniform auto-size text requires API 26; on older versions the amount keeps its fixed
        // layout size.
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            amount.setMaxLines(2);
            amount.setAutoSizeTextTypeUniformWithConfiguration(16,
                    30, 1,
                    android.util.TypedValue
                            .COMPLEX_UNIT_SP);
        }
        TextView unit
                = findViewById(
                        R.id.payment_detail_unit);
        // Caps the amount width so it never overlaps the unit label. For example, a 300px row,
        // unit text measuring 40.2px (rounded up to 41) and 4px padding on each side leave a max
        // width of 251px; the result is floored at 1.
        findViewById(
                R.id.payment_detail_amount_row)
                .addOnLayoutChangeListener((v, left,
                        top, right, bottom, oldLeft, oldTop, oldRight,
                        oldBottom) -> {
                    int available
                            = Math.max(1,
                                    right - left
                                            - (int) java.lang.Math
                                                    .ceil(android.text.Layout
                                                            .getDesiredWidth(unit
                                                                    .getText(),
                                                                    unit
                                                                            .getPaint()))
                                            - unit
                                                    .getCompoundPaddingLeft()
                                            - unit
                                                    .getCompoundPaddingRight());
                    // Setting the max width only when it changes avoids requesting a new layout
                    // from inside every layout pass.
                    if (amount
                            .getMaxWidth() != available) {
                        amount.setMaxWidth(
                                available);
                    }
                });
        facts = findViewById(
                R.id.payment_detail_facts);
        balances = findViewById(
                R.id.payment_detail_balances);
        edit
                = findViewById(R.id.payment_detail_edit);
        edit.setActionIcon(R.drawable.sabt_ic_edit, true);
        // The payment id is sent under this screen's own extra key, together with the revision
        // that was current when the shown data was read.
        edit.setOnClickListener(v -> {
            if (detail != null) {
                startActivity(new Intent(this,
                        PaymentRegistrationActivity.class)
                                .putExtra(EXTRA_PAYMENT_ID,
                                        detail.payment.id)
                                .putExtra("ledger_revision",
                                        loadedLedgerRevision));
            }
        });
        findViewById(
                R.id.payment_detail_close)
                .setOnClickListener(v -> finish());
        findViewById(
                R.id.payment_detail_shade)
                .setOnClickListener(v -> finish());
        // Back, the close button and a tap on the shade all simply finish this screen.
        ir.evrario.ui.BackNavigation
                .register(this, this::finish);
        android.view.View overlay
                = findViewById(
                        R.id.payment_detail_overlay);
        android.view.View panel
                = findViewById(
                        R.id.payment_detail_panel);
        // Sizes the panel from the overlay height; for example, a 2000px overlay gives 1800px when
        // stacked or 1440px otherwise. The cast requires the panel's parent to be a FrameLayout,
        // and params are set only for a positive, changed height to avoid repeated relayouts.
        overlay.addOnLayoutChangeListener((v, left,
                top, right, bottom, oldLeft, oldTop, oldRight,
                oldBottom) -> {
            int height
                    = Math.round((bottom - top)
                            * (stacked ? .9f : .72f));
            android.widget.FrameLayout.LayoutParams p
                    = (android.widget.FrameLayout.LayoutParams) panel
                            .getLayoutParams();
            if (height > 0
                    && p.height != height) {
                p.height = height;
                panel.setLayoutParams(p);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        load();
    }

    /**
     * The offset is saved only while content is visible, because during loading the scroll view is
     * GONE. Bumping generation invalidates any read still in flight, so its result is never
     * applied after the pause; onResume starts a fresh read instead.
     */
    @Override protected void onPause() {
        if (scroll
                .getVisibility() == View.VISIBLE) {
            scrollPosition = scroll.getScrollY();
        }
        generation++;
        super.onPause();
    }

    /**
     * Uses the same rule as onPause: the live offset if content is visible, otherwise the last one
     * saved.
     */
    @Override protected void onSaveInstanceState(
            Bundle outState) {
        outState.putInt("detail_scroll",
                scroll.getVisibility() == View.VISIBLE
                        ? scroll.getScrollY()
                        : scrollPosition);
        super.onSaveInstanceState(outState);
    }

    private void load() {
        // Capturing the incremented value ties this read to its own callbacks; any later load or
        // pause makes it stale.
        final int loadGeneration = ++generation;
        detail = null;
        edit.setEnabled(false);
        scroll.setVisibility(View.GONE);
        customer.setVisibility(View.GONE);
        // While loading, the amount field holds the screen title as a placeholder, so it uses RTL
        // direction until show switches it to LTR for the number.
        amount.setTextDirection(View.TEXT_DIRECTION_RTL);
        findViewById(R.id.payment_detail_unit)
                .setVisibility(View.GONE);
        amount.setText(R.string.payment_detail_title);
        state.showLoading();
        new Thread(() -> {
            try {
                // The revision is obtained before the read, but it is stored only if the read
                // finds the payment.
                String loadedRevision
                        = ((SabtItApplication) getApplication())
                                .getLedgerOperationGate()
                                .resumeRevision(
                                        getIntent()
                                                .getStringExtra(
                                                        "ledger_revision"));
                AppDatabase database
                        = AppDatabase.getInstance(
                                getApplicationContext());
                PaymentDetailLoader loader = new PaymentDetailLoader(
                        new PaymentDetailLoader.Source() {
                            @Override public ir.evrario.data.local.entity.PaymentEntity payment(
                                    long id) {
                                return database
                                        .paymentDao()
                                        .getById(id);
                            }

                            @Override public ir.evrario.data.local.entity.CustomerEntity customer(
                                    long id) {
                                return database
                                        .customerDao()
                                        .getById(id);
                            }

                            @Override public ir.evrario.data.local.entity.SaleEntity sale(
                                    long id) {
                                return database
                                        .saleDao()
                                        .getById(id);
                            }

                            @Override public java.util.List<ir.evrario.data.local.entity.SaleEntity> sales(
                                    long id) {
                                return database
                                        .saleDao()
                                        .getByCustomerId(
                                                id);
                            }

                            @Override public java.util.List<ir.evrario.data.local.entity.PaymentEntity> payments(
                                    long id) {
                                return database
                                        .paymentDao()
                                        .getByCustomerId(
                                                id);
                            }
                        });
                java.util.concurrent.atomic.AtomicReference<PaymentDetailLoader.Detail> result = new java.util.concurrent.atomic.AtomicReference<>();
                // Running the whole loader in one transaction means the payment, the customer, the
                // sale and all the customer's rows come from the same snapshot; the
                // AtomicReference carries the result out of the lambda.
                database.runInTransaction(
                        () -> result.set(loader.load(
                                paymentId)));
                runOnUiThread(() -> {
                    if (!current(loadGeneration)) {
                        return;
                    }
                    // A null result means the id was invalid or the rows were missing or
                    // mismatched; the screen shows not-found and keeps the edit button disabled.
                    if (result.get() == null) {
                        state.showEmpty(
                                getString(R.string.payment_detail_not_found),
                                "");
                        return;
                    }
                    loadedLedgerRevision
                            = loadedRevision;
                    show(result.get());
                });
            } catch (RuntimeException error) {
                // Any RuntimeException from the gate, the database or the loader shows an error
                // whose retry calls load again, which starts a new generation.
                runOnUiThread(() -> {
                    if (current(loadGeneration)) {
                        state.showError(getString(
                                R.string.payment_detail_failed),
                                "", v -> load());
                    }
                });
            }
        }, "payment-detail-read").start();
    }

    /**
     * Rejects results from superseded reads and results arriving after the activity began
     * finishing or was destroyed.
     */
    private boolean current(int value) {
        return value == generation
                && !isFinishing()
                && !isDestroyed();
    }

    private void show(PaymentDetailLoader.Detail loaded) {
        detail = loaded;
        state.hide();
        customer.setVisibility(View.VISIBLE);
        customer.setText(getString(
                R.string.payment_detail_from,
                loaded.customer.name));
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The unit is shown by its own view, so the " ریال" suffix is stripped from the formatted
        // amount and the digits are laid out LTR.
        amount.setText(MoneyUtils.formatRial(
                loaded.payment.amountRial)
                .replace(" ریال", ""));
        findViewById(R.id.payment_detail_unit)
                .setVisibility(View.VISIBLE);
        // show runs again after every resume, so old rows are cleared first to avoid duplicates.
        facts.removeAllViews();
        balances.removeAllViews();
        row(facts, R.string.payment_detail_date,
                JalaliDateUtils.formatLong(loaded.payment.paymentDate,
                        getResources().getStringArray(
                                R.array.jalali_month_names)),
                R.id.payment_detail_date_value, false, null);
        row(facts, R.string.payment_detail_method,
                ReceiptMethodText.label(this,
                        loaded.payment.paymentMethod),
                R.id.payment_detail_method_value, false, null);
        // There are three cases: with no sale id, the payment is an account receipt; with a linked
        // sale found, the row names its invoice number, using a cancelled variant if cancelledAt
        // is set; with a sale id but no linked sale (missing or mismatched in the loader), it
        // reports a missing link.
        String purpose = loaded.payment.saleId == null
                ? getString(
                        R.string.payment_detail_account_receipt)
                : loaded.linkedSale != null
                        ? getString(loaded.linkedSale
                                .cancelledAt == null
                                        ? R.string.payment_detail_invoice
                                        : R.string.payment_detail_cancelled_invoice,
                                PersianDigits.localize(
                                        loaded.linkedSale
                                                .invoiceNumber))
                        : getString(
                                R.string.payment_detail_link_missing);
        // The purpose row is clickable only when a linked sale exists to open.
        row(facts, R.string.payment_detail_purpose,
                purpose,
                R.id.payment_detail_purpose_value,
                false,
                loaded.linkedSale == null ? null
                        : v -> openInvoice());
        // A null or whitespace-only note is shown as an em dash.
        row(facts, R.string.payment_detail_note,
                loaded.payment.note == null
                        || loaded.payment.note
                                .trim().isEmpty()
                                        ? "—"
                                        : loaded.payment.note,
                R.id.payment_detail_note_value,
                true, null);
        // The invoice balance row appears only for payments tied to a sale. A cancelled sale shows
        // an explanation instead of an amount, and a null remaining amount from the loader shows
        // unavailable.
        if (loaded.payment.saleId != null) {
            String remaining
                    = loaded.linkedSale != null
                            && loaded.linkedSale
                                    .cancelledAt != null
                                            ? getString(R.string.payment_detail_cancelled_explanation)
                                            : loaded.currentInvoiceRemainingRial == null
                                                    ? getString(
                                                            R.string.payment_detail_unavailable)
                                                    : money(
                                                            loaded.currentInvoiceRemainingRial
                                                                    .longValue());
            String label
                    = loaded.linkedSale == null
                            ? getString(R.string.payment_detail_link_missing)
                            : getString(
                                    R.string.payment_detail_invoice_balance,
                                    PersianDigits.localize(
                                            loaded.linkedSale.invoiceNumber));
            row(balances, label, remaining,
                    R.id.payment_detail_invoice_value,
                    true, null);
        }
        TextView account
                = row(balances,
                        R.string.payment_detail_account_balance,
                        accountText(loaded
                                .currentAccountBalanceRial),
                        R.id.payment_detail_account_value,
                        true, null);
        // A positive balance uses the sale color, a negative one the positive color, and zero the
        // primary text color; a null balance keeps the default color from text.
        if (loaded.currentAccountBalanceRial != null) {
            account.setTextColor(getColor(
                    loaded.currentAccountBalanceRial
                            .longValue() > 0
                                    ? R.color.ds_color_sale
                                    : loaded
                                            .currentAccountBalanceRial
                                            .longValue() < 0
                                                    ? R.color.ds_color_positive
                                                    : R.color.ds_color_text_primary));
        }
        edit.setEnabled(true);
        scroll.setVisibility(View.VISIBLE);
        // Posting defers the scroll until the newly visible content has been laid out, so the
        // saved offset is not clamped against an empty view.
        scroll.post(
                () -> scroll.scrollTo(0,
                        scrollPosition));
    }

    /**
     * Opens the linked sale's confirmation screen as if entered from global history, passing the
     * same revision the detail was read under.
     */
    private void openInvoice() {
        if (detail != null
                && detail.linkedSale != null) {
            startActivity(new Intent(this,
                    SaleConfirmationActivity.class)
                            .putExtra("ir.evrario.extra.SALE_ID",
                                    detail.linkedSale.id)
                            .putExtra("ledger_revision",
                                    loadedLedgerRevision)
                            .putExtra("ir.evrario.extra.SALE_ENTRY_SOURCE",
                                    SaleDetailEntrySource.GLOBAL_HISTORY
                                            .value));
        }
    }

    /**
     * Null means the loader could not compute the balance. Otherwise SignedBalance gives a state
     * and a magnitude: settled shows its own text, and any other state shows the magnitude with an
     * owes or credit word, depending on whether the state is DEBT.
     */
    private CharSequence accountText(Long value) {
        if (value == null) {
            return getString(
                    R.string.payment_detail_unavailable);
        }
        SignedBalance balance
                = SignedBalance.from(value);
        if (balance.state
                == SignedBalance.State.SETTLED) {
            return getString(
                    R.string.balance_settled);
        }
        return getString(
                R.string.payment_detail_balance_value,
                money(balance.magnitudeRial),
                getString(
                        balance.state == SignedBalance.State.DEBT
                                ? R.string.balance_owes
                                : R.string.balance_credit));
    }

    /**
     * Wraps the number in the Unicode isolate controls LRI and PDI, so the digits and separators
     * keep left-to-right order inside RTL text, and then appends the unit after the isolate.
     */
    private String money(long value) {
        return "\u2066"
                + MoneyUtils.formatRial(value)
                        .replace(" ریال", "")
                + "\u2069 ریال";
    }

    /**
     * Resolves the label resource and delegates to the String overload.
     */
    private TextView row(LinearLayout parent, int label,
            CharSequence value, int id, boolean last,
            android.view.View.OnClickListener action) {
        return row(parent, getString(label), value, id, last,
                action);
    }

    /**
     * Builds one label/value line and returns the value view so the caller can recolor it. In
     * side-by-side mode the widths use weights 1 to 2.4 for facts and 1.65 to 1.9 for balances; -1
     * and -2 are MATCH_PARENT and WRAP_CONTENT. Values are bold except the note.
     */
    private TextView row(LinearLayout parent,
            String label, CharSequence value, int id,
            boolean last,
            android.view.View.OnClickListener action) {
        LinearLayout.LayoutParams p;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(stacked
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(0, dp(8), 0, dp(8));
        TextView labelView = text(label, false);
        labelView.setTextColor(getColor(
                R.color.ds_color_text_secondary));
        TextView valueView = text(value,
                id != R.id.payment_detail_note_value);
        // Balance rows use a smaller 13sp size than the 14sp set by text.
        if (parent == balances) {
            labelView.setTextSize(13);
            valueView.setTextSize(13);
        }
        valueView.setId(id);
        valueView
                .setGravity(stacked
                        ? Gravity.START
                        : Gravity.END);
        row.addView(labelView,
                new LinearLayout.LayoutParams(
                        stacked ? -1 : 0, -2,
                        stacked ? 0 : parent == balances
                                ? 1.65f
                                : 1));
        p = new LinearLayout.LayoutParams(
                stacked ? -1 : 0, -2,
                stacked ? 0
                        : parent == balances ? 1.9f
                                : 2.4f);
        if (stacked) {
            p.topMargin = dp(4);
        } else {
            p.setMarginStart(dp(8));
        }
        row.addView(valueView, p);
        // Clickable rows get the listener on both the row and the value view, keyboard focus, a
        // 48dp touch height, and a spoken description joining the label and value with an Arabic
        // comma.
        if (action != null) {
            valueView.setTextColor(getColor(
                    R.color.ds_color_text_primary));
            row.setBackgroundResource(
                    android.R.drawable
                            .list_selector_background);
            row.setOnClickListener(action);
            row.setFocusable(true);
            row.setContentDescription(
                    label + "، " + value);
            valueView.setOnClickListener(action);
            valueView.setMinimumHeight(dp(48));
            valueView
                    .setGravity((stacked
                            ? Gravity.START
                            : Gravity.END)
                            | Gravity.CENTER_VERTICAL);
        }
        parent.addView(row,
                new LinearLayout.LayoutParams(
                        -1, -2));
        // A 1dp divider follows every row except the one marked last.
        if (!last) {
            View divider = new View(this);
            divider.setBackgroundColor(getColor(
                    R.color.ds_color_divider));
            parent.addView(divider,
                    new LinearLayout.LayoutParams(
                            -1, dp(1)));
        }
        return valueView;
    }

    /**
     * Every generated text view is forced to RTL layout and text direction at 14sp; bold selects
     * the design-system bold typeface, otherwise regular.
     */
    private TextView text(CharSequence value,
            boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(14);
        view.setTextColor(getColor(
                R.color.ds_color_text_primary));
        view.setGravity(Gravity.START);
        view.setLayoutDirection(
                android.view.View.LAYOUT_DIRECTION_RTL);
        view.setTextDirection(
                android.view.View.TEXT_DIRECTION_RTL);
        view.setTypeface(bold
                ? ir.evrario.ui.designsystem.DesignSystemTypography
                        .bold(this)
                : ir.evrario.ui.designsystem.DesignSystemTypography
                        .regular(this));
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * Converts dp to pixels with rounding; for example, 48dp at density 2.75 gives 132px.
     */
    private int dp(int value) {
        return Math.round(value * getResources()
                .getDisplayMetrics().density);
    }
}

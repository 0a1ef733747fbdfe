/*
 * Runs a bottom-sheet screen that records a new customer receipt or edits an existing one. It
 * shows how the typed amount changes the customer's balance and, when the edited receipt is tied
 * to a live invoice, what would remain on that invoice. onCreate binds and rearranges the views,
 * then loads data on a background thread under a ledger lease and a database transaction, posting
 * the results back to the UI thread. Typing refreshes the balance preview and the save label.
 * Saving validates the date and amount, may ask for confirmation, and hands the write to
 * LedgerWriteFeedback, while PaymentSaveViewModel's state drives the locked, failed and finished
 * UI.
 */
package ir.evrario.ui.payment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.dao.LedgerCorrectionDao;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.domain.customer.OpeningBalance;
import ir.evrario.domain.payment.ReceiptBalancePreview;
import ir.evrario.domain.payment.ReceiptMethod;
import ir.evrario.invoice.InvoiceCalculator;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.LedgerWriteFeedback;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.ui.components.LedgerSummaryView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SaleCalendarDialog;
import ir.evrario.ui.sale.SaleDatePresentation;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyInputFormatter;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import java.math.BigInteger;
import java.util.Locale;

/**
 * The layout's content root holds one panel whose top padding is the tappable empty space above
 * the sheet; the date, amount, note and method draft survives recreation through the saved-state
 * bundle.
 */
public class PaymentRegistrationActivity extends DesignSystemActivity {

    /**
     * Names the customer whose balance is shown and who receives a new receipt. It is read only in
     * new mode, because edit mode takes the customer from the stored payment. A missing extra
     * gives 0, which loadCustomerBalance reports as not found.
     */
    public static final String EXTRA_CUSTOMER_ID
            = "ir.evrario.extra.PAYMENT_CUSTOMER_ID";
    /**
     * A value above 0 switches the screen into edit mode for that payment; 0 or an absent extra
     * means a new receipt.
     */
    public static final String EXTRA_PAYMENT_ID
            = "ir.evrario.extra.PAYMENT_ID";

    // Keys of the draft saved across configuration changes, including the method
    private static final String STATE_DATE = "payment_date";
    private static final String STATE_AMOUNT = "payment_amount";
    private static final String STATE_NOTE = "payment_note";
    private static final String STATE_METHOD = "payment_method";

    private long customerId;
    private long paymentId;
    /**
     * Holds the stored payment being edited. It is null in new mode and until loadPaymentForEdit
     * posts its result, so validateAndSave and the preview treat null as a new receipt.
     */
    private PaymentEntity editingPayment;
    /**
     * Customer balance in rial from OpeningBalance.balance. A positive value means the customer
     * owes and a negative value means credit, as bindBalance renders it.
     */
    private long currentBalanceRial;
    /**
     * Amount left to pay on the edited payment's linked invoice. It is null when there is no live
     * invoice or the invoice figures were adjusted, and null stops the invoice projection.
     */
    private Long linkedInvoiceRemaining;
    /**
     * True when InvoiceCalculator had to adjust inconsistent invoice data; the projection then
     * shows an unavailable message instead of a number.
     */
    private boolean linkedInvoiceAdjusted;

    private SaleCalendarDialog calendar;
    private long paymentDateMillis;

    /**
     * Tag of the chosen method chip. renderMethods compares it to each chip's tag, and
     * ReceiptMethod.isSupported checks it before saving. Null shows the unknown-method marker.
     */
    private String selectedMethod;
    /**
     * Set only after balance data reaches the UI thread. Until then saving, the method chips and
     * the full-amount button stay disabled, and the preview shows unavailable.
     */
    private boolean customerLoaded;

    private LedgerPageHeaderView headerView;
    private View backButton;
    private TextView customerNameText;
    private TextView invoicePurpose;
    private TextView invoiceProjection;
    private LedgerSummaryView balanceSummary;
    private TextView paymentDateText;
    private LedgerFieldView amountField;
    private LedgerFieldView noteField;
    private EditText amountInput;
    private EditText noteInput;
    private TextView errorText;
    private Button saveButton;
    private Button cancelButton;
    private View dateRow;

    /**
     * Saved-state bundle from onCreate. It is kept so that edit mode can reapply the draft after
     * the stored payment has been written into the fields.
     */
    private Bundle restoredDraft;
    private MoneyInputFormatter.Binding amountInputFormatter;

    private LedgerOperationGate ledgerGate;
    /**
     * Revision token passed to LedgerWriteFeedback.startWrite and written back through
     * resumeRevision in onSaveInstanceState.
     */
    private String ledgerRevision;
    private AppDatabase database;
    private PaymentSaveViewModel saveModel;
    /**
     * Locks the form while a confirmation dialog is open or a write runs. Back, close and outside
     * taps are ignored while it is true.
     */
    private boolean saveInProgress;
    private TextView amountTomanHelper;
    private View amountRowView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ledgerGate = ((SabtItApplication) getApplication()).getLedgerOperationGate();
        // Seeds the revision from the saved bundle when there is one, so a recreated screen
        // carries on with the token stored by onSaveInstanceState.
        ledgerRevision = LedgerWriteFeedback.initialRevision(
                this, savedInstanceState, ledgerGate);
        setContentView(R.layout.activity_payment_registration);

        customerId = getIntent().getLongExtra(EXTRA_CUSTOMER_ID, 0);
        paymentId = getIntent().getLongExtra(EXTRA_PAYMENT_ID, 0);
        // A new receipt starts on the POS chip. Edit mode starts with no method until the stored
        // one loads, so the label briefly shows the unknown marker.
        selectedMethod = paymentId > 0 ? null : "POS";
        restoredDraft = savedInstanceState;
        // When recreating, the draft date wins over now; restoreDraftIfPresent reads the same key
        // again later.
        paymentDateMillis = savedInstanceState == null
                ? System.currentTimeMillis()
                : savedInstanceState.getLong(STATE_DATE, System.currentTimeMillis());
        database = AppDatabase.getInstance(this);
        // The ViewModel outlives configuration changes, so a save started before a rotation is
        // still observed afterwards.
        saveModel = new ViewModelProvider(this).get(PaymentSaveViewModel.class);
        bindViews();
        DesignSystemTypography.apply(findViewById(android.R.id.content));
        setupActions();
        // System back closes the screen only when no save or confirmation is pending.
        BackNavigation.register(this, () -> {
            if (!saveInProgress) {
                finish();
            }
        });
        ViewGroup root = findViewById(android.R.id.content);
        View panel = root.getChildAt(0);
        // Taps above the sheet close it unless a save is running.
        panel.setOnTouchListener((view, event) -> {
            // The panel's top padding is the empty area above the sheet. Touches at or below it
            // belong to the sheet and are passed on.
            boolean insideSheet = event.getY() >= view.getPaddingTop();
            if (insideSheet || saveInProgress) {
                return false;
            }
            // Returning true for the down event keeps the gesture here, so the screen closes only
            // on the matching up event.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                finish();
            }
            return true;
        });
        panel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                         oldRight, oldBottom) -> {
            // Compares the panel height in pixels to 560dp: shorter panels get 16dp of top space,
            // taller ones 64dp. For example, at density 2 a 1000px panel is under 1120px, so the
            // padding becomes 32px.
            int dp = bottom - top < 560 * getResources().getDisplayMetrics().density
                    ? 16 : 64;
            int padding = Math.round(dp * getResources().getDisplayMetrics().density);
            // The padding is reset only when it differs, so this listener does not request a fresh
            // layout on every layout pass.
            if (view.getPaddingTop() != padding) {
                view.setPadding(0, padding, 0, 0);
            }
        });
        // Observing first lets a SAVED or FAILED state already held by the ViewModel take effect
        // as soon as the screen is live.
        observeSaveState();
        // In new mode this is the only draft restore. Edit mode restores again after loading, so
        // the draft overrides the stored values.
        restoreDraftIfPresent();
        updateDateText();
        // Edit mode loads the payment together with its customer; new mode loads only the
        // customer's balance.
        if (paymentId > 0) {
            headerView.setTitle(getString(R.string.payment_edit_title));
            updateSaveButtonText();
            loadPaymentForEdit();
        } else {
            loadCustomerBalance();
        }
    }

    /**
     * Looks up the views and rebuilds parts of the inflated layout in code. The amount input is
     * wrapped in a row with a unit label, the header title is stacked above the customer name, and
     * the back button is replaced by a close action. In edit mode the note card and the invoice
     * views are rearranged. Listeners for amount text, the method chips and the full-amount
     * shortcut are also installed here.
     */
    private void bindViews() {
        headerView = findViewById(R.id.header_payment);
        headerView.setBackVisible(true);
        headerView.setBackButtonId(R.id.button_top_back);
        backButton = findViewById(R.id.button_top_back);
        headerView.setTitle(getString(R.string.payment_registration_title));
        customerNameText = findViewById(R.id.text_payment_customer_name);
        balanceSummary = findViewById(R.id.summary_payment_balance);
        balanceSummary.setWarmAppearance();
        balanceSummary.setContentViewIds(R.id.text_payment_current_balance,
                View.generateViewId(), View.generateViewId());
        paymentDateText = findViewById(R.id.text_payment_date);
        amountField = findViewById(R.id.field_payment_amount);
        amountField.configure(LedgerFieldView.Variant.MONEY,
                R.string.payment_reference_amount_label,
                R.string.payment_reference_amount_hint);
        amountField.setInputId(R.id.input_payment_amount);
        amountField.setHelperId(R.id.text_payment_amount_toman_helper);
        amountInput = amountField.getInput();
        amountTomanHelper = amountField.getHelperView();
        // The formatter binding is kept in a field so that onDestroy can detach it.
        amountInputFormatter = MoneyInputFormatter.attach(amountInput, null);
        amountField.setSaleAppearance();
        amountInput.setTextSize(24);
        // The input is detached from its parent and re-added inside a new horizontal row at the
        // same index with the same layout params, so the surrounding layout keeps its place.
        ViewGroup amountParent = (ViewGroup) amountInput.getParent();
        int amountIndex = amountParent.indexOfChild(amountInput);
        ViewGroup.LayoutParams amountLayout = amountInput.getLayoutParams();
        amountParent.removeView(amountInput);
        LinearLayout amountRow = new LinearLayout(this);
        amountRowView = amountRow;
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        // The row takes on its children's states such as focus, so its background drawable can
        // react. setActivated on this row marks an amount error.
        amountRow.setAddStatesFromChildren(true);
        amountRow.setBackgroundResource(R.drawable.fidelity_amount);
        amountRow.setMinimumHeight(
                Math.round(58 * getResources().getDisplayMetrics().density));
        int px = Math.round(14 * getResources().getDisplayMetrics().density);
        amountRow.setPadding(px, 0, px, 0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        // A zero width with weight 1 lets the input fill the row while the unit label keeps its
        // natural width.
        amountRow.addView(amountInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tomanUnit = new TextView(this);
        DesignSystemTypography.apply(tomanUnit, R.style.TextAppearance_Ds_Secondary);
        tomanUnit.setText(R.string.payment_reference_unit);
        amountRow.addView(tomanUnit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        amountParent.addView(amountRow, amountIndex, amountLayout);
        headerView.setTitleAppearance(R.style.TextAppearance_InvoiceReference_Title);
        // Assumes the title is the header's second child. It is replaced at index 1 by a vertical
        // stack holding the title and the customer name.
        TextView headerTitle = (TextView) headerView.getChildAt(1);
        headerTitle.setTextSize(20);
        ViewGroup.LayoutParams headerTitleLayout = headerTitle.getLayoutParams();
        headerView.removeView(headerTitle);
        ViewGroup customerParent = (ViewGroup) customerNameText.getParent();
        customerParent.removeView(customerNameText);
        customerNameText.setPadding(0, 0, 0, 0);
        LinearLayout titleStack = new LinearLayout(this);
        titleStack.setOrientation(LinearLayout.VERTICAL);
        titleStack.addView(headerTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleStack.addView(customerNameText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.addView(titleStack, 1, headerTitleLayout);
        TextView amountFieldLabel = (TextView) amountField.getChildAt(0);
        amountFieldLabel.setTextSize(15);
        amountFieldLabel.setTextColor(getColor(R.color.ds_color_text_primary));
        amountFieldLabel.setTypeface(DesignSystemTypography.bold(this));
        // The back button gets a fresh unused id and the close action takes over button_top_back.
        // From here on, backButton refers to the close action, which applySavingState disables.
        headerView.setBackVisible(false);
        headerView.setBackButtonId(View.generateViewId());
        headerView.setAction(getDrawable(R.drawable.sabt_ic_close),
                getString(R.string.payment_cancel), view -> finish());
        headerView.setActionButtonId(R.id.button_top_back);
        backButton = findViewById(R.id.button_top_back);
        // The full-amount shortcut is shown only for new receipts.
        findViewById(R.id.payment_reference_full)
                .setVisibility(paymentId > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.payment_reference_full).setOnClickListener(view -> {
            // Fills the amount with the whole debt only when the balance is loaded, no save is
            // pending and the customer owes something. The cursor is then moved to the end of the
            // text.
            if (customerLoaded && !saveInProgress && currentBalanceRial > 0) {
                amountInput.setText(MoneyInputFormatter.formatRialInput(
                        Long.toString(currentBalanceRial)));
                amountInput.setSelection(amountInput.length());
            }
        });
        noteField = findViewById(R.id.field_payment_note);
        noteField.configure(LedgerFieldView.Variant.MULTILINE,
                R.string.payment_note_label, R.string.payment_note_hint);
        noteField.setInputId(R.id.input_payment_note);
        noteInput = noteField.getInput();
        noteField.setSaleAppearance();
        // The note input is taken out of its field and placed in payment_note_slot, shrunk to one
        // to three lines with no minimum height.
        ViewGroup noteFieldParent = (ViewGroup) noteInput.getParent();
        noteFieldParent.removeView(noteInput);
        noteInput.setBackgroundColor(Color.TRANSPARENT);
        noteInput.setPadding(0, 0, 0, 0);
        noteInput.setTextSize(14);
        noteInput.setHint(R.string.fidelity_optional);
        noteInput.setMinHeight(0);
        noteInput.setMinimumHeight(0);
        noteInput.setMinLines(1);
        noteInput.setMaxLines(3);
        LinearLayout noteRow = findViewById(R.id.payment_note_slot);
        noteRow.addView(noteInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        errorText = findViewById(R.id.text_payment_error);
        saveButton = findViewById(R.id.button_save_payment);
        ((LedgerActionButton) saveButton).setActionIcon(R.drawable.sabt_ic_check, true);
        cancelButton = findViewById(R.id.button_cancel_payment);
        dateRow = findViewById(R.id.row_payment_date);
        // Stays disabled until a balance load succeeds and applySavingState enables it.
        saveButton.setEnabled(false);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before,
                    int count) {
                // Any edit clears the error marking and refreshes both the preview and the save
                // label.
                amountRowView.setActivated(false);
                amountField.setFieldError(null);
                updateReceiptPreview();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // With large fonts (scale over 1.15) or narrow screens (under 350dp), the balance row
        // stacks its label above the value.
        if (getResources().getConfiguration().fontScale > 1.15f
                || getResources().getConfiguration().screenWidthDp < 350) {
            LinearLayout balanceRow = findViewById(R.id.payment_balance_row);
            balanceRow.setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.payment_balance_label).setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ViewGroup methodsRow = findViewById(R.id.payment_methods_reference);
        // Each chip's tag is its method code. Taps made while a save is pending leave the choice
        // unchanged.
        for (int index = 0; index < methodsRow.getChildCount(); index++) {
            View child = methodsRow.getChildAt(index);
            child.setOnClickListener(view -> {
                if (!saveInProgress) {
                    selectedMethod = (String) view.getTag();
                    renderMethods();
                }
            });
        }
        renderMethods();
        // The purpose group is hidden in both modes; edit mode shows the purpose in invoicePurpose
        // instead.
        findViewById(R.id.payment_purpose_group).setVisibility(View.GONE);
        if (paymentId > 0) {
            // In edit mode the note card moves below the date row, which then shows
            // the receipt's purpose, and an invoice projection follows the balance card.
            LinearLayout pairRow = findViewById(R.id.payment_date_note_row);
            LinearLayout actionColumn = (LinearLayout) pairRow.getParent();
            View noteCard = findViewById(R.id.payment_note_card);
            pairRow.removeView(noteCard);
            LinearLayout.LayoutParams noteCardLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            noteCardLayout.topMargin = Math.round(
                    14 * getResources().getDisplayMetrics().density);
            actionColumn.addView(noteCard, actionColumn.indexOfChild(pairRow) + 1,
                    noteCardLayout);
            // invoicePurpose starts with the account label and is replaced with the invoice label
            // once the payment loads.
            invoicePurpose = new TextView(this);
            invoicePurpose.setTextSize(14);
            invoicePurpose.setBackgroundResource(R.drawable.fidelity_card);
            invoicePurpose.setPadding(px,
                    Math.round(8 * getResources().getDisplayMetrics().density),
                    px, Math.round(8 * getResources().getDisplayMetrics().density));
            invoicePurpose.setMinHeight(Math.round(
                    56 * getResources().getDisplayMetrics().density));
            invoicePurpose.setText(getString(R.string.fidelity_account));
            LinearLayout.LayoutParams invoiceLayout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            invoiceLayout.setMarginStart(
                    Math.round(10 * getResources().getDisplayMetrics().density));
            pairRow.addView(invoicePurpose, invoiceLayout);
            // invoiceProjection sits directly after the balance card and stays empty until
            // updateReceiptPreview has a remaining amount to project.
            invoiceProjection = new TextView(this);
            invoiceProjection.setTag("payment-invoice-projection");
            invoiceProjection.setTextSize(13);
            LinearLayout.LayoutParams projectionLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            projectionLayout.topMargin = Math.round(
                    8 * getResources().getDisplayMetrics().density);
            actionColumn.addView(invoiceProjection,
                    actionColumn.indexOfChild(findViewById(R.id.payment_balance_card)) + 1,
                    projectionLayout);
        }
    }

    /**
     * Reads the payment, its customer, the customer's sale and payment totals, and any linked
     * invoice on a new thread. The work runs inside a ledger lease and one transaction, so the
     * figures agree with each other. Results are captured in locals and applied on the UI thread.
     * A missing payment or customer shows an error and leaves customerLoaded false, so saving
     * stays disabled.
     */
    private void loadPaymentForEdit() {
        new Thread(() -> {
            try (LedgerOperationGate.Lease ignored =
                         ((SabtItApplication) getApplication())
                                 .getLedgerOperationGate().acquire()) {
                database.runInTransaction(() -> {
                PaymentEntity payment = database.paymentDao().getById(paymentId);
                CustomerEntity customer = payment == null
                        ? null : database.customerDao().getById(payment.customerId);
                if (payment == null || customer == null) {
                    runOnUiThread(() -> showError(getString(R.string.payment_not_found)));
                    return;
                }
                // This balance still includes the payment being edited. The preview and the edit
                // confirmation add its old amount back before subtracting the new one.
                long sales = database.saleDao().getTotalSalesForCustomer(
                        payment.customerId);
                long payments = database.paymentDao().getTotalPaymentsForCustomer(
                        payment.customerId);
                long balance = OpeningBalance.balance(customer.openingBalanceRial, sales,
                        payments);
                SaleWithItems invoice = payment.saleId == null
                        ? null : database.saleDao().getSaleWithItemsById(payment.saleId);
                // A cancelled or absent invoice gets no projection. Otherwise the invoice total
                // and all payments toward that sale go to InvoiceCalculator.
                InvoiceCalculator.Amounts projection = invoice == null
                        || invoice.sale.cancelledAt != null ? null
                        : InvoiceCalculator.calculate(invoice.sale.totalAmountRial,
                                database.paymentDao().getTotalPaymentsForSale(
                                        payment.saleId));
                // remaining is null exactly when the data had to be adjusted, and adjusted is true
                // only then, so the UI shows either a number or an unavailable message.
                Long remaining = projection == null || projection.adjustedInconsistentData
                        ? null : projection.remainingAmountRial;
                boolean adjusted = projection != null && projection.adjustedInconsistentData;
                runOnUiThread(() -> {
                    editingPayment = payment;
                    selectedMethod = payment.paymentMethod;
                    renderMethods();
                    linkedInvoiceRemaining = remaining;
                    linkedInvoiceAdjusted = adjusted;
                    if (invoicePurpose != null) {
                        // Edit mode only: shows the account label, or the invoice label with its
                        // number, plus a fixed suffix when the invoice is cancelled.
                        invoicePurpose.setText(invoice == null ? getString(R.string.fidelity_account)
                                : getString(R.string.fidelity_invoice_label,
                                invoice.sale.invoiceNumber)
                                + (invoice.sale.cancelledAt == null ? ""
                                : " \u00b7 \u0644\u063a\u0648\u0634\u062f\u0647\u061b \u0631\u0648\u06cc \u062d\u0633\u0627\u0628"));
                    }
                    ((TextView) findViewById(R.id.payment_amount_words))
                            .setText(getString(R.string.flow_previous,
                                    MoneyUtils.formatRial(payment.amountRial)));
                    // Marks the invoice option as selected for receipts tied to a sale.
                    if (payment.saleId != null) {
                        TextView account = findViewById(R.id.payment_purpose_account);
                        TextView invoiceButton = findViewById(R.id.payment_purpose_invoice);
                        account.setBackgroundColor(Color.TRANSPARENT);
                        invoiceButton.setBackgroundResource(R.drawable.fidelity_selected);
                        invoiceButton.setText(R.string.fidelity_existing_invoice);
                    }
                    // Edit mode takes the customer from the stored payment, replacing the value
                    // from the intent.
                    customerId = payment.customerId;
                    currentBalanceRial = balance;
                    paymentDateMillis = payment.paymentDate;
                    customerNameText.setText(customer.name);
                    bindBalance(currentBalanceRial);
                    // Setting the amount text fires the text watcher, which refreshes the preview
                    // using the balance already set above.
                    amountInput.setText(MoneyInputFormatter.formatRialInput(
                            Long.toString(payment.amountRial)));
                    noteInput.setText(payment.note == null ? "" : payment.note);
                    // Reapplied after the stored values, so a draft saved before recreation
                    // replaces them.
                    restoreDraftIfPresent();
                    updateDateText();
                    customerLoaded = true;
                    // Reapplies the ViewModel's saving state now that customerLoaded is true. This
                    // enables the save button unless a save is still running.
                    applySavingState(saveModel.state.getValue()
                            == PaymentSaveViewModel.State.SAVING);
                });
                });
            } catch (RuntimeException exception) {
                // Any runtime failure in the lease or the transaction hides the balance card and
                // shows a load error; saving stays disabled.
                runOnUiThread(() -> {
                    customerLoaded = false;
                    balanceSummary.setVisibility(View.GONE);
                    findViewById(R.id.payment_balance_card).setVisibility(View.GONE);
                    showError(getString(R.string.customer_balance_load_failed));
                    applySavingState(saveModel.state.getValue()
                            == PaymentSaveViewModel.State.SAVING);
                });
            }
        }).start();
    }

    private void setupActions() {
        headerView.setOnBackClickListener(view -> finish());
        dateRow.setOnClickListener(view -> showDatePicker());
        cancelButton.setOnClickListener(view -> finish());
        saveButton.setOnClickListener(view -> validateAndSave());
    }

    /**
     * The new-mode counterpart of loadPaymentForEdit. It checks the intent's customer id, reads
     * the name and totals on a background thread under a lease and a transaction, and posts the
     * balance to the UI.
     */
    private void loadCustomerBalance() {
        // A value of 0 or less means no usable customer id was passed.
        if (customerId <= 0) {
            showError(getString(R.string.customer_not_found));
            return;
        }

        new Thread(() -> {
            try (LedgerOperationGate.Lease ignored =
                         ((SabtItApplication) getApplication())
                                 .getLedgerOperationGate().acquire()) {
                database.runInTransaction(() -> {
                CustomerEntity customer = database.customerDao().getById(customerId);
                if (customer == null) {
                    runOnUiThread(() -> showError(
                            getString(R.string.customer_not_found)));
                    return;
                }
                long sales = database.saleDao().getTotalSalesForCustomer(customerId);
                long payments = database.paymentDao().getTotalPaymentsForCustomer(
                        customerId);
                long balance = OpeningBalance.balance(customer.openingBalanceRial,
                        sales, payments);
                runOnUiThread(() -> {
                    currentBalanceRial = balance;
                    customerNameText.setText(customer.name);
                    bindBalance(balance);
                    customerLoaded = true;
                    applySavingState(saveModel.state.getValue()
                            == PaymentSaveViewModel.State.SAVING);
                });
                });
            } catch (RuntimeException exception) {
                runOnUiThread(() -> {
                    customerLoaded = false;
                    balanceSummary.setVisibility(View.GONE);
                    findViewById(R.id.payment_balance_card).setVisibility(View.GONE);
                    showError(getString(R.string.customer_balance_load_failed));
                    applySavingState(saveModel.state.getValue()
                            == PaymentSaveViewModel.State.SAVING);
                });
            }
        }).start();
    }

    /**
     * SAVED shows a toast, returns RESULT_OK and closes the screen. Every other state locks or
     * unlocks the form. FAILED also shows the model's error string, or the generic save-failed
     * text when the model holds 0.
     */
    private void observeSaveState() {
        saveModel.state.observe(this, state -> {
            if (state == PaymentSaveViewModel.State.SAVED) {
                Toast.makeText(this, R.string.flow_saved, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                return;
            }
            applySavingState(state == PaymentSaveViewModel.State.SAVING);
            if (state == PaymentSaveViewModel.State.FAILED) {
                int message = saveModel.getErrorResource();
                if (message == 0) {
                    message = R.string.payment_save_failed;
                }
                showError(getString(message));
            }
        });
    }

    /**
     * The picked date replaces paymentDateMillis and the label. The dialog is kept in a field so
     * onDestroy can dismiss it.
     */
    private void showDatePicker() {
        calendar = new SaleCalendarDialog(this, paymentDateMillis,
                selectedMillis -> {
                    paymentDateMillis = selectedMillis;
                    updateDateText();
                }, R.string.flow_receipt_date);
        calendar.show();
    }

    /**
     * The visible text is relative to now through SaleDatePresentation, while the content
     * description carries the full Jalali date for accessibility.
     */
    private void updateDateText() {
        paymentDateText.setText(SaleDatePresentation.header(paymentDateMillis,
                System.currentTimeMillis(),
                getResources().getStringArray(R.array.jalali_month_names)));
        dateRow.setContentDescription(getString(R.string.fidelity_date)
                + "، " + JalaliDateUtils.format(paymentDateMillis));
    }

    /**
     * Stores the ledger revision and the current draft. The method is stored even when null;
     * because the key then exists, restoreDraftIfPresent restores it as null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ledger_revision",
                ledgerGate.resumeRevision(ledgerRevision));
        outState.putLong(STATE_DATE, paymentDateMillis);
        outState.putString(STATE_AMOUNT, amountInput.getText().toString());
        outState.putString(STATE_NOTE, noteInput.getText().toString());
        outState.putString(STATE_METHOD, selectedMethod);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the bundle's date, amount, note and method into the form. A missing amount or note
     * becomes empty text, and the method changes only when its key was saved.
     */
    private void restoreDraftIfPresent() {
        if (restoredDraft == null) {
            return;
        }
        paymentDateMillis = restoredDraft.getLong(STATE_DATE, paymentDateMillis);
        amountInput.setText(restoredDraft.getString(STATE_AMOUNT, ""));
        noteInput.setText(restoredDraft.getString(STATE_NOTE, ""));
        if (restoredDraft.containsKey(STATE_METHOD)) {
            selectedMethod = restoredDraft.getString(STATE_METHOD);
        }
        renderMethods();
    }

    /**
     * Steps run in this order: ignore the tap while unloaded or busy, clear old errors, reject
     * future dates, and reject unparsable or non-positive amounts. It then branches to the edit
     * confirmation, the credit warning, or a direct save.
     */
    private void validateAndSave() {
        if (!customerLoaded || saveInProgress) {
            return;
        }
        errorText.setText("");
        errorText.setVisibility(View.GONE);
        amountField.setFieldError(null);
        if (!JalaliDateUtils.isTodayOrPast(paymentDateMillis)) {
            showError(getString(R.string.date_future_not_allowed));
            return;
        }

        long amountRial;
        try {
            amountRial = MoneyUtils.parseRial(amountInput.getText().toString());
        } catch (IllegalArgumentException exception) {
            showAmountError();
            return;
        }

        if (amountRial <= 0) {
            showAmountError();
            return;
        }
        if (editingPayment != null) {
            showEditConfirmation(amountRial);
            return;
        }

        // Only a positive balance counts as debt. With a balance of 300,000, an amount of 300,000
        // saves directly, while 300,001 asks first, and so does any amount against a zero or
        // credit balance.
        long debtBalance = Math.max(0, currentBalanceRial);
        if (amountRial > debtBalance) {
            showCreditWarning(amountRial);
            return;
        }

        savePayment(amountRial);
    }

    /**
     * Computes the balance after the old amount is replaced by the new one. A balance of 500,000,
     * an old amount of 200,000 and a new one of 900,000 give -200,000, so the credit wording is
     * used. Overflow in either step is reported as an invalid amount.
     */
    private void showEditConfirmation(long amountRial) {
        long balanceAfterEdit;
        try {
            balanceAfterEdit = Math.addExact(currentBalanceRial, editingPayment.amountRial);
            balanceAfterEdit = Math.subtractExact(balanceAfterEdit, amountRial);
        } catch (ArithmeticException exception) {
            showAmountError();
            return;
        }
        int message = balanceAfterEdit < 0
                ? R.string.payment_edit_credit_warning
                : R.string.payment_edit_confirmation;
        // The form stays locked while the dialog is open. Cancel, back-dismiss and the negative
        // button unlock it, and the positive button passes the locked state on to savePayment.
        setSavingState(true);
        DesignSystemTypography.styleDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.payment_edit_title)
                .setMessage(message)
                .setPositiveButton(R.string.action_save_changes,
                        (dialog, which) -> savePayment(amountRial))
                .setNegativeButton(R.string.payment_cancel,
                        (dialog, which) -> setSavingState(false))
                .setOnCancelListener(dialog -> setSavingState(false))
                .show());
    }

    /**
     * Uses the same locking pattern as the edit confirmation, for new receipts that exceed the
     * current debt.
     */
    private void showCreditWarning(long amountRial) {
        setSavingState(true);
        DesignSystemTypography.styleDialog(new AlertDialog.Builder(this)
                .setMessage(R.string.payment_credit_warning)
                .setPositiveButton(R.string.payment_continue,
                        (dialog, which) -> savePayment(amountRial))
                .setNegativeButton(R.string.payment_cancel,
                        (dialog, which) -> setSavingState(false))
                .setOnCancelListener(dialog -> setSavingState(false))
                .show());
    }

    /**
     * Runs the final checks, then the write. The date and method are checked again because the
     * dialogs also lead here, and saveModel.begin gates the start. The note, date and method are
     * copied into locals, so the write uses the values present at this moment.
     */
    private void savePayment(long amountRial) {
        if (!JalaliDateUtils.isTodayOrPast(paymentDateMillis)) {
            setSavingState(false);
            showError(getString(R.string.date_future_not_allowed));
            return;
        }
        // An unsupported method is rejected before the save starts, releasing any lock a
        // confirmation dialog set.
        if (!ReceiptMethod.isSupported(selectedMethod)) {
            setSavingState(false);
            showError(getString(R.string.payment_save_failed));
            return;
        }
        // When begin returns false, nothing is started here and the form state is left as it is.
        if (!saveModel.begin()) {
            return;
        }

        String note = noteInput.getText().toString().trim();
        long selectedDate = paymentDateMillis;
        String paymentMethod = selectedMethod;
        LedgerWriteFeedback.startWrite(ledgerGate, ledgerRevision, () -> {
            try {
                long now = System.currentTimeMillis();
                // New receipts are stored on account with no sale. Edits go through the correction
                // DAO, keyed by the stored payment id.
                if (editingPayment == null) {
                    PaymentEntity payment = new PaymentEntity();
                    payment.customerId = customerId;
                    payment.saleId = null;
                    payment.paymentMethod = paymentMethod;
                    payment.amountRial = amountRial;
                    payment.paymentDate = selectedDate;
                    // A note that is blank after trimming is stored as null, here and in the edit
                    // call.
                    payment.note = note.isEmpty() ? null : note;
                    payment.createdAt = now;
                    payment.updatedAt = now;
                    database.paymentDao().insertReceipt(payment);
                } else {
                    database.ledgerCorrectionDao().editPayment(
                            editingPayment.id, amountRial, selectedDate,
                            note.isEmpty() ? null : note, paymentMethod, now);
                }
                saveModel.saved();
            } catch (Exception exception) {
                // A correction refused because the payment would exceed its linked sale gets its
                // own message. Any other exception falls back to the generic text, and
                // LedgerWriteFeedback.message picks the final resource.
                int fallback = exception instanceof LedgerCorrectionDao.CorrectionException
                        && ((LedgerCorrectionDao.CorrectionException) exception).error
                        == LedgerCorrectionDao.Error.PAYMENT_EXCEEDS_SALE
                        ? R.string.payment_exceeds_linked_sale
                        : R.string.payment_save_failed;
                saveModel.failed(LedgerWriteFeedback.message(exception, fallback));
            }
        }, exception -> saveModel.failed(LedgerWriteFeedback.message(
                exception, R.string.payment_save_failed)));
    }

    /**
     * Used around the dialogs and the failed checks; where the state comes from the ViewModel,
     * applySavingState is called directly.
     */
    private void setSavingState(boolean saving) {
        saveInProgress = saving;
        applySavingState(saving);
    }

    /**
     * The one place that enables or disables the form. The save button and method chips also need
     * customerLoaded, and the full-amount button further needs new mode and a positive balance. It
     * ends by refreshing the preview, which also updates the save label.
     */
    private void applySavingState(boolean saving) {
        saveInProgress = saving;
        saveButton.setEnabled(!saving && customerLoaded);
        amountField.setEnabled(!saving);
        noteField.setEnabled(!saving);
        dateRow.setEnabled(!saving);
        ViewGroup methodsRow = findViewById(R.id.payment_methods_reference);
        for (int index = 0; index < methodsRow.getChildCount(); index++) {
            methodsRow.getChildAt(index).setEnabled(!saving && customerLoaded);
        }
        findViewById(R.id.payment_reference_full).setEnabled(!saving
                && customerLoaded && paymentId == 0 && currentBalanceRial > 0);
        cancelButton.setEnabled(!saving);
        backButton.setEnabled(!saving);
        updateReceiptPreview();
    }

    /**
     * Highlights the chip whose tag equals selectedMethod and labels the section, adding the
     * unknown marker when no method is set. Each chip must be a TextView with a non-null tag.
     */
    private void renderMethods() {
        ViewGroup methodsRow = findViewById(R.id.payment_methods_reference);
        if (methodsRow == null) {
            return;
        }
        for (int index = 0; index < methodsRow.getChildCount(); index++) {
            TextView child = (TextView) methodsRow.getChildAt(index);
            boolean selected = child.getTag().equals(selectedMethod);
            child.setSelected(selected);
            child.setBackgroundResource(selected ? R.drawable.ds_warm_primary_button
                    : R.drawable.fidelity_method);
            child.setTextColor(getColor(selected
                    ? R.color.ds_color_surface : R.color.ds_color_text_primary));
        }
        ((TextView) findViewById(R.id.payment_method_label)).setText(
                getString(R.string.correct_method_title)
                        + (selectedMethod == null
                        ? " · " + getString(R.string.correct_method_unknown) : ""));
    }

    /**
     * While saving, the label is the saving text. In new mode a parsable positive amount is shown
     * inside the label; in edit mode the label is always the save-changes text. Unparsable input
     * keeps the plain label.
     */
    private void updateSaveButtonText() {
        if (saveInProgress) {
            saveButton.setText(R.string.payment_saving);
            return;
        }
        String label = getString(paymentId > 0
                ? R.string.payment_save_changes : R.string.payment_save);
        if (paymentId == 0) {
            try {
                long amount = MoneyUtils.parseRial(amountInput.getText().toString());
                if (amount > 0) {
                    label = getString(R.string.flow_save_amount,
                            MoneyUtils.formatRial(amount));
                }
            } catch (IllegalArgumentException ignored) {
                // Complete validation still runs when the user taps the action button.
            }
        }
        saveButton.setText(label);
    }

    /**
     * Renders the balance sign three ways: positive as debt, negative as credit and zero as
     * settled. These appear in the summary card, in a coloured subtitle under the customer name,
     * and in the full-amount shortcut.
     */
    private void bindBalance(long balanceRial) {
        String suffix;
        LedgerSummaryView.Semantic semantic;
        if (balanceRial > 0) {
            suffix = getString(R.string.customer_debt_prefix);
            semantic = LedgerSummaryView.Semantic.DEBT;
        } else if (balanceRial < 0) {
            suffix = getString(R.string.customer_credit_prefix);
            semantic = LedgerSummaryView.Semantic.POSITIVE;
        } else {
            suffix = getString(R.string.customer_settled);
            semantic = LedgerSummaryView.Semantic.NEUTRAL;
        }
        balanceSummary.bind(getString(R.string.customer_balance_label), suffix,
                MoneyUtils.formatRial(Math.abs(balanceRial)), semantic);
        // plain holds the absolute amount and the sign wording; the subtitle embeds it after the
        // customer name.
        String plain = MoneyUtils.formatRial(Math.abs(balanceRial)) + " "
                + getString(balanceRial > 0
                ? R.string.balance_owes
                : balanceRial < 0 ? R.string.balance_credit : R.string.customer_settled);
        String copy = getString(R.string.fidelity_subtitle,
                customerNameText.getText(),
                getString(R.string.fidelity_current) + " " + plain);
        SpannableString rendered = new SpannableString(copy);
        // Colours from the last occurrence of plain to the end, so earlier text such as the name
        // is not coloured.
        int start = rendered.toString().lastIndexOf(plain);
        int color = getColor(balanceRial > 0 ? R.color.sale_saved_debt
                : balanceRial < 0 ? R.color.ds_color_positive
                : R.color.ds_color_text_secondary);
        rendered.setSpan(new ForegroundColorSpan(color), start,
                rendered.length(), 0);
        // The shortcut below shows the debt with a literal unit suffix removed. A credit or
        // settled balance shows zero, because of Math.max.
        customerNameText.setText(rendered);
        ((TextView) findViewById(R.id.payment_reference_full)).setText(getString(
                R.string.flow_full_amount, MoneyUtils.formatRial(
                        Math.max(0, balanceRial)).replace(" ریال", "")));
    }

    /**
     * Recomputes the balance after this receipt and, in edit mode, the amount left on the invoice
     * after it. ReceiptBalancePreview.after receives the current balance, the edited payment's old
     * amount or 0, and the typed amount.
     */
    private void updateReceiptPreview() {
        // Guards against calls that arrive before bindViews has bound saveButton.
        if (saveButton == null) {
            return;
        }
        updateSaveButtonText();
        ((TextView) findViewById(R.id.payment_balance_label)).setText(
                paymentId > 0 ? R.string.flow_balance_edit : R.string.flow_balance_after);
        TextView result = findViewById(R.id.payment_reference_balance);
        try {
            // An unloaded balance is sent to the catch branch, so the card shows the unavailable
            // text.
            if (!customerLoaded) {
                throw new IllegalArgumentException();
            }
            long amount = MoneyUtils.parseRial(amountInput.getText().toString());
            long after = ReceiptBalancePreview.after(currentBalanceRial,
                    editingPayment == null ? 0 : editingPayment.amountRial, amount);
            // Formats through BigInteger so that taking the absolute value cannot overflow at
            // Long.MIN_VALUE. Locale.US fixes the grouping commas before the digits are localized.
            // For after = -1,500,000 the text is the localized 1,500,000 with the credit wording.
            String absolute = PersianDigits.localize(String.format(Locale.US, "%,d",
                    new BigInteger(Long.toString(after)).abs()))
                    + " ریال";
            result.setText(absolute + " " + getString(
                    after > 0 ? R.string.balance_owes
                            : after < 0 ? R.string.balance_credit
                            : R.string.customer_settled));
            result.setTextColor(getColor(after > 0 ? R.color.sale_saved_debt
                    : after < 0 ? R.color.ds_color_positive
                    : R.color.ds_color_text_secondary));
            findViewById(R.id.payment_balance_card).setBackgroundResource(after < 0
                    ? R.drawable.payment_preview_credit : R.drawable.fidelity_segment);
            TextView hint = findViewById(R.id.payment_credit_hint);
            hint.setVisibility(after < 0 ? View.VISIBLE : View.GONE);
            if (after < 0) hint.setText(getString(R.string.flow_credit_hint, absolute));
            // Adjusted invoice data shows the unavailable message. Its remaining value is null, so
            // the return below skips the number.
            if (invoiceProjection != null && linkedInvoiceAdjusted) {
                invoiceProjection.setText(R.string.flow_invoice_unavailable);
                invoiceProjection.setTextColor(getColor(R.color.ds_color_text_secondary));
            }
            // invoiceProjection exists only in edit mode, and remaining is set in the same
            // UI-thread step as editingPayment, so editingPayment is non-null past this line.
            if (invoiceProjection == null || linkedInvoiceRemaining == null) return;
            long invoiceAfter = ReceiptBalancePreview.after(linkedInvoiceRemaining,
                    editingPayment.amountRial, amount);
            // A negative result means the new amount would pay more than the invoice still owes;
            // this is shown in the error colour.
            invoiceProjection.setText(invoiceAfter < 0
                    ? getString(R.string.payment_exceeds_linked_sale)
                    : getString(R.string.flow_invoice_after,
                    MoneyUtils.formatRial(invoiceAfter)));
            invoiceProjection.setTextColor(getColor(invoiceAfter < 0
                    ? R.color.ds_color_error : R.color.ds_color_text_secondary));
        } catch (IllegalArgumentException | ArithmeticException exception) {
            // Parse errors, an unloaded balance and arithmetic overflow all reset the card, the
            // hint and the projection to their neutral state.
            if (invoiceProjection != null) invoiceProjection.setText("");
            findViewById(R.id.payment_credit_hint).setVisibility(View.GONE);
            findViewById(R.id.payment_balance_card).setBackgroundResource(
                    R.drawable.fidelity_segment);
            result.setText(R.string.flow_balance_unavailable);
            result.setTextColor(getColor(R.color.ds_color_text_secondary));
        }
    }

    /**
     * Marks the amount row activated for its error drawable state, sets the field error and
     * focuses the input. The next edit clears both markings.
     */
    private void showAmountError() {
        amountRowView.setActivated(true);
        amountField.setFieldError(getString(R.string.payment_invalid_amount));
        amountInput.requestFocus();
    }

    /**
     * The message stays visible until validateAndSave clears it on the next attempt.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the date dialog so its window does not outlive the activity, then detaches the
        // amount formatter from the input.
        if (calendar != null) {
            calendar.dismiss();
        }
        if (amountInputFormatter != null) amountInputFormatter.detach();
        super.onDestroy();
    }
}

/*
 * Shows one customer's account: the header with name, phone and current balance, a filterable and
 * reorderable history of sales and payments with a running balance, and actions for new sales,
 * payments, calls and messages. Each resume starts a background load that holds a ledger gate
 * lease and reads the customer, sales, items and payments in one database transaction. The result
 * is handed to the UI thread as a Snapshot, and a generation counter drops results from loads that
 * were superseded or outlived the visible screen. Filtering and ordering are done in memory on the
 * last loaded statement, and both choices survive recreation through saved state.
 */
package ir.evrario.ui.customer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.ui.components.LedgerSegmentedFilterView;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.components.LedgerStickyActionsView;
import ir.evrario.ui.components.LedgerSummaryView;
import ir.evrario.ui.components.LedgerTransactionRowView;
import ir.evrario.ui.components.TransactionRowUiModel;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.payment.PaymentDetailActivity;
import ir.evrario.ui.payment.PaymentRegistrationActivity;
import ir.evrario.ui.payment.ReceiptMethodText;
import ir.evrario.ui.sale.SaleConfirmationActivity;
import ir.evrario.ui.sale.SaleDetailEntrySource;
import ir.evrario.ui.sale.SaleRegistrationActivity;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;
import ir.evrario.util.PhoneDisplay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only the UI thread touches views and the fields below; the load thread reads only the database,
 * intent and application, and publishes its result through runOnUiThread.
 */
public class CustomerDetailActivity extends DesignSystemActivity {

    /**
     * Read as a long with default 0, and any value of 0 or less shows the not-found state without
     * querying. The same key is reused when opening the information screen.
     */
    public static final String EXTRA_CUSTOMER_ID = "ir.evrario.extra.CUSTOMER_ID";
    /**
     * Saved as true only for oldest-first, so an absent key restores newest-first.
     */
    private static final String STATE_HISTORY_ORDER = "history_order";
    /**
     * Saved as the enum ordinal of the filter selection; on restore an index outside the enum's
     * range leaves the filter view's own default.
     */
    private static final String STATE_FILTER = "history_filter";
    /**
     * Only a RESULT_OK answer carrying this code shows the saved-payment toast.
     */
    private static final int REQUEST_REGISTER_PAYMENT = 1001;

    private TextView nameText;
    private TextView phoneText;
    private TextView noteText;
    private TextView customerCodeText;
    private LedgerSegmentedFilterView filterView;
    private TextView historyOrderButton;
    private LedgerSummaryView summaryView;
    private View contentContainer;
    private LedgerStateView pageStateView;
    private LedgerStateView historyStateView;
    private ListView historyList;
    private CustomerStatementAdapter historyAdapter;
    private FrameLayout actionDock;
    private LedgerStickyActionsView actionsView;
    private Dialog orderSheet;
    private CustomerEntity customer;
    /**
     * Starts as an empty statement so filtering and the empty-history message work before any load
     * completes.
     */
    private CustomerStatement currentStatement = CustomerStatement.from(new ArrayList<>());
    private CustomerStatement.Order historyOrder = CustomerStatement.Order.NEWEST_FIRST;
    /**
     * Keyed by "S" plus sale id or "P" plus payment id, and replaced as a whole by each applied
     * load.
     */
    private Map<String, RowFacts> rowFacts = new HashMap<>();
    private AppDatabase database;
    /**
     * Incremented by every load start and by onStop; a load applies its result only if the value
     * it captured is still current.
     */
    private int loadGeneration;
    /**
     * Revision returned by the gate for the snapshot now on screen, forwarded as "ledger_revision"
     * to sale and payment screens; it stays null until a load succeeds.
     */
    private String loadedLedgerRevision;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getColor(R.color.account_color_background));
        getWindow().setNavigationBarColor(getColor(R.color.account_color_background));
        setContentView(R.layout.activity_customer_detail);
        BackNavigation.register(this, this::finish);
        database = AppDatabase.getInstance(this);

        // With no saved state this is false, giving newest-first.
        boolean savedOldestFirst = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_HISTORY_ORDER, false);
        historyOrder = savedOldestFirst
                ? CustomerStatement.Order.OLDEST_FIRST
                : CustomerStatement.Order.NEWEST_FIRST;
        // Must run before appearance, filter restore and listeners, since they all use the views
        // it assigns.
        bindViews();
        applyAccountAppearance();
        if (savedInstanceState != null) {
            int selectionIndex = savedInstanceState.getInt(STATE_FILTER, 0);
            // Example: a saved index of -1 or one past the last enum value is ignored instead of
            // throwing.
            if (selectionIndex >= 0
                    && selectionIndex < LedgerSegmentedFilterView.Selection.values().length) {
                filterView.setSelection(
                        LedgerSegmentedFilterView.Selection.values()[selectionIndex]);
            }
        }
        setupActions();
        // The button label has to match a restored order here, because the order sheet only
        // updates it on a choice.
        historyOrderButton.setText(historyOrder == CustomerStatement.Order.NEWEST_FIRST
                ? R.string.history_order_newest
                : R.string.history_order_oldest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume brings in sales or payments recorded in screens opened from
        // here.
        loadCustomer();
    }

    @Override
    protected void onStop() {
        // Bumping the generation makes any in-flight load discard its result; the next onResume
        // starts a fresh one.
        loadGeneration++;
        if (orderSheet != null) {
            orderSheet.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_HISTORY_ORDER, historyOrder == CustomerStatement.Order.OLDEST_FIRST);
        outState.putInt(STATE_FILTER, filterView.getSelection().ordinal());
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        // The account header is inflated with the list as parent for layout params but not
        // attached, then added as a header row so it scrolls with the history.
        historyList = findViewById(R.id.customer_detail_scroll);
        contentContainer = LayoutInflater.from(this).inflate(
                R.layout.view_customer_account_header, historyList, false);
        nameText = contentContainer.findViewById(R.id.text_customer_name);
        phoneText = contentContainer.findViewById(R.id.text_customer_phone);
        noteText = contentContainer.findViewById(R.id.text_customer_note);
        customerCodeText = contentContainer.findViewById(R.id.text_customer_code);
        summaryView = contentContainer.findViewById(R.id.customer_balance_summary);
        summaryView.setAccountSourceAppearance();
        pageStateView = findViewById(R.id.customer_detail_state);
        historyStateView = contentContainer.findViewById(R.id.customer_history_state);
        filterView = contentContainer.findViewById(R.id.customer_history_filter);
        historyOrderButton = contentContainer.findViewById(R.id.button_history_order);
        actionDock = findViewById(R.id.account_action_dock);
        // Built in code and docked outside the list, so the sale and payment actions stay fixed
        // while the history scrolls.
        actionsView = new LedgerStickyActionsView(this);
        actionsView.setId(R.id.statement_actions);
        actionDock.addView(actionsView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Lets focusable children such as the header's call and message buttons take focus inside
        // list rows.
        historyList.setItemsCanFocus(true);
        // Added with null data and not selectable, so tapping the header does not count as an item
        // click.
        historyList.addHeaderView(contentContainer, null, false);
        // The adapter calls bindHistoryView for each visible entry.
        historyAdapter = new CustomerStatementAdapter(this, this::bindHistoryView);
        historyList.setAdapter(historyAdapter);
    }

    private void setupActions() {
        LedgerPageHeaderView header = findViewById(R.id.customer_detail_header);
        header.setOnBackClickListener(view -> finish());
        actionsView.setOnSaleClickListener(view -> openSaleForCustomer());
        actionsView.setOnPaymentClickListener(view -> openPaymentRegistration());
        findViewById(R.id.button_customer_information)
                .setOnClickListener(view -> showCustomerInformation());
        // A filter change only re-filters the current statement in memory; it does not reload.
        filterView.setOnSelectionChangedListener(selection -> showFilteredHistory());
        historyOrderButton.setOnClickListener(view -> showHistoryOrderSheet());
        contentContainer.findViewById(R.id.button_call_customer)
                .setOnClickListener(view -> dialCustomer());
        contentContainer.findViewById(R.id.button_message_customer)
                .setOnClickListener(view -> composeCustomerMessage());
    }

    private void applyAccountAppearance() {
        LedgerPageHeaderView header = findViewById(R.id.customer_detail_header);
        header.setTitle(getString(R.string.customer_list_title));
        header.setForegroundColor(getColor(R.color.ds_color_text_secondary));
        header.setBackButtonId(R.id.button_top_back);
        ((ImageButton) findViewById(R.id.button_top_back))
                .setImageResource(R.drawable.account_source_back);
        SourceSaleStyle.apply(header);
        // Only direct children are visited, so every TextView placed directly in the header is set
        // to 16sp and weight 800 after the shared style.
        for (int index = 0; index < header.getChildCount(); index++) {
            View child = header.getChildAt(index);
            if (child instanceof TextView) {
                TextView label = (TextView) child;
                label.setTextSize(16);
                SourceSaleStyle.weight(label, 800);
            }
        }
        sourceText(nameText, 24, 800, R.color.ds_color_text_primary);
        sourceText(phoneText, 13, 600, R.color.ds_color_text_secondary);
        sourceText(contentContainer.findViewById(R.id.account_source_avatar),
                26, 700, R.color.ds_color_surface);
        sourceText(findViewById(R.id.button_customer_information),
                14, 800, R.color.ds_color_text_primary);
        sourceText(historyOrderButton, 13, 700, R.color.ds_color_text_primary);
        // The middle label comes from a string literal while the other two come from resources.
        filterView.setLabels(
                getString(R.string.history_filter_all),
                "\u0641\u0631\u0648\u0634\u200c\u0647\u0627",
                getString(R.string.history_filter_payments));
        filterView.applyAccountSourceTabs();
        actionsView.setAccountSourceAppearance();
        pageStateView.setSourceTitleWeight(700);
        historyStateView.setSourceTitleWeight(700);
        // Kept disabled until showCustomer enables it, so the information screen cannot open
        // without a loaded customer.
        findViewById(R.id.button_customer_information).setEnabled(false);
    }

    /**
     * setTextSize with a plain number uses scaled pixels; the weight value is passed through to
     * SourceSaleStyle.
     */
    private void sourceText(TextView view, int sp, int weight, int colorId) {
        view.setTextSize(sp);
        view.setTextColor(getColor(colorId));
        SourceSaleStyle.weight(view, weight);
    }

    private void loadCustomer() {
        // Each call claims a new generation, making every earlier load stale.
        int generation = ++loadGeneration;
        long customerId = getIntent().getLongExtra(EXTRA_CUSTOMER_ID, 0L);
        // Clearing the customer makes the payment, information, call and message handlers return
        // early while loading, and makes the sale action fall back to the root sale screen.
        customer = null;
        currentStatement = CustomerStatement.from(new ArrayList<>());
        rowFacts = new HashMap<>();
        findViewById(R.id.button_customer_information).setEnabled(false);
        contentContainer.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);
        actionDock.setVisibility(View.GONE);
        actionsView.setVisibility(View.GONE);
        pageStateView.showLoading();
        filterView.setEnabled(false);
        // A missing or non-positive id goes straight to not-found without starting a thread.
        if (customerId <= 0L) {
            showNotFound();
            return;
        }
        new Thread(() -> {
            LedgerOperationGate gate =
                    ((SabtItApplication) getApplication()).getLedgerOperationGate();
            // The lease covers both the revision read and the transaction, and try-with-resources
            // closes it before the catch block runs, whether or not reading fails.
            try (LedgerOperationGate.Lease ignored = gate.acquire()) {
                // The revision from the launching intent passes through the gate, and the result
                // is stored only if this snapshot is applied.
                String expectedRevision = gate.resumeRevision(
                        getIntent().getStringExtra("ledger_revision"));
                // One transaction keeps the customer, sales, items and payments consistent; it
                // returns null when the customer row is missing, which becomes not-found.
                Snapshot snapshot = database.runInTransaction(() -> {
                    CustomerEntity customerEntity = database.customerDao().getById(customerId);
                    if (customerEntity == null) return null;
                    Map<String, RowFacts> facts = new HashMap<>();
                    ArrayList<CustomerHistoryRow> rows = loadHistoryRows(customerId, facts);
                    return new Snapshot(
                            customerEntity,
                            CustomerStatement.from(rows, customerEntity.openingBalanceRial),
                            facts);
                });
                runOnUiThread(() -> {
                    // Drops results from a load superseded by a newer one, or arriving while the
                    // activity is finishing or destroyed.
                    if (!isCurrentLoad(generation)) return;
                    if (snapshot == null) {
                        showNotFound();
                    } else {
                        loadedLedgerRevision = expectedRevision;
                        rowFacts = snapshot.facts;
                        showCustomer(snapshot.customer, snapshot.statement);
                    }
                });
            } catch (RuntimeException ignored) {
                runOnUiThread(() -> {
                    if (!isCurrentLoad(generation)) return;
                    pageStateView.showError(
                            getString(R.string.statement_load_failed), "", view -> loadCustomer());
                });
            }
        }, "customer-statement").start();
    }

    private void showNotFound() {
        contentContainer.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);
        actionDock.setVisibility(View.GONE);
        actionsView.setVisibility(View.GONE);
        pageStateView.showEmpty(getString(R.string.customer_not_found), "");
    }

    private boolean isCurrentLoad(int generation) {
        return generation == loadGeneration && !isFinishing() && !isDestroyed();
    }

    /**
     * Runs on the load thread inside the transaction. Sales are read first so their invoice
     * numbers can label linked payments, then rows are appended sales first, then payments, in DAO
     * order.
     */
    private ArrayList<CustomerHistoryRow> loadHistoryRows(
            long customerId, Map<String, RowFacts> facts) {
        ArrayList<CustomerHistoryRow> rows = new ArrayList<>();
        Map<Long, String> saleNumbers = new HashMap<>();
        // One item query runs per sale, used for both the item count and the summary text.
        for (SaleEntity sale : database.saleDao().getByCustomerId(customerId)) {
            List<SaleItemEntity> items = database.saleItemDao().getBySaleId(sale.id);
            saleNumbers.put(sale.id, sale.invoiceNumber);
            // The fact title carries the localized invoice number and item count, and createdAt
            // later supplies the recorded time shown in the row footer.
            facts.put("S" + sale.id, new RowFacts(getString(R.string.account_source_invoice,
                    PersianDigits.localize(sale.invoiceNumber),
                    PersianDigits.localize(Integer.toString(items.size()))), sale.createdAt));
            rows.add(CustomerHistoryRow.forSale(
                    sale.id,
                    getString(R.string.history_sale_type),
                    sale.saleDate,
                    sale.totalAmountRial,
                    compactSaleSummary(items),
                    sale.cancelledAt != null));
        }
        for (PaymentEntity payment : database.paymentDao().getByCustomerId(customerId)) {
            // A null method gives an empty label, "TRANSFER" gets its own string, and every other
            // value goes through ReceiptMethodText.
            String safeMethod = payment.paymentMethod == null ? ""
                    : "TRANSFER".equals(payment.paymentMethod)
                    ? getString(R.string.account_source_transfer)
                    : ReceiptMethodText.label(this, payment.paymentMethod);
            // Null when the payment has no sale, or its sale is not among this customer's sales
            // read above.
            String saleNumber = payment.saleId == null ? null : saleNumbers.get(payment.saleId);
            // Three titles: independent when there is no sale id, unknown when the linked sale was
            // not found, and linked with the localized invoice number otherwise.
            String title = payment.saleId == null
                    ? getString(R.string.account_source_receipt_independent, safeMethod)
                    : saleNumber == null
                    ? getString(R.string.account_source_receipt_unknown, safeMethod)
                    : getString(R.string.account_source_receipt_linked,
                            safeMethod, PersianDigits.localize(saleNumber));
            facts.put("P" + payment.id, new RowFacts(title, payment.createdAt));
            // The type label gets " · " and the method label only when a method is present; a
            // "TRANSFER" payment uses ReceiptMethodText here, not the transfer string used in the
            // title.
            rows.add(CustomerHistoryRow.forPayment(
                    payment.id,
                    getString(R.string.history_payment_type)
                            + (payment.paymentMethod == null
                                    ? "" : " \u00b7 "
                                            + ReceiptMethodText.label(this,
                                                    payment.paymentMethod)),
                    payment.paymentDate,
                    payment.amountRial,
                    payment.note));
        }
        return rows;
    }

    /**
     * Example: items A, B, C give "A + 2" followed by the suffix, a single item A gives "A", and
     * null or empty gives "".
     */
    private String compactSaleSummary(List<SaleItemEntity> items) {
        if (items == null || items.isEmpty()) return "";
        String first = items.get(0).description;
        int remaining = items.size() - 1;
        return remaining > 0
                ? first + " + " + remaining + " \u0631\u062f\u06cc\u0641 \u062f\u06cc\u06af\u0631"
                : first;
    }

    private void showCustomer(CustomerEntity loadedCustomer, CustomerStatement statement) {
        customer = loadedCustomer;
        currentStatement = statement;
        pageStateView.hide();
        contentContainer.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.VISIBLE);
        actionsView.setVisibility(View.VISIBLE);
        actionDock.setVisibility(View.VISIBLE);
        findViewById(R.id.button_customer_information).setEnabled(true);
        filterView.setEnabled(true);

        // The avatar shows the first code point of the trimmed name, so a surrogate pair is never
        // split; a blank or null name leaves it empty.
        nameText.setText(customer.name);
        ((TextView) contentContainer.findViewById(R.id.account_source_avatar))
                .setText(customer.name == null || customer.name.trim().isEmpty()
                        ? "" : customer.name.trim().substring(0,
                                customer.name.trim().offsetByCodePoints(0, 1)));
        View call = contentContainer.findViewById(R.id.button_call_customer);
        // Calling is enabled only when a dial number can be derived; messaging follows the same
        // check, and disabled buttons are dimmed to 0.4 alpha.
        call.setEnabled(!CustomerContactPresentation.dialNumber(customer.phone).isEmpty());
        call.setAlpha(call.isEnabled() ? 1f : 0.4f);
        View sms = contentContainer.findViewById(R.id.button_message_customer);
        sms.setEnabled(call.isEnabled());
        sms.setAlpha(sms.isEnabled() ? 1f : 0.4f);
        boolean missingPhone = CustomerContactPresentation
                .dialNumber(customer.phone).isEmpty();
        phoneText.setVisibility(View.VISIBLE);
        // The formatted phone is wrapped as left-to-right inside a right-to-left context, and " ·
        // " plus a label and the localized code is appended only when a customer code exists.
        phoneText.setText((missingPhone
                ? getString(R.string.account_phone_missing)
                : BidiFormatter.getInstance(true).unicodeWrap(
                        PhoneDisplay.format(customer.phone), TextDirectionHeuristics.LTR))
                + (customer.customerCode == null || customer.customerCode.isEmpty()
                        ? "" : " \u00b7 \u06a9\u062f\u00a0"
                                + PersianDigits.localize(customer.customerCode)));
        boolean hasNote = customer.note != null && !customer.note.trim().isEmpty();
        noteText.setVisibility(View.GONE);
        noteText.setText(hasNote
                ? getString(R.string.customer_note_label) + ": " + customer.note : "");
        customerCodeText.setText(customer.customerCode);
        // The balance comes from the whole statement, unaffected by the history filter.
        showBalance(statement.balanceRial);
        showFilteredHistory();
    }

    /**
     * A positive balance shows owes with debt styling, a negative one credit with positive
     * styling, and zero settled. Example: -250000 shows 250000 as credit.
     */
    private void showBalance(long balance) {
        String status = getString(balance > 0L ? R.string.balance_owes : balance < 0L
                ? R.string.balance_credit : R.string.balance_settled);
        LedgerSummaryView.Semantic semantic = balance > 0L ? LedgerSummaryView.Semantic.DEBT
                : balance < 0L ? LedgerSummaryView.Semantic.POSITIVE
                : LedgerSummaryView.Semantic.NEUTRAL;
        long amount = Math.abs(balance);
        summaryView.bindBreakdown(
                getString(R.string.account_source_current),
                MoneyUtils.formatRial(amount),
                status,
                "",
                semantic);
    }

    private void showFilteredHistory() {
        LedgerSegmentedFilterView.Selection selection = filterView.getSelection();
        // Any selection other than SALES or PAYMENTS maps to null, which means no type filter.
        CustomerHistoryRow.Type type = selection == LedgerSegmentedFilterView.Selection.SALES
                ? CustomerHistoryRow.Type.SALE
                : selection == LedgerSegmentedFilterView.Selection.PAYMENTS
                ? CustomerHistoryRow.Type.PAYMENT : null;
        List<CustomerStatement.Entry> entries = currentStatement.filter(type, historyOrder);
        historyAdapter.submit(entries);
        if (!entries.isEmpty()) {
            historyStateView.hide();
            return;
        }
        // An empty statement shows the no-history message; otherwise an empty SALES view shows the
        // sales message, and any other selection the payments message.
        int messageId = currentStatement.entries.isEmpty()
                ? R.string.customer_empty_history
                : selection == LedgerSegmentedFilterView.Selection.SALES
                ? R.string.history_empty_sales : R.string.history_empty_payments;
        historyStateView.showEmpty(getString(messageId), "");
    }

    /**
     * A new dialog is built on each open and tracked in orderSheet so onStop can dismiss it.
     */
    private void showHistoryOrderSheet() {
        Dialog dialog = new Dialog(this);
        orderSheet = dialog;
        // Clears the field only if it still points at this dialog, so dismissing an older sheet
        // does not drop a newer one.
        dialog.setOnDismissListener(ignored -> {
            if (orderSheet == dialog) {
                orderSheet = null;
            }
        });
        dialog.setContentView(R.layout.dialog_account_history_order);
        RadioGroup group = dialog.findViewById(R.id.group_history_order);
        RadioButton newest = dialog.findViewById(R.id.order_newest_first);
        RadioButton oldest = dialog.findViewById(R.id.order_oldest_first);
        (historyOrder == CustomerStatement.Order.NEWEST_FIRST ? newest : oldest).setChecked(true);
        // Picking an option updates the order, relabels the button, re-renders from memory and
        // closes the sheet; the order persists only through saved state.
        group.setOnCheckedChangeListener((groupView, checkedId) -> {
            historyOrder = checkedId == R.id.order_oldest_first
                    ? CustomerStatement.Order.OLDEST_FIRST
                    : CustomerStatement.Order.NEWEST_FIRST;
            historyOrderButton.setText(historyOrder == CustomerStatement.Order.NEWEST_FIRST
                    ? R.string.history_order_newest : R.string.history_order_oldest);
            showFilteredHistory();
            dialog.dismiss();
        });
        // Transparent background, full width and bottom gravity make the dialog appear as a bottom
        // sheet; the size is set again in the show listener.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            window.setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.setOnShowListener(ignored -> {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setLayout(
                        android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
        // Styling is applied after show, once the decor view holds the inflated content.
        SourceSaleStyle.apply(dialog.getWindow().getDecorView());
    }

    /**
     * Binds one statement entry to a row view and stores the entry as the view's tag.
     */
    private void bindHistoryView(LedgerTransactionRowView view, CustomerStatement.Entry entry) {
        CustomerHistoryRow row = entry.transaction;
        view.setTag(entry);
        boolean sale = row.type == CustomerHistoryRow.Type.SALE;
        RowFacts facts = rowFacts.get((sale ? "S" : "P")
                + (sale ? row.saleId : row.paymentId));
        String dateText = accountDate(row.dateMillis);
        // With a positive createdAt the footer adds the creation time as HH:mm in the device time
        // zone with localized digits; otherwise it shows the date only.
        String footerText = facts != null && facts.createdAt > 0L
                ? getString(R.string.account_source_recorded,
                        dateText, PersianDigits.localize(new SimpleDateFormat(
                                "HH:mm", Locale.ROOT).format(new Date(facts.createdAt))))
                : dateText;
        // Row ids are doubled and offset by type so sales and payments never collide. Example:
        // sale 5 gives 10 and payment 5 gives 11.
        view.bind(TransactionRowUiModel.builder((sale ? row.saleId : row.paymentId) * 2
                + (sale ? 0L : 1L), sale
                        ? TransactionRowUiModel.Type.SALE : TransactionRowUiModel.Type.PAYMENT)
                .typeLabel(row.typeLabel)
                .dateText(footerText)
                .amountText(MoneyUtils.formatRial(row.amountRial))
                .customerText(facts == null ? row.typeLabel : facts.title)
                .referenceText(row.summary)
                .noteText("")
                .balanceLabel(getString(R.string.statement_balance_after) + " "
                        + getString(entry.balanceAfterRial > 0L ? R.string.balance_owes
                                : entry.balanceAfterRial < 0L
                                ? R.string.balance_credit : R.string.balance_settled))
                .balanceAmount(MoneyUtils.formatRial(Math.abs(entry.balanceAfterRial)))
                .cancelled(row.cancelled)
                .actionable(row.isActionable())
                .build());
        // A click opens the sale or payment only when the row reports it actionable; other rows
        // ignore clicks.
        view.setOnRowClickListener(model -> {
            if (row.isSaleActionable()) {
                openSale(row.saleId);
            } else if (row.isPaymentActionable()) {
                openPayment(row.paymentId);
            }
        });
    }

    /**
     * Shows the localized day and month name; the month is 1-based, so month 1 reads array index
     * 0.
     */
    private String accountDate(long millis) {
        JalaliDateUtils.JalaliDate date = JalaliDateUtils.fromEpochMillis(millis);
        return PersianDigits.localize(Integer.toString(date.day)) + " "
                + getResources().getStringArray(R.array.jalali_month_names)[date.month - 1];
    }

    /**
     * Without a loaded customer this opens the general sale destination; otherwise it pre-selects
     * the customer, passes the loaded revision and skips the transition animation.
     */
    private void openSaleForCustomer() {
        if (customer == null) {
            RootNavigation.open(this, RootNavigation.Destination.SALE);
            return;
        }
        Intent intent = new Intent(this, SaleRegistrationActivity.class);
        intent.putExtra("ir.evrario.extra.SALE_CUSTOMER_ID", customer.id);
        intent.putExtra("ledger_revision", loadedLedgerRevision);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Started for a result so a successful save can show a toast; the reload itself comes from
     * onResume.
     */
    private void openPaymentRegistration() {
        if (customer == null) {
            return;
        }
        Intent intent = new Intent(this, PaymentRegistrationActivity.class);
        intent.putExtra("ir.evrario.extra.PAYMENT_CUSTOMER_ID", customer.id);
        intent.putExtra("ledger_revision", loadedLedgerRevision);
        startActivityForResult(intent, REQUEST_REGISTER_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER_PAYMENT && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.payment_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null or non-positive ids are ignored, and the entry source marks the sale screen as opened
     * from customer history.
     */
    private void openSale(Long saleId) {
        if (saleId == null || saleId <= 0L) {
            return;
        }
        Intent intent = new Intent(this, SaleConfirmationActivity.class);
        intent.putExtra("ir.evrario.extra.SALE_ID", saleId);
        intent.putExtra("ledger_revision", loadedLedgerRevision);
        intent.putExtra("ir.evrario.extra.SALE_ENTRY_SOURCE",
                SaleDetailEntrySource.CUSTOMER_HISTORY.value);
        startActivity(intent);
    }

    /**
     * Null or non-positive ids are ignored; the loaded revision is passed on as for sales.
     */
    private void openPayment(Long paymentId) {
        if (paymentId == null || paymentId <= 0L) {
            return;
        }
        Intent intent = new Intent(this, PaymentDetailActivity.class);
        intent.putExtra("ir.evrario.extra.PAYMENT_ID", paymentId);
        intent.putExtra("ledger_revision", loadedLedgerRevision);
        startActivity(intent);
    }

    private void showCustomerInformation() {
        if (customer == null) {
            return;
        }
        Intent intent = new Intent(this, CustomerInformationActivity.class);
        intent.putExtra(EXTRA_CUSTOMER_ID, customer.id);
        startActivity(intent);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and a missing handler or a
     * security refusal shows a toast.
     */
    private void dialCustomer() {
        if (customer == null || CustomerContactPresentation
                .dialNumber(customer.phone).isEmpty()) return;
        Intent intent = new Intent(
                Intent.ACTION_DIAL,
                Uri.fromParts("tel", CustomerContactPresentation.dialNumber(customer.phone), null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, R.string.account_dialer_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The smsto URI opens a messaging app addressed to the same number used for dialing, with a
     * toast when none can handle it.
     */
    private void composeCustomerMessage() {
        if (customer == null
                || CustomerContactPresentation.dialNumber(customer.phone).isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("smsto", CustomerContactPresentation.dialNumber(customer.phone), null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, R.string.account_source_sms_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds what one transaction read, carried from the load thread to the UI thread in a single
     * handoff.
     */
    private static final class Snapshot {
        final CustomerEntity customer;
        final CustomerStatement statement;
        final Map<String, RowFacts> facts;

        Snapshot(CustomerEntity customer, CustomerStatement statement,
                 Map<String, RowFacts> facts) {
            this.customer = customer;
            this.statement = statement;
            this.facts = facts;
        }
    }

    /**
     * Per-row title and creation timestamp for history rows, looked up by the "S" or "P" key; a
     * createdAt of zero or less means no time in the footer.
     */
    private static final class RowFacts {
        final String title;
        final long createdAt;

        RowFacts(String title, long createdAt) {
            this.title = title;
            this.createdAt = createdAt;
        }
    }
}

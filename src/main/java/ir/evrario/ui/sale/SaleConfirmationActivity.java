/*
 * Shows one recorded sale, either right after it is saved or when opened from history, in one of
 * two layouts picked by the entry source: a saved-reference layout or an invoice reference layout.
 * Each onResume calls loadSale, which checks the submission, loads the sale and reads its linked
 * payments in one database transaction on a background thread. For the invoice layout it also
 * reads the customer's current balance. Results return to the UI thread, where a generation
 * counter drops stale loads before showSale fills the screen and turns on the edit, cancel, share,
 * payment and customer actions. Cancellation runs through a CancellationWrite object that is kept
 * across configuration changes, so a write started before a rotation reports to the new activity
 * through its observer.
 */
package ir.evrario.ui.sale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.SaleSubmissionEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.domain.sale.BalanceSnapshotLabels;
import ir.evrario.domain.sale.SignedBalance;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.LedgerWriteFeedback;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.ui.components.LedgerSaleItemRowView;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.components.LedgerSummaryView;
import ir.evrario.ui.customer.CustomerDetailActivity;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.payment.PaymentRegistrationActivity;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import java.util.ArrayList;
import java.util.List;

public class SaleConfirmationActivity extends DesignSystemActivity {

    private static final String TAG = "SaleConfirmation";

    /**
     * Long extra with the sale id. loadSale treats a missing or non-positive value as
     * INVALID_SALE_ID and shows the error without querying the database.
     */
    public static final String EXTRA_SALE_ID = "ir.evrario.extra.SALE_ID";
    /**
     * String extra parsed by SaleDetailEntrySource.fromValue. It decides the layout, the header
     * title, the back behaviour and whether the new-sale action is visible.
     */
    public static final String EXTRA_ENTRY_SOURCE = "ir.evrario.extra.SALE_ENTRY_SOURCE";

    /**
     * Package-visible extra with a submission request id. When present, the sale is shown only if
     * the stored submission names the same sale id, and the draft session's submission is cleared
     * after a successful load.
     */
    static final String EXTRA_SALE_REQUEST = "sale_submission_request";

    private AppDatabase database;

    private LedgerPageHeaderView headerView;
    private TextView confirmationMessageText;
    private LedgerStateView stateView;
    private View saleSummaryCard;
    private TextView saleIdText;
    private TextView invoiceNumberText;
    private TextView customerNameText;
    private TextView saleDateText;
    private View saleNoteRow;
    private TextView saleNoteText;
    private LedgerSummaryView financialSummary;
    private View balanceSnapshotsContainer;
    private TextView previousBalanceLabelText;
    private TextView previousBalanceValueText;
    private TextView afterBalanceLabelText;
    private TextView afterBalanceValueText;
    private LinearLayout itemsContainer;
    private Button newSaleButton;
    private Button customerAccountButton;
    private Button invoiceButton;
    private Button editSaleButton;
    private Button cancelSaleButton;
    private View correctionActionsContainer;
    private TextView cancelledStatusText;

    /**
     * Customer's current balance in rial, passed to the cancellation panel. It is null while
     * loading, in the saved-reference layout, or when the customer lookup fails.
     */
    private Long currentBalance;
    /**
     * Zero until showSale sets it. The customer-account click ignores values of zero or below, so
     * the button does nothing during loading or after an error.
     */
    private long customerId;
    private LedgerOperationGate ledgerGate;
    /**
     * Revision token handed to LedgerWriteFeedback.startWrite for the cancellation. Child screens
     * and the saved state get it through ledgerGate.resumeRevision.
     */
    private String ledgerRevision;

    private SaleDetailEntrySource entrySource;
    /**
     * Incremented at the start of each loadSale. Background results compare their captured value
     * with this field, so only the newest load updates views. For example, onResume starts load 3
     * and a retry starts load 4, so load 3's result is discarded.
     */
    private int loadGeneration;
    private long saleId;
    private SaleDetailLoader saleDetailLoader;
    /**
     * Non-null only after a successful load. Action handlers check it, together with its cancelled
     * flag, before opening the edit, share or payment screens.
     */
    private SaleDetailData loadedSaleDetail;
    private SaleCancellationPanel cancellationPanel;
    /**
     * Reason text to put back into the cancellation panel. It is set from saved state when the
     * panel was open, or after a failed write whose panel is gone. It is consumed once when the
     * panel is next built.
     */
    private String restoredCancellationReason;
    /**
     * True for every entry source that is not historical detail. It selects the saved-reference
     * layout and its styling; otherwise the invoice reference layout and its binders are used.
     */
    private boolean savedReference;
    /**
     * Replaced in onCreate by the instance retained from the previous configuration, if there is
     * one, so pending or finished write state carries over.
     */
    private CancellationWrite cancellationWrite = new CancellationWrite();
    /**
     * One runnable per activity instance. onDestroy compares the write's observer with it, so that
     * only this instance's own observer is cleared.
     */
    private final Runnable cancellationObserver = this::handleCancellationWrite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ledgerGate = ((SabtItApplication) getApplication()).getLedgerOperationGate();
        // Must be set before any child screen is opened, because every launch and
        // onSaveInstanceState pass ledgerGate.resumeRevision(ledgerRevision).
        ledgerRevision = LedgerWriteFeedback.initialRevision(this, savedInstanceState, ledgerGate);
        entrySource = SaleDetailEntrySource.fromValue(
                getIntent().getStringExtra(EXTRA_ENTRY_SOURCE)
        );
        // Historical detail gets the invoice reference layout; every other entry source gets the
        // saved-reference layout.
        savedReference = !entrySource.historicalDetail;
        setContentView(savedReference
                ? R.layout.activity_sale_saved_reference
                : R.layout.activity_sale_invoice_reference);
        // Only the saved-reference layout tints the status and navigation bars with its warm
        // screen colour.
        if (savedReference) {
            getWindow().setStatusBarColor(getColor(R.color.ds_color_warm_screen));
            getWindow().setNavigationBarColor(getColor(R.color.ds_color_warm_screen));
        }
        database = AppDatabase.getInstance(this);
        // The loader's data source reads the database field each time it is called, so it queries
        // the database instance assigned just above.
        saleDetailLoader = createSaleDetailLoader();
        BackNavigation.register(this, this::handleBackNavigation);
        // Only a panel that was open at save time keeps its reason. The panel itself is rebuilt
        // from showSale after the reload, once loadedSaleDetail exists again.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("cancel_open")) {
            restoredCancellationReason = savedInstanceState
                    .getString("cancel_reason", "");
        }
        // A write kept from before a configuration change replaces the new empty one and keeps its
        // pending, completed, failure and reason values.
        if (getLastCustomNonConfigurationInstance()
                instanceof CancellationWrite) {
            cancellationWrite = (CancellationWrite)
                    getLastCustomNonConfigurationInstance();
        }
        // Attach this instance as the observer, so that a retained write completing later calls
        // handleCancellationWrite here and not on the destroyed activity.
        cancellationWrite.observer = cancellationObserver;
        // Views must be bound before configureEntrySource and setupActions, which both use these
        // fields.
        bindViews();
        configureEntrySource();
        setupActions();
    }

    /**
     * Looks up the views that both layouts share. Ids found in only one layout are fetched later
     * with findViewById, in branches guarded by savedReference. The share and customer buttons
     * start disabled until a sale loads.
     */
    private void bindViews() {
        headerView = findViewById(R.id.sale_detail_header);
        headerView.setBackButtonId(R.id.button_top_back);
        confirmationMessageText = findViewById(R.id.text_confirmation_message);
        stateView = findViewById(R.id.sale_detail_state);
        saleSummaryCard = findViewById(R.id.card_sale_summary);
        saleIdText = findViewById(R.id.text_sale_id);
        invoiceNumberText = findViewById(R.id.text_invoice_number);
        customerNameText = findViewById(R.id.text_customer_name);
        saleDateText = findViewById(R.id.text_sale_date);
        saleNoteRow = findViewById(R.id.row_sale_note);
        saleNoteText = findViewById(R.id.text_sale_note);
        financialSummary = findViewById(R.id.summary_sale_financials);
        balanceSnapshotsContainer = findViewById(R.id.container_balance_snapshots);
        previousBalanceLabelText = findViewById(R.id.text_previous_balance_label);
        previousBalanceValueText = findViewById(R.id.text_previous_balance_value);
        afterBalanceLabelText = findViewById(R.id.text_after_balance_label);
        afterBalanceValueText = findViewById(R.id.text_after_balance_value);
        itemsContainer = findViewById(R.id.container_confirmation_items);
        newSaleButton = findViewById(R.id.button_new_sale);
        customerAccountButton = findViewById(R.id.button_customer_account);
        invoiceButton = findViewById(R.id.button_generate_invoice);
        editSaleButton = findViewById(R.id.button_edit_sale);
        cancelSaleButton = findViewById(R.id.button_cancel_sale);
        correctionActionsContainer = findViewById(R.id.container_sale_correction_actions);
        cancelledStatusText = findViewById(R.id.text_sale_cancelled_status);
        customerAccountButton.setEnabled(false);
        invoiceButton.setEnabled(false);
        // In the saved-reference layout these three buttons are LedgerActionButton instances that
        // get leading icons. The casts depend on that layout.
        if (savedReference) {
            ((LedgerActionButton) invoiceButton)
                    .setActionIcon(R.drawable.sale_saved_share, true);
            ((LedgerActionButton) customerAccountButton)
                    .setActionIcon(R.drawable.sabt_ic_customer, true);
            ((LedgerActionButton) newSaleButton)
                    .setActionIcon(R.drawable.sabt_ic_add, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattached on each resume so the retained cancellation write reports to the visible
        // instance.
        cancellationWrite.observer = cancellationObserver;
        // Reloads on every resume, so edits or payments made in the editor or payment screens show
        // when the user returns.
        loadSale();
    }

    /**
     * Applies the entry-source settings that do not depend on loaded data. showSale sets the
     * header title again once the sale is known.
     */
    private void configureEntrySource() {
        if (entrySource.historicalDetail) {
            headerView.setTitle(getString(R.string.sale_detail_title));
            confirmationMessageText.setVisibility(View.GONE);
        }
        if (entrySource.backReturnsToCustomer) {
            // When back leads to the customer screen, the customer button is relabelled. Its click
            // then finishes this activity instead of opening another customer screen.
            customerAccountButton.setText(R.string.sale_back_customer_account);
        }
        newSaleButton.setVisibility(entrySource.showNewSaleAction
                ? View.VISIBLE
                : View.GONE);
    }

    private void setupActions() {
        headerView.setOnBackClickListener(v -> handleBackNavigation());
        // Opens the sale destination of root navigation to start another sale. goHome uses the
        // same destination.
        newSaleButton.setOnClickListener(v -> RootNavigation.open(
                this,
                RootNavigation.Destination.SALE
        ));

        Button homeButton = findViewById(R.id.button_back_home);
        homeButton.setOnClickListener(v -> goHome());

        // Share is ignored before a sale loads and for a cancelled sale, matching the disabled
        // state set by showLoadingState and showSale.
        invoiceButton.setOnClickListener(v -> {
            if (loadedSaleDetail == null || loadedSaleDetail.cancelled) {
                return;
            }
            Intent intent = new Intent(this, InvoiceShareActivity.class);
            // This literal key has the same value as EXTRA_SALE_ID.
            intent.putExtra("ir.evrario.extra.SALE_ID", saleId);
            startActivity(intent);
        });

        // Invoice reference layout only. It sets the title style and icons, shows the active
        // actions and hides the cancelled-state account and footer views, before any sale data has
        // loaded.
        if (!savedReference) {
            headerView.setTitleAppearance(
                    R.style.TextAppearance_InvoiceReference_Title
            );
            ((LedgerActionButton) invoiceButton)
                    .setActionIcon(R.drawable.sale_saved_share, true);
            ((LedgerActionButton) findViewById(R.id.invoice_reference_receipt))
                    .setActionIcon(R.drawable.sabt_ic_receive_payment, true);
            findViewById(R.id.invoice_cancelled_account)
                    .setVisibility(View.GONE);
            findViewById(R.id.invoice_cancelled_footer)
                    .setVisibility(View.GONE);
            findViewById(R.id.invoice_active_actions)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.invoice_reference_receipt).setEnabled(false);
            // Opens payment registration for the loaded sale's customer with the current revision.
            // It is ignored until a non-cancelled sale has loaded.
            findViewById(R.id.invoice_reference_receipt)
                    .setOnClickListener(v -> {
                        if (loadedSaleDetail == null
                                || loadedSaleDetail.cancelled) {
                            return;
                        }
                        Intent intent = new Intent(
                                this,
                                PaymentRegistrationActivity.class
                        );
                        intent.putExtra(
                                "ir.evrario.extra.PAYMENT_CUSTOMER_ID",
                                customerId
                        );
                        intent.putExtra("ledger_revision",
                                ledgerGate.resumeRevision(ledgerRevision));
                        startActivity(intent);
                    });
            // Both invoice customer views forward to the customer button, so they share its
            // customerId guard and its back-to-customer behaviour.
            findViewById(R.id.invoice_cancelled_account)
                    .setOnClickListener(v -> customerAccountButton.performClick());
            findViewById(R.id.invoice_reference_customer)
                    .setOnClickListener(v -> customerAccountButton.performClick());
        }
        editSaleButton.setOnClickListener(v -> openSaleEditor());
        cancelSaleButton.setOnClickListener(v -> confirmSaleCancellation());

        customerAccountButton.setOnClickListener(v -> {
            // customerId stays zero until showSale runs, so clicks during loading or after a load
            // error do nothing.
            if (customerId <= 0) {
                return;
            }
            // This screen was opened from the customer screen, so finishing returns there rather
            // than stacking another copy of it.
            if (entrySource.backReturnsToCustomer) {
                finish();
                return;
            }
            Intent intent = new Intent(this, CustomerDetailActivity.class);
            intent.putExtra(
                    "ir.evrario.extra.CUSTOMER_ID",
                    customerId
            );
            intent.putExtra("ledger_revision",
                    ledgerGate.resumeRevision(ledgerRevision));
            startActivity(intent);
        });
    }

    /**
     * Opens the registration screen in edit mode for the loaded sale, passing the current
     * revision. It does nothing while loading or for a cancelled sale.
     */
    private void openSaleEditor() {
        if (loadedSaleDetail == null || loadedSaleDetail.cancelled) {
            return;
        }
        Intent intent = new Intent(this, SaleRegistrationActivity.class);
        intent.putExtra(
                "ir.evrario.extra.EDIT_SALE_ID",
                loadedSaleDetail.saleId
        );
        intent.putExtra("ledger_revision",
                ledgerGate.resumeRevision(ledgerRevision));
        startActivity(intent);
    }

    /**
     * Builds and shows the cancellation panel for the loaded sale and current balance, with at
     * most one panel showing at a time. The panel reports the entered reason to cancelSale.
     */
    private void confirmSaleCancellation() {
        if (cancellationPanel != null && cancellationPanel.isShowing()) {
            return;
        }
        if (loadedSaleDetail == null || loadedSaleDetail.cancelled) {
            return;
        }
        cancellationPanel = new SaleCancellationPanel(
                this,
                loadedSaleDetail,
                currentBalance,
                this::cancelSale
        );
        // A restored reason is applied once and then cleared, so a later manual open starts empty.
        if (restoredCancellationReason != null) {
            cancellationPanel.restoreReason(restoredCancellationReason);
            restoredCancellationReason = null;
        }
        cancellationPanel.show();
        // Set after show so that a write started by an earlier instance and still running shows as
        // pending in the new panel.
        cancellationPanel.setPending(cancellationWrite.pending);
        // A failed write that is no longer pending has its mapped message shown again. This covers
        // a failure that arrived while the panel was closed.
        if (!cancellationWrite.pending && cancellationWrite.failure != null) {
            cancellationPanel.showFailure(
                    getString(LedgerWriteFeedback.message(
                            cancellationWrite.failure,
                            R.string.sale_cancel_failed
                    ))
            );
        }
    }

    /**
     * Called by the panel with the entered reason. The pending check stops a second submission
     * while one is still running.
     */
    private void cancelSale(String reason) {
        if (cancellationWrite.pending) {
            return;
        }
        // The callbacks update this captured object, not the field. After a rotation the new
        // activity holds the same retained object, so the result still reaches it.
        CancellationWrite operation = cancellationWrite;
        operation.pending = true;
        operation.reason = reason;
        operation.failure = null;
        // Edit and cancel stay disabled until handleCancellationWrite sees a failure or a reload
        // shows the sale again.
        editSaleButton.setEnabled(false);
        cancelSaleButton.setEnabled(false);
        // Sale id and database are copied into locals for the background work, because loadSale
        // reassigns saleId.
        long submittedSaleId = saleId;
        AppDatabase targetDatabase = database;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The database call runs in the runnable given to startWrite, and its outcome is posted to
        // the main looper. The last argument completes the same operation when startWrite reports
        // an error itself.
        LedgerWriteFeedback.startWrite(ledgerGate, ledgerRevision, () -> {
            try {
                // The current wall-clock time becomes the cancellation timestamp, stored along
                // with the reason.
                targetDatabase.ledgerCorrectionDao().cancelSale(
                        submittedSaleId,
                        System.currentTimeMillis(),
                        reason
                );
                mainHandler.post(() -> completeCancellation(operation, null));
            } catch (RuntimeException error) {
                mainHandler.post(() -> completeCancellation(operation, error));
            }
        }, error -> completeCancellation(operation, error));
    }

    /**
     * Records the outcome on the write object and runs the current observer, if there is one. With
     * no observer, completed stays true, so a later showSale can pick up the result.
     */
    private void completeCancellation(
            CancellationWrite operation,
            RuntimeException failure
    ) {
        operation.pending = false;
        operation.completed = true;
        operation.failure = failure;
        if (operation.observer != null) {
            operation.observer.run();
        }
    }

    /**
     * Consumes a completed write once. On success it dismisses the panel, shows a toast and
     * reloads, so the sale appears cancelled. On failure it re-enables edit and cancel and shows
     * the mapped message. If no panel exists, it keeps the reason and reloads, and showSale then
     * reopens the panel, which shows the stored failure.
     */
    private void handleCancellationWrite() {
        // Returns early after destroy, or when nothing has completed, which is the usual case for
        // the call from showSale.
        if (isDestroyed() || !cancellationWrite.completed) {
            return;
        }
        // Cleared first so that the showSale call after the reload does not handle the same result
        // a second time.
        cancellationWrite.completed = false;
        if (cancellationWrite.failure == null) {
            restoredCancellationReason = null;
            if (cancellationPanel != null) {
                cancellationPanel.dismiss();
            }
            Toast.makeText(
                    this,
                    R.string.sale_cancelled_message,
                    Toast.LENGTH_SHORT
            ).show();
            loadSale();
            return;
        }
        editSaleButton.setEnabled(true);
        cancelSaleButton.setEnabled(true);
        if (cancellationPanel != null) {
            cancellationPanel.showFailure(
                    getString(LedgerWriteFeedback.message(
                            cancellationWrite.failure,
                            R.string.sale_cancel_failed
                    ))
            );
        } else {
            restoredCancellationReason = cancellationWrite.reason;
            loadSale();
        }
    }

    /**
     * Passes the write object to the next instance across a configuration change; onCreate reads
     * it back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return cancellationWrite;
    }

    /**
     * Historical detail returns to the previous screen, while the confirmation flow opens the sale
     * destination.
     */
    private void handleBackNavigation() {
        if (entrySource.historicalDetail) {
            finish();
            return;
        }
        goHome();
    }

    private void goHome() {
        RootNavigation.open(this, RootNavigation.Destination.SALE);
    }

    /**
     * Reads the ids from the intent, starts a new generation and shows the loading state. A
     * background thread runs the submission check, the sale load and the payment list in one
     * transaction. For the invoice layout it then loads the customer's current balance outside
     * that transaction. Results are applied on the UI thread only for the newest generation of a
     * live activity.
     */
    private void loadSale() {
        saleId = getIntent().getLongExtra(EXTRA_SALE_ID, 0);
        String saleRequestId = getIntent().getStringExtra(EXTRA_SALE_REQUEST);
        int generation = ++loadGeneration;
        showLoadingState();
        // A missing extra defaults to 0, so the error shows and no thread is started.
        if (saleId <= 0) {
            showLoadError(SaleDetailLoader.Error.INVALID_SALE_ID);
            return;
        }

        new Thread(() -> {
            // Filled only after a successful load, then handed to SaleReceiptRows for the invoice
            // layout.
            final List linkedPayments = new ArrayList<>();
            final SaleDetailLoader.Result result;
            try {
                // One-element array so the transaction lambda can hand back its result.
                SaleDetailLoader.Result[] holder =
                        new SaleDetailLoader.Result[1];
                database.runInTransaction(() -> {
                    // When opened right after a submission, the submission record must exist and
                    // name this sale. For example, a submission with saleId 41 and an extra of 42
                    // gives SALE_NOT_FOUND.
                    if (saleRequestId != null) {
                        SaleSubmissionEntity submission = database
                                .saleSubmissionDao().find(saleRequestId);
                        if (submission == null
                                || submission.saleId == null
                                || submission.saleId.longValue() != saleId) {
                            holder[0] = SaleDetailLoader.Result.failure(
                                    SaleDetailLoader.Error.SALE_NOT_FOUND
                            );
                            return;
                        }
                    }
                    holder[0] = saleDetailLoader.load(saleId);
                    if (holder[0].isSuccess()) {
                        linkedPayments.addAll(
                                database.paymentDao().getBySaleId(saleId)
                        );
                    }
                });
                result = holder[0];
            } catch (RuntimeException error) {
                Log.w(TAG, "Invoice read unavailable", error);
                runOnUiThread(() -> {
                    if (!isDestroyed() && generation == loadGeneration) {
                        showLoadError(SaleDetailLoader.Error.ITEMS_NOT_FOUND);
                    }
                });
                return;
            }
            SaleCustomerChoicesLoader.Choice currentCustomer;
            // Only the invoice layout needs the current customer. A failure here is logged, the
            // customer stays null, and the sale is still shown.
            if (!savedReference && result.isSuccess()) {
                try {
                    currentCustomer = new SaleCustomerChoicesLoader(
                            database,
                            (SabtItApplication) getApplication()
                    ).loadOne(result.data.customerId);
                } catch (RuntimeException error) {
                    Log.w(
                            TAG,
                            "Current account unavailable; invoice remains readable",
                            error
                    );
                    currentCustomer = null;
                }
            } else {
                currentCustomer = null;
            }
            final SaleCustomerChoicesLoader.Choice loadedCustomer = currentCustomer;
            runOnUiThread(() -> {
                // A newer load has started; drop this result.
                if (isDestroyed() || generation != loadGeneration) {
                    return;
                }
                // A null customer leaves currentBalance null, which is the value the cancellation
                // panel receives.
                currentBalance = loadedCustomer == null
                        ? null
                        : Long.valueOf(loadedCustomer.balanceRial);
                if (result.isSuccess()) {
                    showSale(result.data);
                    // The draft submission is cleared only after the saved sale has been shown.
                    if (saleRequestId != null) {
                        new SaleDraftSessionStore(this)
                                .clearSubmission(saleRequestId);
                    }
                    if (!savedReference) {
                        InvoiceReferenceBinder.bindCustomer(
                                this,
                                loadedCustomer
                        );
                        // Receipt rows go into the cancelled container for a cancelled sale, and
                        // into the active list otherwise.
                        SaleReceiptRows.bind(
                                this,
                                (LinearLayout) findViewById(
                                        result.data.cancelled
                                                ? R.id.invoice_cancelled_receipts
                                                : R.id.invoice_receipt_rows
                                ),
                                linkedPayments,
                                result.data.customerId,
                                ledgerGate.resumeRevision(ledgerRevision)
                        );
                    }
                } else {
                    showLoadError(result.error);
                }
            });
        }).start();
    }

    /**
     * Resets per-sale state so that actions do nothing while loading: detail, balance and
     * customerId are cleared and the actions are disabled. In the invoice layout it also dims the
     * share and receipt actions, clears the header action, hides the phone and puts a loading
     * label on the customer button.
     */
    private void showLoadingState() {
        loadedSaleDetail = null;
        currentBalance = null;
        if (!savedReference) {
            headerView.clearAction();
            findViewById(R.id.invoice_reference_receipt).setEnabled(false);
            findViewById(R.id.invoice_reference_receipt).setAlpha(0.4f);
            invoiceButton.setAlpha(0.4f);
            customerAccountButton.setText(
                    R.string.invoice_reference_balance_loading
            );
            findViewById(R.id.invoice_reference_phone)
                    .setVisibility(View.GONE);
        }
        customerId = 0;
        saleSummaryCard.setVisibility(View.GONE);
        confirmationMessageText.setVisibility(View.GONE);
        if (savedReference) {
            findViewById(R.id.sale_saved_hero).setVisibility(View.GONE);
        }
        stateView.showLoading();
        customerAccountButton.setEnabled(false);
        invoiceButton.setEnabled(false);
        correctionActionsContainer.setVisibility(View.GONE);
        cancelledStatusText.setVisibility(View.GONE);
    }

    /**
     * Maps CUSTOMER_NOT_FOUND and ITEMS_NOT_FOUND to the incomplete-detail message, and every
     * other error, including INVALID_SALE_ID and SALE_NOT_FOUND, to not-found. Retry runs loadSale
     * again with a new generation.
     */
    private void showLoadError(SaleDetailLoader.Error error) {
        loadedSaleDetail = null;
        saleSummaryCard.setVisibility(View.GONE);
        confirmationMessageText.setVisibility(View.GONE);
        if (savedReference) {
            findViewById(R.id.sale_saved_hero).setVisibility(View.GONE);
        }
        int messageRes = error == SaleDetailLoader.Error.CUSTOMER_NOT_FOUND
                || error == SaleDetailLoader.Error.ITEMS_NOT_FOUND
                ? R.string.sale_detail_incomplete
                : R.string.sale_detail_not_found;
        stateView.showError(
                getString(messageRes),
                null,
                v -> loadSale()
        );
        customerAccountButton.setEnabled(false);
        invoiceButton.setEnabled(false);
        correctionActionsContainer.setVisibility(View.GONE);
        cancelledStatusText.setVisibility(View.GONE);
    }

    /**
     * Fills the screen from a loaded sale. The title is chosen in this order: cancelled,
     * historical detail, then confirmation. The invoice layout later replaces it with an
     * invoice-number title. Share, edit, cancel and the correction container depend on the sale
     * not being cancelled, while the customer button is enabled in either case.
     */
    private void showSale(SaleDetailData saleDetail) {
        loadedSaleDetail = saleDetail;
        customerId = saleDetail.customerId;
        stateView.hide();
        if (saleDetail.cancelled) {
            headerView.setTitle(getString(R.string.sale_cancelled_title));
            confirmationMessageText.setVisibility(View.GONE);
        } else if (entrySource.historicalDetail) {
            headerView.setTitle(getString(R.string.sale_detail_title));
            confirmationMessageText.setVisibility(View.GONE);
        } else {
            headerView.setTitle(getString(R.string.sale_confirmation_title));
            confirmationMessageText.setVisibility(View.VISIBLE);
        }
        saleSummaryCard.setVisibility(View.VISIBLE);
        customerAccountButton.setEnabled(true);
        invoiceButton.setEnabled(!saleDetail.cancelled);
        correctionActionsContainer.setVisibility(
                saleDetail.cancelled ? View.GONE : View.VISIBLE
        );
        cancelledStatusText.setVisibility(
                saleDetail.cancelled ? View.VISIBLE : View.GONE
        );
        editSaleButton.setEnabled(!saleDetail.cancelled);
        cancelSaleButton.setEnabled(!saleDetail.cancelled);

        saleIdText.setText(String.valueOf(saleDetail.saleId));
        invoiceNumberText.setText(saleDetail.invoiceNumber);
        customerNameText.setText(saleDetail.customerName);
        saleDateText.setText(SaleDatePresentation.recorded(
                saleDetail.saleDate,
                saleDetail.createdAt,
                getResources().getStringArray(R.array.jalali_month_names)
        ));
        // Only a null note hides the row; an empty string still shows it, with empty text.
        saleNoteRow.setVisibility(saleDetail.note == null
                ? View.GONE
                : View.VISIBLE);
        saleNoteText.setText(saleDetail.note == null ? "" : saleDetail.note);

        // Rows are cleared before they are rebuilt, because showSale runs again on every reload.
        itemsContainer.removeAllViews();
        for (SaleDetailData.Item item : saleDetail.items) {
            addItemView(item);
        }
        View discountBreakdown = findViewById(R.id.invoice_discount_breakdown);
        // The subtotal and applied-discount rows appear only for an invoice discount above zero.
        discountBreakdown.setVisibility(saleDetail.invoiceDiscountRial > 0
                ? View.VISIBLE : View.GONE);
        if (saleDetail.invoiceDiscountRial > 0) {
            TextView subtotal = findViewById(R.id.invoice_items_subtotal);
            TextView discount = findViewById(R.id.invoice_applied_discount);
            subtotal.setText(MoneyUtils.formatRial(saleDetail.subtotalRial));
            discount.setText(MoneyUtils.formatRial(
                    saleDetail.invoiceDiscountRial
            ));
        }

        // A settled sale shows the paid amount and the settled label with positive styling. An
        // unsettled sale shows the remaining amount with neutral styling.
        String paidText = getString(R.string.sale_paid_label) + ": "
                + MoneyUtils.formatRial(saleDetail.paidAmountRial);
        String secondaryText = saleDetail.settled
                ? getString(R.string.customer_settled)
                : getString(R.string.sale_remaining_label) + ": "
                + MoneyUtils.formatRial(saleDetail.remainingAmountRial);
        financialSummary.bindBreakdown(
                getString(R.string.sale_total_label),
                MoneyUtils.formatRial(saleDetail.totalAmountRial),
                paidText,
                secondaryText,
                saleDetail.settled
                        ? LedgerSummaryView.Semantic.POSITIVE
                        : LedgerSummaryView.Semantic.NEUTRAL
        );

        showBalanceSnapshots(
                saleDetail.previousBalanceRial,
                saleDetail.balanceAfterSaleRial
        );
        // The saved-reference hero is shown only after the data is bound. The check mark and
        // confirmation title are used for active sales, and the cancelled title for cancelled
        // ones.
        if (savedReference) {
            findViewById(R.id.sale_saved_hero)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.sale_saved_check).setVisibility(
                    saleDetail.cancelled ? View.GONE : View.VISIBLE
            );
            ((TextView) findViewById(R.id.sale_saved_title)).setText(
                    saleDetail.cancelled
                            ? R.string.sale_cancelled_title
                            : R.string.sale_confirmation_title
            );
            ((TextView) findViewById(R.id.sale_saved_metadata)).setText(
                    getString(
                            R.string.sale_saved_metadata,
                            BidiFormatter.getInstance(true).unicodeWrap(
                                    PersianDigits.localize(
                                            saleDetail.invoiceNumber
                                    ),
                                    TextDirectionHeuristics.LTR
                            ),
                            SaleDatePresentation.recorded(
                                    saleDetail.saleDate,
                                    saleDetail.createdAt,
                                    getResources().getStringArray(
                                            R.array.jalali_month_names
                                    )
                            )
                    )
            );
            ((TextView) findViewById(R.id.sale_saved_item_count)).setText(
                    getString(
                            R.string.source_item_count,
                            PersianDigits.localize(
                                    Integer.toString(saleDetail.items.size())
                            )
                    )
            );
            ((TextView) findViewById(R.id.sale_saved_total)).setText(
                    MoneyUtils.formatRial(saleDetail.totalAmountRial)
            );
            ((TextView) findViewById(R.id.sale_saved_paid)).setText(
                    SourceSaleStyle.number(saleDetail.paidAmountRial)
            );
            ((TextView) findViewById(R.id.sale_saved_remaining)).setText(
                    SourceSaleStyle.number(saleDetail.remainingAmountRial)
            );
            // Uses the debt background when the balance after the sale is above zero, and the
            // positive background otherwise, including when that balance is null.
            balanceSnapshotsContainer.setBackgroundResource(
                    saleDetail.balanceAfterSaleRial != null
                            && saleDetail.balanceAfterSaleRial > 0
                            ? R.drawable.sale_saved_balance
                            : R.drawable.sale_saved_balance_positive
            );
        }
        if (!savedReference) {
            // The localized invoice number is wrapped as left-to-right text inside right-to-left
            // text, so its digits and separators keep their order.
            headerView.setTitle(getString(
                    R.string.invoice_reference_title,
                    BidiFormatter.getInstance(true).unicodeWrap(
                            PersianDigits.localize(saleDetail.invoiceNumber),
                            TextDirectionHeuristics.LTR
                    )
            ));
            // Edit becomes a header action only for a sale that is not cancelled.
            if (saleDetail.cancelled) {
                headerView.clearAction();
            } else {
                headerView.setAction(
                        getDrawable(R.drawable.sabt_ic_edit),
                        getString(R.string.sale_edit_action),
                        view -> openSaleEditor()
                );
            }
            InvoiceReferenceBinder.bind(this, saleDetail);
        }
        // Reopens the cancellation panel after a restore or a failed write once the sale is known,
        // unless the sale is already cancelled.
        if (restoredCancellationReason != null) {
            if (!saleDetail.cancelled) {
                confirmSaleCancellation();
            }
        }
        // A retained write that is still running keeps edit and cancel disabled, overriding the
        // enabling above.
        if (cancellationWrite.pending) {
            editSaleButton.setEnabled(false);
            cancelSaleButton.setEnabled(false);
        }
        // Handles a write that completed while no observer was attached, for example during a
        // rotation.
        if (cancellationWrite.completed) {
            handleCancellationWrite();
        }
        // Shared styling is applied after all content is set. The saved-reference layout then
        // overrides weights, hides cancel and stacks edit at full width.
        SourceSaleStyle.apply(findViewById(android.R.id.content));
        if (savedReference) {
            SourceSaleStyle.weight(
                    findViewById(R.id.sale_saved_title), 800
            );
            SourceSaleStyle.weight(
                    findViewById(R.id.sale_saved_total), 800
            );
            SourceSaleStyle.weight(
                    findViewById(R.id.sale_saved_paid), 600
            );
            SourceSaleStyle.weight(
                    findViewById(R.id.sale_saved_remaining), 600
            );
            SourceSaleStyle.weight(afterBalanceValueText, 800);
            SourceSaleStyle.weight(invoiceButton, 700);
            SourceSaleStyle.weight(customerAccountButton, 700);
            SourceSaleStyle.weight(newSaleButton, 700);
            ((TextView) findViewById(R.id.sale_saved_metadata)).setTextSize(
                    14
            );
            cancelSaleButton.setVisibility(View.GONE);
            editSaleButton.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            editSaleButton.setTextSize(14);
            SourceSaleStyle.weight(editSaleButton, 600);
            ((LinearLayout) correctionActionsContainer)
                    .setOrientation(LinearLayout.VERTICAL);
        }
        // The loader's consistency flags are only logged; the screen still shows the data as
        // loaded.
        if (!saleDetail.itemTotalMatchesPersistedTotal) {
            Log.w(
                    TAG,
                    "Sale item total differs from persisted total for sale "
                            + saleDetail.saleId
            );
        }
        if (saleDetail.adjustedInconsistentPaymentData) {
            Log.w(
                    TAG,
                    "Linked payment total was clamped for sale "
                            + saleDetail.saleId
            );
        }
    }

    /**
     * Adapts the loader's data source to the Room DAOs. Each method runs on whichever thread calls
     * load, which in loadSale is inside the read transaction.
     */
    private SaleDetailLoader createSaleDetailLoader() {
        return new SaleDetailLoader(new SaleDetailLoader.DataSource() {
            @Override
            public SaleWithItems getSaleWithItems(long saleId) {
                return database.saleDao().getSaleWithItemsById(saleId);
            }

            @Override
            public CustomerEntity getCustomer(long customerId) {
                return database.customerDao().getById(customerId);
            }

            @Override
            public long getLinkedPaymentTotal(long saleId) {
                return database.paymentDao().getTotalPaymentsForSale(saleId);
            }
        });
    }

    /**
     * The invoice layout delegates row building to InvoiceReferenceBinder. The saved-reference
     * layout builds a row with the name, a multiplication sign and the localized quantity,
     * followed by the amount.
     */
    private void addItemView(SaleDetailData.Item item) {
        if (!savedReference) {
            InvoiceReferenceBinder.addItem(
                    this,
                    itemsContainer,
                    item,
                    loadedSaleDetail.cancelled
            );
            return;
        }
        if (savedReference) {
            SaleRemainingRowView row = new SaleRemainingRowView(this, null);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(this);
            DesignSystemTypography.apply(
                    name,
                    R.style.TextAppearance_Ds_Body
            );
            name.setTextSize(14);
            name.setText(
                    item.description
                            + " × "
                            + PersianDigits.localize(Long.toString(item.quantity))
            );
            // Zero width with weight 1 lets the name take the remaining space while the amount
            // keeps its natural width.
            row.addView(
                    name,
                    new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1
                    )
            );
            TextView amount = new TextView(this);
            DesignSystemTypography.apply(
                    amount,
                    R.style.TextAppearance_Ds_Body
            );
            amount.setTextSize(14);
            amount.setGravity(Gravity.END);
            amount.setText(SourceSaleStyle.number(item.amountRial));
            LinearLayout.LayoutParams amountParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            amountParams.setMarginStart(dp(12));
            row.addView(amount, amountParams);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // A top margin of 8 dp goes only between rows, not above the first row.
            if (itemsContainer.getChildCount() > 0) {
                params.topMargin = dp(8);
            }
            itemsContainer.addView(row, params);
            return;
        }
        LedgerSaleItemRowView itemView = new LedgerSaleItemRowView(this);
        itemView.bind(
                item.description,
                getString(
                        R.string.sale_item_quantity_value,
                        String.valueOf(item.quantity)
                ),
                getString(
                        R.string.sale_item_unit_price_value,
                        MoneyUtils.formatRial(item.unitPriceRial)
                ),
                getString(
                        R.string.sale_item_total_value,
                        MoneyUtils.formatRial(item.amountRial)
                )
        );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (itemsContainer.getChildCount() > 0) {
            params.topMargin = getResources().getDimensionPixelSize(
                    R.dimen.ds_space_2
            );
        }
        itemView.setLayoutParams(params);
        itemsContainer.addView(itemView);
    }

    /**
     * Saves the revision and, when the panel is open, its reason. onCreate reads the reason back
     * into restoredCancellationReason.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ledger_revision",
                ledgerGate.resumeRevision(ledgerRevision));
        if (cancellationPanel != null && cancellationPanel.isShowing()) {
            outState.putBoolean("cancel_open", true);
            outState.putString(
                    "cancel_reason",
                    cancellationPanel.reason()
            );
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Clears the observer only if it still belongs to this instance. Results that arrive
        // before a new observer attaches are held with completed set.
        if (cancellationWrite.observer == cancellationObserver) {
            cancellationWrite.observer = null;
        }
        // The panel is dismissed here. Its reason was already saved by onSaveInstanceState if it
        // was showing.
        if (cancellationPanel != null) {
            cancellationPanel.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Cancellation state shared by the activity instances across a configuration change. pending
     * is true while the write runs, completed stays true until an observer consumes the result,
     * failure is null on success, reason refills the panel, and observer is the current activity's
     * handler.
     */
    private static final class CancellationWrite {

        boolean completed;
        RuntimeException failure;
        Runnable observer;
        boolean pending;
        String reason;
    }

    /**
     * Converts density-independent pixels to pixels, rounding; for example, 12 at density 2.0
     * gives 24.
     */
    private int dp(int value) {
        return Math.round(value
                * getResources().getDisplayMetrics().density);
    }

    /**
     * Both snapshots show only when both balances exist. If either one is null, the whole
     * container is hidden.
     */
    private void showBalanceSnapshots(
            Long previousBalanceRial,
            Long balanceAfterSaleRial
    ) {
        boolean visible = previousBalanceRial != null && balanceAfterSaleRial != null;
        balanceSnapshotsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        bindBalanceSnapshot(SignedBalance.from(previousBalanceRial), true,
                previousBalanceLabelText, previousBalanceValueText);
        bindBalanceSnapshot(SignedBalance.from(balanceAfterSaleRial), false,
                afterBalanceLabelText, afterBalanceValueText);
    }

    /**
     * The label comes from BalanceSnapshotLabels for the state and the previous flag. Debt uses a
     * layout-specific colour and any other state the positive colour. A settled balance hides its
     * value. Otherwise the value is the magnitude followed by a suffix word for debt or for
     * credit.
     */
    private void bindBalanceSnapshot(
            SignedBalance balance,
            boolean previous,
            TextView label,
            TextView value
    ) {
        label.setText(BalanceSnapshotLabels.labelResource(
                balance.state,
                previous
        ));
        int color = balance.state == SignedBalance.State.DEBT
                ? (savedReference
                ? R.color.sale_saved_debt
                : R.color.ds_color_text_primary)
                : R.color.ds_color_positive;
        label.setTextColor(getColor(color));
        value.setTextColor(getColor(color));
        value.setVisibility(balance.state == SignedBalance.State.SETTLED
                ? View.GONE : View.VISIBLE);
        value.setText(SourceSaleStyle.number(balance.magnitudeRial)
                + (balance.state == SignedBalance.State.DEBT
                ? " بدهکار"
                : balance.state == SignedBalance.State.CREDIT ? " بستانکار" : ""));
        // For the after-sale snapshot, the state-based label is replaced by fixed text, so only
        // the previous snapshot keeps the label from BalanceSnapshotLabels.
        if (!previous) {
            label.setText("مانده حساب مشتری پس از این فروش");
        }
    }
}

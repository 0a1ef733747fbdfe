/*
 * Runs the sale entry screen, both for recording a new sale and, when EXTRA_EDIT_SALE_ID is
 * positive, for correcting an existing one. Item rows kept in itemRows, the customer selection and
 * the receipt inputs all feed updateFinancialSummary, which recomputes totals and decides which
 * controls are visible and enabled. saveSale validates the form and then either posts a new sale
 * through SaleSubmission or, after a confirmation dialog, applies an edit through the ledger
 * correction DAO. Both writes run under LedgerWriteFeedback.startWrite and report into a
 * NewSaleWriteState or EditWriteState, which survives configuration changes and is observed only
 * between onResume and onPause. Draft Bundles from captureDraft go to instance state and to
 * SaleDraftSessionStore, and background reads drop stale results by checking the destroyed flag
 * and generation counters.
 */
package ir.evrario.ui.sale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextDirectionHeuristics;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.ItemNameSuggestionRepository;
import ir.evrario.data.local.SaleSubmission;
import ir.evrario.data.local.dao.LedgerCorrectionDao;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.SaleWithItems;
import ir.evrario.domain.sale.SaleMoneyCalculator;
import ir.evrario.domain.sale.autocomplete.HistoricalItemName;
import ir.evrario.domain.sale.autocomplete.ItemNameSuggestion;
import ir.evrario.domain.sale.autocomplete.ItemNameSuggestionEngine;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.ui.EntryUi;
import ir.evrario.ui.LedgerWriteFeedback;
import ir.evrario.ui.SystemBarInsets;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerDisclosureView;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.components.LedgerSummaryView;
import ir.evrario.ui.components.SaleItemEditorView;
import ir.evrario.ui.customer.CustomerCreateActivity;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.payment.PaymentDetailActivity;
import ir.evrario.ui.payment.ReceiptMethodText;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyInputFormatter;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;
import ir.evrario.util.PersianNumberWords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements RootNavigation.DraftOwner so that root navigation asks prepareRootNavigation before
 * leaving; the answer depends on the edit, commit and pending-save flags below.
 */
public class SaleRegistrationActivity extends ComponentActivity implements RootNavigation.DraftOwner {

    /**
     * Customer id preselected by the launcher; onCreate applies it only for a new sale with a
     * positive id, and only when there is no restored draft or the launch is explicit.
     */
    public static final String EXTRA_CUSTOMER_ID =
        "ir.evrario.extra.SALE_CUSTOMER_ID";
    /**
     * Read only when savedInstanceState is null, so it applies to the first creation of a launch;
     * when true the intent's customer wins over the restored draft's customer and the expected
     * code below is checked.
     */
    public static final String EXTRA_EXPLICIT_CUSTOMER_SELECTION =
        "sale.explicitCustomerSelection";
    /**
     * Customer code the launcher expects; loadSelectedCustomer discards the loaded row if its
     * customerCode differs and asks the user to choose the customer again.
     */
    public static final String EXTRA_EXPECTED_CUSTOMER_CODE = "sale.expectedCustomerCode";
    /**
     * A value above zero switches every mode check in this class (editingSaleId > 0L) into edit
     * mode; zero, the default, means a new sale.
     */
    public static final String EXTRA_EDIT_SALE_ID = "ir.evrario.extra.EDIT_SALE_ID";
    /**
     * Key under which onSaveInstanceState stores the captureDraft Bundle, read back in onCreate as
     * restoredDraft.
     */
    private static final String STATE_DRAFT = "sale_draft";
    /**
     * Text shown for the "create new customer" suggestion; enterNewCustomerMode also refuses it as
     * a customer name so that picking the entry cannot create a customer called by the label.
     */
    private static final String CREATE_NEW_CUSTOMER_LABEL = "+ مشتری جدید";
    /**
     * The limit caps how many item name matches ItemNameSuggestionEngine returns per row.
     * DRAFT_REQUEST_ID is the draft key for the submission request id and also the extra handed to
     * SaleConfirmationActivity; a durable draft that contains it marks a submission that may
     * already be posted.
     */
    private static final int ITEM_NAME_SUGGESTION_LIMIT = 8; static final String DRAFT_REQUEST_ID = "sale_submission_request";
    private AppDatabase database;
    private EntryUi ui;
    private SaleCustomerChoicesLoader.Choice selectedCustomerChoice;
    /**
     * Incremented by each refreshCustomerBalance and by onDestroy; a balance result whose captured
     * generation differs is dropped, so only the latest request updates the selector.
     */
    private int customerBalanceGeneration;
    private LedgerDisclosureView saleDetailsToggle;
    /**
     * True while the code itself changes the payment text or the checked receipt mode, so the text
     * watcher and radio listener do not treat the change as user input.
     */
    private boolean updatingReceiptUi;
    /**
     * Request code that ties onActivityResult to the CustomerCreateActivity launch in
     * openNewCustomer.
     */
    private static final int REQUEST_CREATE_CUSTOMER = 4103;

    /**
     * Set once the user confirms discarding the draft; it blocks a second discard and stops onStop
     * from saving the draft again while the activity finishes.
     */
    private boolean discardingDraft;
    /**
     * Set when a new sale is confirmed as stored; after that the draft is not saved or cleared by
     * onStop and root navigation is always allowed.
     */
    private boolean saleCommitted;
    private LedgerOperationGate ledgerGate;
    /**
     * Ledger revision token handed through LedgerWriteFeedback and ledgerGate.resumeRevision into
     * writes, drafts and launched screens.
     */
    private String ledgerRevision;
    private SaleSubmission saleSubmission;
    /**
     * Mirrors the pending flag of the active write state and also covers the edit confirmation
     * dialog; while true, saving, discarding and receipt reloads are refused.
     */
    private boolean saleSavePending;
    private long editingSaleId;
    private SaleEntity editingSale;
    /**
     * Starts disabled; showNewSalePending enables it so that back presses are swallowed while a
     * new sale is being written, and handleNewSaleWrite disables it again when the result is
     * handled.
     */
    private final OnBackPressedCallback pendingSaleBack =
        new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { /* consume while saving */ }
        };
    /**
     * Replaced in onCreate by the retained instance when the activity is recreated, so a write
     * started before a rotation still reports to the new activity.
     */
    private EditWriteState editWrite = new EditWriteState();
    /**
     * True after loadSaleForEdit has filled the form; loadSelectedCustomer defers its work until
     * then and submit stays disabled before it.
     */
    private boolean editReady;
    /**
     * Guards loadSaleForEdit against starting a second read while one is in flight; reset on
     * success and by showEditReadError.
     */
    private boolean editInitialLoadPending;
    /**
     * True while refreshEditReceipts is reading; updateFinancialSummary keeps the edit save button
     * disabled for that time.
     */
    private boolean editReceiptsLoading;
    /**
     * Each refreshEditReceipts takes a new value; only the read whose value still matches when it
     * returns may update the screen.
     */
    private int editReceiptGeneration;
    /**
     * Receipts linked to the edited sale from the latest successful refresh; the coverage action
     * opens one of them.
     */
    private final List<PaymentEntity> editLinkedReceipts = new ArrayList<>();

    private ScrollView registrationScroll;
    private SaleCustomerSelectorView customerSelector;
    private LedgerFieldView customerField;
    private AutoCompleteTextView customerSearchInput;
    /**
     * Last query typed in the customer picker, passed back in when the picker is reopened and
     * stored in drafts.
     */
    private String customerPickerQuery = "";
    private TextView selectedCustomerText;
    private LinearLayout newCustomerPanel;
    private LedgerFieldView newCustomerNameField;
    private EditText newCustomerNameInput;
    private EditText newCustomerPhoneInput;
    private Button showNewCustomerButton;
    private TextView saleDateText;
    private LinearLayout itemsContainer;
    private EditText saleNoteInput;
    private LedgerFieldView salePaymentField;
    private EditText salePaymentInput;
    private MoneyInputFormatter.Binding salePaymentFormatter;
    private RadioGroup receiptModes;
    private TextView salePaymentTomanHelper;
    private TextView salePaymentEditNotice;
    private LedgerSummaryView saleSummary;
    private LinearLayout saleDetailsPanel;
    private TextView errorText;
    private Button submitButton;
    /**
     * One-step undo snapshot of the last row removed in edit mode (index, name, quantity, price);
     * null when there is nothing to undo.
     */
    private Bundle removedEditItem;
    private InvoiceDiscountEditor discountEditor;

    private boolean newCustomerMode;
    private SaleCalendarDialog calendarPicker;
    private SaleCustomerPickerDialog customerPicker;
    private boolean customerSuggestionsRequested;
    /**
     * Event time at which the customer dropdown was last dismissed; observeCustomerSelectorTouch
     * compares it to a touch's down time.
     */
    private long customerPopupDismissedAt;
    private boolean customerPopupWasOpenOnTouch;
    private boolean customerSelectorTouch;
    /**
     * Shared sequence for customer loads and searches; any increment, including one from
     * selectCustomer, openNewCustomer or enterNewCustomerMode, makes every in-flight load or
     * search drop its result.
     */
    private int customerSearchRequestId;
    private boolean detailsExpanded;
    private CustomerEntity selectedCustomer;
    private SaleNewCustomerDialog newCustomerDialog;
    private long saleDateMillis;
    private boolean saleDateHasError;
    /**
     * True while the code sets the customer field text itself, so that text is not taken as a
     * typed query.
     */
    private boolean selectingCustomer;
    private boolean allItemsVisible;
    private boolean leavingForRoot;
    private boolean destroyed;
    /**
     * Durable draft store that outlives the process; onCreate prefers it over instance state in
     * the cases checked there.
     */
    private SaleDraftSessionStore sessionDraft;
    /**
     * Draft Bundle chosen in onCreate from instance state or the session store; null for a fresh
     * screen.
     */
    private Bundle restoredDraft;
    /**
     * True when the chosen draft records a submission request; onRestoreInstanceState then
     * restores views from an empty Bundle so framework view state cannot overwrite the
     * checkpointed values.
     */
    private boolean restoreSubmissionCheckpoint;
    /**
     * Set while verifyRestoredCustomer re-reads the draft's customer; submit stays disabled and
     * saveSale refuses until the check returns.
     */
    private boolean restoredCustomerVerificationPending;
    /**
     * Replaced by the retained instance after a configuration change so an in-flight new-sale
     * write keeps its request id and result.
     */
    private NewSaleWriteState newSaleWrite = new NewSaleWriteState();
    private SaleCustomerChoicesLoader customerChoicesLoader;
    /**
     * Customer id requested by loadSelectedCustomer but not yet applied; it is kept in drafts so a
     * selection started before a restart is retried, and zero means none.
     */
    private long pendingSelectedCustomerId;
    private String pendingSelectedCustomerCode;

    private final ArrayList<ItemRow> itemRows = new ArrayList<>();
    private SaleItemPickerDialog itemPicker;
    private ExecutorService itemNameSuggestionExecutor;
    private ItemNameSuggestionRepository itemNameSuggestionRepository;
    /**
     * Recent item names for autocomplete and the item picker; empty until loadItemNameHistory
     * finishes, then an unmodifiable copy.
     */
    private List<HistoricalItemName> itemNameHistory = Collections.emptyList();
    private int itemNameHistoryLoadGeneration;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Row index the item picker edits, or -1 when the picker adds a new row; saved with the picker
     * state in drafts.
     */
    private int pickerRow = -1;
    /**
     * Only views that were enabled when freezeSaleView ran; unfreezing re-enables exactly these,
     * so views disabled for other reasons stay disabled.
     */
    private final ArrayList<View> frozenSaleViews = new ArrayList<>();

    private String customerTypedQuery = "";

    /**
     * Receipt mode as the id of a radio button: credit (no payment), partial (typed amount) or
     * full (the invoice total).
     */
    private int receiptMode = R.id.sale_receipt_credit;
    /**
     * Partial amount text kept while another mode is chosen, so switching back to partial restores
     * what the user typed.
     */
    private String partialReceiptDraft = "";
/**
 * Invoice total from the last summary pass; full mode copies it into the payment field.
 */
private long receiptTotalRial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first and disabled; it starts consuming back presses only once a new-sale
        // write is pending.
        getOnBackPressedDispatcher().addCallback(this, pendingSaleBack);
        ledgerGate = ((SabtItApplication) getApplication()).getLedgerOperationGate();
        // Starting revision from saved state or the gate; a restored new-sale submission replaces
        // it below with the revision stored in that draft.
        ledgerRevision = LedgerWriteFeedback.initialRevision(
            this, savedInstanceState, ledgerGate);
        setContentView(R.layout.activity_sale_registration);
        SystemBarInsets.apply(this);
        ui = new EntryUi(this);
        database = AppDatabase.getInstance(this);
        saleSubmission = new SaleSubmission(database);
        itemNameSuggestionRepository =
            new ItemNameSuggestionRepository(database.saleItemDao());
        // One worker thread, so item name history loads run one after another; onDestroy shuts it
        // down.
        itemNameSuggestionExecutor = Executors.newSingleThreadExecutor();
        editingSaleId = getIntent().getLongExtra(EXTRA_EDIT_SALE_ID, 0L);
        sessionDraft = new SaleDraftSessionStore(this);
        restoredDraft = savedInstanceState == null
            ? null : savedInstanceState.getBundle(STATE_DRAFT);
        // Object handed over from onRetainCustomNonConfigurationInstance of the previous instance;
        // its type tells which write state it is.
        Object retainedWrite = getLastCustomNonConfigurationInstance();
        boolean restoredNewWrite = false;
        // New-sale path only: either reuse the retained write state or rebuild one from a draft.
        if (editingSaleId <= 0L) {
            if (retainedWrite instanceof NewSaleWriteState) {
                newSaleWrite = (NewSaleWriteState) retainedWrite;
            } else {
                Bundle durableDraft = sessionDraft.restore();
                // The durable draft is used when there is no instance-state draft, or when it
                // holds a submission request id. For example, a process restart with a submission
                // checkpoint picks the durable draft even if instance state also has one.
                if (restoredDraft == null || durableDraft != null
                    && durableDraft.containsKey(DRAFT_REQUEST_ID)) {
                    restoredDraft = durableDraft;
                    restoreSubmissionCheckpoint =
                        restoredDraft != null
                            && restoredDraft.containsKey(DRAFT_REQUEST_ID);
                }
                if (restoredDraft != null) {
                    newSaleWrite.requestId =
                        restoredDraft.getString(DRAFT_REQUEST_ID);
                }
                // A request id in the draft means a submission may already have been posted, so
                // the write is marked pending and recoverNewSale at the end of onCreate asks the
                // database whether it landed.
                restoredNewWrite = newSaleWrite.requestId != null;
                if (restoredNewWrite) {
                    ledgerRevision =
                        LedgerWriteFeedback.restoredRevision(
                            restoredDraft, ledgerGate);
                }
                newSaleWrite.pending = restoredNewWrite;
            }
        }
        // A fresh new-sale launch wipes the "sale_draft" shared preferences; instance-state and
        // session drafts are not touched here.
        if (savedInstanceState == null && editingSaleId <= 0L) {
            getSharedPreferences("sale_draft", MODE_PRIVATE).edit().clear()
                .apply();
        }
        saleDateMillis = restoredDraft == null
            ? System.currentTimeMillis()
            : restoredDraft.getLong("date", System.currentTimeMillis());
        long preselectedCustomerId = getIntent()
                .getLongExtra(EXTRA_CUSTOMER_ID, 0L);
        // Only the first creation of a launch counts as explicit; a recreated activity falls back
        // to its restored draft.
        boolean explicitThisLaunch =
            savedInstanceState == null
                && getIntent().getBooleanExtra(
                EXTRA_EXPLICIT_CUSTOMER_SELECTION, false);

        bindViews();
        // An edit write retained across a configuration change replaces the empty state created at
        // field initialisation.
        if (retainedWrite instanceof EditWriteState) {
            editWrite = (EditWriteState) retainedWrite;
        }
        // Brings saleSavePending in line with the write that belongs to the current mode before
        // any control reads it.
        saleSavePending =
            editingSaleId > 0L ? editWrite.pending : newSaleWrite.pending;
        if (editingSaleId > 0L) {
            configureEditMode();
        } else {
            RootNavigation.bind(this, RootNavigation.Destination.SALE);
        }
        // Every discount change re-runs updateFinancialSummary, so totals and the submit state
        // follow the discount.
        discountEditor = new InvoiceDiscountEditor(
            findViewById(R.id.sale_discount_editor),
            this::updateFinancialSummary);
        setupCustomerSearch();
        setupDateRow();
        setupActions();
        findViewById(R.id.sale_more_items).setOnClickListener(view -> {
            allItemsVisible = !allItemsVisible;
            updateFinancialSummary();
        });
        findViewById(R.id.sale_discard_draft).setOnClickListener(view -> {
            // Discarding is refused while a write is pending, after commit, or during an earlier
            // discard.
            if (saleSavePending || saleCommitted || discardingDraft) return;
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sale_discard_draft_confirm)
                .setMessage(R.string.sale_discard_draft_message)
                .setNegativeButton(R.string.payment_cancel, null)
                .setPositiveButton(R.string.sale_discard_draft,
                    (dialogInterface, which) -> {
                        // Checked again in the dialog because a write may have started or finished
                        // while the dialog was open.
                        if (saleSavePending || saleCommitted
                            || discardingDraft) return;
                        discardingDraft = true;
                        sessionDraft.clear();
                        // Clearing the session draft and starting a new instance gives an empty
                        // form; discardingDraft keeps onStop from saving this draft again.
                        startActivity(new Intent(this, SaleRegistrationActivity.class));
                        finish();
                    })
                .show();
            ui.dialog(dialog);
        });
        updateCustomerModeUi();

        // Edit mode loads the sale, a restored new sale rebuilds from the draft, and a fresh new
        // sale starts with one empty row.
        if (editingSaleId > 0L) {
            loadSaleForEdit();
        } else if (restoredDraft != null) {
            restoreDraft(restoredDraft);
            // A restored customer is re-checked only when no explicit launch or pending load will
            // replace it anyway.
            if (!explicitThisLaunch && pendingSelectedCustomerId <= 0L) {
                verifyRestoredCustomer();
            }
        } else {
            addItemRow();
        }
        // Keep the restored or edited customer, retrying only a pending selection; otherwise load
        // the intent's preselected customer, with the expected code check only on an explicit
        // launch.
        if (restoredDraft != null && !explicitThisLaunch
            || editingSaleId > 0L || preselectedCustomerId <= 0L) {
            if (editingSaleId <= 0L && pendingSelectedCustomerId > 0L) {
                loadSelectedCustomer(pendingSelectedCustomerId,
                    pendingSelectedCustomerCode);
            }
        } else {
            loadSelectedCustomer(preselectedCustomerId,
                explicitThisLaunch
                    ? getIntent().getStringExtra(EXTRA_EXPECTED_CUSTOMER_CODE)
                    : null);
        }
        loadItemNameHistory();
        updateSaleDateText();
        updateFinancialSummary();
        // A fresh launch that asked for a different customer than the one in the continued draft
        // tells the user the older draft was resumed.
        if (!explicitThisLaunch && savedInstanceState == null
                && restoredDraft != null
                && preselectedCustomerId > 0L
                && restoredDraft.getLong("customer_id", 0L)
                != preselectedCustomerId) {
            Toast.makeText(this, R.string.sale_draft_continued,
                Toast.LENGTH_LONG).show();
        }
        // Styling below runs after the state is restored and does not change form values.
        findViewById(R.id.root_app_bar).setPaddingRelative(0, 0, 0, 0);
        TextView title = findViewById(R.id.text_root_title);
        DesignSystemTypography.apply(title, R.style.TextAppearance_SaleReference_Title);
        title.setText(R.string.sale_reference_title);
        ((ImageView) findViewById(R.id.button_open_history))
            .setImageResource(R.drawable.sabt_ic_history);
        ((ImageView) findViewById(R.id.button_sale_edit_back))
            .setImageResource(editingSaleId > 0L
                ? R.drawable.sabt_ic_close : R.drawable.sabt_ic_arrow_right);
        ((ImageView) findViewById(R.id.button_open_history)).setColorFilter(
            getColor(R.color.ds_color_warm_ink));
        ((ImageView) findViewById(R.id.button_sale_edit_back)).setColorFilter(
            getColor(R.color.ds_color_warm_ink));
        ((LedgerActionButton) findViewById(R.id.button_add_item))
            .setActionIcon(R.drawable.sabt_ic_add, false);
        ((LedgerActionButton) submitButton)
            .setActionIcon(R.drawable.sabt_ic_check, true);
        setEntryButtonIcon(showNewCustomerButton, R.drawable.sabt_ic_add,
            R.color.ds_color_warm_ink);
        DesignSystemTypography.applyCompact(findViewById(android.R.id.content));
        ViewGroup navigation = findViewById(R.id.navigation_sale);
        // Bold only for direct TextView children of the navigation bar; nested views keep their
        // typeface.
        for (int i = 0; i < navigation.getChildCount(); i++) {
            View child = navigation.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child)
                    .setTypeface(DesignSystemTypography.bold(this));
            }
        }
        configureKeyboardNavigation();
        getWindow().setStatusBarColor(getColor(R.color.ds_color_warm_screen));
        getWindow().setNavigationBarColor(getColor(R.color.ds_color_warm_screen));
        // A second summary and customer pass after styling, so visibility and enabled states
        // reflect the restored draft.
        updateFinancialSummary();
        updateCustomerModeUi();
        // Reopens whichever customer dialog was open when the draft was captured; the new-customer
        // sheet is checked first.
        if (restoredDraft != null
                && restoredDraft.containsKey("new_customer_sheet")) {
            openNewCustomer(restoredDraft.getBundle("new_customer_sheet"));
        } else if (restoredDraft != null
                && restoredDraft.containsKey("customer_picker")) {
            openCustomerPicker(restoredDraft.getBundle("customer_picker"));
        }
        // Runs after the UI is built, so the recovered result can be applied to views that exist.
        if (restoredNewWrite) recoverNewSale();
    }

    /**
     * New-sale mode hides the bottom navigation while the soft keyboard is visible; edit mode has
     * no bottom navigation and installs nothing.
     */
    private void configureKeyboardNavigation() {
        if (editingSaleId > 0L) return;
        View navigation = findViewById(R.id.bottom_navigation);
        View root = getWindow().getDecorView();
        keyboardLayoutListener = () -> {
            boolean keyboardVisible;
            // API 30 and up asks the window insets directly; older versions infer the keyboard
            // from how much of the window is covered.
            if (Build.VERSION.SDK_INT >= 30
                    && root.getRootWindowInsets() != null) {
                keyboardVisible = root.getRootWindowInsets().isVisible(
                    WindowInsets.Type.ime());
            } else {
                Rect visibleFrame = new Rect();
                root.getWindowVisibleDisplayFrame(visibleFrame);
                // The keyboard counts as visible when more than 120dp of the root lies below the
                // visible frame; at density 2 that is more than 240 pixels.
                keyboardVisible =
                    root.getHeight() - visibleFrame.bottom > dp(120);
            }
            int visibility = keyboardVisible ? View.GONE : View.VISIBLE;
            // Visibility is only set on a change, because this listener runs on every global
            // layout.
            if (navigation.getVisibility() != visibility) {
                navigation.setVisibility(visibility);
            }
        };
        registrationScroll.getViewTreeObserver()
            .addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Puts a tinted icon at the start of the button; the drawable is mutated first so the tint
     * does not reach other users of the same drawable.
     */
    private void setEntryButtonIcon(Button button, int drawable, int color) {
        Drawable icon = getDrawable(drawable).mutate();
        icon.setTint(getColor(color));
        int size = getResources().getDimensionPixelSize(R.dimen.ds_icon);
        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    /**
     * Looks up and configures every view field and creates the customer choices loader; the rest
     * of onCreate relies on these fields being set.
     */
    private void bindViews() {
        registrationScroll = findViewById(R.id.scroll_sale_registration);
        customerSelector = findViewById(R.id.sale_customer_selector);
        customerChoicesLoader = new SaleCustomerChoicesLoader(
            database, (SabtItApplication) getApplication());
        customerField = findViewById(R.id.field_customer_search);
        customerField.configureSale(LedgerFieldView.Variant.AUTOCOMPLETE,
            R.string.sale_customer_label, R.string.sale_customer_hint);
        customerField.setInputId(R.id.input_customer_search);
        customerField.setSaleCustomerSelectorAppearance();
        customerField.setStartIcon(R.drawable.sabt_ic_customer,
            R.color.ds_color_warm_ink);
        customerField.setEndIcon(R.drawable.sabt_ic_chevron_left,
            R.color.ds_color_warm_muted);
        customerSearchInput = customerField.getAutoCompleteInput();
        // Threshold 0 lets the customer dropdown open with an empty query.
        customerSearchInput.setThreshold(0);
        selectedCustomerText = findViewById(R.id.text_selected_customer);
        newCustomerPanel = findViewById(R.id.panel_new_customer);
        newCustomerNameField = findViewById(R.id.field_new_customer_name);
        newCustomerNameField.configure(LedgerFieldView.Variant.TEXT,
            R.string.sale_new_customer_name_label,
            R.string.sale_new_customer_name_hint);
        newCustomerNameField.setSaleAppearance();
        newCustomerNameField.setInputId(R.id.input_new_customer_name);
        newCustomerNameInput = newCustomerNameField.getInput();
        LedgerFieldView newCustomerPhoneField =
            findViewById(R.id.field_new_customer_phone);
        newCustomerPhoneField.configure(LedgerFieldView.Variant.PHONE,
            R.string.sale_new_customer_phone_label,
            R.string.sale_new_customer_phone_hint);
        newCustomerPhoneField.setSaleAppearance();
        newCustomerPhoneField.setInputId(R.id.input_new_customer_phone);
        newCustomerPhoneInput = newCustomerPhoneField.getInput();
        showNewCustomerButton = findViewById(R.id.button_show_new_customer);
        showNewCustomerButton.setText(R.string.customer_create_title);
        saleDateText = findViewById(R.id.text_sale_date);
        itemsContainer = findViewById(R.id.container_items);
        LedgerFieldView saleNoteField = findViewById(R.id.field_sale_note);
        saleNoteField.configure(LedgerFieldView.Variant.MULTILINE,
            R.string.sale_note_label, R.string.sale_note_hint);
        saleNoteField.setSaleAppearance();
        saleNoteField.setCompactSelectorAppearance();
        saleNoteField.setInputId(R.id.input_sale_note);
        saleNoteInput = saleNoteField.getInput();
        saleNoteInput.setContentDescription(getString(R.string.sale_note_label));
        saleNoteInput.setTextSize(14f);
        saleNoteInput.setMinHeight(dp(80));
        salePaymentField = findViewById(R.id.field_sale_payment);
        salePaymentField.configure(LedgerFieldView.Variant.MONEY,
            R.string.sale_receipt_amount_label, R.string.sale_payment_hint);
        salePaymentField.setSaleAppearance();
        SaleReceiptFieldStyle.apply(salePaymentField);
        receiptModes = findViewById(R.id.sale_receipt_modes);
        salePaymentField.setInputId(R.id.input_sale_payment);
        salePaymentField.setHelperId(R.id.text_sale_payment_toman_helper);
        salePaymentInput = salePaymentField.getInput();
        salePaymentEditNotice =
            findViewById(R.id.text_sale_payment_edit_notice);
        salePaymentTomanHelper = salePaymentField.getHelperView();
        saleSummary = findViewById(R.id.sale_summary);
        saleSummary.setSaleTotalAppearance();
        saleSummary.setSaleReferenceScale();
        saleSummary.setContentViewIds(R.id.text_total,
            R.id.text_sale_paid, R.id.text_sale_remaining);
        saleDetailsPanel = findViewById(R.id.panel_sale_details);
        saleDetailsToggle = findViewById(R.id.button_toggle_sale_details);
        saleDetailsToggle.setSaleAppearance();
        saleDetailsToggle.setSaleReferenceNoteAppearance();
        saleDetailsToggle.setContentDescription(
            getString(R.string.sale_reference_note));
        errorText = findViewById(R.id.text_error);
        submitButton = findViewById(R.id.button_submit_sale);
    }

    /**
     * Rearranges the screen for edit mode: the date row moves into the edit app bar, root chrome
     * is hidden, and submit and the payment input stay disabled until loadSaleForEdit finishes.
     */
    private void configureEditMode() {
        View saleDateRow = findViewById(R.id.row_sale_date);
        ((ViewGroup) saleDateRow.getParent()).removeView(saleDateRow);
        ((LinearLayout) findViewById(R.id.sale_edit_app_bar)).addView(saleDateRow);
        findViewById(R.id.root_app_bar).setVisibility(View.GONE);
        findViewById(R.id.text_root_title).setVisibility(View.GONE);
        findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
        findViewById(R.id.sale_edit_app_bar).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.sale_edit_title)).setTextSize(22f);
        findViewById(R.id.button_sale_edit_back)
            .setOnClickListener(view -> finish());
        submitButton.setText(R.string.sale_edit_reference_save);
        // Re-enabled only by updateFinancialSummary once the sale is loaded, receipts are read and
        // no shortfall exists.
        submitButton.setEnabled(false);
        salePaymentInput.setEnabled(false);
        receiptModes.setVisibility(View.GONE);
        salePaymentEditNotice.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.sale_receipt_heading))
            .setText(R.string.invoice_linked_receipts);
        findViewById(R.id.sale_edit_receipts).setVisibility(View.VISIBLE);
        saleDetailsToggle.setVisibility(View.GONE);
        findViewById(R.id.sale_edit_note_label).setVisibility(View.VISIBLE);
        setDetailsExpanded(true);
        // With one linked receipt it opens that receipt; with several it lists amount, method and
        // short date to choose from; with none it scrolls to the receipt card.
        findViewById(R.id.sale_edit_coverage_action).setOnClickListener(view -> {
            if (editLinkedReceipts.size() == 1) {
                openEditReceipt(editLinkedReceipts.get(0).id);
            } else if (editLinkedReceipts.size() > 1) {
                String[] labels = new String[editLinkedReceipts.size()];
                for (int i = 0; i < labels.length; i++) {
                    PaymentEntity receipt = editLinkedReceipts.get(i);
                    labels[i] = SourceSaleStyle.number(receipt.amountRial)
                        + " · " + ReceiptMethodText.label(this,
                            receipt.paymentMethod)
                        + " · " + SaleDatePresentation.shortDate(
                            receipt.paymentDate,
                            getResources().getStringArray(
                                R.array.jalali_month_names));
                }
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.invoice_linked_receipts)
                    .setItems(labels, (dialogInterface, index) ->
                        openEditReceipt(
                            editLinkedReceipts.get(index).id))
                    .show();
                ui.dialog(dialog);
            } else {
                View card = findViewById(R.id.sale_receipt_card);
                registrationScroll.smoothScrollTo(0, card.getTop());
                card.requestFocus();
            }
        });
        findViewById(R.id.sale_edit_undo).setOnClickListener(view ->
            undoEditItemRemoval());
        // Retry repeats the step that failed: the receipt refresh when the sale is loaded, the
        // first read otherwise; it does nothing while saving.
        findViewById(R.id.sale_edit_read_retry).setOnClickListener(view -> {
            if (saleSavePending) return;
            if (editReady) refreshEditReceipts();
            else loadSaleForEdit();
        });
    }

    /**
     * Reads the sale with items, its customer and the total of linked payments in one transaction
     * on a new thread, then fills the form on the UI thread.
     */
    private void loadSaleForEdit() {
        if (editInitialLoadPending) return;
        editInitialLoadPending = true;
        findViewById(R.id.sale_edit_read_retry).setVisibility(View.GONE);
        submitButton.setEnabled(false);
        new Thread(() -> {
            final SaleWithItems row;
            final CustomerEntity customer;
            final long linkedPaid;
            try {
                // One transaction gives a consistent snapshot; customer and paid total are read
                // only when the sale exists.
                Object[] result = database.runInTransaction(() -> {
                    SaleWithItems source =
                        database.saleDao().getSaleWithItemsById(editingSaleId);
                    return new Object[] {
                        source,
                        source == null ? null
                            : database.customerDao().getById(
                            source.sale.customerId),
                        source == null ? 0L
                            : database.paymentDao()
                            .getTotalPaymentsForSale(editingSaleId)
                    };
                });
                row = (SaleWithItems) result[0];
                customer = (CustomerEntity) result[1];
                linkedPaid = (Long) result[2];
            } catch (RuntimeException ignored) {
                runOnUiThread(() -> {
                    if (!destroyed) showEditReadError();
                });
                return;
            }
            runOnUiThread(() -> {
                if (destroyed) return;
                // A missing sale, a missing customer or a cancelled sale are all shown as
                // unavailable for editing.
                if (row == null || customer == null
                    || row.sale.cancelledAt != null) {
                    showEditReadError();
                    return;
                }
                editInitialLoadPending = false;
                findViewById(R.id.sale_edit_read_retry)
                    .setVisibility(View.GONE);
                // Clears any rows first so a retried load does not stack rows on top of earlier
                // ones.
                clearItemRows();
                editingSale = row.sale;
                discountEditor.load(editingSale.invoiceDiscountRial);
                selectedCustomer = customer;
                selectedCustomerChoice = null;
                // The flag marks the text change as programmatic while the customer name goes into
                // the field.
                selectingCustomer = true;
                customerTypedQuery = customer.name;
                customerSearchInput.setText(customer.name);
                customerSearchInput.setSelection(customer.name.length());
                selectingCustomer = false;
                selectedCustomerText.setText(
                    getString(R.string.sale_selected_customer_prefix,
                        customer.name));
                updateCustomerModeUi();
                refreshCustomerBalance();
                customerSearchInput.dismissDropDown();
                saleDateMillis = editingSale.saleDate;
                saleNoteInput.setText(editingSale.note == null
                    ? "" : editingSale.note);
                // The payment field shows the total already received from linked receipts; it
                // stays disabled in edit mode.
                salePaymentInput.setText(MoneyInputFormatter.formatRialInput(
                    Long.toString(linkedPaid)));
                if (!saleNoteInput.getText().toString().trim().isEmpty()
                    || linkedPaid > 0L) setDetailsExpanded(true);
                // One editor row per stored item, with quantity localized and price formatted as
                // rial input.
                for (SaleItemEntity item : row.items) {
                    addItemRow();
                    ItemRow editRow = itemRows.get(itemRows.size() - 1);
                    editRow.descriptionInput.setText(item.description, false);
                    editRow.quantityInput.setText(PersianDigits.localize(
                        Long.toString(item.quantity)));
                    editRow.unitPriceInput.setText(
                        MoneyInputFormatter.formatRialInput(
                            Long.toString(item.unitPriceRial)));
                }
                // After a recreation, draft values replace the freshly loaded ones so unsaved
                // edits survive.
                if (restoredDraft != null) restoreDraft(restoredDraft);
                for (ItemRow item : itemRows) {
                    item.editor.setExpanded(false);
                }
                updateSaleDateText();
                updateFinancialSummary();
                editReady = true;
                // A customer selection requested before the load finished was deferred by
                // loadSelectedCustomer and is applied now.
                if (pendingSelectedCustomerId > 0L) {
                    loadSelectedCustomer(pendingSelectedCustomerId,
                        pendingSelectedCustomerCode);
                }
                refreshEditReceipts();
            });
        }).start();
    }

    /**
     * Detaches the observer so a write finishing while paused only marks its state; onResume
     * handles it.
     */
    @Override protected void onPause() {
        if (editingSaleId > 0L) editWrite.observer = null;
        else newSaleWrite.observer = null;
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (editingSaleId > 0L) {
            // Reattaches and runs the handler at once, so a result that arrived while paused is
            // applied on return.
            editWrite.observer = this::handleEditWrite;
            handleEditWrite();
        } else {
            newSaleWrite.observer = this::handleNewSaleWrite;
            handleNewSaleWrite();
        }
        // Receipts may have changed in another screen, so they are re-read on every resume in edit
        // mode once loaded.
        if (editReady && !saleSavePending) refreshEditReceipts();
    }

    /**
     * Re-reads the linked receipts and their total for the edited sale and shows them; while a
     * save is pending it only freezes the screen.
     */
    private void refreshEditReceipts() {
        if (saleSavePending) {
            freezeSaleView(findViewById(android.R.id.content));
            return;
        }
        // Newer calls supersede older ones; a result whose generation has moved on is discarded.
        final int generation = ++editReceiptGeneration;
        editReceiptsLoading = true;
        submitButton.setEnabled(false);
        new Thread(() -> {
            final List<PaymentEntity> receipts = new ArrayList<>();
            final long[] total = {0L};
            final boolean[] available = {false};
            try {
                database.runInTransaction(() -> {
                    SaleWithItems sale = database.saleDao()
                        .getSaleWithItemsById(editingSaleId);
                    // The sale must still exist and not be cancelled; otherwise no receipts are
                    // read and the error state is shown.
                    available[0] = sale != null
                        && sale.sale.cancelledAt == null;
                    if (!available[0]) return;
                    receipts.addAll(database.paymentDao()
                        .getBySaleId(editingSaleId));
                    total[0] = database.paymentDao()
                        .getTotalPaymentsForSale(editingSaleId);
                });
            } catch (RuntimeException ignored) {
                available[0] = false;
            }
            runOnUiThread(() -> {
                if (destroyed || generation != editReceiptGeneration) return;
                if (!available[0]) {
                    showEditReadError();
                    return;
                }
                findViewById(R.id.sale_edit_read_retry)
                    .setVisibility(View.GONE);
                editReceiptsLoading = false;
                // The payment field shows the current received total, so updateFinancialSummary
                // compares the edited total with it.
                setReceiptText(MoneyInputFormatter.formatRialInput(
                    Long.toString(total[0])));
                editLinkedReceipts.clear();
                editLinkedReceipts.addAll(receipts);
                SaleReceiptRows.bind(this,
                    findViewById(R.id.sale_edit_receipts), receipts,
                    editingSale.customerId,
                    ledgerGate.resumeRevision(ledgerRevision));
                setDetailsExpanded(true);
                updateFinancialSummary();
            });
        }).start();
    }

    /**
     * Opens a linked receipt and passes the current ledger revision so that screen continues from
     * it.
     */
    private void openEditReceipt(long paymentId) {
        startActivity(new Intent(this, PaymentDetailActivity.class)
            .putExtra("ir.evrario.extra.PAYMENT_ID", paymentId)
            .putExtra("ledger_revision",
                ledgerGate.resumeRevision(ledgerRevision)));
    }

    /**
     * Puts edit mode into its read-error state: submit disabled, message shown and retry button
     * visible.
     */
    private void showEditReadError() {
        editInitialLoadPending = false;
        submitButton.setEnabled(false);
        showError(getString(R.string.sale_edit_unavailable));
        findViewById(R.id.sale_edit_read_retry)
            .setVisibility(View.VISIBLE);
    }

    /**
     * Re-reads the draft's customer, whose fields came from a saved snapshot, and keeps the
     * selection only if the row still exists with the same customer code.
     */
    private void verifyRestoredCustomer() {
        final CustomerEntity original = selectedCustomer;
        if (original == null) return;
        restoredCustomerVerificationPending = true;
        submitButton.setEnabled(false);
        new Thread(() -> {
            CustomerEntity current;
            try {
                current = database.customerDao().getById(original.id);
            } catch (RuntimeException ignored) {
                current = null;
            }
            CustomerEntity verified = current;
            runOnUiThread(() -> {
                if (destroyed) return;
                // Acts only if the selection is still the same object; a customer picked meanwhile
                // is left alone.
                if (selectedCustomer == original) {
                    // A deleted customer or a changed customer code clears the selection and asks
                    // the user to choose again.
                    if (verified == null || !Objects.equals(
                        verified.customerCode, original.customerCode)) {
                        selectedCustomer = null;
                        customerTypedQuery = "";
                        selectingCustomer = true;
                        customerSearchInput.setText("");
                        selectingCustomer = false;
                        updateCustomerModeUi();
                        showError(getString(R.string.sale_draft_customer_reselect));
                    } else {
                        selectCustomer(verified, false);
                    }
                }
                restoredCustomerVerificationPending = false;
                updateFinancialSummary();
            });
        }, "sale-draft-customer-check").start();
    }

    /**
     * The search input cannot take focus; taps on the selector or the field open the picker dialog
     * instead of typing.
     */
    private void setupCustomerSearch() {
        customerSearchInput.setFocusable(false);
        customerSelector.setOnClickListener(view ->
            openCustomerPicker(null));
        customerField.setSelectorInteractionListeners(view ->
            openCustomerPicker(null), (view, event) -> false);
    }

    /**
     * Opens the customer picker unless one is already showing. A prefill Bundle (from a draft) is
     * used as is; otherwise the last picker query is carried over, and in both cases the current
     * selection id is added.
     */
    private void openCustomerPicker(Bundle prefill) {
        if (destroyed) return;
        if (customerPicker == null || !customerPicker.isShowing()) {
            hideKeyboard();
            Bundle state = prefill != null ? prefill : new Bundle();
            if (prefill == null) {
                state.putString("query", customerPickerQuery);
            }
            state.putLong("selected_id", selectedCustomer == null
                ? 0L : selectedCustomer.id);
            customerPicker = new SaleCustomerPickerDialog(
                this, customerChoicesLoader, state,
                new SaleCustomerPickerDialog.Listener() {
                    @Override public void selected(
                        SaleCustomerChoicesLoader.Choice choice) {
                        // Stores the picker's query before selecting so reopening starts from the
                        // same search.
                        customerPickerQuery =
                            customerPicker.workingState()
                                .getString("query", "");
                        selectCustomer(choice.customer, true);
                        // Set after selectCustomer, which resets it to null, so the balance
                        // already loaded with the choice is shown without waiting.
                        selectedCustomerChoice = choice;
                        updateCustomerModeUi();
                    }

                    @Override public void create(String query) {
                        customerPickerQuery = query;
                        Bundle customerState = new Bundle();
                        customerState.putString("name", query);
                        // The phone is carried only when the new-customer inputs already hold a
                        // customer with exactly this name.
                        if (newCustomerMode
                                && query.equals(newCustomerNameInput
                                .getText().toString())) {
                            customerState.putString("phone",
                                newCustomerPhoneInput.getText().toString());
                        }
                        openNewCustomer(customerState);
                    }
                });
            customerPicker.show();
        }
    }

    /**
     * Hands customer creation to CustomerCreateActivity with the name and phone prefilled; it is
     * refused while saving or after commit.
     */
    private void openNewCustomer(Bundle prefill) {
        if (destroyed || saleSavePending || saleCommitted) return;
        // Drops any pending selection and bumps the request id, so an in-flight customer load
        // cannot override the customer that comes back from creation.
        clearPendingCustomerSelection();
        customerSearchRequestId++;
        Intent intent = new Intent(this, CustomerCreateActivity.class);
        intent.putExtra("customer.returnSelection", true);
        // Prefill comes from the Bundle when given, else from the new-customer inputs in
        // new-customer mode, else empty.
        String name = prefill == null
            ? newCustomerMode ? newCustomerNameInput.getText().toString()
                : ""
            : prefill.getString("name", "");
        String phone = prefill == null
            ? newCustomerMode ? newCustomerPhoneInput.getText().toString()
                : ""
            : prefill.getString("phone", "");
        intent.putExtra("customer.initialName", name);
        intent.putExtra("customer.initialPhone", phone);
        startActivityForResult(intent, REQUEST_CREATE_CUSTOMER);
    }

    @Override protected void onActivityResult(int requestCode, int result,
            Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Only a successful result with data selects the created customer, checked against the
        // returned customer code.
        if (requestCode == REQUEST_CREATE_CUSTOMER
                && result == RESULT_OK && data != null) {
            loadSelectedCustomer(data.getLongExtra(
                    "customer.selectedId", 0L),
                data.getStringExtra("customer.selectedCode"));
        }
    }

    /**
     * Loads the selected customer's balance choice on a new thread; nothing happens without a
     * customer or in new-customer mode.
     */
    private void refreshCustomerBalance() {
        CustomerEntity customer = selectedCustomer;
        if (customer == null || newCustomerMode) return;
        int generation = ++customerBalanceGeneration;
        new Thread(() -> {
            SaleCustomerChoicesLoader.Choice loaded;
            try {
                loaded = customerChoicesLoader.loadOne(customer.id);
            } catch (RuntimeException ignored) {
                loaded = null;
            }
            final SaleCustomerChoicesLoader.Choice choice = loaded;
            runOnUiThread(() -> {
                // The result is used only if it is the latest request, the activity is alive and
                // the same customer is still selected.
                if (destroyed || generation != customerBalanceGeneration
                        || selectedCustomer == null
                        || selectedCustomer.id != customer.id) return;
                // A matching customer code confirms the row is still the same customer; a missing
                // row or a different code shows the balance as unavailable.
                if (choice != null && Objects.equals(
                        choice.customer.customerCode,
                        customer.customerCode)) {
                    selectedCustomerChoice = choice;
                    updateCustomerModeUi();
                } else {
                    customerSelector.showBalanceUnavailable();
                    customerSelector.setError(
                        "مانده حساب در دسترس نیست؛ دوباره مشتری را "
                            + "انتخاب کنید.");
                }
            });
        }, "sale-customer-balance").start();
    }

    /**
     * Records, on touch down, whether the customer dropdown was open or was dismissed at or after
     * this touch began; cancel clears the touch flag. It returns false so the view still handles
     * the event.
     */
    private boolean observeCustomerSelectorTouch(View view,
            MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            customerSelectorTouch = true;
            customerPopupWasOpenOnTouch =
                customerSearchInput.isPopupShowing()
                    || customerPopupDismissedAt >= event.getDownTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            customerSelectorTouch = false;
        }
        return false;
    }

    /**
     * Shows the existing suggestion list when the adapter has entries; otherwise starts a search
     * for the trimmed field text.
     */
    private void showCustomerSuggestions() {
        customerSuggestionsRequested = true;
        if (customerSearchInput.getAdapter() != null
            && customerSearchInput.getAdapter().getCount() > 0) {
            customerSearchInput.showDropDown();
            return;
        }
        searchCustomers(customerSearchInput.getText().toString().trim());
    }

    private void loadInitialCustomer(long customerId) {
        loadSelectedCustomer(customerId, null);
    }

    /**
     * Loads a customer by id on a new thread and selects it if it exists and, when expectedCode is
     * given, has that customer code; on failure the user is asked to choose again.
     */
    private void loadSelectedCustomer(long customerId, String expectedCode) {
        final int requestId = ++customerSearchRequestId;
        // Recorded before anything else so drafts keep the request and edit mode can replay it
        // after loading.
        pendingSelectedCustomerId = customerId;
        pendingSelectedCustomerCode = expectedCode;
        // In edit mode before the sale is loaded the request only stays pending; loadSaleForEdit
        // replays it.
        if (editingSaleId > 0L && !editReady) return;
        // An expected code means a specific customer was requested, so the current selection is
        // cleared at once rather than left showing while the load runs.
        if (expectedCode != null) {
            selectedCustomer = null;
            selectedCustomerChoice = null;
            newCustomerMode = false;
            selectingCustomer = true;
            customerSearchInput.setText("");
            selectingCustomer = false;
            updateCustomerModeUi();
        }
        new Thread(() -> {
            CustomerEntity customer = null;
            try {
                CustomerEntity found;
                // The read holds a ledger gate lease; a read failure is swallowed and treated like
                // a missing customer.
                try (LedgerOperationGate.Lease lease =
                             ((SabtItApplication) getApplication())
                                     .getLedgerOperationGate().acquire()) {
                    found = database.customerDao().getById(customerId);
                    if (found != null && expectedCode != null
                        && !expectedCode.equals(found.customerCode)) {
                        found = null;
                    }
                }
                customer = found;
            } catch (RuntimeException ignored) {
            }
            final CustomerEntity result = customer;
            runOnUiThread(() -> {
                // A later load, search or selection bumps the request id and wins over this
                // result.
                if (destroyed || requestId != customerSearchRequestId) return;
                clearPendingCustomerSelection();
                if (result != null) {
                    selectCustomer(result, false);
                } else {
                    String message = getString(
                        R.string.sale_draft_customer_reselect);
                    customerSelector.setError(message);
                    showError(message);
                }
            });
        }, "sale-selected-customer").start();
    }

    /**
     * Makes the given customer the selection: sets the field text as a programmatic change, clears
     * errors, drops the suggestion adapter and starts a fresh balance load.
     */
    private void selectCustomer(CustomerEntity customer,
            boolean closeKeyboard) {
        clearPendingCustomerSelection();
        selectingCustomer = true;
        selectedCustomer = customer;
        // Cleared because the choice belongs to the previous customer; refreshCustomerBalance
        // fills it again.
        selectedCustomerChoice = null;
        newCustomerMode = false;
        customerTypedQuery = customer.name;
        customerSearchInput.setText(customer.name);
        customerSearchInput.setSelection(
            customerSearchInput.getText().length());
        selectingCustomer = false;
        errorText.setText("");
        errorText.setVisibility(View.GONE);

        newCustomerPanel.setVisibility(View.GONE);
        updateCustomerModeUi();

        selectedCustomerText.setText(
            getString(R.string.sale_selected_customer_prefix, customer.name));
        // Invalidates any search or load still running so its result cannot replace this
        // selection.
        customerSearchRequestId++;
        customerSearchInput.dismissDropDown();
        customerSearchInput.setAdapter(null);
        customerField.setFieldError(null);
        customerSelector.setError(null);
        refreshCustomerBalance();
        if (closeKeyboard) {
            hideKeyboard();
            customerSearchInput.clearFocus();
        }
    }

    private void clearPendingCustomerSelection() {
        pendingSelectedCustomerId = 0L;
        pendingSelectedCustomerCode = null;
    }

    /**
     * Searches customers on a new thread: an empty query lists all, any other query searches and
     * adds a create-new entry at the end.
     */
    private void searchCustomers(String query) {
        final int requestId = ++customerSearchRequestId;
        new Thread(() -> {
            List<CustomerEntity> customers = query.isEmpty()
                ? database.customerDao().listCustomers()
                : database.customerDao().search(query);
            ArrayList<CustomerSuggestion> suggestions = new ArrayList<>();
            for (CustomerEntity customer : customers) {
                suggestions.add(CustomerSuggestion.forCustomer(customer));
            }
            if (!query.isEmpty()) {
                suggestions.add(CustomerSuggestion.forNewCustomer());
            }
            runOnUiThread(() -> {
                // Results from an outdated search are dropped.
                if (requestId != customerSearchRequestId) {
                    return;
                }
                // Rows are restyled on each getView; customer rows show the name, plus the phone
                // on a second line when one is stored.
                ArrayAdapter<CustomerSuggestion> adapter = new ArrayAdapter<CustomerSuggestion>(
                    this, R.layout.item_customer_suggestion, suggestions) {
                    @Override public View getView(int position,
                            View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        DesignSystemTypography.apply(view);
                        if (view instanceof TextView) {
                            CustomerSuggestion suggestion = getItem(
                                position);
                            TextView row = (TextView) view;
                            DesignSystemTypography.apply(row,
                                R.style.TextAppearance_Ds_Warm_Body);
                            DesignSystemTypography.applyCompact(row);
                            if (suggestion != null && suggestion.createNew) {
                                row.setText(
                                    R.string.customer_create_title);
                            }
                            if (suggestion != null
                                    && !suggestion.createNew) {
                                String phone = suggestion.customer.phone;
                                if (phone == null || phone.trim().isEmpty()) {
                                    row.setText(suggestion.customer.name);
                                } else {
                                    // The phone is wrapped as left-to-right text so its digits
                                    // keep their order inside right-to-left text.
                                    String wrappedPhone = BidiFormatter
                                        .getInstance(true)
                                        .unicodeWrap(
                                            PersianDigits.localize(phone),
                                            TextDirectionHeuristics.LTR);
                                    SpannableString text =
                                        new SpannableString(
                                            suggestion.customer.name + "\n"
                                                + wrappedPhone);
                                    // The phone starts after the name and the newline; for the
                                    // name "Ali" the smaller, muted spans start at index 4.
                                    int phoneStart =
                                        suggestion.customer.name.length() + 1;
                                    text.setSpan(
                                        new RelativeSizeSpan(0.85f),
                                        phoneStart, text.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    text.setSpan(
                                        new ForegroundColorSpan(getColor(
                                            R.color.ds_color_warm_muted)),
                                        phoneStart, text.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    row.setText(text);
                                }
                            }
                            row.setCompoundDrawablePadding(dp(10));
                            row.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                suggestion != null && suggestion.createNew
                                    ? R.drawable.sabt_ic_add
                                    : R.drawable.sabt_ic_customer,
                                0, 0, 0);
                            row.setCompoundDrawableTintList(
                                ColorStateList.valueOf(getColor(
                                    suggestion != null && suggestion.createNew
                                        ? R.color.ds_color_warm_ink
                                        : R.color.ds_color_warm_muted)));
                        }
                        return view;
                    }
                };
                customerSearchInput.setAdapter(adapter);
                // The dropdown opens only if the field has focus and suggestions were asked for.
                if (customerSearchInput.hasFocus()
                        && customerSuggestionsRequested) {
                    customerSearchInput.showDropDown();
                }
            });
        }).start();
    }

    /**
     * The date row opens a calendar; a picked date after today sets saleDateHasError, which keeps
     * the details panel from collapsing.
     */
    private void setupDateRow() {
        findViewById(R.id.row_sale_date).setOnClickListener(view ->
            (calendarPicker = new SaleCalendarDialog(this,
                saleDateMillis, newDateMillis -> {
                    saleDateMillis = newDateMillis;
                    saleDateHasError = !JalaliDateUtils
                        .isTodayOrPast(saleDateMillis);
                    updateSaleDateText();
                })).show());
    }

    /**
     * Wires the buttons, the receipt mode group, submit and the payment input.
     */
    private void setupActions() {
        showNewCustomerButton.setOnClickListener(view ->
            openNewCustomer(null));
        findViewById(R.id.button_add_item)
            .setOnClickListener(view -> openItemPicker(-1, null));
        saleDetailsToggle.setOnClickListener(view -> {
            boolean wasExpanded = detailsExpanded;
            setDetailsExpanded(!wasExpanded);
            if (!wasExpanded && detailsExpanded) {
                saleNoteInput.requestFocus();
                InputMethodManager manager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(saleNoteInput, 0);
                }
            } else if (!detailsExpanded) {
                hideKeyboard();
            }
        });
        receiptModes.setOnCheckedChangeListener((group, checkedId) -> {
            // Programmatic checks and all of edit mode leave the receipt mode unchanged.
            if (!updatingReceiptUi && editingSaleId <= 0L) {
                chooseReceiptMode(checkedId);
            }
        });
        submitButton.setOnClickListener(view -> saveSale());
        salePaymentFormatter = MoneyInputFormatter.attach(
            salePaymentInput, null);
        salePaymentInput.addTextChangedListener(
            new SimpleTextWatcher() {
                // Any typed payment in a new sale switches the mode to partial and keeps the text
                // as the partial draft; programmatic text is ignored.
                @Override public void afterTextChanged(Editable editable) {
                    if (updatingReceiptUi) return;
                    if (editingSaleId <= 0L) {
                        receiptMode = R.id.sale_receipt_partial;
                        partialReceiptDraft = editable.toString();
                        salePaymentField.setFieldError(null);
                    }
                    updateFinancialSummary();
                }
            });
    }

    /**
     * Switches the receipt mode, setting the payment text for it: the saved partial draft, empty
     * for credit, or the last invoice total for full.
     */
    private void chooseReceiptMode(int checkedId) {
        // Saves the partial text before leaving partial mode so it can be restored later.
        if (receiptMode == R.id.sale_receipt_partial) {
            partialReceiptDraft = salePaymentInput.getText().toString();
        }
        receiptMode = checkedId;
        salePaymentField.setFieldError(null);
        if (checkedId == R.id.sale_receipt_partial) {
            setReceiptText(partialReceiptDraft);
        } else if (checkedId == R.id.sale_receipt_credit) {
            setReceiptText("");
        } else {
            setReceiptText(MoneyInputFormatter.formatRialInput(
                Long.toString(receiptTotalRial)));
        }
        updateFinancialSummary();
        // Partial mode focuses the amount and opens the keyboard; other modes close it.
        if (checkedId == R.id.sale_receipt_partial) {
            salePaymentInput.requestFocus();
            salePaymentInput.setSelection(salePaymentInput.length());
            InputMethodManager manager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(salePaymentInput, 0);
            }
        } else {
            salePaymentInput.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Sets the payment text without it counting as typing; equal text is skipped so the cursor and
     * watchers stay untouched.
     */
    private void setReceiptText(String value) {
        if (value.equals(salePaymentInput.getText().toString())) return;
        // The previous flag is restored instead of cleared, so a nested call cannot end an outer
        // programmatic change early.
        boolean previous = updatingReceiptUi;
        updatingReceiptUi = true;
        try {
            salePaymentInput.setText(value);
            salePaymentInput.setSelection(salePaymentInput.length());
        } finally {
            updatingReceiptUi = previous;
        }
    }

    /**
     * Brings the receipt controls in line with the invoice total: full mode follows the total, the
     * amount is editable only in partial mode, and the field is hidden for credit and in edit
     * mode.
     */
    private void updateReceiptPresentation(long invoiceTotalRial) {
        receiptTotalRial = invoiceTotalRial;
        if (editingSaleId <= 0L && receiptMode == R.id.sale_receipt_full) {
            setReceiptText(MoneyInputFormatter.formatRialInput(
                Long.toString(invoiceTotalRial)));
        }
        salePaymentInput.setEnabled(editingSaleId <= 0L
            && receiptMode == R.id.sale_receipt_partial);
        salePaymentField.setVisibility(
            editingSaleId <= 0L && receiptMode != R.id.sale_receipt_credit
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.sale_receipt_credit_hint).setVisibility(
            editingSaleId <= 0L
                && receiptMode == R.id.sale_receipt_credit
                ? View.VISIBLE : View.GONE);
        boolean previous = updatingReceiptUi;
        updatingReceiptUi = true;
        try {
            receiptModes.check(receiptMode);
        } finally {
            updatingReceiptUi = previous;
        }
        try {
            String value = salePaymentInput.getText()
                .toString().trim();
            // In new-sale mode a non-empty amount gets a words helper; an unparsable amount
            // removes the helper instead of failing.
            salePaymentField.setHelper(editingSaleId <= 0L && !value.isEmpty()
                ? PersianNumberWords.rial(MoneyUtils.parseRial(value)) : null);
        } catch (IllegalArgumentException invalid) {
            salePaymentField.setHelper(null);
        }
        // Assumes every child of the receipt group is a TextView; the checked mode is bold, the
        // rest regular.
        for (int index = 0; index < receiptModes.getChildCount();
                index++) {
            TextView button =
                (TextView) receiptModes.getChildAt(index);
            button.setTypeface(button.getId() == receiptMode
                ? DesignSystemTypography.bold(this)
                : DesignSystemTypography.regular(this));
        }
    }

    /**
     * Collapsing is refused while a note exists or the date has an error, so that content or error
     * is not hidden.
     */
    private void setDetailsExpanded(boolean expanded) {
        if (!expanded && hasOptionalDetailsOrError()) {
            expanded = true;
        }
        detailsExpanded = expanded;
        saleDetailsPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        saleDetailsToggle.setExpanded(expanded);
    }

    private boolean hasOptionalDetailsOrError() {
        return saleDateHasError
            || !saleNoteInput.getText().toString().trim().isEmpty();
    }

    /**
     * Switches to creating a new customer with the given name; a blank name or the create-new
     * label is refused with an error.
     */
    private void enterNewCustomerMode(String suppliedName) {
        String fullName = suppliedName.trim();
        if (fullName.isEmpty() || CREATE_NEW_CUSTOMER_LABEL.equals(fullName)) {
            showError("نام مشتری را وارد کنید");
            return;
        }
        clearPendingCustomerSelection();
        // Bumps the request id so an in-flight customer load cannot replace the new-customer
        // choice.
        customerSearchRequestId++;
        selectedCustomer = null;
        newCustomerMode = true;
        errorText.setText("");
        errorText.setVisibility(View.GONE);
        saleDateHasError = false;

        customerTypedQuery = fullName;
        selectingCustomer = true;
        customerSearchInput.setText(fullName);
        customerSearchInput.setSelection(
            customerSearchInput.getText().length());
        selectingCustomer = false;
        selectedCustomerText.setText(
            getString(R.string.sale_new_customer_selected_prefix, fullName));
        newCustomerPanel.setVisibility(View.VISIBLE);
        updateCustomerModeUi();
        newCustomerNameInput.setText(fullName);
        newCustomerNameInput.setSelection(
            newCustomerNameInput.getText().length());
        newCustomerNameInput.clearFocus();
        updateCustomerModeUi();
    }

    /**
     * Hides the legacy customer views and binds the selector card from new-customer inputs or the
     * selected customer, with the balance when a choice is loaded.
     */
    private void updateCustomerModeUi() {
        showNewCustomerButton.setVisibility(View.GONE);
        selectedCustomerText.setVisibility(View.GONE);
        newCustomerPanel.setVisibility(View.GONE);
        customerSelector.bind(
            newCustomerMode ? newCustomerNameInput.getText().toString()
                : selectedCustomer == null ? null : selectedCustomer.name,
            newCustomerMode ? newCustomerPhoneInput.getText().toString()
                : selectedCustomer == null ? null : selectedCustomer.phone,
            newCustomerMode,
            selectedCustomerChoice == null ? null
                : selectedCustomerChoice.balanceRial);
        customerSelector.setOnClickListener(view ->
            openCustomerPicker(null));
    }

    /**
     * Appends an editor row, collapsing the existing ones so only the new row is open in new-sale
     * mode.
     */
    private void addItemRow() {
        for (ItemRow current : itemRows) {
            current.editor.setExpanded(false);
        }
        ItemRow row = new ItemRow();
        SaleItemEditorView editor = new SaleItemEditorView(this);
        editor.setWarmAppearance();
        editor.setReferenceAppearance();
        LinearLayout.LayoutParams editorLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        editorLayout.topMargin = 0;
        editor.setLayoutParams(editorLayout);
        row.editor = editor;
        // The row's index is looked up at click time, so it stays correct after other rows are
        // removed or reinserted.
        editor.setReferenceEditAction(() ->
            openItemPicker(itemRows.indexOf(row), null));
        row.descriptionInput = editor.getDescriptionInput();
        row.quantityInput = editor.getQuantityInput();
        row.unitPriceInput = editor.getUnitPriceInput();
        row.lineTotalText = editor.getLineTotalView();
        // Any value change recomputes this row's line total and then the sale summary.
        editor.setOnValuesChanged(() -> {
            updateItemLineTotal(row);
            updateFinancialSummary();
        });
        editor.setOnRemoveClickListener(removedEditor ->
            requestRemoveItem(row));
        itemRows.add(row);
        setupItemNameAutocomplete(row);
        itemsContainer.addView(editor);
        // Edit mode keeps every row collapsed.
        if (editingSaleId > 0L) editor.setExpanded(false);
        updateRemoveButtons();
        updateItemLineTotal(row);
        DesignSystemTypography.applyCompact(editor);
    }

    /**
     * Opens the item picker for a row (index) or for a new item (-1); only one picker shows at a
     * time. workingState restores an interrupted picker; without it the row's current values are
     * copied in.
     */
    private void openItemPicker(int index, Bundle workingState) {
        if (itemPicker != null && itemPicker.isShowing()) return;
        pickerRow = index;
        Bundle state = workingState == null
            ? new Bundle() : new Bundle(workingState);
        if (workingState == null && index >= 0
                && index < itemRows.size()) {
            ItemRow source = itemRows.get(index);
            state.putString("name",
                source.descriptionInput.getText().toString());
            state.putString("selection",
                source.descriptionInput.getText().toString());
            state.putString("quantity",
                source.quantityInput.getText().toString());
            state.putString("price",
                source.unitPriceInput.getText().toString());
        }
        for (ItemRow row : itemRows) {
            row.descriptionInput.dismissDropDown();
        }
        boolean hasExistingItem =
            index >= 0 && index < itemRows.size()
                && itemRows.get(index).editor.hasUserContent();
        // The chosen item goes to the given row, or to the only row if it is still empty, or to a
        // new row. For example, the first item on a fresh sale fills the empty starting row
        // instead of adding a second one.
        itemPicker = new SaleItemPickerDialog(this,
            hasExistingItem, itemNameHistory, state,
            (name, quantity, price) -> {
                ItemRow target = index >= 0 && index < itemRows.size()
                    ? itemRows.get(index)
                    : itemRows.size() == 1
                        && !itemRows.get(0).editor.hasUserContent()
                        ? itemRows.get(0) : null;
                if (target == null) {
                    addItemRow();
                    target = itemRows.get(itemRows.size() - 1);
                }
                ItemRow finalTarget = target;
                // The flag stops the description watcher from treating the picked name as typing.
                finalTarget.applyingSuggestion = true;
                finalTarget.descriptionInput.setText(name, false);
                finalTarget.applyingSuggestion = false;
                finalTarget.quantityInput.setText(quantity);
                finalTarget.unitPriceInput.setText(price);
                finalTarget.editor.clearErrors();
                finalTarget.editor.setExpanded(false);
                updateFinancialSummary();
            });
        // Removal is offered from the picker only for an existing, filled row when more than one
        // row exists.
        if (hasExistingItem && itemRows.size() > 1) {
            ItemRow target = itemRows.get(index);
            itemPicker.setRemoval(() ->
                requestRemoveItem(target, () -> itemPicker.dismiss()));
        }
        itemPicker.show();
    }

    private void requestRemoveItem(ItemRow row) {
        requestRemoveItem(row, () -> { });
    }

    /**
     * The last row is never removed; an empty row goes without asking, a filled row needs
     * confirmation.
     */
    private void requestRemoveItem(ItemRow row, Runnable afterRemove) {
        if (itemRows.size() <= 1) return;
        if (!row.editor.hasUserContent()) {
            removeItemRow(row);
            afterRemove.run();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.sale_remove_item_confirm_title)
            .setMessage(R.string.sale_remove_item_confirm_message)
            .setPositiveButton(R.string.sale_remove_item_confirm_action,
                (dialogInterface, which) -> {
                    removeItemRow(row);
                    afterRemove.run();
                })
            .setNegativeButton(R.string.payment_cancel, null)
            .show();
        ui.dialog(dialog);
    }

    /**
     * Removes the row and its listeners; in edit mode its position and values are kept first so it
     * can be undone.
     */
    private void removeItemRow(ItemRow row) {
        if (editingSaleId > 0L) {
            removedEditItem = new Bundle();
            removedEditItem.putInt("index", itemRows.indexOf(row));
            removedEditItem.putString("name",
                row.descriptionInput.getText().toString());
            removedEditItem.putString("quantity",
                row.quantityInput.getText().toString());
            removedEditItem.putString("price",
                row.unitPriceInput.getText().toString());
        }
        itemRows.remove(row);
        row.detachInputListeners();
        itemsContainer.removeView(row.editor);
        updateRemoveButtons();
        updateFinancialSummary();
    }

    /**
     * Rebuilds the last removed edit row: the row is created through addItemRow for its wiring,
     * then moved to its old index, clamped to the row count. A saved index 3 with two rows left
     * puts the row at index 2.
     */
    private void undoEditItemRemoval() {
        Bundle state = removedEditItem;
        if (state == null || saleSavePending) return;
        removedEditItem = null;
        addItemRow();
        ItemRow restored =
            itemRows.remove(itemRows.size() - 1);
        itemsContainer.removeView(restored.editor);
        int index = Math.min(state.getInt("index"), itemRows.size());
        itemRows.add(index, restored);
        itemsContainer.addView(restored.editor, index);
        restored.descriptionInput.setText(
            state.getString("name", ""), false);
        restored.quantityInput.setText(state.getString("quantity", ""));
        restored.unitPriceInput.setText(state.getString("price", ""));
        restored.editor.setExpanded(false);
        updateRemoveButtons();
        updateFinancialSummary();
    }

    /**
     * Loads recent item names on the suggestion executor and applies them to every row and to an
     * open picker.
     */
    private void loadItemNameHistory() {
        int generation = ++itemNameHistoryLoadGeneration;
        itemNameSuggestionExecutor.execute(() -> {
            List<HistoricalItemName> history;
            try {
                history = itemNameSuggestionRepository.loadRecentHistory();
            } catch (RuntimeException ignored) {
                // A failed load leaves suggestions empty rather than failing the screen.
                history = Collections.emptyList();
            }
            List<HistoricalItemName> loadedHistory = history;
            runOnUiThread(() -> {
                // A newer load or a destroyed activity discards this result.
                if (destroyed || generation != itemNameHistoryLoadGeneration) {
                    return;
                }
                itemNameHistory = Collections.unmodifiableList(
                    new ArrayList<>(loadedHistory));
                for (ItemRow row : itemRows) {
                    updateItemNameSuggestions(row);
                }
                if (itemPicker != null && itemPicker.isShowing()) {
                    itemPicker.updateHistory(itemNameHistory);
                }
            });
        });
    }

    /**
     * Wires a row's description field: a history-based suggestion adapter, a watcher that
     * refreshes suggestions, and a click that opens the item picker.
     */
    private void setupItemNameAutocomplete(ItemRow row) {
        row.suggestionAdapter = new ItemNameSuggestionAdapter(this);
        row.descriptionInput.setAdapter(row.suggestionAdapter);
        // The threshold can never be reached by typing, so the built-in filter popup does not open
        // on its own.
        row.descriptionInput.setThreshold(Integer.MAX_VALUE);
        row.descriptionWatcher = new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable editable) {
                if (row.applyingSuggestion) {
                    return;
                }
                row.suppressSuggestionPopup = false;
                updateItemNameSuggestions(row);
            }
        };
        row.descriptionInput.addTextChangedListener(row.descriptionWatcher);
        row.descriptionInput.setOnClickListener(view -> {
            openItemPicker(itemRows.indexOf(row), null);
        });
        row.descriptionInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                row.suppressSuggestionPopup = false;
                updateItemNameSuggestions(row);
            } else {
                row.descriptionInput.dismissDropDown();
            }
        });
        // A chosen suggestion fills the field as a programmatic change and closes the dropdown; an
        // empty value is ignored.
        row.descriptionInput.setOnItemClickListener((parent, view, position, id) -> {
            String value = view instanceof TextView
                ? ((TextView) view).getText().toString()
                : row.descriptionInput.getText().toString();
            if (value.trim().isEmpty()) {
                return;
            }
            row.suppressSuggestionPopup = true;
            row.applyingSuggestion = true;
            row.descriptionInput.setText(value, false);
            row.descriptionInput.setSelection(value.length());
            row.applyingSuggestion = false;
            row.descriptionInput.dismissDropDown();
        });
        updateItemNameSuggestions(row);
    }

    /**
     * Refreshes the row's adapter with up to ITEM_NAME_SUGGESTION_LIMIT matches for the current
     * text and closes the dropdown; rows that are detached or an activity that is destroyed are
     * skipped.
     */
    private void updateItemNameSuggestions(ItemRow row) {
        if (destroyed || row.suggestionAdapter == null) {
            return;
        }
        List<ItemNameSuggestion> suggestions =
            ItemNameSuggestionEngine.suggest(itemNameHistory,
                row.descriptionInput.getText().toString(),
                ITEM_NAME_SUGGESTION_LIMIT);
        row.suggestionAdapter.replace(suggestions);
        if (suggestions.isEmpty()) {
            row.descriptionInput.dismissDropDown();
        } else {
            row.descriptionInput.dismissDropDown();
        }
    }

    /**
     * Refreshes the item count, the 1-based ordinal on each row and remove visibility, which needs
     * at least two rows.
     */
    private void updateRemoveButtons() {
        ((TextView) findViewById(R.id.text_sale_item_count)).setText(
            getString(R.string.sale_item_count,
                PersianDigits.localize(
                    Integer.toString(itemRows.size()))));
        boolean canRemove = itemRows.size() > 1;
        for (int i = 0; i < itemRows.size(); i++) {
            ItemRow row = itemRows.get(i);
            row.editor.setItemOrdinal(
                PersianDigits.localize(Integer.toString(i + 1)));
            row.editor.setRemoveVisible(canRemove);
        }
    }

    /**
     * Writes the sale date into the row: edit mode shows day and month name, a new sale shows a
     * header relative to today.
     */
    private void updateSaleDateText() {
        String localizedDate = JalaliDateUtils.format(saleDateMillis);
        saleDateText.setText(localizedDate);
        String[] monthNames =
            getResources().getStringArray(R.array.jalali_month_names);
        JalaliDateUtils.JalaliDate date =
            JalaliDateUtils.fromEpochMillis(saleDateMillis);
        ((TextView) findViewById(R.id.text_sale_date_label))
            .setText(editingSaleId > 0L
                ? PersianDigits.localize(
                    date.day + " " + monthNames[date.month - 1])
                : SaleDatePresentation.header(saleDateMillis,
                    System.currentTimeMillis(), monthNames));
        findViewById(R.id.text_sale_date_label).setVisibility(View.VISIBLE);
        saleDateText.setVisibility(View.GONE);
        findViewById(R.id.row_sale_date).setContentDescription(getString(R.string.sale_date_label) + "، " + localizedDate);
    }

    /**
     * Recomputes everything that depends on the form: visibility of item sections, submit enabled
     * state, item and invoice totals with discount, the receipt section, the remaining amount and,
     * in edit mode, the coverage panel and styling.
     */
    private void updateFinancialSummary() {
        boolean hasItems = false;
        // A sale counts as having items when any row has user content, even content that would
        // fail validation.
        for (ItemRow item : itemRows) {
            hasItems |= item.editor.hasUserContent();
        }
        itemsContainer.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        // A new sale shows the first six rows unless expanded; edit mode always shows all rows.
        for (int index = 0; index < itemRows.size(); index++) {
            itemRows.get(index).editor.setVisibility(editingSaleId > 0L
                || allItemsVisible || index < 6
                ? View.VISIBLE : View.GONE);
        }
        TextView moreItems = findViewById(R.id.sale_more_items);
        moreItems.setVisibility(editingSaleId <= 0L && hasItems
            && itemRows.size() > 6
            ? View.VISIBLE : View.GONE);
        moreItems.setText(allItemsVisible
            ? getString(R.string.sale_fewer_items)
            : getString(R.string.sale_more_items,
                PersianDigits.localize(Integer.toString(
                    Math.max(0, itemRows.size() - 6)))));
        if (editingSaleId <= 0L) {
            LedgerActionButton draftSubmit =
                (LedgerActionButton) submitButton;
            if (!hasItems) draftSubmit.clearActionIcon();
            else draftSubmit.setActionIcon(
                R.drawable.sabt_ic_check, true);
        }
        findViewById(R.id.sale_submit_hint).setVisibility(
            !hasItems && editingSaleId <= 0L
                ? View.VISIBLE : View.GONE);
        // New-sale submit needs at least one filled row and no pending save, and waits for a
        // running customer check.
        if (editingSaleId <= 0L && !restoredCustomerVerificationPending) {
            submitButton.setEnabled(hasItems && !saleSavePending);
        }
        boolean customerChosen = selectedCustomer != null
                || newCustomerMode;
        boolean hasIdentity = hasItems || customerChosen
                || !saleNoteInput.getText().toString().trim().isEmpty();
        findViewById(R.id.sale_draft_identity).setVisibility(
                hasIdentity && editingSaleId <= 0L
                        ? View.VISIBLE : View.GONE);
        findViewById(R.id.sale_discard_draft)
                .setEnabled(!saleSavePending);
        Button addItemButton =
            findViewById(R.id.button_add_item);
        addItemButton.setBackgroundResource(hasItems
            ? R.drawable.ds_flat_touch
            : R.drawable.ds_warm_primary_button);
        addItemButton.setTextColor(getColor(hasItems
            ? R.color.ds_color_text_primary
            : R.color.ds_color_surface));
        addItemButton.setCompoundDrawableTintList(
            ColorStateList.valueOf(getColor(hasItems
                ? R.color.ds_color_text_primary
                : R.color.ds_color_surface)));
        ((LedgerActionButton) addItemButton)
            .setActionIcon(R.drawable.sabt_ic_add, !hasItems);
        findViewById(R.id.sale_empty_items).setVisibility(
            hasItems ? View.GONE : View.VISIBLE);
        String draftPayment = salePaymentInput.getText().toString();
        findViewById(R.id.sale_receipt_card).setVisibility(
            hasItems || !draftPayment.isEmpty() || detailsExpanded
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.sale_remaining_row)
            .setVisibility(hasItems ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams addItemParams =
            (LinearLayout.LayoutParams) addItemButton.getLayoutParams();
        addItemParams.setMarginStart(hasItems ? 0 : dp(16));
        addItemParams.setMarginEnd(hasItems ? 0 : dp(16));
        addItemParams.bottomMargin = hasItems ? 0 : dp(16);
        addItemButton.setLayoutParams(addItemParams);
        ((TextView) findViewById(R.id.text_sale_item_count))
            .setText(getString(R.string.sale_item_count,
                PersianDigits.localize(String.valueOf(
                    hasItems ? itemRows.size() : 0))));
        long itemTotalRial = 0L;
        boolean overflow = false;
        // Rows that do not parse or have a line overflow are skipped; only a sale total overflow
        // stops the sum and marks the total as overflowed.
        for (ItemRow row : itemRows) {
            try {
                long lineTotal = calculateRowLineTotalRial(row);
                if (lineTotal > 0L) {
                    itemTotalRial = SaleMoneyCalculator.addLineTotalRial(
                                    itemTotalRial, lineTotal);
                }
            } catch (IllegalArgumentException | ArithmeticException e) {
                if (!(e instanceof SaleMoneyCalculator.CalculationException)
                        || ((SaleMoneyCalculator.CalculationException) e).error
                        != SaleMoneyCalculator.Error.SALE_TOTAL_OVERFLOW) continue;
                overflow = true;
                break;
            }
        }
        long invoiceTotalRial = 0L;
        boolean discountInvalid = false;
        if (!overflow) {
            try {
                long discount = discountEditor.amountRial();
                // No items and no discount gives 0 without calling the calculator; otherwise a
                // discount the calculator rejects marks the discount invalid.
                invoiceTotalRial = itemTotalRial <= 0L && discount == 0L
                        ? 0L : SaleMoneyCalculator.invoiceTotalRial(itemTotalRial, discount);
            } catch (IllegalArgumentException invalid) {
                discountInvalid = true;
            }
        }
        discountEditor.render(hasItems, overflow
                        ? getString(R.string.sale_total_overflow)
                : MoneyUtils.formatRial(itemTotalRial),
                discountInvalid);
        updateReceiptPresentation(invoiceTotalRial);
        // The paid amount comes from the payment field; unparsable text counts as 0.
        long paidRial = parseRialOrZero(
                salePaymentInput.getText().toString());
        // In edit mode, the linked receipts may exceed the edited invoice total.
        boolean editShortfall = editingSaleId > 0L && !overflow
                && !discountInvalid && invoiceTotalRial < paidRial;
        if (editingSaleId > 0L) {
            findViewById(R.id.sale_edit_coverage_panel).setVisibility(
                    editShortfall ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.sale_remaining_label))
                    .setText(editShortfall
                            ? R.string.sale_edit_received_label
                            : R.string.sale_reference_remaining);
            ((TextView) findViewById(
                    R.id.sale_edit_coverage_text))
                    .setText(getString(R.string.source_coverage_head,
                            SourceSaleStyle.number(invoiceTotalRial),
                            SourceSaleStyle.number(paidRial)));
            // Edit save needs a loaded sale, finished receipt read, no pending save, no shortfall
            // and no overflow.
            submitButton.setEnabled(editReady && !editReceiptsLoading
                    && !saleSavePending && !editShortfall && !overflow);
            Button undo = findViewById(R.id.sale_edit_undo);
            undo.setVisibility(removedEditItem == null
                    ? View.GONE : View.VISIBLE);
            findViewById(R.id.sale_edit_removed_row).setVisibility(
                    removedEditItem == null ? View.GONE : View.VISIBLE);
            if (removedEditItem != null) {
                ((TextView) findViewById(
                        R.id.sale_edit_removed_label)).setText(
                        getString(R.string.source_removed_item,
                                removedEditItem.getString(
                                        "name", "")));
                undo.setText(R.string.source_undo);
                undo.setPaintFlags(undo.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);
                SourceSaleStyle.weight(undo, 700);
            }
            ((LedgerActionButton) submitButton).clearActionIcon();
            if (!editShortfall) {
                ((LedgerActionButton) submitButton)
                        .setActionIcon(R.drawable.sabt_ic_check, true);
            }
            findViewById(R.id.sale_receipt_card).setVisibility(
                    editShortfall ? View.GONE : View.VISIBLE);
            customerSelector.setInvoiceEditAppearance(editShortfall);
            TextView title = findViewById(R.id.sale_edit_title);
            String base = getString(R.string.sale_edit_reference_title);
            String sub = base + "\n"
                    + (editingSale == null ? "" : getString(
                    R.string.invoice_reference_title,
                    PersianDigits.localize(editingSale.invoiceNumber))
                    + (editShortfall
                            ? " · " + getString(R.string.source_edit_unsaved)
                            : ""));
            SpannableString spannable = new SpannableString(sub);
            spannable.setSpan(new AbsoluteSizeSpan(
                            12, true),
                    base.length() + 1,
                    spannable.length(), 0);
            spannable.setSpan(SourceSaleStyle.span(this, 400),
                    base.length() + 1,
                    spannable.length(), 0);
            spannable.setSpan(new ForegroundColorSpan(0xFF5B616E),
                    base.length() + 1,
                    spannable.length(), 0);
            title.setText(spannable);
            SourceSaleStyle.weight(title, 800);
            ((ViewGroup) itemsContainer.getParent()).setPadding(
                    0, 0, 0, 0);
            TextView coverageText =
                    findViewById(R.id.sale_edit_coverage_text);
            coverageText.setTextColor(0xFF8F1A12);
            coverageText.setTextSize(14f);
            SourceSaleStyle.weight(coverageText, 700);
            SourceSaleStyle.lineHeight(coverageText, 23.8f);
            SourceSaleStyle.lineHeight(findViewById(
                    R.id.sale_edit_coverage_help),
                    23.4f);
            findViewById(R.id.sale_edit_coverage_panel)
                    .setBackground(SourceSaleStyle.surface(this,
                            0xFFFDECEA, 0xFFF4C3BD, 16));
            TextView coverageAction =
                    findViewById(R.id.sale_edit_coverage_action);
            coverageAction.setText(getString(
                    R.string.source_edit_receipt,
                    SourceSaleStyle.number(paidRial)));
            coverageAction.setTextColor(0xFF8F1A12);
            coverageAction.setBackground(SourceSaleStyle.surface(this,
                    0xFFFFFFFF, 0xFFF1C9C4, 12));
            SourceSaleStyle.weight(coverageAction, 700);
            coverageAction.setTextSize(13f);
            coverageAction.setMinHeight(0);
            coverageAction.setMinimumHeight(0);
            coverageAction.setPadding(dp(12), 0, dp(12), 0);
            coverageAction.getLayoutParams().height = dp(40);
            // Posted so the hit rect is measured after layout; the touch area grows by 4dp above
            // and below.
            coverageAction.post(() -> {
                Rect bounds = new Rect();
                coverageAction.getHitRect(bounds);
                bounds.inset(0, -dp(4));
                ((View) coverageAction.getParent()).setTouchDelegate(
                        new TouchDelegate(bounds, coverageAction));
            });
            SourceSaleStyle.apply(findViewById(android.R.id.content));
            for (ItemRow row : itemRows) {
                row.editor.showReferenceRemoveAction();
            }
        }
        // An invalid discount disables submit in both modes, after the mode-specific rules above.
        if (discountInvalid) submitButton.setEnabled(false);
        // Overpayment clamps to zero: total 500000 with 200000 paid leaves 300000, with 600000
        // paid leaves 0.
        long remainingRial = Math.max(0L, invoiceTotalRial - paidRial);
        String totalText = overflow
                ? getString(R.string.sale_total_overflow)
                : discountInvalid ? "—" : MoneyUtils.formatRial(invoiceTotalRial);
        TextView remainingText =
                findViewById(R.id.sale_reference_remaining);
        remainingText.setText(
                overflow || discountInvalid ? ""
                        : editingSaleId > 0L
                            ? SourceSaleStyle.number(editShortfall
                                ? paidRial : remainingRial)
                        : MoneyUtils.formatRial(remainingRial));
        remainingText.setTextColor(getColor(editShortfall
                ? R.color.ds_color_positive
                : R.color.ds_color_sale));
        String breakdown = "";
        if (paidRial > 0L) {
            breakdown = getString(R.string.sale_payment_breakdown,
                    getString(R.string.sale_paid_prefix, MoneyUtils.formatRial(paidRial)),
                    getString(R.string.sale_remaining_prefix, MoneyUtils.formatRial(remainingRial)));
        }
        int summaryLabel = editingSaleId > 0L
                ? R.string.sale_saved_total : R.string.sale_total_label;
        // A total below the item sum means a discount applied, so the label switches to the net
        // total.
        if (!overflow && !discountInvalid
                && invoiceTotalRial < itemTotalRial) {
            summaryLabel = R.string.invoice_discount_net;
        }
        // The summary is positive only when a non-zero total is fully paid.
        saleSummary.bindBreakdown(getString(summaryLabel), totalText,
                "", breakdown, invoiceTotalRial > 0L
                        && remainingRial == 0L
                        ? LedgerSummaryView.Semantic.POSITIVE
                        : LedgerSummaryView.Semantic.NEUTRAL);
        if (editingSaleId > 0L) {
            SourceSaleStyle.apply(findViewById(android.R.id.content));
            TextView totalView =
                    findViewById(R.id.text_total);
            totalView.setTextSize(20f);
            totalView.setTextColor(editShortfall
                    ? 0xFF8F1A12 : 0xFF111318);
            SourceSaleStyle.weight(totalView, 800);
            SourceSaleStyle.weight(remainingText, 700);
            remainingText.setTextSize(14f);
            SourceSaleStyle.weight(submitButton, 700);
            submitButton.setTextColor(new ColorStateList(
                    new int[][] {{android.R.attr.state_enabled},
                            new int[0]},
                    new int[] {0xFFFFFFFF, 0xFF4A505C}));
            submitButton.setTextSize(16f);
            submitButton.setPadding(dp(12), dp(10),
                    dp(12), dp(10));
            submitButton.setMinimumHeight(dp(54));
            submitButton.setMinHeight(dp(54));
            SourceSaleStyle.weight(findViewById(R.id.sale_edit_note_label), 500);
            saleNoteInput.setMinHeight(dp(48));
            saleNoteInput.setMinimumHeight(dp(48));
            saleNoteInput.setTextSize(15f);
            saleNoteInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            saleNoteInput.setPadding(
                    dp(14), dp(10), dp(14), dp(10));
            SourceSaleStyle.weight(saleNoteInput, 500);
            LinearLayout receipts = findViewById(
                    R.id.sale_edit_receipts);
            LinearLayout.LayoutParams receiptsParams =
                    (LinearLayout.LayoutParams)
                            receipts.getLayoutParams();
            receiptsParams.topMargin = dp(8);
            receipts.setLayoutParams(receiptsParams);
            SourceSaleStyle.weight(findViewById(R.id.sale_receipt_heading), 700);
            SourceSaleStyle.weight(findViewById(R.id.button_add_item), 700);
            SourceSaleStyle.weight(findViewById(R.id.sale_edit_undo), 700);
            ((TextView) findViewById(R.id.sale_edit_undo))
                    .setTextColor(0xFF111318);
            SourceSaleStyle.weight(findViewById(R.id.sale_edit_removed_label), 500);
            SourceSaleStyle.weight(findViewById(R.id.sale_remaining_label), 600);
            ((TextView) findViewById(R.id.sale_remaining_label))
                    .setTextSize(13f);
            // Reaches the total label by its position inside the summary view, so it relies on
            // that view's child layout.
            TextView totalLabel = (TextView) ((ViewGroup)
                    ((ViewGroup) saleSummary.getChildAt(0))
                            .getChildAt(0)).getChildAt(0);
            totalLabel.setTextSize(13f);
            SourceSaleStyle.weight(totalLabel, 600);
            saleSummary.setPadding(0, 0, 0, dp(4));
            findViewById(R.id.sale_submit_dock).setPadding(
                    dp(16), dp(12), dp(16), dp(16));
            if (!overflow && !discountInvalid) {
                totalView.setText(SourceSaleStyle.rial(this,
                        invoiceTotalRial, 13, 700));
                remainingText.setText(SourceSaleStyle.rial(this,
                        editShortfall ? paidRial : remainingRial,
                        13, 700));
            }
            LinearLayout.LayoutParams submitParams =
                    (LinearLayout.LayoutParams)
                            submitButton.getLayoutParams();
            submitParams.topMargin = dp(10);
            submitButton.setLayoutParams(submitParams);
        }
    }

    /**
     * Disables the view and its whole subtree, remembering each view it disabled so release
     * re-enables only those.
     */
    private void freezeSaleView(View view) {
        if (view.isEnabled()) {
            frozenSaleViews.add(view);
            view.setEnabled(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount();
                 index++) {
                freezeSaleView(group.getChildAt(index));
            }
        }
    }

    /**
     * Validates the form in order (date, customer, each row, discount, payment) and stops at the
     * first error, then starts an edit confirmation or a new-sale write.
     */
    private void saveSale() {
        if (restoredCustomerVerificationPending || saleSavePending
                || !submitButton.isEnabled()) {
            return;
        }
        errorText.setText("");
        errorText.setVisibility(View.GONE);
        customerField.setFieldError(null);
        customerSelector.setError(null);
        newCustomerNameField.setFieldError(null);
        salePaymentField.setFieldError(null);
        // A future date is refused and the details panel is forced open so the error is visible.
        if (!JalaliDateUtils.isTodayOrPast(saleDateMillis)) {
            saleDateHasError = true;
            setDetailsExpanded(true);
            showError(getString(R.string.date_future_not_allowed));
            return;
        }
        String customerName = newCustomerNameInput.getText().toString().trim();
        String customerPhone = newCustomerPhoneInput.getText().toString().trim();
        // A customer is required; new-customer mode also needs a non-empty name, and opens the
        // create screen if it has none.
        boolean createsNewCustomer = selectedCustomer == null && newCustomerMode;
        if (selectedCustomer == null
            && (!createsNewCustomer || customerName.isEmpty())) {
            if (newCustomerMode) {
                newCustomerNameField.setFieldError("یک مشتری انتخاب کنید یا مشتری جدید بسازید.");
            } else {
                customerField.setFieldError("یک مشتری انتخاب کنید یا مشتری جدید بسازید.");
            }
            customerSelector.setError("یک مشتری انتخاب کنید یا مشتری جدید بسازید.");
            customerSelector.requestFocus();
            customerSelector.requestRectangleOnScreen(
                new Rect(0, 0, customerSelector.getWidth(),
                    customerSelector.getHeight()), true);
            if (newCustomerMode) openNewCustomer(null);
            showError("یک مشتری انتخاب کنید یا مشتری جدید بسازید.");
            return;
        }
        ArrayList<ValidatedItem> items = new ArrayList<>();
        long itemTotalRial = 0L;
        // Rows are checked in order and the first invalid row stops the save. Quantity "0" fails
        // the at-least-one check; price "0" fails the positive price check.
        for (ItemRow row : itemRows) {
            clearItemErrors(row);
            String description = row.descriptionInput.getText().toString().trim();
            if (description.isEmpty()) {
                showItemError(row, row.descriptionInput, R.string.sale_item_description_required);
                return;
            }
            String quantityText = row.quantityInput.getText().toString().trim();
            if (quantityText.isEmpty()) {
                showItemError(row, row.quantityInput, R.string.sale_item_quantity_required);
                return;
            }
            long quantity;
            try {
                quantity = MoneyUtils.parseWholeNumber(quantityText);
            } catch (IllegalArgumentException invalid) {
                showItemError(row, row.quantityInput, R.string.sale_item_quantity_invalid);
                return;
            }
            if (quantity < 1L) {
                showItemError(row, row.quantityInput, R.string.sale_item_quantity_invalid);
                return;
            }
            String priceText = row.unitPriceInput.getText().toString().trim();
            if (priceText.isEmpty()) {
                showItemError(row, row.unitPriceInput, R.string.sale_item_unit_price_required);
                return;
            }
            long unitPriceRial;
            try {
                unitPriceRial = MoneyUtils.parseRial(priceText);
                if (unitPriceRial <= 0L) {
                    showItemError(row, row.unitPriceInput, R.string.sale_item_unit_price_positive);
                    return;
                }
            } catch (IllegalArgumentException invalidPrice) {
                showItemError(row, row.unitPriceInput, R.string.sale_item_unit_price_invalid);
                return;
            }
            // The line overflow and the running sale total overflow get different messages, both
            // shown on the price field.
            try {
                long lineTotal =
                    SaleMoneyCalculator.calculateLineTotalRial(
                        quantity, unitPriceRial);
                itemTotalRial =
                    SaleMoneyCalculator.addLineTotalRial(itemTotalRial, lineTotal);
            } catch (SaleMoneyCalculator.CalculationException overflow) {
                int message = overflow.error ==
                        SaleMoneyCalculator.Error.SALE_TOTAL_OVERFLOW
                        ? R.string.sale_total_overflow
                        : R.string.sale_item_line_total_overflow;
                showItemError(row, row.unitPriceInput, message);
                return;
            }
            items.add(new ValidatedItem(description, quantity, unitPriceRial));
        }
        // Guards against a zero total even when every row passed.
        if (items.isEmpty() || itemTotalRial <= 0L) {
            showError("حداقل یک قلم معتبر وارد کنید.");
            return;
        }
        long invoiceDiscountRial;
        long invoiceTotalRial;
        try {
            invoiceDiscountRial = discountEditor.amountRial();
            invoiceTotalRial = SaleMoneyCalculator.invoiceTotalRial(
                itemTotalRial, invoiceDiscountRial);
        } catch (IllegalArgumentException discountInvalid) {
            showError(getString(R.string.invoice_discount_error));
            return;
        }
        long paidRial;
        try {
            paidRial = MoneyUtils.parseRial(salePaymentInput.getText().toString());
            // Called only for its exception: a payment above the total or an invalid amount throws
            // and is reported.
            MoneyUtils.remainingRial(invoiceTotalRial, paidRial);
        } catch (IllegalArgumentException invalidPayment) {
            setDetailsExpanded(true);
            // A parsable amount above the total gets the exceeds-total message; anything else is
            // reported as invalid.
            String message = parseRialOrZero(salePaymentInput.getText().toString()) > invoiceTotalRial
                ? getString(R.string.sale_payment_exceeds_total)
                : getString(R.string.payment_invalid_amount);
            salePaymentField.setFieldError(message);
            salePaymentInput.requestFocus();
            revealInput(salePaymentInput);
            showError(message);
            return;
        }
        String note = saleNoteInput.getText().toString().trim();
        if (editingSaleId > 0L) {
            confirmSaleEdit(customerName, customerPhone, selectedCustomer,
                items, note, invoiceDiscountRial);
            return;
        }
        // The request id is reused across retries, so a second attempt after an uncertain failure
        // is the same submission for SaleSubmission.
        String saleRequestId = newSaleWrite.requestId;
        if (saleRequestId == null) {
            newSaleWrite.requestId = UUID.randomUUID().toString();
            saleRequestId = newSaleWrite.requestId;
        }
        // The draft with the request id must be durably saved before the write starts, so a crash
        // mid-write can still be recovered; if saving fails the write does not start.
        if (!sessionDraft.save(captureDraft())
                || !sessionDraft.hasSubmission(saleRequestId)) {
            showError(getString(R.string.sale_draft_unavailable));
            return;
        }
        newSaleWrite.pending = true;
        showNewSalePending();
        final String submissionRequest = saleRequestId;
        // Inputs are captured into finals so the background write does not read views that may
        // change.
        long saleDate = saleDateMillis;
        CustomerEntity existingCustomer = selectedCustomer;
        LedgerWriteFeedback.startWrite(ledgerGate, ledgerRevision, () -> {
                try {
                    long now = System.currentTimeMillis();
                    CustomerEntity customer = null;
                    // Without an existing customer a new one is built with a generated code;
                    // sale.customerId then stays 0.
                    if (existingCustomer == null) {
                        customer = new CustomerEntity();
                        customer.customerCode = generateCustomerCode(now);
                        customer.name = customerName;
                        customer.phone = customerPhone.isEmpty() ? null : customerPhone;
                        customer.note = null;
                        customer.createdAt = now;
                        customer.updatedAt = now;
                    }

                    SaleEntity sale = new SaleEntity();
                    sale.customerId = existingCustomer == null ? 0L : existingCustomer.id;
                    sale.invoiceNumber = "";
                    sale.saleDate = saleDate;
                    sale.invoiceDiscountRial = invoiceDiscountRial;
                    sale.note = note.isEmpty() ? null : note;
                    sale.createdAt = now;
                    sale.updatedAt = now;

                    ArrayList<SaleItemEntity> saleItems = new ArrayList<>();
                    for (ValidatedItem item : items) {
                        SaleItemEntity saleItem = new SaleItemEntity();
                        saleItem.description = item.description;
                        saleItem.quantity = item.quantity;
                        saleItem.unitPriceRial = item.unitPriceRial;
                        // The item amount is left at 0 here; the stored line amount is not derived
                        // in this method.
                        saleItem.amountRial = 0L;
                        saleItem.createdAt = now;
                        saleItem.updatedAt = now;
                        saleItems.add(saleItem);
                    }

                    PaymentEntity payment = null;
                    // An initial payment is built only when something was received; it is dated
                    // with the sale.
                    if (paidRial > 0L) {
                        payment = new PaymentEntity();
                        payment.customerId = sale.customerId;
                        payment.saleId = null;
                        payment.amountRial = paidRial;
                        payment.paymentDate = saleDate;
                        payment.note = null;
                        payment.createdAt = now;
                        payment.updatedAt = now;
                    }

                    // Posts customer, sale, items and payment under the request id and returns the
                    // stored sale id.
                    long saleId = saleSubmission.post(
                            submissionRequest, customer, sale, saleItems,
                            payment);
                    runOnUiThread(() ->
                            newSaleWrite.complete(saleId, null));
                } catch (Exception failure) {
                    runOnUiThread(() ->
                            newSaleWrite.complete(null, failure));
                }
        }, failure -> newSaleWrite.complete(null, failure));
    }

    /**
     * After a restart with a pending submission, looks up the sale stored for the request id and
     * completes the write with it. A null id with no failure completes as not stored, which
     * returns the form to ready.
     */
    private void recoverNewSale() {
        NewSaleWriteState operation = newSaleWrite;
        String requestId = operation.requestId;
        new Thread(() -> {
            try (LedgerOperationGate.Lease ignored =
                         ledgerGate.acquire()) {
                Long saleId = saleSubmission.findSale(requestId);
                runOnUiThread(() ->
                    operation.complete(saleId, null));
            } catch (RuntimeException failure) {
                runOnUiThread(() ->
                    operation.complete(null, failure));
            }
        }, "sale-submission-recovery").start();
    }

    /**
     * Shows the saving state: back swallowed, the whole screen frozen and the submit button marked
     * busy.
     */
    private void showNewSalePending() {
        saleSavePending = true;
        pendingSaleBack.setEnabled(true);
        freezeSaleView(findViewById(android.R.id.content));
        submitButton.setEnabled(false);
        submitButton.setActivated(true);
        submitButton.setText(R.string.sale_saving_reference);
    }

    /**
     * Applies the new-sale write state: pending keeps the frozen view, a stored sale opens the
     * confirmation screen and finishes, and anything else unfreezes the form and shows an error if
     * one was reported.
     */
    private void handleNewSaleWrite() {
        if (destroyed) return;
        if (newSaleWrite.pending) {
            showNewSalePending();
            return;
        }
        // completed is cleared once handled, so a second resume does not repeat the navigation or
        // the error.
        if (!newSaleWrite.completed) return;
        newSaleWrite.completed = false;
        pendingSaleBack.setEnabled(false);
        Long saleId = newSaleWrite.saleId;
        if (saleId != null) {
            saleCommitted = true;
            startActivity(new Intent(this, SaleConfirmationActivity.class)
                .putExtra("ir.evrario.extra.SALE_ID", saleId)
                .putExtra(DRAFT_REQUEST_ID, newSaleWrite.requestId)
                .putExtra("ledger_revision",
                    ledgerGate.resumeRevision(ledgerRevision))
                .putExtra("ir.evrario.extra.SALE_ENTRY_SOURCE",
                    SaleDetailEntrySource.NEW_SALE.value));
            finish();
            return;
        }
        saleSavePending = false;
        for (View frozen : frozenSaleViews) {
            frozen.setEnabled(true);
        }
        frozenSaleViews.clear();
        updateFinancialSummary();
        submitButton.setActivated(false);
        Exception failure = newSaleWrite.failure;
        newSaleWrite.failure = null;
        // The button reads as retry after a failure and as submit after a recovery that found
        // nothing.
        submitButton.setText(failure == null
            ? R.string.sale_submit : R.string.sale_retry_reference);
        if (failure != null) {
            showError(getString(failure instanceof
                    SaleSubmission.SaleReplaced
                ? R.string.sale_submission_replaced
                : LedgerWriteFeedback.message(failure,
                    R.string.sale_failed_reference)));
        }
    }

    /**
     * Freezes the form before asking, so values cannot change between confirming and writing;
     * cancel and the negative button both release it.
     */
    private void confirmSaleEdit(String customerName,
            String customerPhone, CustomerEntity existingCustomer,
            ArrayList<ValidatedItem> items, String note,
            long invoiceDiscountRial) {
        saleSavePending = true;
        freezeSaleView(findViewById(android.R.id.content));
        submitButton.setEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.sale_edit_title)
            .setMessage(R.string.sale_edit_confirmation)
            .setPositiveButton(R.string.action_save_changes,
                (dialogInterface, which) ->
                    performSaleEdit(customerName, customerPhone,
                        existingCustomer, items, note,
                        invoiceDiscountRial))
            .setNegativeButton(R.string.payment_cancel,
                (dialogInterface, which) -> releaseEditPending())
            .setOnCancelListener(dialogInterface ->
                releaseEditPending())
            .show();
        ui.dialog(dialog);
    }

    /**
     * Returns whether root navigation may leave. Edit mode and a committed sale always may, a
     * pending save may not, and a new sale may only after its draft is saved.
     */
    @Override public boolean prepareRootNavigation() {
        if (editingSaleId > 0L || saleCommitted) return true;
        if (saleSavePending) return false;
        if (!sessionDraft.save(captureDraft())) {
            showError(getString(R.string.sale_draft_unavailable));
            return false;
        }
        leavingForRoot = true;
        return true;
    }

    /**
     * For a new sale not committed or discarded: a plain finish clears the draft, other stops save
     * it. Navigation to root has already saved, and finishing during a pending save keeps the
     * draft.
     */
    @Override protected void onStop() {
        if (editingSaleId <= 0L && !saleCommitted && !discardingDraft
                && sessionDraft != null) {
            if (isFinishing() && !leavingForRoot && !saleSavePending) {
                sessionDraft.clear();
            } else if (!leavingForRoot) {
                sessionDraft.save(captureDraft());
            }
        }
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ledger_revision",
            ledgerGate.resumeRevision(ledgerRevision));
        // Before the edit load finishes there are no loaded values to capture, so the earlier
        // draft is kept as is.
        outState.putBundle(STATE_DRAFT,
            editingSaleId > 0L && !editReady
                ? restoredDraft : captureDraft());
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs view-state restoration with programmatic flags set so listeners do not treat restored
     * text as input; a submission checkpoint restores from an empty Bundle to keep the durable
     * draft's values.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean previousSelecting = selectingCustomer;
        selectingCustomer = true;
        boolean previous = updatingReceiptUi;
        updatingReceiptUi = true;
        try {
            super.onRestoreInstanceState(
                restoreSubmissionCheckpoint
                    ? new Bundle() : savedInstanceState);
        } finally {
            selectingCustomer = previousSelecting;
            updatingReceiptUi = previous;
        }
        updateCustomerModeUi();
        updateFinancialSummary();
    }

    /**
     * Captures the full form into a Bundle; the same keys are read by restoreDraft and by
     * onCreate.
     */
    private Bundle captureDraft() {
        Bundle state = new Bundle();
        // Only a new sale with a request id records it, so a saved draft can later be recognised
        // as a submission checkpoint.
        if (editingSaleId <= 0L && newSaleWrite.requestId != null) {
            state.putString(DRAFT_REQUEST_ID, newSaleWrite.requestId);
            state.putString("ledger_revision",
                ledgerGate.resumeRevision(ledgerRevision));
        }
        state.putLong("date", saleDateMillis);
        discountEditor.saveDraft(state);
        if (removedEditItem != null) {
            state.putBundle("removed_edit_item", removedEditItem);
        }
        state.putBoolean("all_items_visible", allItemsVisible);
        state.putString("customer_picker_query", customerPickerQuery);
        if (customerPicker != null && customerPicker.isShowing()) {
            state.putBundle("customer_picker",
                customerPicker.workingState());
        }
        if (newCustomerDialog != null && newCustomerDialog.isShowing()) {
            state.putBundle("new_customer_sheet",
                newCustomerDialog.workingState());
        }
        state.putString("customer_query", customerSearchInput.getText().toString());
        state.putLong("pending_customer_id", pendingSelectedCustomerId);
        state.putString("pending_customer_code", pendingSelectedCustomerCode);
        state.putBoolean("new_customer", newCustomerMode);
        state.putString("new_customer_name", newCustomerNameInput.getText().toString());
        state.putString("new_customer_phone", newCustomerPhoneInput.getText().toString());
        state.putString("payment", salePaymentInput.getText().toString());
        // Stored as "full", "partial" or "credit" rather than view ids.
        state.putString("receipt_mode", receiptMode == R.id.sale_receipt_full
                ? "full" : receiptMode == R.id.sale_receipt_partial
                ? "partial" : "credit");
        state.putString("receipt_partial", partialReceiptDraft);
        state.putString("note", saleNoteInput.getText().toString());
        state.putBoolean("details_expanded", detailsExpanded);
        if (selectedCustomer != null) {
            state.putLong("customer_id", selectedCustomer.id);
            state.putString("customer_code", selectedCustomer.customerCode);
            state.putString("customer_name", selectedCustomer.name);
            state.putString("customer_phone", selectedCustomer.phone);
        }

        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<String> quantities = new ArrayList<>();
        ArrayList<String> prices = new ArrayList<>();
        ArrayList<Integer> expanded = new ArrayList<>();
        for (ItemRow row : itemRows) {
            descriptions.add(row.descriptionInput.getText().toString());
            quantities.add(row.quantityInput.getText().toString());
            prices.add(row.unitPriceInput.getText().toString());
            expanded.add(row.editor.isExpanded() ? 1 : 0);
        }
        state.putStringArrayList("item_descriptions", descriptions);
        state.putStringArrayList("item_quantities", quantities);
        state.putStringArrayList("item_prices", prices);
        state.putIntegerArrayList("item_expanded", expanded);
        if (itemPicker != null && itemPicker.isShowing()) {
            state.putBundle("picker", itemPicker.workingState());
            state.putInt("picker_row", pickerRow);
        }
        return state;
    }

    /**
     * Rebuilds the form from a draft Bundle: customer, rows, discount, receipt, note and an open
     * item picker.
     */
    private void restoreDraft(Bundle state) {
        // A pending selection already set, for example by the launch intent, is kept over the
        // draft's.
        if (pendingSelectedCustomerId <= 0L) {
            pendingSelectedCustomerId = state.getLong("pending_customer_id", 0L);
            pendingSelectedCustomerCode = state.getString("pending_customer_code");
        }
        removedEditItem = state.getBundle("removed_edit_item");
        allItemsVisible = state.getBoolean("all_items_visible", false);
        saleDateMillis = state.getLong("date", saleDateMillis);
        customerTypedQuery = state.getString("customer_query", "");
        customerPickerQuery =
            state.getString("customer_picker_query", "");
        selectingCustomer = true;
        customerSearchInput.setText(customerTypedQuery);
        customerSearchInput.setSelection(customerSearchInput.length());
        selectingCustomer = false;

        long customerId = state.getLong("customer_id", 0L);
        selectedCustomer = null;
        newCustomerMode = state.getBoolean("new_customer", false);
        // A stored customer id rebuilds only a snapshot of id, code, name and phone;
        // verifyRestoredCustomer may check it against the database later.
        if (customerId > 0L) {
            selectedCustomer = new CustomerEntity();
            selectedCustomer.id = customerId;
            selectedCustomer.customerCode = state.getString("customer_code", "");
            selectedCustomer.name = state.getString("customer_name", customerTypedQuery);
            selectedCustomer.phone = state.getString("customer_phone");
            selectedCustomerText.setText(getString(R.string.sale_selected_customer_prefix, selectedCustomer.name));
        } else if (newCustomerMode) {
            newCustomerNameInput.setText(state.getString("new_customer_name", customerTypedQuery));
            newCustomerPhoneInput.setText(state.getString("new_customer_phone", ""));

            newCustomerPanel.setVisibility(View.VISIBLE);
            selectedCustomerText.setText(getString(R.string.sale_new_customer_selected_prefix, newCustomerNameInput.getText().toString()));
        } else {
            selectedCustomerText.setText(R.string.sale_no_customer_selected);
        }
        updateCustomerModeUi();

        clearItemRows();
        ArrayList<String> descriptions = state.getStringArrayList("item_descriptions");
        ArrayList<String> quantities = state.getStringArrayList("item_quantities");
        ArrayList<String> prices = state.getStringArrayList("item_prices");
        ArrayList<Integer> expanded = state.getIntegerArrayList("item_expanded");
        int rows = descriptions == null ? 0 : descriptions.size();
        for (int i = 0; i < rows; i++) {
            addItemRow();
            ItemRow row = itemRows.get(itemRows.size() - 1);
            row.descriptionInput.setText(descriptions.get(i), false);
            row.quantityInput.setText(quantities != null && i < quantities.size() ? PersianDigits.localize(quantities.get(i)) : "");
            row.unitPriceInput.setText(prices != null && i < prices.size()
                ? prices.get(i) : "");
        }
        // At least one row always exists after a restore.
        if (itemRows.isEmpty()) addItemRow();
        for (int i = 0; i < itemRows.size(); i++) {
            // Without saved expansion flags only the last row is expanded.
            boolean isExpanded = expanded != null && i < expanded.size() ? expanded.get(i) == 1 : i == itemRows.size() - 1;
            itemRows.get(i).editor.setExpanded(isExpanded);
        }
        discountEditor.restoreDraft(state);
        String payment = state.getString("payment", "");
        setReceiptText(payment);
        // Without a saved mode, a non-empty payment is partial and an empty one is credit.
        String savedMode = state.getString("receipt_mode", payment.isEmpty() ? "credit" : "partial");
        receiptMode = "full".equals(savedMode) ? R.id.sale_receipt_full
                : "partial".equals(savedMode) ? R.id.sale_receipt_partial : R.id.sale_receipt_credit;
        partialReceiptDraft = state.getString("receipt_partial", receiptMode == R.id.sale_receipt_partial
                ? payment : "");
        saleNoteInput.setText(state.getString("note", ""));
        setDetailsExpanded(state.getBoolean("details_expanded", false)
            || !saleNoteInput.getText().toString().trim().isEmpty());
        updateSaleDateText();
        updateFinancialSummary();

        Bundle pickerState = state.getBundle("picker");
        if (pickerState != null) {
            // The picker is reopened after layout, and only if the activity is still alive.
            itemsContainer.post(() -> {
                if (!destroyed) {
                    openItemPicker(state.getInt("picker_row", -1), pickerState);
                }
            });
        }
    }

    /**
     * Detaches each row's listeners before dropping the rows and their views.
     */
    private void clearItemRows() {
        for (ItemRow row : itemRows) {
            row.detachInputListeners();
        }
        itemRows.clear();
        itemsContainer.removeAllViews();
    }

    /**
     * Hands the write state of the current mode to the next instance, so writes in flight survive
     * a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        return editingSaleId > 0L ? editWrite : newSaleWrite;
    }

    /**
     * Ends an edit's pending state: unfreezes the frozen views, resets the save button and
     * recomputes the summary.
     */
    private void releaseEditPending() {
        saleSavePending = false;
        for (View frozen : frozenSaleViews) {
            frozen.setEnabled(true);
        }
        frozenSaleViews.clear();
        submitButton.setActivated(false);
        submitButton.setText(R.string.sale_edit_reference_save);
        updateFinancialSummary();
    }

    /**
     * Applies the edit write state: pending keeps the screen frozen, success returns RESULT_OK and
     * finishes, failure unfreezes and shows a message.
     */
    private void handleEditWrite() {
        if (destroyed) return;
        if (editWrite.pending) {
            saleSavePending = true;
            freezeSaleView(
                    findViewById(android.R.id.content));
            submitButton.setEnabled(false);
            return;
        }
        if (!editWrite.completed) return;
        editWrite.completed = false;
        if (editWrite.failure == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Exception error = editWrite.failure;
        editWrite.failure = null;
        releaseEditPending();
        // A correction error of kind PAYMENT_EXCEEDS_SALE gets its own message; other failures go
        // through LedgerWriteFeedback with a general message.
        showError(getString(LedgerWriteFeedback.message(error,
                error instanceof
                                LedgerCorrectionDao
                                        .CorrectionException
                        && ((LedgerCorrectionDao
                        .CorrectionException) error).error
                        == LedgerCorrectionDao.Error
                        .PAYMENT_EXCEEDS_SALE
                ? R.string
                    .sale_edit_payment_exceeds_total
                : R.string.sale_edit_failed)));
        // Receipts are reloaded after a failure, except when the sale was never loaded or the
        // ledger was busy or replaced.
        if (!editReady
                || error instanceof
                LedgerOperationGate.WriteBusy
                || error instanceof
                LedgerOperationGate.LedgerReplaced) return;
        refreshEditReceipts();
    }

    /**
     * Starts the edit write: a second call while one is pending is ignored, and the screen is
     * frozen and marked as saving.
     */
    private void performSaleEdit(String customerName,
                                 String customerPhone, CustomerEntity existingCustomer,
           ArrayList<ValidatedItem> items, String note,
                                 long invoiceDiscountRial) {
        if (editWrite.pending) return;
        editWrite.pending = true;
        saleSavePending = true;
        freezeSaleView(findViewById(android.R.id.content));
        submitButton.setEnabled(false);
        submitButton.setActivated(true);
        submitButton.setText(R.string.sale_saving_reference);
        // The state object is captured so completion reaches this write's state even if the
        // activity has been recreated.
        final EditWriteState operation = editWrite;
        long saleDate = saleDateMillis;
        LedgerWriteFeedback.startWrite(ledgerGate, ledgerRevision, () -> {
                    try {
                        long now = System.currentTimeMillis();
                        CustomerEntity createdCustomer = null;
                        if (existingCustomer == null) {
                            createdCustomer = new CustomerEntity();
                            createdCustomer.customerCode =
                                    generateCustomerCode(now);
                            createdCustomer.name = customerName;
                            createdCustomer.phone =
                                    customerPhone.isEmpty()
                                            ? null : customerPhone;
                            createdCustomer.note = null;
                            createdCustomer.createdAt = now;
                            createdCustomer.updatedAt = now;
                        }
                        ArrayList<SaleItemEntity> saleItems =
                                new ArrayList<>();
                        for (ValidatedItem item : items) {
                            SaleItemEntity row = new SaleItemEntity();
                            row.description = item.description;
                            row.quantity = item.quantity;
                            row.unitPriceRial = item.unitPriceRial;
                            row.createdAt = now;
                            row.updatedAt = now;
                            saleItems.add(row);
                        }
                        // Sends the whole edited sale in one call; the customer id is 0 when a new
                        // customer is created along with the edit.
                        database.ledgerCorrectionDao().editSale(
                                editingSale.id,
                                existingCustomer == null
                                        ? 0L : existingCustomer.id,
                                createdCustomer, saleDate,
                                note.isEmpty() ? null : note,
                                saleItems, now,
                                invoiceDiscountRial);
                        runOnUiThread(() ->
                                completeSaleEdit(operation, null));
                    } catch (Exception failure) {
                        runOnUiThread(() ->
                                completeSaleEdit(operation, failure));
                    }
                },
                failure -> completeSaleEdit(operation, failure));
    }

    /**
     * Records the result on the write state and notifies the observer if one is attached;
     * otherwise onResume picks it up.
     */
    private void completeSaleEdit(EditWriteState operation,
            Exception failure) {
        operation.pending = false;
        operation.completed = true;
        operation.failure = failure;
        if (operation.observer != null) operation.observer.run();
    }

    /**
     * Forces the items area visible and the empty placeholder hidden so the message is not shown
     * over an empty state.
     */
    private void showError(String message) {
        itemsContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.sale_empty_items).setVisibility(View.GONE);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows all rows first so the row with the error is visible, then marks the field, focuses it
     * and scrolls to it.
     */
    private void showItemError(ItemRow row, EditText field, int messageRes) {
        allItemsVisible = true;
        updateFinancialSummary();
        String message = getString(messageRes);
        row.editor.setFieldError(field, message);
        field.requestFocus();
        showError(message);
        revealInput(field);
    }

    /**
     * Posted so the scroll happens after the layout triggered by the error.
     */
    private void revealInput(View field) {
        field.post(() -> field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()), false));
    }

    private void clearItemErrors(ItemRow row) {
        row.editor.clearErrors();
    }

    /**
     * Shows a row's line total, formatted differently in edit mode; a parse or overflow error
     * shows the overflow text in the error color instead.
     */
    private void updateItemLineTotal(ItemRow row) {
        try {
            long totalRial = calculateRowLineTotalRial(row);
            row.lineTotalText.setText(editingSaleId > 0L
                    ? SourceSaleStyle.number(totalRial)
                    : DesignSystemTypography.compactAmount(this,
                    MoneyUtils.formatRial(totalRial)));
            row.lineTotalText.setContentDescription(getString(
                            R.string.sale_item_line_total,
                            MoneyUtils.formatRial(totalRial)));
            row.lineTotalText.setTextColor(
                    getColor(R.color.sale_entry_ink));
        } catch (IllegalArgumentException | ArithmeticException e) {
            row.lineTotalText.setText(R.string.sale_item_line_total_overflow);
            row.lineTotalText.setTextColor(getColor(R.color.error));
        }
    }

    /**
     * Returns 0 for a quantity below 1 or a price that is not positive; parse and overflow errors
     * reach the caller, which catches them.
     */
    private long calculateRowLineTotalRial(ItemRow row) {
        long quantity = MoneyUtils.parseWholeNumber(row.quantityInput.getText().toString());
        long price = MoneyUtils.parseRial(row.unitPriceInput.getText().toString());
        return quantity < 1L || price <= 0L
                ? 0L
                : SaleMoneyCalculator.calculateLineTotalRial(
                        quantity, price);
    }

    /**
     * Code built from the creation time, for example 42 gives "CUST-42".
     */
    private String generateCustomerCode(long nowMillis) {
        return "CUST-" + nowMillis;
    }

    /**
     * Unparsable input counts as zero, which keeps summary math and error choice from throwing.
     */
    private long parseRialOrZero(String value) {
        try { return MoneyUtils.parseRial(value); }
        catch (IllegalArgumentException ignored) { return 0L; }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(customerSearchInput.getWindowToken(), 0);
        }
    }

    /**
     * Closes dialogs, sets destroyed and bumps the generation counters so background results
     * arriving later are dropped, then detaches the layout listener, executor, formatter and row
     * listeners.
     */
    @Override protected void onDestroy() {
        if (customerPicker != null) customerPicker.dismiss();
        if (newCustomerDialog != null) newCustomerDialog.dismiss();
        customerBalanceGeneration++;
        if (itemPicker != null) itemPicker.dismiss();
        if (calendarPicker != null) {
            calendarPicker.dismiss();
        }
        destroyed = true;
        if (keyboardLayoutListener != null
            && registrationScroll.getViewTreeObserver().isAlive()) {
            registrationScroll.getViewTreeObserver()
                .removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        itemNameHistoryLoadGeneration++;
        if (itemNameSuggestionExecutor != null) {
            itemNameSuggestionExecutor.shutdownNow();
        }
        if (salePaymentFormatter != null) {
            salePaymentFormatter.detach();
        }
        for (ItemRow itemRow : itemRows) {
            itemRow.detachInputListeners();
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels by truncation; 10dp at density 2.75 is 27.5, which becomes 27.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * One entry of the customer dropdown: an existing customer, or the create-new entry with no
     * customer.
     */
    private static class CustomerSuggestion {
        final CustomerEntity customer;
        final boolean createNew;

        private CustomerSuggestion(
            CustomerEntity customer,
            boolean createNew
        ) {
            this.customer = customer;
            this.createNew = createNew;
        }

        static CustomerSuggestion forCustomer(CustomerEntity customer) {
            return new CustomerSuggestion(customer, false);
        }

        static CustomerSuggestion forNewCustomer() {
            return new CustomerSuggestion(null, true);
        }

        /**
         * Text the adapter gives an entry by default and the text AutoCompleteTextView puts into
         * the field on selection: the label, the name, or name and phone.
         */
        @Override public String toString() {
            if (createNew) {
                return CREATE_NEW_CUSTOMER_LABEL;
            }
            if (customer.phone == null
                || customer.phone.trim().isEmpty()) {
                return customer.name;
            }
            return customer.name + " - " + customer.phone;
        }
    }

    /**
     * Item values that passed saveSale's checks, used to build entities on the background thread.
     */
    private static class ValidatedItem {
        final String description;
        final long quantity;
        final long unitPriceRial;

        ValidatedItem(String description, long quantity,
                long unitPriceRial) {
            this.description = description;
            this.quantity = quantity;
            this.unitPriceRial = unitPriceRial;
        }
    }

    /**
     * Views and listener state of one item editor row.
     */
    private static class ItemRow {
        SaleItemEditorView editor;
        AutoCompleteTextView descriptionInput;
        ItemNameSuggestionAdapter suggestionAdapter;
        EditText quantityInput;
        EditText unitPriceInput;
        TextView lineTotalText;
        TextWatcher descriptionWatcher;
        /**
         * True while the code sets the description text, so the watcher ignores the change.
         */
        boolean applyingSuggestion;
        /**
         * Set when a suggestion is picked and cleared on typing or focus.
         */
        boolean suppressSuggestionPopup;

        /**
         * Removes the editor's listeners, the description watcher, focus and click handlers and
         * the adapter, so a removed row stops reacting to input.
         */
        void detachInputListeners() {
            editor.detach();
            if (descriptionWatcher != null) {
                descriptionInput
                        .removeTextChangedListener(descriptionWatcher);
                descriptionWatcher = null;
            }
            descriptionInput.dismissDropDown();
            descriptionInput.setOnFocusChangeListener(null);
            descriptionInput.setOnItemClickListener(null);
            descriptionInput.setAdapter(null);
            suggestionAdapter = null;
        }
    }

    /**
     * Base watcher with empty before and on-change methods; subclasses implement only
     * afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence charSequence,
                int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence charSequence,
                int start, int before, int count) {}
    }

    /**
     * New-sale write state kept across configuration changes; complete records the result and
     * notifies the observer attached between onResume and onPause.
     */
    private static final class NewSaleWriteState {
        String requestId;
        boolean pending;
        boolean completed;
        Long saleId;
        Exception failure;
        Runnable observer;

        void complete(Long result, Exception failure) {
            pending = false;
            completed = true;
            saleId = result;
            this.failure = failure;
            // With no observer attached the result waits in completed until handleNewSaleWrite
            // runs on resume.
            if (observer != null) observer.run();
        }
    }

    /**
     * Edit write state with the same pending, completed and observer protocol, filled by
     * completeSaleEdit.
     */
    private static final class EditWriteState {
        boolean pending;
        boolean completed;
        Exception failure;
        Runnable observer;
    }
}

/*
 * Shows one merged history of sales and payments, with in-memory filtering by segment, time
 * period, receipt scope and search text. On each resume, loadHistory reads every row and the
 * ledger revision in one database transaction on a background thread. It then hands them to the UI
 * thread, where stale requests are dropped by comparing request ids. showLoadedRows keeps the full
 * list in allRows, and every filter change reruns applySelectedFilter over it. That method
 * rebuilds the summary, the list and the empty state. Filter, period, custom range, query, search
 * visibility, receipt scope and any open range-panel draft survive recreation through the
 * saved-instance bundle.
 */
package ir.evrario.ui.history;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.projection.GlobalPaymentHistoryProjection;
import ir.evrario.data.local.projection.GlobalSaleHistoryProjection;
import ir.evrario.domain.history.HistorySummary;
import ir.evrario.domain.history.ReceiptHistoryScope;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerNavigationAppearance;
import ir.evrario.ui.components.LedgerPageHeaderView;
import ir.evrario.ui.components.LedgerSegmentedFilterView;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.payment.PaymentDetailActivity;
import ir.evrario.ui.sale.SaleConfirmationActivity;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.PersianDigits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * When launched with the root_history_entry extra, the screen acts as a top-level tab: it shows
 * bottom navigation, starts on sales for today, hides the mixed option and uses a full-screen
 * loading overlay. Otherwise it is a child screen that finishes on back.
 */
public class ActivityHistoryActivity extends DesignSystemActivity {
    /**
     * Keys for the saved-instance bundle. The receipt scope is stored under "receiptKind", not
     * under a name matching the constant.
     */
    private static final String KEY_FILTER = "filter";
    private static final String KEY_QUERY = "query";
    private static final String KEY_SEARCH_OPEN = "searchOpen";
    private static final String KEY_RECEIPT_SCOPE = "receiptKind";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_CUSTOM_START = "customStart";
    private static final String KEY_CUSTOM_END = "customEnd";
    private static final String KEY_RANGE_DRAFT = "rangeDraft";

    private AppDatabase database;
    private ActivityHistoryLoader loader;
    private ActivityHistoryAdapter adapter;
    private ListView historyList;
    private LedgerPageHeaderView historyHeader;
    private LedgerStateView stateView;
    private HistoryLoadingView sourceLoading;
    private LedgerSegmentedFilterView filterView;
    private View searchAction;
    /**
     * Read once in onCreate from the intent. Many methods branch on it, and root-only views such
     * as sourceLoading exist only when it is true.
     */
    private boolean rootEntry;
    /**
     * Unfiltered rows from the last successful load. It is replaced by a copy in showLoadedRows
     * and emptied in showErrorState, and every filter pass starts from it.
     */
    private List<ActivityHistoryRow> allRows = new ArrayList<>();
    private HistoryPeriodView periodView;
    private LinearLayout searchControls;
    private EditText searchInput;
    private LinearLayout receiptFilters;
    /**
     * The header's minimum height from the layout, captured before the root loading and empty
     * states shrink it to 48dp, so it can be put back.
     */
    private int normalHeaderMinimum;
    private ActivityHistoryFilter.Selection selectedFilter = ActivityHistoryFilter.Selection.ALL;
    private HistoryPeriod.Kind periodKind = HistoryPeriod.Kind.ALL;
    /**
     * Custom range bounds in epoch milliseconds. Both start at today's midnight, so an untouched
     * custom range covers a single day.
     */
    private long customStart = HistoryPeriod.midnight(System.currentTimeMillis());
    private long customEnd = customStart;
    private ReceiptHistoryScope.Kind receiptKind = ReceiptHistoryScope.Kind.ALL;
    private String query = "";
    private boolean searchOpen;
    /**
     * True only between a successful load and the next loading or error state. Filter controls
     * change their fields while it is false, but only refilter once rows exist.
     */
    private boolean loaded;
    private HistoryRangePanel rangePanel;
    /**
     * Incremented by every load and by onDestroy. A background result is shown only if the id it
     * captured still equals this value.
     */
    private int loadRequestId;
    /**
     * Revision read in the same transaction as the rows, passed to detail screens with the record
     * the user opens.
     */
    private String loadedRevision;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        rootEntry = getIntent().getBooleanExtra("root_history_entry", false);
        BackNavigation.register(this, this::returnToOrigin);
        // Root defaults are set before the saved state is read, so a restored selection overrides
        // them.
        if (rootEntry) {
            selectedFilter = ActivityHistoryFilter.Selection.SALES;
            periodKind = HistoryPeriod.Kind.TODAY;
        }
        // The saved filter replaces the default; ALL is used when the key is absent.
        if (savedInstanceState != null) {
            selectedFilter = ActivityHistoryFilter.Selection.valueOf(
                savedInstanceState.getString(KEY_FILTER, ActivityHistoryFilter.Selection.ALL.name()));
        }
        // An unknown saved period name falls back to TODAY, as does a missing key.
        if (savedInstanceState != null) {
            try {
                periodKind = HistoryPeriod.Kind.valueOf(savedInstanceState.getString(
                    KEY_PERIOD, HistoryPeriod.Kind.TODAY.name()));
            } catch (IllegalArgumentException ignored) {
                periodKind = HistoryPeriod.Kind.TODAY;
            }
            customStart = savedInstanceState.getLong(KEY_CUSTOM_START, customStart);
            customEnd = savedInstanceState.getLong(KEY_CUSTOM_END, customEnd);
            // An inverted range cannot be shown. For example, start at day 10 and end at day 9
            // resets both to today's midnight and switches the period to TODAY.
            if (customStart > customEnd) {
                customStart = customEnd = HistoryPeriod.midnight(System.currentTimeMillis());
                periodKind = HistoryPeriod.Kind.TODAY;
            }
        }
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(KEY_QUERY, "");
            searchOpen = savedInstanceState.getBoolean(KEY_SEARCH_OPEN);
            // A malformed receipt scope leaves the default ALL in place, unlike the period, which
            // falls back to TODAY.
            try {
                receiptKind = ReceiptHistoryScope.Kind.valueOf(savedInstanceState.getString(
                    KEY_RECEIPT_SCOPE, ReceiptHistoryScope.Kind.ALL.name()));
            } catch (IllegalArgumentException ignored) {
                // Keep the current receipt scope when the saved value is malformed.
            }
        }
        // The loader's data source reads through this database, so it must exist first. bindViews
        // must run before updateFilterSelection and periodView.select, which use the views it
        // creates.
        database = AppDatabase.getInstance(this);
        loader = createLoader();
        bindViews();
        setupActions();
        updateFilterSelection();
        periodView.select(periodKind);
        // The range panel is reopened only if it was showing when state was saved, seeded with the
        // unfinished draft it stored.
        if (savedInstanceState != null && savedInstanceState.getBundle(KEY_RANGE_DRAFT) != null) {
            openRange(savedInstanceState.getBundle(KEY_RANGE_DRAFT));
        }
    }

    /**
     * Back from the root tab goes to the sale destination instead of closing the screen; a child
     * screen simply finishes.
     */
    private void returnToOrigin() {
        if (rootEntry) RootNavigation.open(this, RootNavigation.Destination.SALE);
        else finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FILTER, selectedFilter.name());
        outState.putString(KEY_QUERY, query);
        outState.putBoolean(KEY_SEARCH_OPEN, searchOpen);
        outState.putString(KEY_RECEIPT_SCOPE, receiptKind.name());
        outState.putString(KEY_PERIOD, periodKind.name());
        outState.putLong(KEY_CUSTOM_START, customStart);
        outState.putLong(KEY_CUSTOM_END, customEnd);
        // The draft is saved only while the panel is visible, so onCreate reopens the panel only
        // in that case.
        if (rangePanel != null && rangePanel.isShowing()) {
            outState.putBundle(KEY_RANGE_DRAFT, rangePanel.draft());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the sale or payment screens opened
        // from this list.
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        // Bumping the id makes any in-flight load's UI callback see a mismatch and return without
        // touching views.
        loadRequestId++;
        if (rangePanel != null) rangePanel.dismiss();
        super.onDestroy();
    }

    /**
     * Builds the header, the optional bottom navigation, the filter tabs and the search and
     * receipt controls built in code. Search controls, the period view and the receipt filters are
     * added to the period container in that order.
     */
    private void bindViews() {
        historyHeader = findViewById(R.id.history_header);
        // Captured before showLoadingState can lower it.
        normalHeaderMinimum = historyHeader.getMinimumHeight();
        historyHeader.setOnBackClickListener(view -> returnToOrigin());
        historyHeader.setBackVisible(!rootEntry);
        if (rootEntry) {
            historyHeader.setTitle(getString(R.string.navigation_history));
            View navigation = findViewById(R.id.bottom_navigation);
            navigation.setVisibility(View.VISIBLE);
            RootNavigation.bind(this, RootNavigation.Destination.HISTORY);
            LedgerNavigationAppearance.applyCompact(navigation);
            // Restyles the four navigation items. Each must hold its icon at child 0 and a
            // TextView label at child 1, and only the selected item's icon gets the rounded
            // surface.
            int[] ids = {R.id.navigation_sale, R.id.navigation_history, R.id.navigation_customers, R.id.navigation_profile};
            for (int id : ids) {
                LinearLayout item = findViewById(id);
                item.setBackgroundResource(R.drawable.ds_flat_touch);
                item.setMinimumHeight(dp(68));
                View icon = item.getChildAt(0);
                icon.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(30)));
                icon.setPadding(dp(17), dp(4), dp(17), dp(4));
                if (item.isSelected()) {
                    icon.setBackground(SourceSaleStyle.surface(this, -1644308, 0, 15));
                }
                TextView label = (TextView) item.getChildAt(1);
                if (id == R.id.navigation_sale) {
                    label.setText("فروش جدید");
                    item.setContentDescription("فروش جدید");
                }
                label.setTextSize(12);
                SourceSaleStyle.weight(label, item.isSelected() ? 700 : 500);
            }
        }
        historyList = findViewById(R.id.list_activity_history);
        stateView = findViewById(R.id.history_state);
        stateView.applyHistorySourceAppearance();
        filterView = findViewById(R.id.history_filter);
        // The surface background is set again after setAppearance, so it is the drawable that
        // remains whatever setAppearance applied.
        filterView.setBackground(SourceSaleStyle.surface(this, -1644308, 0, 12));
        SourceSaleStyle.apply(filterView);
        filterView.setAppearance(
            R.drawable.ds_filter_container,
            R.drawable.history_source_segment,
            R.color.history_source_filter_text);
        filterView.setBackground(SourceSaleStyle.surface(this, -1644308, 0, 12));
        filterView.setLabels(
            getString(R.string.history_filter_all),
            "فاکتورها",
            getString(R.string.history_filter_payments));
        SourceSaleStyle.apply(historyHeader);
        // The mixed segment is hidden on the root tab, where the screen starts on sales.
        filterView.setMixedOptionVisible(!rootEntry);
        filterView.applySourceTabs();
        // Walks the whole header tree to restyle the title text view.
        sourceTitle(historyHeader);
        // Toggles the search row. Closing it clears the input, which fires the text watcher,
        // resets query to empty and refilters if rows are loaded, then hides the keyboard.
        historyHeader.setAction(getDrawable(R.drawable.sabt_ic_search), "جستجو", view -> {
            searchOpen = !searchOpen;
            searchControls.setVisibility(searchOpen ? View.VISIBLE : View.GONE);
            if (!searchOpen) {
                searchInput.setText("");
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });
        // Choosing CUSTOM only opens the range panel. periodKind changes to CUSTOM later, when the
        // panel confirms a range, so cancelling keeps the old period.
        periodView = new HistoryPeriodView(this, kind -> {
            if (kind == HistoryPeriod.Kind.CUSTOM) {
                openRange(null);
            } else {
                periodKind = kind;
                periodView.select(kind);
                if (loaded) applySelectedFilter();
            }
        });
        LinearLayout periodContainer = findViewById(R.id.history_period_container);
        searchControls = new LinearLayout(this);
        searchControls.setOrientation(LinearLayout.VERTICAL);
        searchControls.setPadding(dp(16), dp(8), dp(16), 0);
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setTextSize(14);
        searchInput.setHint("جستجوی نام، شماره فاکتور یا یادداشت");
        // The restored query is set before the watcher is attached below, so restoring it does not
        // trigger a filter pass.
        searchInput.setText(query);
        searchInput.setBackground(SourceSaleStyle.surface(this, Color.WHITE, -2762530, 12));
        searchInput.setPadding(dp(12), dp(8), dp(12), dp(8));
        searchInput.setTag("history-search");
        SourceSaleStyle.weight(searchInput, 400);
        searchControls.addView(searchInput);
        TextView mixed = new TextView(this);
        mixed.setText("همه تراکنش‌ها");
        mixed.setTag("history-mixed");
        mixed.setMinHeight(dp(48));
        mixed.setGravity(Gravity.CENTER_VERTICAL);
        searchControls.addView(mixed);
        // The row under the search field switches the segment back to ALL, including on the root
        // tab where that segment is hidden.
        mixed.setOnClickListener(view -> selectFilter(
            ActivityHistoryFilter.Selection.ALL));
        searchControls.setVisibility(searchOpen ? View.VISIBLE : View.GONE);
        periodContainer.addView(searchControls);
        periodContainer.addView(periodView);
        // Every keystroke updates query and refilters the loaded rows at once.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                query = text.toString();
                if (loaded) applySelectedFilter();
            }
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // History search needs no pre-edit reaction from the text watcher.
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Final text is read in onTextChanged; afterTextChanged is not needed.
            }
        });
        receiptFilters = new LinearLayout(this);
        receiptFilters.setBaselineAligned(false);
        receiptFilters.setPadding(dp(16), 0, dp(16), dp(8));
        // One option per receipt scope in enum order. updateReceiptFilters relies on child index
        // equalling the enum ordinal.
        for (ReceiptHistoryScope.Kind kind : ReceiptHistoryScope.Kind.values()) {
            TextView option = new TextView(this);
            option.setText(kind == ReceiptHistoryScope.Kind.ALL ? "همه"
                : kind == ReceiptHistoryScope.Kind.INDEPENDENT ? "مستقل از فروش"
                : "همراه فروش");
            option.setTextSize(12);
            option.setMinHeight(dp(48));
            option.setGravity(Gravity.CENTER);
            option.setTag("receipt-kind-" + kind.name());
            LinearLayout.LayoutParams option_layout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            option_layout.setMarginEnd(dp(8));
            receiptFilters.addView(option, option_layout);
            option.setOnClickListener(view -> {
                receiptKind = kind;
                if (loaded) applySelectedFilter();
            });
        }
        periodContainer.addView(receiptFilters);
        updateReceiptFilters();
        // Assumes the action added by setAction is the header's last child; the loading and empty
        // states hide and show it.
        searchAction = historyHeader.getChildAt(historyHeader.getChildCount() - 1);
        // On the root tab a full-size loading view is layered over the list inside its FrameLayout
        // parent.
        if (rootEntry) {
            sourceLoading = new HistoryLoadingView(this);
            sourceLoading.setVisibility(View.GONE);
            ((FrameLayout) historyList.getParent())
                .addView(sourceLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Row taps go to openRecord.
        adapter = new ActivityHistoryAdapter(this, this::openRecord);
        historyList.setAdapter(adapter);
    }

    /**
     * Depth-first search of the view tree. It restyles any TextView whose text equals the history
     * navigation title, and such a view's layout params must be LinearLayout params because they
     * are cast.
     */
    private void sourceTitle(View view) {
        if (view instanceof TextView
            && ((TextView) view).getText().toString().equals(getString(R.string.navigation_history))) {
            TextView title = (TextView) view;
            title.setTextSize(24);
            SourceSaleStyle.weight(title, 800);
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) title.getLayoutParams();
            layout.setMarginStart(0);
            title.setLayoutParams(layout);
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                sourceTitle(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    private int dp(int value) {
        return SourceSaleStyle.dp(this, value);
    }

    /**
     * Receipt scope options are visible only under PAYMENTS. The option at the index matching
     * receiptKind's ordinal is marked selected, bolder and with a dark border, and the others get
     * the light border.
     */
    private void updateReceiptFilters() {
        receiptFilters.setVisibility(selectedFilter == ActivityHistoryFilter.Selection.PAYMENTS
            ? View.VISIBLE : View.GONE);
        for (int index = 0; index < receiptFilters.getChildCount(); index++) {
            TextView option = (TextView) receiptFilters.getChildAt(index);
            boolean selected = index == receiptKind.ordinal();
            option.setSelected(selected);
            SourceSaleStyle.weight(option, selected ? 700 : 600);
            option.setTextColor(-15658216);
            option.setBackground(new InsetDrawable(SourceSaleStyle.surface(this, Color.WHITE,
                selected ? -15658216 : -2762530, 16), 0, dp(8), 0, dp(8)));
            option.setPadding(dp(8), dp(12), dp(8), dp(12));
        }
    }

    /**
     * Used on both the row fields and the query, so both sides are compared in the same form. A
     * null becomes an empty string, digits go through PersianDigits.localize, U+064A becomes
     * U+06CC and U+0643 becomes U+06A9, and the result is lower-cased with the root locale.
     */
    private static String normalized(String value) {
        if (value == null) return "";
        return PersianDigits.localize(value).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
            .toLowerCase(Locale.ROOT);
    }

    /**
     * Ignored while a panel is already showing, so repeated taps open one panel. A non-null draft
     * restores the unfinished selection after recreation.
     */
    private void openRange(Bundle draft) {
        if (rangePanel != null && rangePanel.isShowing()) return;
        rangePanel = new HistoryRangePanel(this, customStart, customEnd, draft, (start, end) -> {
            customStart = start;
            customEnd = end;
            periodKind = HistoryPeriod.Kind.CUSTOM;
            periodView.select(periodKind);
            if (loaded) applySelectedFilter();
        });
        rangePanel.show();
    }

    /**
     * Segment taps from the view are mapped to filter selections; a value that is not SALES or
     * PAYMENTS becomes ALL.
     */
    private void setupActions() {
        filterView.setOnSelectionChangedListener(selection ->
            selectFilter(toHistorySelection(selection)));
    }

    /**
     * Both queries run on the loader thread inside loadHistory's transaction.
     */
    private ActivityHistoryLoader createLoader() {
        return new ActivityHistoryLoader(new ActivityHistoryLoader.DataSource() {
            @Override
            public List<GlobalSaleHistoryProjection> loadSales() {
                return database.saleDao().getGlobalHistoryRows();
            }

            @Override
            public List<GlobalPaymentHistoryProjection> loadPayments() {
                return database.paymentDao().getGlobalHistoryRows();
            }
        });
    }

    /**
     * The request id is taken before the thread starts. A later load or onDestroy makes this
     * result stale.
     */
    private void loadHistory() {
        final int requestId = ++loadRequestId;
        showLoadingState();

        new Thread(() -> {
            try {
                AtomicReference<List<ActivityHistoryRow>> rows = new AtomicReference<>();
                // Rows and revision are read in one transaction so the revision describes exactly
                // these rows. The AtomicReference carries the list out of the lambda, which can
                // return only the revision.
                String revision = database.runInTransaction(() -> {
                    rows.set(loader.load());
                    return database.restoreDao().ledgerRevision();
                });
                List<ActivityHistoryRow> loadedRows = rows.get();

                runOnUiThread(() -> {
                    // Example: two quick resumes start requests 1 and 2. If request 1 finishes
                    // last, 1 differs from loadRequestId 2 and its rows are dropped. Results are
                    // also dropped once the activity is finishing or destroyed.
                    if (requestId != loadRequestId || isFinishing() || isDestroyed()) {
                        return;
                    }
                    // A missing revision is sent to detail screens as "initial-ledger".
                    loadedRevision = revision == null ? "initial-ledger" : revision;
                    showLoadedRows(loadedRows);
                });
            } catch (RuntimeException ignored) {
                runOnUiThread(() -> {
                    if (requestId == loadRequestId && !isFinishing() && !isDestroyed()) {
                        showErrorState();
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the list and summary and disables the segments while loaded is false. On the root tab
     * all filter chrome is hidden, the header shrinks to 48dp and the overlay replaces the state
     * view.
     */
    private void showLoadingState() {
        loaded = false;
        periodView.clear();
        adapter.replace(new ArrayList<>());
        historyList.setVisibility(View.GONE);
        stateView.showLoading();
        if (rootEntry) {
            historyHeader.setMinimumHeight(dp(48));
            filterView.setVisibility(View.GONE);
            periodView.setVisibility(View.GONE);
            searchControls.setVisibility(View.GONE);
            receiptFilters.setVisibility(View.GONE);
            searchAction.setVisibility(View.GONE);
            stateView.setVisibility(View.GONE);
            sourceLoading.setVisibility(View.VISIBLE);
        }
        filterView.setEnabled(false);
    }

    /**
     * Undoes the root loading layout. The search row follows searchOpen and the receipt row
     * follows the current segment rather than being forced visible.
     */
    private void restoreRootChrome() {
        if (rootEntry) {
            historyHeader.setMinimumHeight(normalHeaderMinimum);
            sourceLoading.setVisibility(View.GONE);
            filterView.setVisibility(View.VISIBLE);
            periodView.setVisibility(View.VISIBLE);
            searchControls.setVisibility(searchOpen ? View.VISIBLE : View.GONE);
            searchAction.setVisibility(View.VISIBLE);
            updateReceiptFilters();
        }
    }

    private void showLoadedRows(List<ActivityHistoryRow> rows) {
        restoreRootChrome();
        // A copy is kept so later filtering and clearing do not touch the list the loader
        // returned.
        allRows = new ArrayList<>(rows);
        loaded = true;
        filterView.setEnabled(true);
        applySelectedFilter();
    }

    /**
     * The root chrome comes back so the user can still change filters, but loaded stays false.
     * Filter changes therefore do not refilter until retry succeeds.
     */
    private void showErrorState() {
        restoreRootChrome();
        stateView.setSourceMessageRhythm(false);
        stateView.setSourceTitleWeight(600);
        stateView.setSourceNoticeIcon(R.drawable.history_state_notice);
        stateView.setRetryText(getString(R.string.history_retry));
        loaded = false;
        periodView.clear();
        allRows.clear();
        adapter.replace(new ArrayList<>());
        historyList.setVisibility(View.GONE);
        stateView.showError(
            getString(R.string.history_load_error),
            "",
            view -> loadHistory());
        filterView.setEnabled(false);
    }

    /**
     * The selection is stored and shown even before data loads, so it applies as soon as rows
     * arrive.
     */
    private void selectFilter(ActivityHistoryFilter.Selection selection) {
        selectedFilter = selection;
        updateFilterSelection();
        if (loaded) {
            applySelectedFilter();
        }
    }

    /**
     * Filters allRows by period, then segment, then removes rows that miss the receipt scope or
     * the search text. It then rebuilds the summary, the optional receipt breakdown, the list and
     * the empty state from what remains.
     */
    private void applySelectedFilter() {
        // Resets the root empty-state changes below, which shrink the header and hide search,
        // before deciding again.
        if (rootEntry) { historyHeader.setMinimumHeight(normalHeaderMinimum); searchAction.setVisibility(View.VISIBLE); }
        stateView.setSourceMessageRhythm(false);
        updateFilterSelection();
        // The period is rebuilt from the current time on every pass, so TODAY follows the clock
        // without a reload.
        HistoryPeriod period = HistoryPeriod.of(periodKind, System.currentTimeMillis(), customStart, customEnd);
        List<ActivityHistoryRow> rows = ActivityHistoryFilter.apply(period.filter(allRows), selectedFilter);
        for (Iterator<ActivityHistoryRow> it = rows.iterator(); it.hasNext();) {
            ActivityHistoryRow row = it.next();
            // Receipt scope applies only under PAYMENTS. A row counts as linked to a sale when
            // linkedSaleId is non-null.
            boolean receiptMismatch = selectedFilter == ActivityHistoryFilter.Selection.PAYMENTS
                && !ReceiptHistoryScope.matches(receiptKind, row.linkedSaleId != null);
            // Name, invoice number, linked invoice number and note are joined with spaces and
            // searched for the trimmed query. An empty query matches every row because every
            // string contains "". Example: query "ALI " becomes "ali" and matches the customer
            // "Ali".
            boolean mismatch = receiptMismatch || !(normalized(row.customerName) + " "
                + normalized(row.invoiceNumber) + " " + normalized(row.linkedInvoiceNumber) + " "
                + normalized(row.note)).contains(normalized(query).trim());
            if (mismatch) it.remove();
        }
        updateReceiptFilters();
        // Summary facts come from the rows left after every filter, with a null remaining amount
        // when a row has no invoice status.
        List<HistorySummary.Fact> facts = new ArrayList<>();
        for (ActivityHistoryRow row : rows) {
            facts.add(new HistorySummary.Fact(row.type == ActivityHistoryRow.Type.SALE,
                row.cancelled, row.amountRial, row.invoiceStatus == null ? null : row.invoiceStatus.remainingRial));
        }
        // A custom period is labelled "start تا end" in Jalali dates; other periods use the period
        // view's title resource.
        String periodText = periodKind == HistoryPeriod.Kind.CUSTOM
            ? JalaliDateUtils.format(customStart) + " تا " + JalaliDateUtils.format(customEnd)
            : getString(HistoryPeriodView.title(periodKind));
        periodView.bind(HistorySummary.from(facts), selectedFilter, periodText);
        // Sale dates are gathered from allRows, not the filtered rows. A receipt can then find its
        // linked sale's date even when that sale is outside the period or segment; an unlinked or
        // unknown sale gives null.
        if (selectedFilter == ActivityHistoryFilter.Selection.PAYMENTS) {
            Map<Long, Long> saleDates = new HashMap<>();
            for (ActivityHistoryRow row : allRows) if (row.type == ActivityHistoryRow.Type.SALE)
                saleDates.put(row.saleId, row.businessDate);
            List<ReceiptHistoryScope.Fact> receiptFacts = new ArrayList<>();
            for (ActivityHistoryRow row : rows) receiptFacts.add(new ReceiptHistoryScope.Fact(
                row.amountRial, saleDates.get(row.linkedSaleId)));
            // The breakdown gets the period bounds and a flag for the ALL period.
            periodView.receiptBreakdown(ReceiptHistoryScope.from(receiptFacts, period.startInclusive,
                period.endExclusive, periodKind == HistoryPeriod.Kind.ALL), periodText);
        }
        boolean sourceSales = selectedFilter == ActivityHistoryFilter.Selection.SALES;
        // Spacing between rows is used only in the mixed list.
        historyList.setDividerHeight(selectedFilter == ActivityHistoryFilter.Selection.ALL
            ? getResources().getDimensionPixelSize(R.dimen.ds_space_3) : 0);
        adapter.replace(rows, sourceSales, selectedFilter == ActivityHistoryFilter.Selection.PAYMENTS);
        // Any matching row shows the list and hides the state view; the empty-state choices below
        // run only when nothing matched.
        if (!rows.isEmpty()) {
            stateView.hide();
            historyList.setVisibility(View.VISIBLE);
            return;
        }

        historyList.setVisibility(View.GONE);
        // On the root tab, an empty sales list with no search text gets its own empty state. It
        // clears the summary, hides search if closed, has a button to record a sale and uses a
        // title chosen by period.
        if (rootEntry && sourceSales && query.trim().isEmpty()) {
            periodView.clear();
            if (!searchOpen) { searchAction.setVisibility(View.GONE); historyHeader.setMinimumHeight(dp(48)); }
            stateView.setSourceMessageRhythm(true);
            stateView.setSourceTitleWeight(700);
            stateView.setSourceNoticeIcon(R.drawable.sabt_ic_invoice);
            String title = periodKind == HistoryPeriod.Kind.TODAY ? "امروز هنوز فروشی ثبت نشده"
                : periodKind == HistoryPeriod.Kind.ALL ? "هنوز فروشی ثبت نشده" : "در این بازه فروشی ثبت نشده";
            stateView.showEmpty(title, "", "ثبت فروش",
                view -> RootNavigation.open(this, RootNavigation.Destination.SALE));
            // For any period other than ALL, an underlined link switches to ALL and refilters at
            // once.
            if (periodKind != HistoryPeriod.Kind.ALL) {
                SpannableString showAllLink = new SpannableString("دیدن همه تاریخ‌ها");
                showAllLink.setSpan(new UnderlineSpan(), 0, showAllLink.length(), 0);
                stateView.setSecondaryAction(showAllLink, view -> { periodKind = HistoryPeriod.Kind.ALL; periodView.select(periodKind); applySelectedFilter(); });
            }
            return;
        }
        // Generic empty messages are checked in order: nothing loaded at all, then a period with
        // no matches, then a message by segment. Under ALL, any selection except SALES gets the
        // payments message.
        if (allRows.isEmpty()) {
            stateView.showEmpty(getString(R.string.history_empty_title), getString(R.string.history_empty_message));
            return;
        }

        if (periodKind != HistoryPeriod.Kind.ALL) {
            stateView.showEmpty(getString(R.string.history_empty_period), "");
            return;
        }

        stateView.showEmpty(selectedFilter == ActivityHistoryFilter.Selection.SALES
            ? getString(R.string.history_empty_sales)
            : getString(R.string.history_empty_payments),
            "");
    }

    private void updateFilterSelection() {
        // Pushes the stored selection to the segmented view so the view and the field agree after
        // restore or a tap on the mixed row.
        filterView.setSelection(toViewSelection(selectedFilter));
    }

    /**
     * Maps view segments to filter selections; any other value, including null, becomes ALL.
     */
    private static ActivityHistoryFilter.Selection toHistorySelection(
        LedgerSegmentedFilterView.Selection selection) {
        if (selection == LedgerSegmentedFilterView.Selection.SALES) {
            return ActivityHistoryFilter.Selection.SALES;
        }
        if (selection == LedgerSegmentedFilterView.Selection.PAYMENTS) {
            return ActivityHistoryFilter.Selection.PAYMENTS;
        }
        return ActivityHistoryFilter.Selection.ALL;
    }

    /**
     * Reverse of toHistorySelection, with the same ALL fallback.
     */
    private static LedgerSegmentedFilterView.Selection toViewSelection(
        ActivityHistoryFilter.Selection selection) {
        if (selection == ActivityHistoryFilter.Selection.SALES) {
            return LedgerSegmentedFilterView.Selection.SALES;
        }
        if (selection == ActivityHistoryFilter.Selection.PAYMENTS) {
            return LedgerSegmentedFilterView.Selection.PAYMENTS;
        }
        return LedgerSegmentedFilterView.Selection.ALL;
    }

    /**
     * Null or non-actionable rows are ignored. Payments open their detail screen by payment id.
     * Sales open the confirmation screen with the id and entry source from
     * ActivityHistoryNavigation. Both carry the revision of the data the list shows.
     */
    private void openRecord(ActivityHistoryRow row) {
        if (row == null || !row.isActionable()) {
            return;
        }

        if (row.type == ActivityHistoryRow.Type.PAYMENT) {
            Intent intent = new Intent(this, PaymentDetailActivity.class);
            intent.putExtra("ir.evrario.extra.PAYMENT_ID", row.paymentId);
            intent.putExtra("ledger_revision", loadedRevision);
            startActivity(intent);
        } else {
            ActivityHistoryNavigation.SaleTarget target = ActivityHistoryNavigation.forSale(row);
            Intent intent = new Intent(this, SaleConfirmationActivity.class);
            intent.putExtra("ir.evrario.extra.SALE_ID", target.saleId);
            intent.putExtra("ledger_revision", loadedRevision);
            intent.putExtra("ir.evrario.extra.SALE_ENTRY_SOURCE", target.entrySource);
            startActivity(intent);
        }
    }
}

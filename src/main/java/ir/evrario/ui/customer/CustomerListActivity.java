/*
 * Shows the customer list screen and builds its whole layout in code: a header with a new-customer
 * button, a search box, a balance summary, filter chips, the customer rows, loading skeletons and
 * a shared empty/error state view above the root bottom navigation. Each search change, resume or
 * retry calls loadCustomers, which clears the screen, runs the loader on a background thread and
 * posts the result back to the UI thread. A counter (loadRequestId) makes sure only the newest
 * request may apply its result. render then builds the summary from every loaded customer and adds
 * a row only for those that pass the selected balance filter. Filtering happens in memory on the
 * loaded list, so changing the filter never reloads.
 */
package ir.evrario.ui.customer;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.domain.customer.CustomerListSummary;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerNavigationAppearance;
import ir.evrario.ui.components.LedgerStateView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.sale.SaleCustomerChoicesLoader;
import ir.evrario.ui.sale.SourceSaleStyle;

import java.util.ArrayList;
import java.util.List;

public class CustomerListActivity extends DesignSystemActivity {
    /**
     * Launches the customer creation screen and reloads the list when it returns with RESULT_OK;
     * cancelled returns change nothing.
     */
    private final ActivityResultLauncher<Intent> createCustomer = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK) {
                    return;
                }
                // When the new customer was created, the search is cleared so the new entry is not
                // hidden by an old query. setText("") already starts a load through the text
                // watcher; the load below then raises the request id again, so only its result is
                // applied.
                if (result.getData() != null
                        && result.getData().getBooleanExtra("customer.created", false)) {
                    this.searchInput.setText("");
                }
                loadCustomers(this.searchInput.getText().toString());
            });
    private AppDatabase database;
    private SaleCustomerChoicesLoader loader;
    /**
     * Increases with each load and on destroy; a background result is applied only if its captured
     * id still equals this value.
     */
    private int loadRequestId;
    private LedgerStateView stateView;
    private EditText searchInput;
    private CustomerSummaryView summary;
    private View summarySkeleton;
    private FrameLayout summarySlot;
    private LinearLayout skeleton;
    private LinearLayout chips;
    private LinearLayout customersContainer;
    /**
     * The customers from the last applied load, with no filter applied; the summary and the
     * filtered rows are both built from it.
     */
    private List<SaleCustomerChoicesLoader.Choice> current = new ArrayList<>();
    private CustomerListSummary.Filter filter = CustomerListSummary.Filter.ALL;
    /**
     * The query that produced current, set only when a load is applied, so render always pairs the
     * results with their own query rather than the live text.
     */
    private String currentQuery = "";
    /**
     * False from the start of a load until its result is applied; filter chips only re-render
     * while it is true, so a click during loading does not draw the empty list.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the filter saved by onSaveInstanceState; an unknown stored name throws
        // IllegalArgumentException, which is ignored so the filter stays ALL.
        if (state != null) {
            try {
                filter = CustomerListSummary.Filter.valueOf(
                        state.getString("customerFilter", CustomerListSummary.Filter.ALL.name()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Back from this screen opens the sale root destination rather than simply finishing.
        BackNavigation.register(this, () -> RootNavigation.open(this, RootNavigation.Destination.SALE));
        database = AppDatabase.getInstance(this);
        // Views must exist before setupActions, which looks up the add button and the search
        // field.
        bindViews();
        setupActions();
    }

    private int dp(int value) {
        return SourceSaleStyle.dp(this, value);
    }

    private TextView sourceText(String text, int size, int weight, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        SourceSaleStyle.weight(view, weight);
        return view;
    }

    private void bindViews() {
        // Built here rather than in onCreate because it needs database, which onCreate sets just
        // before calling this method.
        loader = new SaleCustomerChoicesLoader(
                database,
                (SabtItApplication) getApplication());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF3F4F6);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setFocusableInTouchMode(true);
        page.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout header = new LinearLayout(this);
        header.setMinimumHeight(dp(48));
        header.setId(R.id.customer_list_header);
        header.setPadding(dp(4), 0, 0, 0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(sourceText("مشتریان", 24, 800, 0xFF111318),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = sourceText("مشتری جدید", 14, 700, 0xFFFFFFFF);
        Drawable addIcon = getDrawable(R.drawable.sabt_ic_add).mutate();
        addIcon.setTint(0xFFFFFFFF);
        addIcon.setBounds(0, 0, dp(18), dp(18));
        add.setCompoundDrawablesRelative(addIcon, null, null, null);
        add.setCompoundDrawablePadding(dp(6));
        add.setId(R.id.button_add_customer);
        add.setGravity(Gravity.CENTER);
        add.setMinHeight(dp(48));
        add.setPadding(dp(14), 0, dp(14), 0);
        // Dark fill with a white ripple; the 4 dp top and bottom inset comes from actionSurface.
        add.setBackground(actionSurface(0xFF111318, 0, 20, 4));
        // Padding is set again after setBackground because an inset background reports its own
        // padding, and that padding replaces the view's padding.
        add.setPadding(dp(14), 0, dp(14), 0);
        header.addView(add);
        page.addView(header);

        searchInput = new EditText(this);
        searchInput.setId(R.id.input_customer_search);
        searchInput.setTextSize(15);
        searchInput.setSingleLine(true);
        searchInput.setHint("نام، تلفن یا کد مشتری");
        searchInput.setMinHeight(dp(48));
        searchInput.setPadding(dp(14), dp(8), dp(14), dp(8));
        Drawable searchIcon = getDrawable(R.drawable.sabt_ic_search).mutate();
        searchIcon.setTint(0xFF5B616E);
        searchIcon.setBounds(0, 0, dp(20), dp(20));
        searchInput.setCompoundDrawablesRelative(searchIcon, null, null, null);
        searchInput.setContentDescription("جستجوی مشتری؛ نام، تلفن یا کد مشتری");
        searchInput.setCompoundDrawablePadding(dp(10));
        searchInput.setBackground(SourceSaleStyle.surface(this, 0xFFFFFFFF, 0xFFE3E5E9, 14));
        SourceSaleStyle.weight(searchInput, 400);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = dp(4);
        page.addView(searchInput, searchParams);

        // The summary and its grey 80 dp placeholder share one slot; loadCustomers shows the
        // placeholder and render swaps in the real summary.
        summarySlot = new FrameLayout(this);
        summary = new CustomerSummaryView(this);
        summarySlot.addView(summary, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        summarySkeleton = new View(this);
        summarySkeleton.setBackground(SourceSaleStyle.surface(
                this, 0xFFD5D8DE, 0, 16));
        summarySlot.addView(summarySkeleton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(80)));
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dp(12);
        page.addView(summarySlot, summaryParams);

        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.VERTICAL);
        LinearLayout chipRow = null;
        // Large fonts or narrow screens lay the four filters out as two rows of two.
        boolean twoByTwoFilters = getResources().getConfiguration().fontScale > 1.15F
                || getResources().getConfiguration().screenWidthDp < 330;
        // In two-by-two mode a new row starts before the item with ordinal 2, so ordinals 0 and 1
        // go in the first row and 2 and 3 in the second; otherwise all chips share one row.
        for (CustomerListSummary.Filter item : CustomerListSummary.Filter.values()) {
            if (chipRow == null || (twoByTwoFilters && item.ordinal() == 2)) {
                chipRow = new LinearLayout(this);
                chipRow.setBaselineAligned(false);
                chips.addView(chipRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView chip = sourceText(
                    item == CustomerListSummary.Filter.ALL ? "همه"
                            : item == CustomerListSummary.Filter.DEBT ? "بدهکار"
                            : item == CustomerListSummary.Filter.CREDIT ? "بستانکار"
                            : "تسویه",
                    13,
                    600,
                    0xFF111318);
            // styleFilters finds each chip by this tag, so both places must build it the same way.
            chip.setTag("customer-filter-" + item.name());
            chip.setMinHeight(dp(48));
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setHorizontallyScrolling(false);
            chip.setMinHeight(dp(48));
            // In two-by-two mode each chip has width 0 and weight 1, so the two in a row split it
            // evenly; in one row each chip keeps its own width.
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    twoByTwoFilters ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    twoByTwoFilters ? 1 : 0);
            // An end margin separates a chip from the next one in its row: in two-by-two mode only
            // even ordinals (first in each row) get it; in one row every chip except ordinal 3
            // does.
            boolean hasNext = twoByTwoFilters
                    ? item.ordinal() % 2 == 0
                    : item.ordinal() < 3;
            if (hasNext) {
                chipParams.setMarginEnd(dp(8));
            }
            chipRow.addView(chip, chipParams);
            // A filter click restyles the chips and re-filters the loaded list; during a load the
            // new filter is simply used once the result arrives.
            chip.setOnClickListener(view -> {
                filter = item;
                styleFilters();
                if (loaded) {
                    render();
                }
            });
        }
        LinearLayout.LayoutParams chipsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipsParams.topMargin = dp(6);
        page.addView(chips, chipsParams);
        customersContainer = new LinearLayout(this);
        customersContainer.setId(R.id.container_customers);
        customersContainer.setOrientation(LinearLayout.VERTICAL);
        customersContainer.setBackground(SourceSaleStyle.surface(
                this, 0xFFFFFFFF, 0xFFE3E5E9, 18));
        LinearLayout.LayoutParams customersParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customersParams.topMargin = dp(8);
        page.addView(customersContainer, customersParams);
        skeleton = new LinearLayout(this);
        skeleton.setOrientation(LinearLayout.VERTICAL);
        skeleton.setContentDescription(getString(R.string.ds_accessibility_loading));
        skeleton.setBackground(SourceSaleStyle.surface(
                this, 0xFFFFFFFF, 0xFFE3E5E9, 18));
        LinearLayout.LayoutParams skeletonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        skeletonParams.topMargin = dp(8);
        // Four grey placeholder rows, each with an avatar circle, two text bars and a badge,
        // separated by 1 dp lines; shown while a load is running.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                View line = new View(this);
                line.setBackgroundColor(0xFFEEF0F2);
                skeleton.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            View avatar = new View(this);
            avatar.setBackground(SourceSaleStyle.surface(
                    this, 0xFFE6E8EC, 0, 20));
            row.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            for (int part = 0; part < 2; part++) {
                View bar = new View(this);
                bar.setBackground(SourceSaleStyle.surface(
                        this, part == 0 ? 0xFFE3E5E9 : 0xFFEEF0F2,
                        0, 6));
                LinearLayout.LayoutParams bars = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(part == 0 ? 12 : 10));
                bars.topMargin = dp(6);
                bars.setMarginEnd(dp(part == 0 ? 12 : 36));
                text.addView(bar, bars);
            }
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(dp(12));
            row.addView(text, textParams);
            View badge = new View(this);
            badge.setBackground(SourceSaleStyle.surface(this, 0xFFE3E5E9, 0, 6));
            row.addView(badge, new LinearLayout.LayoutParams(dp(60), dp(12)));
            skeleton.addView(row);
        }
        page.addView(skeleton, skeletonParams);
        // Shared view for the error state and the empty states; it stays at least 360 dp tall
        // unless the no-match layout stretches it.
        stateView = new LedgerStateView(this);
        stateView.setId(R.id.customer_list_state);
        stateView.applyHistorySourceAppearance();
        stateView.setMinimumHeight(dp(360));
        page.addView(stateView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The bottom navigation is inflated into root after the scroll view, so it sits below the
        // scrolling page.
        getLayoutInflater().inflate(R.layout.view_root_navigation, root, true);
        setContentView(root);
        SourceSaleStyle.apply(root);
        styleFilters();
        RootNavigation.bind(this, RootNavigation.Destination.CUSTOMERS);
        LedgerNavigationAppearance.applyCompact(findViewById(R.id.bottom_navigation));
        // Restyles the four navigation items and expects child 0 of each to be the indicator and
        // child 1 its TextView label; only the selected item gets the grey indicator pill and bold
        // label.
        for (int id : new int[]{
                R.id.navigation_sale,
                R.id.navigation_history,
                R.id.navigation_customers,
                R.id.navigation_profile}) {
            LinearLayout item = findViewById(id);
            item.setBackgroundResource(R.drawable.ds_flat_touch);
            item.setMinimumHeight(dp(68));
            View indicator = item.getChildAt(0);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(30)));
            indicator.setPadding(dp(17), dp(4), dp(17), dp(4));
            if (item.isSelected()) {
                indicator.setBackground(SourceSaleStyle.surface(this,
                        0xFFE6E8EC, 0, 15));
            }
            TextView label = (TextView) item.getChildAt(1);
            label.setTextSize(12);
            if (id == R.id.navigation_sale) {
                label.setText("فروش جدید");
            }
            SourceSaleStyle.weight(label, item.isSelected() ? 700 : 500);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the filter under the key that onCreate reads back.
        state.putString("customerFilter", filter.name());
    }

    private void setupActions() {
        findViewById(R.id.button_add_customer).setOnClickListener(
                view -> createCustomer.launch(new Intent(
                        this,
                        CustomerCreateActivity.class)));

        // Only afterTextChanged does work; the other TextWatcher callbacks come from
        // SimpleTextWatcher as no-ops.
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable search) {
                // The text is trimmed, so a search of only spaces counts as an empty query and
                // lists all customers.
                loadCustomers(search.toString().trim());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes back into view, including the first display after
        // onCreate, so edits made on other screens appear.
        loadCustomers(searchInput.getText().toString().trim());
    }

    @Override
    protected void onDestroy() {
        // Raising the id makes every pending load result fail canApply even before isDestroyed
        // turns true.
        loadRequestId++;
        super.onDestroy();
    }

    private void loadCustomers(String query) {
        // Taking a new id here makes any earlier load still running outdated.
        int request = ++loadRequestId;
        // Restores the normal layout first; summarySlot is shown again only after this call, which
        // may have hidden it.
        applyNoMatchChrome(false);
        customersContainer.removeAllViews();
        customersContainer.setVisibility(View.GONE);
        loaded = false;
        summary.setVisibility(View.GONE);
        summarySlot.setVisibility(View.VISIBLE);
        summarySkeleton.setVisibility(View.VISIBLE);
        current.clear();
        // The state view is reset and then hidden; the skeletons stand in for loading.
        stateView.showLoading();
        stateView.setVisibility(View.GONE);
        skeleton.setVisibility(View.VISIBLE);
        // loader.load runs off the UI thread; every view change happens inside runOnUiThread and
        // only after canApply passes.
        new Thread(() -> {
            try {
                List<SaleCustomerChoicesLoader.Choice> choices = loader.load(query);
                runOnUiThread(() -> {
                    if (!canApply(request)) {
                        return;
                    }
                    current = choices;
                    currentQuery = query;
                    loaded = true;
                    render();
                });
            } catch (RuntimeException error) {
                runOnUiThread(() -> {
                    if (!canApply(request)) {
                        return;
                    }
                    skeleton.setVisibility(View.GONE);
                    summarySlot.setVisibility(View.GONE);
                    stateView.setSourceNoticeIcon(R.drawable.history_state_notice);
                    stateView.setRetryText(getString(R.string.history_retry));
                    stateView.showError(
                            getString(R.string.customer_list_failed_title),
                            getString(R.string.customer_list_failed_message),
                            view -> loadCustomers(searchInput.getText().toString().trim()));
                });
            }
        }).start();
    }

    // Results of a superseded load or of a closing screen are dropped.
    private boolean canApply(int request) {
        return !isDestroyed() && !isFinishing() && request == loadRequestId;
    }

    private void render() {
        skeleton.setVisibility(View.GONE);
        summarySkeleton.setVisibility(View.GONE);
        summarySlot.setVisibility(View.VISIBLE);
        styleFilters();
        // Balances of all loaded customers, not just filtered ones, feed the summary; the second
        // bind argument says whether a search query is active.
        List<Long> balances = new ArrayList<>();
        for (SaleCustomerChoicesLoader.Choice choice : current) {
            balances.add(choice.balanceRial);
        }
        summary.bind(CustomerListSummary.from(balances), !currentQuery.isEmpty());
        summary.setVisibility(View.VISIBLE);
        customersContainer.removeAllViews();
        for (SaleCustomerChoicesLoader.Choice choice : current) {
            // Customers whose balance does not match the selected filter are skipped, for example
            // debtors when CREDIT is chosen.
            if (!CustomerListSummary.matches(filter, choice.balanceRial)) {
                continue;
            }
            // A 1 dp divider goes before each row except the first actually added.
            if (customersContainer.getChildCount() > 0) {
                View line = new View(this);
                line.setBackgroundColor(0xFFEEF0F2);
                customersContainer.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            CustomerSourceRow row = new CustomerSourceRow(this, choice);
            row.setOnClickListener(view -> openCustomer(choice.customer.id));
            customersContainer.addView(row);
        }
        // The emphasized no-match layout is used only when a search returned nothing, not when the
        // filter hides every result.
        boolean searchNoMatch = !currentQuery.isEmpty() && current.isEmpty();
        applyNoMatchChrome(searchNoMatch);
        // No visible rows gives three cases: no query and no customers (empty list, action creates
        // a customer), a query with no results (message and create action quoting the query), or
        // results all hidden by the filter (action "show all" clears query and filter).
        if (customersContainer.getChildCount() == 0) {
            customersContainer.setVisibility(View.GONE);
            boolean emptyCustomers = currentQuery.isEmpty()
                    && current.isEmpty();
            stateView.setSourceNoticeIcon(emptyCustomers
                    ? R.drawable.sabt_ic_customers
                    : R.drawable.sabt_ic_search);
            boolean emptySearch = !currentQuery.isEmpty() && current.isEmpty();
            stateView.showEmpty(
                    emptyCustomers ? getString(R.string.customer_empty_list)
                            : emptySearch ? "مشتری\u200cای با «" + currentQuery + "» پیدا نشد"
                            : "مشتری\u200cای با این فیلتر پیدا نشد",
                    emptySearch ? "املای نام یا شماره موبایل را بررسی کنید." : "",
                    emptySearch ? "+ مشتری جدید «" + currentQuery + "»"
                            : emptyCustomers ? "مشتری جدید" : "نمایش همه",
                    view -> {
                        if (emptyCustomers || emptySearch) {
                            Intent intent = new Intent(
                                    this,
                                    CustomerCreateActivity.class);
                            // The query is passed as the new customer's initial name only when it
                            // has just letters, marks, whitespace or zero-width non-joiners; "Ali"
                            // is passed, "0912" is not.
                            if (currentQuery.matches("[\\p{L}\\p{M}\\s\u200c]+")) {
                                intent.putExtra("customer.initialName", currentQuery);
                            }
                            createCustomer.launch(intent);
                        } else {
                            clearCriteria();
                        }
                    });
            return;
        }
        stateView.hide();
        customersContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Switches between the normal layout and the search-no-match layout, which hides the add
     * button, chips and summary, drops the bottom padding, gives the search box a dark 2 dp border
     * and stretches the state view to fill the remaining height.
     */
    private void applyNoMatchChrome(boolean emphasized) {
        LinearLayout page = (LinearLayout) searchInput.getParent();
        // The page is the search box's parent, so this changes the padding of the whole scrolling
        // page.
        page.setPadding(dp(16), dp(12), dp(16), emphasized ? 0 : dp(24));
        findViewById(R.id.button_add_customer)
                .setVisibility(emphasized ? View.GONE : View.VISIBLE);
        chips.setVisibility(emphasized ? View.GONE : View.VISIBLE);
        if (emphasized) {
            summarySlot.setVisibility(View.GONE);
        }
        searchInput.setBackground(SourceSaleStyle.surface(this,
                0xFFFFFFFF,
                emphasized ? 0xFF111318 : 0xFFE3E5E9,
                14));
        if (emphasized) {
            ((GradientDrawable) searchInput.getBackground())
                    .setStroke(dp(2), 0xFF111318);
        }
        stateView.setSourceActionWrap(emphasized);
        stateView.setSourceTitleWeight(emphasized ? 700 : 600);
        stateView.setSourceMessageRhythm(emphasized);
        // Height 0 with weight 1 lets the state view take the leftover space; the normal layout
        // uses wrap_content with no weight.
        stateView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                emphasized ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                emphasized ? 1 : 0));
    }

    private void clearCriteria() {
        // Clears search and filter together. setText("") starts a load through the watcher, and
        // the explicit load right after replaces it as the newest request.
        filter = CustomerListSummary.Filter.ALL;
        styleFilters();
        searchInput.setText("");
        loadCustomers("");
    }

    /**
     * Wraps the rounded surface in a ripple and insets it by margin dp at top and bottom only; the
     * ripple is translucent white on the dark fill and faint black on any other fill.
     */
    private Drawable actionSurface(
            int fill, int border, int radius, int margin) {
        GradientDrawable content =
                SourceSaleStyle.surface(this, fill, border, radius);
        RippleDrawable ripple =
                new RippleDrawable(
                ColorStateList.valueOf(fill == 0xFF111318
                        ? 0x33FFFFFF
                        : 0x16000000),
                content,
                SourceSaleStyle.surface(
                        this, 0xFFFFFFFF, 0, radius));
        return new InsetDrawable(
                ripple, 0, dp(margin), 0, dp(margin));
    }

    /**
     * Restyles every chip from the current filter; it must run after the chips exist, since
     * findViewWithTag would otherwise find nothing.
     */
    private void styleFilters() {
        for (CustomerListSummary.Filter item : CustomerListSummary.Filter.values()) {
            TextView chip = chips.findViewWithTag(
                    "customer-filter-" + item.name());
            boolean selected = item == filter;
            chip.setSelected(selected);
            chip.setTextColor(selected
                    ? 0xFFFFFFFF
                    : 0xFF111318);
            SourceSaleStyle.weight(chip, selected ? 700 : 600);
            chip.setBackground(actionSurface(
                    selected ? 0xFF111318 : 0xFFFFFFFF,
                    selected ? 0 : 0xFFD5D8DE,
                    18,
                    6));
            // Padding is set after setBackground because the inset background's padding replaces
            // the view's padding.
            chip.setPadding(dp(15), dp(10), dp(15), dp(10));
        }
    }

    private void openCustomer(long customerId) {
        Intent intent = new Intent(this, CustomerDetailActivity.class);
        // CustomerDetailActivity reads the customer id from this extra key.
        intent.putExtra("ir.evrario.extra.CUSTOMER_ID", customerId);
        startActivity(intent);
    }

    /**
     * Leaves afterTextChanged abstract so the search listener only has to implement that method.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence value, int start, int before, int count) {
        }
    }
}

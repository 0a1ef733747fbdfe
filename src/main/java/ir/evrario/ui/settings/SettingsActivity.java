/*
 * Runs a settings screen that swaps three in-place pages (overview, store details, backup) and
 * ties saving store details to a folder-based automatic backup. onCreate finds and styles the
 * views, hooks a view model whose busy and result streams follow a backup run, then loads both
 * settings stores and draws the current page. One operation field gates every action: handlers
 * return unless it is IDLE, and setOperation redraws enabled state, alpha and button labels on all
 * pages. Store saves, folder picks and restore also check the shared ledger operation gate and
 * back off while it is busy. Backup status is drawn twice: first with reachability unknown, then
 * again from a background folder check whose result is dropped if a newer check has started.
 */
package ir.evrario.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.autobackup.AutomaticBackupCheckResult;
import ir.evrario.autobackup.AutomaticBackupFrequency;
import ir.evrario.autobackup.AutomaticBackupHealth;
import ir.evrario.autobackup.AutomaticBackupRunner;
import ir.evrario.autobackup.AutomaticBackupScheduler;
import ir.evrario.autobackup.AutomaticBackupSettings;
import ir.evrario.autobackup.AutomaticBackupSettingsStore;
import ir.evrario.autobackup.LocalBackupDestination;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.settings.BusinessSettings;
import ir.evrario.settings.BusinessSettingsNormalizer;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.ui.BackNavigation;
import ir.evrario.ui.components.LedgerFieldView;
import ir.evrario.ui.components.LedgerSettingsRowView;
import ir.evrario.ui.designsystem.DesignSystemActivity;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.PersianDigits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends DesignSystemActivity {
    private static final int REQUEST_OPEN_BACKUP = 4001;
    /**
     * Request code that onActivityResult matches to recognize the result of the folder tree
     * picker.
     */
    private static final int REQUEST_AUTOMATIC_BACKUP_FOLDER = 4101;
    /**
     * Names which of the three sibling page views is visible; it is saved by name across
     * recreation.
     */
    private enum Page { OVERVIEW, STORE, BACKUP }
    /**
     * UI-level busy state; any value other than IDLE disables controls and makes click handlers,
     * pickers and back navigation return early.
     */
    private enum Operation {
        IDLE, PICKING_AUTOMATIC_BACKUP_FOLDER, EXPORTING, PICKING_RESTORE, READING_RESTORE, AWAITING_CONFIRMATION, RESTORING
    }
    private BusinessSettingsStore settingsStore;
    private AutomaticBackupSettingsStore automaticBackupSettingsStore;
    private AppDatabase database;
    private LedgerOperationGate operationGate;
    private View overviewPage;
    private View storePage;
    private View backupPage;
    private View bottomNavigation;
    private View storeCard;
    private EditText businessNameInput;
    private EditText sellerPhoneInput;
    private EditText sellerAddressInput;
    private LedgerFieldView businessNameField;
    private LedgerFieldView sellerPhoneField;
    private LedgerFieldView sellerAddressField;
    private TextView errorText;
    private Button saveSettingsButton;
    private Button restoreBackupButton;
    private LedgerSettingsRowView chooseAutomaticBackupFolderButton;
    private LedgerSettingsRowView automaticBackupFrequencyButton;
    private Button automaticBackupNowButton;
    private TextView automaticBackupStateText;
    private View automaticBackupDetails;
    private TextView automaticBackupLastCheckText;
    private TextView automaticBackupCheckResultText;
    private TextView automaticBackupLastFileText;
    private TextView storeSummary;
    private Button overviewManageButton;
    private Button overviewRestoreButton;
    private View backupOverviewCard;
    private TextView overviewBackupStateText;
    private TextView overviewBackupLastFileText;
    private ImageView overviewBackupIcon;
    private ImageView detailBackupIcon;
    /**
     * Current page; restored from the saved bundle, falling back to OVERVIEW when the stored name
     * is not a valid constant.
     */
    private Page page = Page.OVERVIEW;
    private Operation operation = Operation.IDLE;
    /**
     * True when the folder picker was opened by the backup-now action rather than the folder row;
     * onActivityResult reads it to decide whether a disabled schedule should be switched to DAILY.
     */
    private boolean backupAfterFolderSelection;
    /**
     * Frequency the user chose while no local folder existed; it is applied only after a folder is
     * granted and is cleared on every picker outcome.
     */
    private AutomaticBackupFrequency frequencyAfterFolderSelection;
    /**
     * Validation error name read from the saved bundle in onCreate and drawn later in
     * onPostCreate.
     */
    private String restoredStoreError;
    private BackupRunViewModel backupRun;
    /**
     * Error currently shown on the store form; saved across recreation and cleared once the user
     * edits the failing field or the form is reset.
     */
    private BusinessSettingsNormalizer.ValidationError storeValidationError;
    /**
     * Generation counter for background folder checks; each refresh bumps it so only the newest
     * check may draw its result.
     */
    private int folderAvailabilityCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Routes system back through handleBackNavigation, so back is ignored while an operation
        // runs and leaves sub-pages before leaving the screen.
        BackNavigation.register(this, this::handleBackNavigation);
        settingsStore = new BusinessSettingsStore(this);
        automaticBackupSettingsStore = new AutomaticBackupSettingsStore(this);
        database = AppDatabase.getInstance(this);
        // The gate comes from the application object, so this screen shares it with every other
        // ledger operation in the process.
        operationGate = ((SabtItApplication) getApplication()).getLedgerOperationGate();
        overviewPage = findViewById(R.id.settings_overview_page);
        storePage = findViewById(R.id.settings_store_page);
        backupPage = findViewById(R.id.settings_backup_page);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        View storeHeader = findViewById(R.id.settings_store_header);
        View backupHeader = findViewById(R.id.settings_backup_header);
        // Both sub-page headers act as back buttons; renderOperation disables the backup header
        // while busy.
        storeHeader.setOnClickListener(view -> handleBackNavigation());
        backupHeader.setOnClickListener(view -> handleBackNavigation());
        storeSummary = findViewById(R.id.settings_reference_store_summary);
        storeCard = findViewById(R.id.settings_store_card);
        overviewManageButton = findViewById(R.id.settings_reference_manage);
        overviewRestoreButton = findViewById(R.id.settings_reference_restore);
        backupOverviewCard = findViewById(R.id.settings_backup_overview_card);
        overviewBackupStateText = findViewById(R.id.settings_overview_backup_state);
        overviewBackupLastFileText = findViewById(R.id.settings_overview_last_file);
        overviewBackupIcon = findViewById(R.id.settings_overview_backup_icon);
        detailBackupIcon = findViewById(R.id.settings_detail_backup_icon);
        businessNameField = findViewById(R.id.field_business_name);
        // Each field gets a fixed input id so styleStore can chain next-focus from name to phone
        // to address by id.
        businessNameField.configure(LedgerFieldView.Variant.TEXT,
                R.string.settings_business_name_label, R.string.settings_business_name_hint);
        businessNameField.setInputId(R.id.input_business_name);
        businessNameInput = businessNameField.getInput();
        sellerPhoneField = findViewById(R.id.field_seller_phone);
        sellerPhoneField.configure(LedgerFieldView.Variant.PHONE,
                R.string.store_reference_phone, R.string.settings_phone_hint);
        sellerPhoneField.setInputId(R.id.input_seller_phone);
        sellerPhoneField.setHelper(getString(R.string.settings_optional));
        sellerPhoneInput = sellerPhoneField.getInput();
        sellerAddressField = findViewById(R.id.field_seller_address);
        sellerAddressField.configure(LedgerFieldView.Variant.MULTILINE,
                R.string.store_reference_address, R.string.correct_address_hint);
        sellerAddressField.setInputId(R.id.input_seller_address);
        sellerAddressInput = sellerAddressField.getInput();
        errorText = findViewById(R.id.text_settings_error);
        saveSettingsButton = findViewById(R.id.button_save_settings);
        restoreBackupButton = findViewById(R.id.button_restore_backup);
        chooseAutomaticBackupFolderButton = findViewById(R.id.button_choose_automatic_backup_folder);
        automaticBackupFrequencyButton = findViewById(R.id.button_automatic_backup_frequency);
        automaticBackupNowButton = findViewById(R.id.button_automatic_backup_now);
        automaticBackupStateText = findViewById(R.id.text_automatic_backup_state);
        automaticBackupDetails = findViewById(R.id.group_automatic_backup_details);
        automaticBackupLastCheckText = findViewById(R.id.text_automatic_backup_last_check);
        automaticBackupCheckResultText = findViewById(R.id.text_automatic_backup_check_result);
        automaticBackupLastFileText = findViewById(R.id.text_automatic_backup_last_file);
        // Placeholder summaries shown until refreshAutomaticBackupSettings replaces them with
        // stored values.
        chooseAutomaticBackupFolderButton.configure(R.drawable.sabt_ic_backup_folder,
                getString(R.string.backup_reference_folder),
                getString(R.string.automatic_backup_folder_missing));
        automaticBackupFrequencyButton.configure(R.drawable.sabt_ic_backup_schedule,
                getString(R.string.backup_reference_schedule),
                getString(R.string.settings_frequency_off));

        // Restores the pending folder-picker intent and the visible page; stored names that no
        // longer match an enum constant fall back to null or OVERVIEW instead of throwing.
        if (savedInstanceState != null) {
            backupAfterFolderSelection = savedInstanceState.getBoolean(
                    "backup_after_folder_selection", false);
            String frequency = savedInstanceState.getString("frequency_after_folder_selection");
            if (frequency != null) {
                try {
                    frequencyAfterFolderSelection = AutomaticBackupFrequency.valueOf(frequency);
                } catch (IllegalArgumentException ignored) {
                    frequencyAfterFolderSelection = null;
                }
            }
            String restoredPage = savedInstanceState.getString("settings_page");
            if (restoredPage != null) {
                try {
                    page = Page.valueOf(restoredPage);
                } catch (IllegalArgumentException ignored) {
                    page = Page.OVERVIEW;
                }
            }
        }
        RootNavigation.bind(this, RootNavigation.Destination.PROFILE);
        styleOverview();
        styleStore();
        styleBackup();
        // The view model outlives configuration changes, so a backup started before rotation still
        // reports to the recreated activity.
        backupRun = new ViewModelProvider(this).get(BackupRunViewModel.class);
        // Busy true moves the screen to EXPORTING; busy false returns to IDLE only if the screen
        // was exporting, so a folder pick or other state is left alone.
        backupRun.busy.observe(this, active -> {
            if (Boolean.TRUE.equals(active)) {
                setOperation(Operation.EXPORTING);
            } else if (operation == Operation.EXPORTING) {
                setOperation(Operation.IDLE);
            }
        });
        // LiveData delivers its last value to new observers, so the result is reset to null before
        // showing it; otherwise every recreation would repeat the toast.
        backupRun.result.observe(this, result -> {
            if (result != null) {
                backupRun.result.setValue(null);
                showAutomaticBackupResult(result);
            }
        });
        if (savedInstanceState != null) {
            restoredStoreError = savedInstanceState.getString("store_validation_error");
        }

        saveSettingsButton.setOnClickListener(view -> saveSettings());
        // Opening the store page reloads the saved values, dropping any unsaved draft, and clears
        // old errors first.
        View.OnClickListener openStore = view -> {
            if (operation != Operation.IDLE) return;
            loadSettings();
            clearErrors();
            showPage(Page.STORE);
        };
        storeCard.setOnClickListener(openStore);
        overviewManageButton.setOnClickListener(view -> {
            if (operation == Operation.IDLE) {
                showPage(Page.BACKUP);
            }
        });
        overviewRestoreButton.setOnClickListener(view -> openBackupSourcePicker());
        restoreBackupButton.setOnClickListener(view -> openBackupSourcePicker());
        chooseAutomaticBackupFolderButton.setOnClickListener(view -> openAutomaticBackupFolderPicker(false));
        automaticBackupNowButton.setOnClickListener(view -> runAutomaticBackupNow());
        // Order matters: both settings are loaded before the saved page is shown, and
        // renderOperation then applies the current operation's enabled state to every control.
        loadSettings();
        refreshAutomaticBackupSettings();
        showPage(page);
        renderOperation();
    }

    /**
     * Copies the persisted store settings into the form and the overview card; the phone is shown
     * with localized digits.
     */
    private void loadSettings() {
        BusinessSettings settings = settingsStore.load();
        businessNameInput.setText(settings.businessName);
        sellerPhoneInput.setText(PersianDigits.localize(settings.sellerPhone));
        sellerAddressInput.setText(settings.sellerAddress);
        // An empty business name shows the missing-store summary instead of a formatted summary
        // with a blank name.
        storeSummary.setText(settings.businessName.isEmpty()
                ? getString(R.string.settings_reference_store_missing)
                : getString(R.string.settings_reference_store_summary, settings.businessName));
        // The card's content description joins its label and summary so a screen reader announces
        // both in one item.
        storeCard.setContentDescription(getString(R.string.settings_reference_store)
                + "\u060c " + storeSummary.getText());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (automaticBackupSettingsStore != null) refreshAutomaticBackupSettings();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the page, the pending picker flags and the validation error as names; the
        // frequency key is written only when pending, so its absence restores null.
        outState.putString("settings_page", page.name());
        outState.putBoolean("backup_after_folder_selection", backupAfterFolderSelection);
        if (frequencyAfterFolderSelection != null) {
            outState.putString("frequency_after_folder_selection", frequencyAfterFolderSelection.name());
        }
        if (storeValidationError != null) outState.putString("store_validation_error", storeValidationError.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle saved) {
        super.onPostCreate(saved);
        updateStorePreview();
        if (restoredStoreError != null && page == Page.STORE) {
            try {
                showValidationError(
                        BusinessSettingsNormalizer.ValidationError.valueOf(restoredStoreError));
            } catch (IllegalArgumentException ignored) {
                // Unknown saved error names are ignored.
            }
        }
    }

    /**
     * Styles the store form and its save button, and attaches per-field watchers that drop a shown
     * error once the user types in that field.
     */
    private void styleStore() {
        SourceSaleStyle.apply(storePage);
        SourceSaleStyle.weight(findViewById(R.id.store_reference_title), 800);
        for (LedgerFieldView field : new LedgerFieldView[]{businessNameField, sellerPhoneField, sellerAddressField}) {
            field.setCustomerCreateAppearance(false);
            field.setHelper(null);
            field.getInput().addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Only the edited field's error is cleared, together with the saved error
                    // name; the general error text is always hidden and the preview is rebuilt on
                    // each keystroke.
                    if (field.hasError()) {
                        field.setFieldError(null);
                        storeValidationError = null;
                    }
                    errorText.setVisibility(View.GONE);
                    updateStorePreview();
                }
                @Override public void afterTextChanged(Editable text) { }
            });
        }
        // The address is multiline, so it gets its own text size and line height.
        sellerAddressInput.setTextSize(15);
        SourceSaleStyle.lineHeight(sellerAddressInput, 25.5f);
        // IME next moves focus from name to phone to address through the ids set in onCreate.
        businessNameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        businessNameInput.setNextFocusForwardId(R.id.input_seller_phone);
        sellerPhoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        sellerPhoneInput.setNextFocusForwardId(R.id.input_seller_address);
        // The phone number is laid out left to right even inside right-to-left text.
        sellerPhoneInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        findViewById(R.id.store_reference_preview).setBackground(
                SourceSaleStyle.surface(this, 0xFFFAFAFB, 0xFFE3E5E9, 12));
        SourceSaleStyle.weight(findViewById(R.id.store_reference_preview_name), 700);
        // Dark fill with a light ripple; the opaque third surface is the ripple mask, which limits
        // the ripple to the rounded shape.
        saveSettingsButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                SourceSaleStyle.surface(this, 0xFF111318, 0, 14),
                SourceSaleStyle.surface(this, -1, 0, 14)));
        SourceSaleStyle.weight(saveSettingsButton, 700);
        // Tinting a mutated copy keeps the white tint from leaking into other users of the same
        // drawable resource.
        Drawable check = getDrawable(R.drawable.sabt_ic_check).mutate();
        check.setTint(-1);
        check.setBounds(0, 0, SourceSaleStyle.dp(this, 20), SourceSaleStyle.dp(this, 20));
        // The first character is a placeholder replaced by the check icon through a span over
        // index 0 to 1; centered alignment needs API 29, older versions align to the baseline.
        SpannableString saveLabel = new SpannableString("\uFFFC  " + getString(R.string.store_reference_save));
        saveLabel.setSpan(new ImageSpan(check, Build.VERSION.SDK_INT >= 29
                ? ImageSpan.ALIGN_CENTER : ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        saveSettingsButton.setText(saveLabel);
        // The content description is the plain label, so screen readers do not announce the
        // placeholder character.
        saveSettingsButton.setContentDescription(getString(R.string.store_reference_save));
    }

    /**
     * Rebuilds the store preview card from the trimmed draft text without saving anything.
     */
    private void updateStorePreview() {
        TextView name = findViewById(R.id.store_reference_preview_name);
        TextView contact = findViewById(R.id.store_reference_preview_contact);
        String businessName = businessNameInput.getText().toString().trim();
        String phone = PersianDigits.localize(sellerPhoneInput.getText().toString().trim());
        String address = sellerAddressInput.getText().toString().trim();
        name.setText(businessName);
        name.setVisibility(businessName.isEmpty() ? View.GONE : View.VISIBLE);
        // When the whole draft passes normalization the preview shows the normalized phone;
        // otherwise it keeps the raw localized draft phone.
        try {
            phone = PersianDigits.localize(BusinessSettingsNormalizer
                    .normalize(businessName, phone, address).sellerPhone);
        } catch (BusinessSettingsNormalizer.ValidationException ignored) {
            // The preview is tolerant of invalid draft values.
        }
        // For example, address A and phone P give A, a dot separator, then P wrapped in Unicode
        // isolate marks so it keeps its own direction; an empty part drops the separator.
        String details = address + (!address.isEmpty() && !phone.isEmpty() ? " · " : "")
                + (!phone.isEmpty() ? "\u2066" + phone + "\u2069" : "");
        // With no name and no details, a placeholder text is shown so the preview is never blank.
        if (businessName.isEmpty() && details.isEmpty()) details = getString(R.string.store_reference_empty);
        contact.setText(details);
        contact.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Saves the store form while holding a ledger operation lease, then returns to the overview on
     * success.
     */
    private void saveSettings() {
        if (operation != Operation.IDLE) return;
        // A null lease means another ledger operation holds the gate; the user is told and nothing
        // is saved.
        LedgerOperationGate.Lease lease = operationGate.tryAcquire();
        if (lease == null) {
            showOperationBusy();
            return;
        }
        clearErrors();
        try {
            // Per the catch blocks, the store reports bad input as a ValidationException carrying
            // an error code and storage failures as IllegalStateException.
            BusinessSettings saved = settingsStore.save(
                    businessNameInput.getText().toString(),
                    sellerPhoneInput.getText().toString(),
                    sellerAddressInput.getText().toString());
            // The saved, normalized values are written back before loadSettings refreshes the
            // overview card.
            businessNameInput.setText(saved.businessName);
            sellerPhoneInput.setText(saved.sellerPhone);
            loadSettings();
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            showPage(Page.OVERVIEW);
        } catch (BusinessSettingsNormalizer.ValidationException invalidSettings) {
            showValidationError(invalidSettings.error);
        } catch (IllegalStateException storageError) {
            errorText.setText(R.string.settings_save_failed);
            errorText.setVisibility(View.VISIBLE);
        } finally {
            // The lease is released on success and on either failure.
            lease.close();
        }
    }

    /**
     * Opens the system folder tree picker; the answer arrives in onActivityResult under
     * REQUEST_AUTOMATIC_BACKUP_FOLDER.
     */
    private void openAutomaticBackupFolderPicker(boolean backupAfterSelection) {
        if (operation != Operation.IDLE) return;
        if (operationGate.isBusy()) {
            // A pending frequency is dropped here because no picker result will ever apply it.
            frequencyAfterFolderSelection = null;
            showOperationBusy();
            return;
        }
        backupAfterFolderSelection = backupAfterSelection;
        // The operation stays PICKING_AUTOMATIC_BACKUP_FOLDER until onActivityResult or the
        // failure branch below sets it back to IDLE.
        setOperation(Operation.PICKING_AUTOMATIC_BACKUP_FOLDER);
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for device-local documents only, and requests read, write, persistable and prefix
        // grants so access can later be kept across restarts.
        picker.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(picker, REQUEST_AUTOMATIC_BACKUP_FOLDER);
        } catch (RuntimeException noPicker) {
            backupAfterFolderSelection = false;
            frequencyAfterFolderSelection = null;
            setOperation(Operation.IDLE);
            Toast.makeText(this,
                    R.string.automatic_backup_folder_access_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog form of the frequency choice; the preselected item falls back to index 0 (OFF) when
     * the stored frequency is not in the list.
     */
    private void showAutomaticBackupFrequencyPicker() {
        if (operation != Operation.IDLE) return;
        AutomaticBackupFrequency[] values = {
                AutomaticBackupFrequency.OFF,
                AutomaticBackupFrequency.HOURLY,
                AutomaticBackupFrequency.DAILY,
                AutomaticBackupFrequency.WEEKLY
        };
        String[] labels = new String[values.length];
        AutomaticBackupFrequency current = automaticBackupSettingsStore.load().frequency;
        int checked = 0;
        for (int index = 0; index < values.length; index++) {
            labels[index] = automaticBackupFrequencyLabel(values[index]);
            if (values[index] == current) checked = index;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.automatic_backup_choose_frequency)
                .setSingleChoiceItems(labels, checked, (choiceDialog, which) -> {
                    AutomaticBackupFrequency selected = values[which];
                    // A non-OFF choice without a usable local folder is not saved yet; it is
                    // parked and the folder picker opens, and onActivityResult saves it once
                    // access is granted.
                    if (selected != AutomaticBackupFrequency.OFF
                            && !hasLocalFolder(automaticBackupSettingsStore.load())) {
                        choiceDialog.dismiss();
                        Toast.makeText(this,
                                R.string.automatic_backup_select_folder_first,
                                Toast.LENGTH_LONG).show();
                        frequencyAfterFolderSelection = selected;
                        openAutomaticBackupFolderPicker(false);
                        return;
                    }
                    // Saves the choice, lets the scheduler apply it, and redraws the backup page.
                    automaticBackupSettingsStore.saveFrequency(selected);
                    AutomaticBackupScheduler.updateSchedule(this);
                    refreshAutomaticBackupSettings();
                    choiceDialog.dismiss();
                }).create();
        dialog.show();
        DesignSystemTypography.styleDialog(dialog);
    }

    /**
     * Starts a manual backup, or asks for a folder first; onActivityResult calls back into this
     * method after a successful pick.
     */
    private void runAutomaticBackupNow() {
        if (operation != Operation.IDLE) return;
        if (!hasLocalFolder(automaticBackupSettingsStore.load())) {
            openAutomaticBackupFolderPicker(true);
            return;
        }
        // A false return from the view model is treated as the ledger being busy.
        if (!backupRun.start()) showOperationBusy();
    }

    private void showAutomaticBackupResult(AutomaticBackupRunner.Result result) {
        // Results can arrive while the activity is closing, so nothing is drawn then.
        if (isFinishing() || isDestroyed()) return;
        setOperation(Operation.IDLE);
        refreshAutomaticBackupSettings();
        // Maps the runner result to a message; any result not named here, including unknown ones,
        // falls through to the write-failed text.
        int message = result == AutomaticBackupRunner.Result.SUCCESS
                ? R.string.automatic_backup_success
                : result == AutomaticBackupRunner.Result.SAVED_IN_PREVIOUS_FOLDER
                ? R.string.automatic_backup_saved_in_previous_folder
                : result == AutomaticBackupRunner.Result.SKIPPED_UNCHANGED
                ? R.string.automatic_backup_no_changes
                : result == AutomaticBackupRunner.Result.FOLDER_UNAVAILABLE
                ? R.string.automatic_backup_folder_access_failed
                : result == AutomaticBackupRunner.Result.RETENTION_FAILED
                ? R.string.automatic_backup_retention_failed
                : R.string.automatic_backup_write_failed;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Restore runs in its own activity, launched only when this screen is idle and the ledger gate
     * is free.
     */
    private void openBackupSourcePicker() {
        if (operation != Operation.IDLE) return;
        if (operationGate.isBusy()) {
            showOperationBusy();
            return;
        }
        startActivity(new Intent(this, RestoreActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the folder picker: rejects cancellations and non-local trees, takes persistent
        // read and write access, stores the folder, adjusts the schedule, then runs a backup.
        if (requestCode == REQUEST_AUTOMATIC_BACKUP_FOLDER) {
            // A cancelled pick or an empty result resets the pending flags and returns to idle
            // without a message.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                backupAfterFolderSelection = false;
                frequencyAfterFolderSelection = null;
                setOperation(Operation.IDLE);
                return;
            }
            Uri treeUri = data.getData();
            if (!LocalBackupDestination.isLocalTree(treeUri)) {
                backupAfterFolderSelection = false;
                frequencyAfterFolderSelection = null;
                setOperation(Operation.IDLE);
                Toast.makeText(this,
                        R.string.automatic_backup_select_local_folder, Toast.LENGTH_LONG).show();
                return;
            }
            // Keeps only the read and write grant bits; both must be present, so a grant with read
            // only fails the check below and is reported as an access failure.
            int permissions = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The flag is read before being reset, because a folder chosen for backup-now must not
            // switch a disabled schedule on.
            boolean wasManualFolderSelection = backupAfterFolderSelection;
            backupAfterFolderSelection = false;
            try {
                if (permissions != (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                    throw new SecurityException("The selected folder cannot be read and written.");
                }
                getContentResolver().takePersistableUriPermission(
                        treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                automaticBackupSettingsStore.saveFolder(treeUri.toString());
                // A frequency chosen before the folder existed wins; otherwise a folder picked
                // from the folder row turns an OFF schedule into DAILY.
                if (frequencyAfterFolderSelection != null) {
                    automaticBackupSettingsStore.saveFrequency(frequencyAfterFolderSelection);
                } else if (!wasManualFolderSelection
                        && automaticBackupSettingsStore.load().frequency
                        == AutomaticBackupFrequency.OFF) {
                    automaticBackupSettingsStore.saveFrequency(AutomaticBackupFrequency.DAILY);
                }
                frequencyAfterFolderSelection = null;
                AutomaticBackupScheduler.updateSchedule(this);
                refreshAutomaticBackupSettings();
            } catch (SecurityException | IllegalStateException storageFailure) {
                Toast.makeText(this,
                        R.string.automatic_backup_folder_access_failed, Toast.LENGTH_LONG).show();
                // On failure the method returns without a backup; the finally block still clears
                // the pending frequency and returns to idle.
                return;
            } finally {
                // Returning to IDLE here, before the call below, is required because
                // runAutomaticBackupNow returns early unless the screen is idle.
                frequencyAfterFolderSelection = null;
                setOperation(Operation.IDLE);
            }
            // Every successful pick, whether from the folder row, the frequency choice or
            // backup-now, ends with an immediate backup.
            runAutomaticBackupNow();
        }
    }

    /**
     * Redraws the backup page and overview card from stored settings, then starts a background
     * reachability check for a local folder.
     */
    private void refreshAutomaticBackupSettings() {
        AutomaticBackupSettings settings = automaticBackupSettingsStore.load();
        boolean validLocalFolder = hasLocalFolder(settings);
        // The folder summary has three cases: no folder, a folder that is not a local tree, or a
        // local folder shown by its tree document id.
        if (!settings.hasFolder()) {
            chooseAutomaticBackupFolderButton.setSummary(
                    getString(R.string.automatic_backup_folder_missing));
        } else if (!validLocalFolder) {
            chooseAutomaticBackupFolderButton.setSummary(
                    getString(R.string.automatic_backup_folder_not_local));
        } else {
            Uri treeUri = Uri.parse(settings.treeUri);
            String folderName = LocalBackupDestination.folderName(treeUri);
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            // For a document id such as primary:Documents/Backups the fixed prefix is followed by
            // Documents / Backups; ids on other volumes are shown as they are.
            chooseAutomaticBackupFolderButton.setSummary(documentId.startsWith("primary:")
                    ? "\u062d\u0627\u0641\u0638\u0647\u0654 \u062f\u0627\u062e\u0644\u06cc / "
                            + documentId.substring("primary:".length()).replace("/", " / ")
                    : documentId);
        }
        String frequencySummary = settings.frequency == AutomaticBackupFrequency.OFF
                ? getString(R.string.settings_frequency_off)
                : automaticBackupIntervalLabel(settings.frequency);
        automaticBackupFrequencyButton.setSummary(frequencySummary);
        automaticBackupNowButton.setEnabled(operation == Operation.IDLE);
        // Zero or a negative value means no successful backup was recorded, which shows the
        // missing text.
        String lastFile = settings.lastSuccessAtEpochMillis > 0
                ? getString(R.string.settings_last_backup_short,
                        formatBackupCheckDateTime(settings.lastSuccessAtEpochMillis))
                : getString(R.string.settings_last_backup_missing);
        automaticBackupLastFileText.setText(lastFile);
        TextView backupFileName = findViewById(R.id.backup_reference_file_name);
        String lastBackupDocumentId = settings.lastSuccessfulDocumentId;
        // Shows only the part after the last slash, so a/b/name gives name; an id with no slash
        // gives lastIndexOf -1 and the whole id.
        backupFileName.setText(lastBackupDocumentId.isEmpty() ? "" :
                lastBackupDocumentId.substring(lastBackupDocumentId.lastIndexOf('/') + 1));
        backupFileName.setVisibility(lastBackupDocumentId.isEmpty() ? View.GONE : View.VISIBLE);
        refreshSourceFrequencies();
        // The null reachability draws the checking status until the background check answers.
        renderAutomaticBackupStatus(settings, validLocalFolder, null);

        if (validLocalFolder) {
            // Each refresh claims a new generation; a check finishing after a newer one started
            // sees a mismatch and is dropped.
            int generation = ++folderAvailabilityCheck;
            Uri treeUri = Uri.parse(settings.treeUri);
            new Thread(() -> {
                boolean available = false;
                try {
                    // Any runtime failure while probing the folder counts as unavailable.
                    available = LocalBackupDestination.isAvailable(getContentResolver(), treeUri);
                } catch (RuntimeException unavailable) {
                    available = false;
                }
                final boolean finalAvailability = available;
                runOnUiThread(() -> {
                    // Skips the update if the activity is closing, a newer check has started, or
                    // (below) the stored folder changed while this check ran.
                    if (isFinishing() || isDestroyed() || generation != folderAvailabilityCheck) return;
                    AutomaticBackupSettings latest = automaticBackupSettingsStore.load();
                    if (settings.treeUri.equals(latest.treeUri)) {
                        renderAutomaticBackupStatus(latest, true, finalAvailability);
                    }
                });
            }, "backup-folder-status").start();
        }
    }

    /**
     * Picks one status in fixed priority, so an earlier case hides later ones; for example an
     * unreachable folder reports unavailable even when the schedule is OFF.
     */
    private void renderAutomaticBackupStatus(
            AutomaticBackupSettings settings, boolean validLocalFolder, Boolean folderReachable) {
        int status;
        if (!settings.hasFolder()) {
            status = R.string.automatic_backup_status_needs_folder;
        } else if (!validLocalFolder) {
            status = R.string.automatic_backup_status_needs_local_folder;
        } else if (folderReachable == null) {
            status = R.string.automatic_backup_status_checking;
        } else if (!folderReachable) {
            status = R.string.automatic_backup_status_folder_unavailable;
        } else if (settings.frequency == AutomaticBackupFrequency.OFF) {
            status = R.string.automatic_backup_status_off;
        } else if (AutomaticBackupHealth.hasCurrentFailure(settings)) {
            status = R.string.automatic_backup_status_attention;
        } else if (AutomaticBackupHealth.isOverdue(settings, System.currentTimeMillis())) {
            status = R.string.automatic_backup_status_overdue;
        } else {
            automaticBackupStateText.setText(getString(R.string.automatic_backup_status_active,
                    automaticBackupIntervalLabel(settings.frequency)));
            renderOverviewStatus(settings, R.string.settings_backup_active, true, false);
            updateBackupStatusIcons(true, false);
            renderAutomaticBackupDetails(settings);
            return;
        }
        automaticBackupStateText.setText(status);
        // Attention styling covers unavailable, failing, overdue and non-local folders, but not a
        // missing folder, OFF or checking.
        boolean attention = status == R.string.automatic_backup_status_folder_unavailable
                || status == R.string.automatic_backup_status_attention
                || status == R.string.automatic_backup_status_overdue
                || status == R.string.automatic_backup_status_needs_local_folder;
        updateBackupStatusIcons(false, attention);
        renderOverviewStatus(settings, status, false, attention);
        renderAutomaticBackupDetails(settings);
    }

    /**
     * Switches the detail icon between check and alert, and colors the status card and its texts
     * red when attention is set, otherwise neutral.
     */
    private void updateBackupStatusIcons(boolean active, boolean attention) {
        detailBackupIcon.setImageResource(active ? R.drawable.sabt_ic_check : R.drawable.backup_reference_alert);
        detailBackupIcon.setImageTintList(ColorStateList.valueOf(
                attention ? 0xFF8F1A12 : 0xFF5B616E));
        detailBackupIcon.setBackgroundColor(Color.TRANSPARENT);
        View statusCard = findViewById(R.id.backup_reference_status);
        statusCard.setBackground(SourceSaleStyle.surface(this, attention ? 0xFFFDECEA : 0xFFFFFFFF,
                attention ? 0xFFF4C3BD : 0xFFE3E5E9, 16));
        automaticBackupStateText.setTextColor(attention ? 0xFF6B2018 : 0xFF5B616E);
        automaticBackupLastCheckText.setTextColor(attention ? 0xFF8F1A12 : 0xFF111318);
    }

    /**
     * Draws the overview backup card: a headline, a summary line and a warning border when
     * attention is set.
     */
    private void renderOverviewStatus(
            AutomaticBackupSettings settings, int status, boolean active, boolean attention) {
        // Headline priority is active, then attention, then checking, otherwise inactive.
        String headline = active
                ? getString(R.string.settings_backup_active)
                : attention
                ? getString(R.string.settings_reference_attention)
                : status == R.string.automatic_backup_status_checking
                ? getString(R.string.settings_reference_checking)
                : getString(R.string.settings_reference_inactive);
        String lastFile;
        if (settings.lastSuccessAtEpochMillis > 0) {
            lastFile = getString(R.string.settings_last_backup_short,
                    formatBackupCheckDateTime(settings.lastSuccessAtEpochMillis));
        } else {
            lastFile = getString(R.string.settings_last_backup_missing);
        }
        // Active shows the schedule joined with the last-backup text; any other status except OFF
        // puts the status text first; OFF shows only the last-backup text.
        if (active) {
            String schedule = getString(R.string.settings_reference_local_schedule,
                    automaticBackupIntervalLabel(settings.frequency));
            lastFile = getString(R.string.settings_reference_summary, schedule, lastFile);
        } else if (status != R.string.automatic_backup_status_off) {
            lastFile = getString(R.string.settings_reference_summary, getString(status), lastFile);
        }
        overviewBackupStateText.setText(headline);
        overviewBackupLastFileText.setText(lastFile);
        GradientDrawable surface = SourceSaleStyle.surface(this, 0xFFFFFFFF,
                attention ? getColor(R.color.settings_reference_warning) : 0xFFE3E5E9, 18);
        if (attention) {
            // Converts a 1.5 dp stroke to pixels; at density 2.0 it rounds to 3 px.
            surface.setStroke(Math.round(1.5f * getResources().getDisplayMetrics().density),
                    getColor(R.color.settings_reference_warning));
        }
        backupOverviewCard.setBackground(surface);
        overviewBackupIcon.setImageTintList(ColorStateList.valueOf(
                attention ? getColor(R.color.settings_reference_warning_ink) : 0xFF5B616E));
        overviewBackupIcon.setBackground(SourceSaleStyle.surface(this, attention
                ? getColor(R.color.settings_reference_warning_soft) : 0xFFF3F4F6, 0, 20));
    }

    /**
     * Styles the backup page, reshapes the two settings rows, and builds the frequency options
     * grid.
     */
    private void styleBackup() {
        SourceSaleStyle.apply(backupPage);
        SourceSaleStyle.weight(findViewById(R.id.backup_reference_title), 800);
        SourceSaleStyle.weight(automaticBackupLastCheckText, 700);
        SourceSaleStyle.lineHeight(automaticBackupStateText, 23.4f);
        SourceSaleStyle.weight(findViewById(R.id.backup_reference_file_name), 700);
        for (int id : new int[]{R.id.backup_reference_folder_card,
                R.id.backup_reference_frequency_card, R.id.backup_reference_file_card}) {
            findViewById(id).setBackground(SourceSaleStyle.surface(this, 0xFFFFFFFF, 0xFFE3E5E9, 16));
        }
        // Both rows lose their chevron and icon, and their text column loses its start margin so
        // text lines up with the card edge.
        for (LedgerSettingsRowView row : new LedgerSettingsRowView[]{
                chooseAutomaticBackupFolderButton, automaticBackupFrequencyButton}) {
            row.findViewById(R.id.settings_row_chevron).setVisibility(View.GONE);
            row.findViewById(R.id.settings_row_icon).setVisibility(View.GONE);
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)
                    ((View) row.findViewById(R.id.settings_row_title).getParent()).getLayoutParams();
            textParams.setMarginStart(0);
            TextView title = row.findViewById(R.id.settings_row_title);
            title.setTextSize(14);
            SourceSaleStyle.weight(title, 700);
            title.setMaxLines(Integer.MAX_VALUE);
            TextView summary = row.findViewById(R.id.settings_row_summary);
            summary.setTextSize(12);
            SourceSaleStyle.weight(summary, 400);
            summary.setMaxLines(Integer.MAX_VALUE);
        }
        // The folder summary is moved above the title, and the title is restyled as an outlined
        // action below it, placed on the right.
        TextView folderTitle = chooseAutomaticBackupFolderButton.findViewById(R.id.settings_row_title);
        TextView folderSummary = chooseAutomaticBackupFolderButton.findViewById(R.id.settings_row_summary);
        LinearLayout textColumn = (LinearLayout) folderTitle.getParent();
        textColumn.removeView(folderSummary);
        textColumn.addView(folderSummary, 0);
        folderSummary.setTextSize(14);
        SourceSaleStyle.weight(folderSummary, 600);
        folderSummary.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        SourceSaleStyle.lineHeight(folderSummary, 23.8f);
        folderTitle.setTextSize(13);
        folderTitle.setPadding(SourceSaleStyle.dp(this, 14), SourceSaleStyle.dp(this, 10),
                SourceSaleStyle.dp(this, 14), SourceSaleStyle.dp(this, 10));
        folderTitle.setMinHeight(SourceSaleStyle.dp(this, 48));
        folderTitle.setBackground(overviewActionSurface(0xFFFFFFFF, 0xFFD5D8DE));
        LinearLayout.LayoutParams changeFolderParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        changeFolderParams.gravity = Gravity.RIGHT;
        changeFolderParams.topMargin = SourceSaleStyle.dp(this, 10);
        folderTitle.setLayoutParams(changeFolderParams);
        // The frequency row only displays the current choice; the grid buttons below handle
        // selection.
        automaticBackupFrequencyButton.setClickable(false);
        automaticBackupFrequencyButton.setFocusable(false);

        GridLayout frequencyOptions = findViewById(R.id.backup_reference_frequency_options);
        // Columns depend on width divided by font scale: 360 dp at scale 1.3 gives about 277,
        // under 300, so two columns; otherwise four.
        float configuredWidth = getResources().getConfiguration().screenWidthDp
                / getResources().getConfiguration().fontScale;
        int frequencyColumns = configuredWidth < 300 ? 2 : 4;
        frequencyOptions.setColumnCount(frequencyColumns);
        frequencyOptions.setBackground(SourceSaleStyle.surface(this, 0xFFF3F4F6, 0, 10));
        String[] labels = {"\u062e\u0627\u0645\u0648\u0634", "\u0633\u0627\u0639\u062a\u06cc",
                "\u0631\u0648\u0632\u0627\u0646\u0647", "\u0647\u0641\u062a\u06af\u06cc"};
        AutomaticBackupFrequency[] values = {
                AutomaticBackupFrequency.OFF, AutomaticBackupFrequency.HOURLY,
                AutomaticBackupFrequency.DAILY, AutomaticBackupFrequency.WEEKLY};
        for (int index = 0; index < values.length; index++) {
            AutomaticBackupFrequency frequency = values[index];
            Button option = new Button(this);
            option.setStateListAnimator(null);
            option.setElevation(0);
            option.setTag(frequency);
            option.setText(labels[index]);
            option.setAllCaps(false);
            option.setTextSize(13);
            option.setMinHeight(SourceSaleStyle.dp(this, 48));
            option.setMinimumWidth(0);
            option.setMinWidth(0);
            option.setPadding(SourceSaleStyle.dp(this, 4), SourceSaleStyle.dp(this, 10),
                    SourceSaleStyle.dp(this, 4), SourceSaleStyle.dp(this, 10));
            // Places option i at row i / columns and column i % columns; with two columns, index 3
            // goes to row 1, column 1. Zero width with weight 1 makes the columns share width
            // equally.
            GridLayout.LayoutParams optionParams = new GridLayout.LayoutParams(
                    GridLayout.spec(index / frequencyColumns),
                    GridLayout.spec(index % frequencyColumns, 1f));
            optionParams.width = 0;
            optionParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
            frequencyOptions.addView(option, optionParams);
            // Each option is announced as a checkable radio button whose checked state follows the
            // selected flag set in refreshSourceFrequencies.
            option.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(RadioButton.class.getName());
                    info.setCheckable(true);
                    info.setChecked(host.isSelected());
                }
            });
            option.setOnClickListener(view -> {
                if (operation != Operation.IDLE) return;
                // Same rule as the dialog: a non-OFF choice with no usable local folder is parked
                // and the folder picker opens instead of saving.
                if (frequency != AutomaticBackupFrequency.OFF
                        && !hasLocalFolder(automaticBackupSettingsStore.load())) {
                    frequencyAfterFolderSelection = frequency;
                    openAutomaticBackupFolderPicker(false);
                    return;
                }
                automaticBackupSettingsStore.saveFrequency(frequency);
                AutomaticBackupScheduler.updateSchedule(this);
                refreshAutomaticBackupSettings();
            });
        }
        SourceSaleStyle.weight(automaticBackupNowButton, 700);
        automaticBackupNowButton.setAllCaps(false);
        automaticBackupNowButton.setBackground(overviewActionSurface(0xFF111318, 0));
        SourceSaleStyle.weight(restoreBackupButton, 700);
        restoreBackupButton.setAllCaps(false);
    }

    /**
     * Marks the stored frequency's option as selected and dims all options while the screen is not
     * idle.
     */
    private void refreshSourceFrequencies() {
        GridLayout options = findViewById(R.id.backup_reference_frequency_options);
        // Returns quietly if the grid or the store is not ready yet.
        if (options == null || automaticBackupSettingsStore == null) return;
        AutomaticBackupFrequency selected = automaticBackupSettingsStore.load().frequency;
        for (int index = 0; index < options.getChildCount(); index++) {
            Button option = (Button) options.getChildAt(index);
            // Options are tagged with enum constants, so identity comparison is enough.
            boolean active = option.getTag() == selected;
            option.setSelected(active);
            option.setEnabled(operation == Operation.IDLE);
            option.setAlpha(operation == Operation.IDLE ? 1f : 0.45f);
            option.setTextColor(active ? 0xFF111318 : 0xFF4A505C);
            SourceSaleStyle.weight(option, active ? 700 : 600);
            option.setBackground(SourceSaleStyle.surface(this, active ? 0xFFFFFFFF : 0xFFF3F4F6,
                    active ? 0xFFE3E5E9 : 0, 8));
        }
    }

    /**
     * Styles the overview page and the bottom navigation, and adapts the action row and tab labels
     * to narrow or large-font screens.
     */
    private void styleOverview() {
        SourceSaleStyle.apply(overviewPage);
        SourceSaleStyle.weight(findViewById(R.id.settings_reference_title), 800);
        SourceSaleStyle.weight(overviewBackupStateText, 700);
        SourceSaleStyle.lineHeight(overviewBackupLastFileText, 22.1f);
        SourceSaleStyle.weight(overviewManageButton, 700);
        SourceSaleStyle.weight(overviewRestoreButton, 700);
        SourceSaleStyle.weight(findViewById(R.id.settings_reference_business), 700);
        SourceSaleStyle.weight(findViewById(R.id.settings_reference_store_title), 600);
        SourceSaleStyle.weight(findViewById(R.id.settings_reference_currency_title), 600);
        SourceSaleStyle.weight(findViewById(R.id.settings_reference_currency_value), 600);
        findViewById(R.id.settings_reference_business_card)
                .setBackground(SourceSaleStyle.surface(this, 0xFFFFFFFF, 0xFFE3E5E9, 16));
        findViewById(R.id.settings_reference_business_card).setClipToOutline(true);
        overviewManageButton.setBackground(overviewActionSurface(0xFF111318, 0));
        overviewRestoreButton.setBackground(overviewActionSurface(0xFFFFFFFF, 0xFFD5D8DE));
        LinearLayout actionRow = findViewById(R.id.settings_reference_actions);
        Configuration actionConfiguration = getResources().getConfiguration();
        float actionWidth = actionConfiguration.screenWidthDp / actionConfiguration.fontScale;
        // Below 300 dp of width per font scale, the two actions stack vertically, full width, with
        // a 10 dp gap above restore.
        if (actionWidth < 300) {
            actionRow.setOrientation(LinearLayout.VERTICAL);
            for (Button action : new Button[]{overviewManageButton, overviewRestoreButton}) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (action == overviewRestoreButton) params.topMargin = SourceSaleStyle.dp(this, 10);
                action.setLayoutParams(params);
            }
        }
        SourceSaleStyle.apply(bottomNavigation);
        int[] navigation = {R.id.navigation_sale, R.id.navigation_history, R.id.navigation_customers, R.id.navigation_profile};
        for (int id : navigation) {
            LinearLayout item = findViewById(id);
            // The tab label is read as the item's second child.
            TextView label = (TextView) item.getChildAt(1);
            SourceSaleStyle.weight(label, item.isSelected() ? 700 : 500);
            // Each tab gets a quarter of the screen width minus 8 dp; a 360 dp screen gives 90 dp
            // cells and an 82 dp label limit.
            int cellWidth = actionConfiguration.screenWidthDp / navigation.length;
            label.setMaxWidth(SourceSaleStyle.dp(this, cellWidth - 8));
            label.setMaxLines(1);
            label.setHorizontallyScrolling(false);
            int minimumSize = SourceSaleStyle.dp(this, 12);
            // The preferred size follows font scale; at scaled density 2.6 it is 31 px against a
            // 24 px minimum at density 2.0, so auto-sizing spans 24 to 31 px.
            int preferredSize = Math.round(12 * getResources().getDisplayMetrics().scaledDensity);
            // Uniform auto-size needs API 26 and a range above the minimum; otherwise the label is
            // fixed at the minimum pixel size.
            if (Build.VERSION.SDK_INT >= 26 && preferredSize > minimumSize) {
                label.setAutoSizeTextTypeUniformWithConfiguration(
                        minimumSize, preferredSize, 1, TypedValue.COMPLEX_UNIT_PX);
            } else {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, minimumSize);
            }
        }
    }

    /**
     * Builds a rounded action background with a ripple: light ripple on the dark fill, faint dark
     * ripple on any other fill, clipped by an opaque mask.
     */
    private Drawable overviewActionSurface(int fill, int border) {
        int rippleColor = fill == 0xFF111318 ? 0x33FFFFFF : 0x16000000;
        return new RippleDrawable(ColorStateList.valueOf(rippleColor),
                SourceSaleStyle.surface(this, fill, border, 12), SourceSaleStyle.surface(this, -1, 0, 12));
    }

    /**
     * Shows the last automatic check time and, when it maps to a message, the check result.
     */
    private void renderAutomaticBackupDetails(AutomaticBackupSettings settings) {
        automaticBackupDetails.setVisibility(View.VISIBLE);
        automaticBackupLastCheckText.setText(settings.lastAutomaticCheckAtEpochMillis > 0
                ? getString(R.string.automatic_backup_last_check,
                        formatBackupCheckDateTime(settings.lastAutomaticCheckAtEpochMillis))
                : getString(R.string.automatic_backup_last_check_never));

        int result = automaticBackupCheckResultMessage(settings.lastAutomaticCheckResult);
        // A zero message id means no known result, so the result line is hidden.
        if (result == 0) {
            automaticBackupCheckResultText.setVisibility(View.GONE);
        } else {
            automaticBackupCheckResultText.setVisibility(View.VISIBLE);
            automaticBackupCheckResultText.setText(result);
        }
    }

    /**
     * Formats a timestamp as a Jalali long date plus hour and minute; Locale.US keeps the time
     * digits ASCII before they are localized, and the time uses the default time zone.
     */
    private String formatBackupCheckDateTime(long timestamp) {
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(timestamp));
        return getString(R.string.automatic_backup_date_time,
                JalaliDateUtils.formatLong(
                        timestamp, getResources().getStringArray(R.array.jalali_month_names)),
                PersianDigits.localize(time));
    }

    /**
     * A folder counts only if one is stored and its URI is a local tree; a URI that fails to parse
     * or check counts as no folder.
     */
    private boolean hasLocalFolder(AutomaticBackupSettings settings) {
        if (!settings.hasFolder()) return false;
        try {
            return LocalBackupDestination.isLocalTree(Uri.parse(settings.treeUri));
        } catch (RuntimeException invalidUri) {
            return false;
        }
    }

    /**
     * Interval wording: any value other than HOURLY or WEEKLY gives the daily text, so callers
     * pass it only when the schedule is not OFF.
     */
    private String automaticBackupIntervalLabel(AutomaticBackupFrequency frequency) {
        return frequency == AutomaticBackupFrequency.HOURLY
                ? getString(R.string.automatic_backup_interval_hourly)
                : frequency == AutomaticBackupFrequency.WEEKLY
                ? getString(R.string.automatic_backup_interval_weekly)
                : getString(R.string.automatic_backup_interval_daily);
    }

    /**
     * Label for the frequency dialog; any value other than the three named ones is labeled off.
     */
    private String automaticBackupFrequencyLabel(AutomaticBackupFrequency frequency) {
        return frequency == AutomaticBackupFrequency.HOURLY
                ? getString(R.string.automatic_backup_frequency_hourly)
                : frequency == AutomaticBackupFrequency.DAILY
                ? getString(R.string.automatic_backup_frequency_daily)
                : frequency == AutomaticBackupFrequency.WEEKLY
                ? getString(R.string.automatic_backup_frequency_weekly)
                : getString(R.string.automatic_backup_frequency_off);
    }

    /**
     * Maps the last automatic check result to a message id, or 0 when the result matches none of
     * the listed cases.
     */
    private int automaticBackupCheckResultMessage(AutomaticBackupCheckResult result) {
        return result == AutomaticBackupCheckResult.FILE_CREATED
                ? R.string.automatic_backup_check_created
                : result == AutomaticBackupCheckResult.UNCHANGED
                ? R.string.automatic_backup_check_unchanged
                : result == AutomaticBackupCheckResult.FOLDER_UNAVAILABLE
                ? R.string.automatic_backup_check_folder_failed
                : result == AutomaticBackupCheckResult.WRITE_FAILED
                ? R.string.automatic_backup_check_write_failed
                : result == AutomaticBackupCheckResult.RETENTION_FAILED
                ? R.string.automatic_backup_check_retention_failed
                : 0;
    }
    /**
     * Returns the installed version name; a missing package entry or a null or blank name throws
     * IllegalStateException instead of returning a default.
     */
    private String getInstalledAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            if (version == null || version.trim().isEmpty()) {
                throw new IllegalStateException("Installed app version is missing.");
            }
            return version;
        } catch (PackageManager.NameNotFoundException missingMetadata) {
            throw new IllegalStateException(
                    "Installed app metadata could not be read.", missingMetadata);
        }
    }

    /**
     * Every state change goes through here so the controls are always redrawn with the new state.
     */
    private void setOperation(Operation value) {
        operation = value;
        renderOperation();
    }

    /**
     * Applies the operation state to every control: enabled only when idle, dimmed to 0.45 alpha
     * otherwise, and progress labels for export and restore.
     */
    private void renderOperation() {
        boolean idle = operation == Operation.IDLE;
        saveSettingsButton.setEnabled(idle);
        restoreBackupButton.setEnabled(idle);
        chooseAutomaticBackupFolderButton.setEnabled(idle);
        automaticBackupFrequencyButton.setEnabled(idle);
        automaticBackupNowButton.setEnabled(idle);
        overviewManageButton.setEnabled(idle);
        overviewRestoreButton.setEnabled(idle);
        overviewManageButton.setAlpha(idle ? 1f : 0.45f);
        overviewRestoreButton.setAlpha(idle ? 1f : 0.45f);
        storeCard.setAlpha(idle ? 1f : 0.45f);
        storeCard.setEnabled(idle);
        findViewById(R.id.navigation_history).setEnabled(idle);
        findViewById(R.id.navigation_sale).setEnabled(idle);
        findViewById(R.id.navigation_customers).setEnabled(idle);
        findViewById(R.id.navigation_profile).setEnabled(idle);
        refreshSourceFrequencies();
        // The plain label is set first; when idle it is replaced by a label with a white icon
        // span, while busy states keep the plain exporting text.
        automaticBackupNowButton.setText(operation == Operation.EXPORTING
                ? R.string.backup_exporting : R.string.backup_reference_now);
        if (idle) {
            Drawable actionIcon = getDrawable(R.drawable.sabt_ic_backup_active).mutate();
            actionIcon.setTint(-1);
            actionIcon.setBounds(0, 0, SourceSaleStyle.dp(this, 20), SourceSaleStyle.dp(this, 20));
            SpannableString actionLabel = new SpannableString("\uFFFC  "
                    + getString(R.string.backup_reference_now));
            actionLabel.setSpan(new ImageSpan(actionIcon, Build.VERSION.SDK_INT >= 29
                    ? ImageSpan.ALIGN_CENTER : ImageSpan.ALIGN_BASELINE),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            automaticBackupNowButton.setText(actionLabel);
        }
        automaticBackupNowButton.setContentDescription(getString(
                idle ? R.string.backup_reference_now : R.string.backup_exporting));
        automaticBackupNowButton.setAlpha(idle ? 1f : 0.45f);
        restoreBackupButton.setAlpha(idle ? 1f : 0.45f);
        findViewById(R.id.settings_backup_header).setEnabled(idle);

        // Only the reading and restoring states change the restore label; all others show the
        // default text.
        if (operation == Operation.READING_RESTORE) {
            restoreBackupButton.setText(R.string.restore_reading);
        } else if (operation == Operation.RESTORING) {
            restoreBackupButton.setText(R.string.restore_restoring);
        } else {
            restoreBackupButton.setText(R.string.backup_reference_restore);
        }
    }

    /**
     * Shows one page and hides the other two; the bottom navigation is visible only on the
     * overview.
     */
    private void showPage(Page nextPage) {
        // Leaving for any page other than the store hides the keyboard and clears focus, so no
        // input keeps focus on a hidden page.
        if (nextPage != Page.STORE) {
            View focused = getCurrentFocus();
            if (focused != null) {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                focused.clearFocus();
            }
        }
        page = nextPage;
        overviewPage.setVisibility(nextPage == Page.OVERVIEW ? View.VISIBLE : View.GONE);
        storePage.setVisibility(nextPage == Page.STORE ? View.VISIBLE : View.GONE);
        backupPage.setVisibility(nextPage == Page.BACKUP ? View.VISIBLE : View.GONE);
        bottomNavigation.setVisibility(nextPage == Page.OVERVIEW ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a restore failure message and returns the screen to idle, unless the activity is
     * closing.
     */
    private void showRestoreError(int message) {
        if (isFinishing() || isDestroyed()) return;
        setOperation(Operation.IDLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Resets to idle before the busy message, so callers that changed the operation state are
     * released.
     */
    private void showOperationBusy() {
        if (isFinishing() || isDestroyed()) return;
        setOperation(Operation.IDLE);
        Toast.makeText(this, R.string.ledger_operation_busy, Toast.LENGTH_LONG).show();
    }

    /**
     * Back is ignored while busy; a sub-page returns to the overview, and the overview opens the
     * sale root destination.
     */
    private void handleBackNavigation() {
        if (operation != Operation.IDLE) return;
        if (page != Page.OVERVIEW) {
            showPage(Page.OVERVIEW);
        } else {
            RootNavigation.open(this, RootNavigation.Destination.SALE);
        }
    }

    /**
     * Clears the saved error name, the general error text and all three field errors.
     */
    private void clearErrors() {
        storeValidationError = null;
        errorText.setText("");
        errorText.setVisibility(View.GONE);
        businessNameField.setFieldError(null);
        sellerPhoneField.setFieldError(null);
        sellerAddressField.setFieldError(null);
    }

    /**
     * Records the error for state saving, marks the matching field and focuses its input.
     */
    private void showValidationError(BusinessSettingsNormalizer.ValidationError error) {
        storeValidationError = error;
        if (error == BusinessSettingsNormalizer.ValidationError.ADDRESS_TOO_LONG) {
            sellerAddressField.setFieldError(getString(R.string.correct_address_length));
            sellerAddressInput.requestFocus();
        } else if (error
                == BusinessSettingsNormalizer.ValidationError.BUSINESS_NAME_TOO_LONG) {
            businessNameField.setFieldError(getString(R.string.settings_business_name_too_long));
            businessNameInput.requestFocus();
        } else {
            // Any error other than the two length errors lands on the phone field, with a length
            // message for PHONE_TOO_LONG and the invalid-phone message otherwise.
            int message = error
                    == BusinessSettingsNormalizer.ValidationError.PHONE_TOO_LONG
                    ? R.string.settings_phone_too_long
                    : R.string.settings_invalid_phone;
            sellerPhoneField.setFieldError(getString(message));
            sellerPhoneInput.requestFocus();
        }
    }
}

/*
 * Holds restore-screen state for a flow that goes from picking to reviewing to restoring.
 * loadFiles lists JSON documents in the saved backup folder on a worker thread. prepare reads and
 * validates a chosen file, then counts the current ledger under the operation gate. restore runs
 * the verified safety restore once the user has typed the confirmation word. Workers hand results
 * back through post, which drops them after onCleared. listingGeneration discards listing results
 * that a later refresh, prepare or clear has made stale. Most mutable fields are plain public
 * fields; state is set to its own value again so observers re-read them.
 */
package ir.evrario.ui.settings;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ir.evrario.R;
import ir.evrario.SabtItApplication;
import ir.evrario.autobackup.AutomaticBackupSettingsStore;
import ir.evrario.autobackup.LocalBackupDestination;
import ir.evrario.backup.BackupReadException;
import ir.evrario.backup.BackupReader;
import ir.evrario.backup.BackupSerializer;
import ir.evrario.backup.BackupValidationException;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.relation.BackupSnapshot;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.restore.CurrentLedgerSafetySnapshot;
import ir.evrario.restore.LocalSafetyCopyDestination;
import ir.evrario.restore.PreparedRestore;
import ir.evrario.restore.RestoreCoordinator;
import ir.evrario.restore.RestorePreparationService;
import ir.evrario.restore.RestoreValidationException;
import ir.evrario.restore.RoomRestoreStore;
import ir.evrario.restore.VerifiedSafetyRestore;
import ir.evrario.settings.BusinessSettingsStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Owns restore-screen state across rotation and delivers worker results on the main thread. */
public final class RestoreViewModel extends AndroidViewModel {
    /** User-visible phases of the restore screen. */
    public enum Stage { PICK, READING, REVIEW, RESTORING, DONE, PENDING }

    /**
     * Moves PICK to READING to REVIEW, then RESTORING to DONE or PENDING; failures fall back to
     * PICK or REVIEW.
     */
    public final MutableLiveData<Stage> state = new MutableLiveData<>(Stage.PICK);
    public final MutableLiveData<List<Entry>> files = new MutableLiveData<>(Collections.emptyList());
    /**
     * prepared stays set from a successful prepare until the user goes back, starts another
     * prepare, or restores.
     */
    public PreparedRestore prepared; public int currentCustomers, currentSales, currentPayments;
    public String error = "", fileName = "", safetyLocation = "", confirmation = "", folderLabel = "";
    public boolean listing = false, confirmOpen = false, showAllFiles = false;
    /**
     * Each new listing, refresh, prepare or clear increments listingGeneration; a listing whose
     * captured number no longer matches is ignored.
     */
    private int listingGeneration; private boolean cleared;
    private final AppDatabase database; private final LedgerOperationGate gate; private final BusinessSettingsStore settings;
    private final AutomaticBackupSettingsStore backups;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Runs the verified restore for a prepared file. */
    interface Execution { VerifiedSafetyRestore.Result execute(PreparedRestore prepared) throws Exception; }
    /**
     * Package-private so it can be replaced; the default is executePrepared.
     */
    Execution execution = this::executePrepared;

    /** @param application process scope for Room, lock, folder, and file resolver */
    public RestoreViewModel(Application application) {
        super(application); database = AppDatabase.getInstance(application); gate = ((SabtItApplication) application).getLedgerOperationGate();
        settings = new BusinessSettingsStore(application); backups = new AutomaticBackupSettingsStore(application);
    }

    /** @return whether a user action must be rejected before opening another file. */
    public boolean busy() { return state.getValue() == Stage.READING || state.getValue() == Stage.RESTORING; }
    /**
     * Posted actions are skipped once the model is cleared, so finished workers do not touch a
     * dead screen.
     */
    private void post(Runnable action) { main.post(() -> { if (!cleared) action.run(); }); }
    /**
     * If the thread cannot be created, rejected runs at once on the caller's thread, normally the
     * main thread.
     */
    private void worker(String name, Runnable task, Runnable rejected) {
        try { new Thread(task, name).start(); } catch (RuntimeException error) { rejected.run(); }
    }

    /** Resets the listing state and reloads the saved backup folder. */
    public void refreshFolder() { listingGeneration++; listing = false; showAllFiles = false; loadFiles(); }

    /** Lists JSON files of the saved backup folder, newest first. */
    public void loadFiles() {
        // Does nothing while reading or restoring, or while a listing is already in flight.
        if (busy() || listing) return; final int generation = ++listingGeneration; listing = true; error = "";
        // Re-setting the same value notifies observers that listing and error changed.
        state.setValue(state.getValue());
        worker("restore-list", () -> {
            List<Entry> found = new ArrayList<>(); String label = "", message = "";
            try {
                // A missing or unavailable folder throws, and the catch below turns that into the
                // folder message.
                Uri tree = Uri.parse(backups.load().treeUri);
                if (!LocalBackupDestination.isAvailable(getApplication().getContentResolver(), tree))
                    throw new IOException("folder");
                label = LocalBackupDestination.folderName(tree);
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
                try (Cursor cursor = getApplication().getContentResolver().query(children, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
                    if (cursor == null) throw new IOException("list");
                    while (cursor.moveToNext()) {
                        // Indices follow the projection order: 0 id, 1 display name, 2 size, 3
                        // last modified, 4 MIME type.
                        String name = cursor.getString(1), mime = cursor.getString(4);
                        if (name == null || DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) continue;
                        // A file is kept if its MIME type is JSON or its name ends in .json in any
                        // letter case.
                        if (!("application/json".equals(mime) || name.toLowerCase(Locale.ROOT).endsWith(".json"))) continue;
                        Uri file = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                        // An unknown size is stored as -1 and an unknown modification time as 0,
                        // which sorts it last.
                        found.add(new Entry(file, name, cursor.isNull(2) ? -1L : cursor.getLong(2),
                                cursor.isNull(3) ? 0L : cursor.getLong(3)));
                    }
                }
                // Newest first, with ties broken by name; for example, times 200 and 100 give 200
                // first, and two files at 100 sort a.json before b.json.
                Collections.sort(found, (left, right) -> {
                    int byDate = Long.compare(right.modified, left.modified); return byDate != 0 ? byDate : left.name.compareTo(right.name); });
            } catch (Exception error) { message = "پوشهٔ پشتیبان در دسترس نیست. می‌توانید فایل را از جای دیگر انتخاب کنید یا در پشتیبان‌گیری پوشه را تغییر دهید."; }
            final List<Entry> snapshot = Collections.unmodifiableList(found); final String finalLabel = label, finalMessage = message;
            // Stale results are dropped without clearing listing, because the newer call has
            // already reset it.
            post(() -> { if (generation != listingGeneration) return; listing = false; folderLabel = finalLabel; error = finalMessage; files.setValue(snapshot); state.setValue(state.getValue()); });
        }, () -> { listing = false; error = "خواندن فهرست انجام نشد؛ دوباره تلاش کنید."; state.setValue(state.getValue()); });
    }

    /** Reads and validates a selected file; the current ledger is only counted, never changed. */
    public void prepare(Uri source) {
        // Incrementing the generation cancels any listing result still pending, so it cannot
        // overwrite the review.
        if (busy() || source == null) return; listingGeneration++; listing = false; confirmOpen = false; confirmation = ""; prepared = null;
        error = ""; state.setValue(Stage.READING);
        worker("restore-review", () -> {
            try {
                // Falls back to the URI's last path segment when the provider gives no display
                // name.
                String name = source.getLastPathSegment();
                try (Cursor cursor = getApplication().getContentResolver().query(source,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0); }
                PreparedRestore snapshot;
                try (InputStream input = getApplication().getContentResolver().openInputStream(source)) {
                    // The file is parsed and validated before the gate is taken, so a slow read
                    // does not hold the ledger lock.
                    snapshot = new RestorePreparationService(new BackupReader(new BackupSerializer())).prepare(input);
                }
                int customers, sales, payments;
                // Counts the current ledger while holding the operation gate.
                try (LedgerOperationGate.Lease lease = gate.tryAcquire()) {
                    // A null lease means another ledger operation holds the gate; prepareError
                    // maps this to the busy message.
                    if (lease == null) throw new PreparationBusy();
                    BackupSnapshot current = database.backupDao().loadSnapshot();
                    customers = current.customers.size(); sales = current.sales.size(); payments = current.payments.size();
                }
                final PreparedRestore finalPrepared = snapshot; final String finalName = name;
                final int finalCustomers = customers, finalSales = sales, finalPayments = payments;
                post(() -> {
                    prepared = finalPrepared; fileName = finalName; currentCustomers = finalCustomers; currentSales = finalSales;
                    currentPayments = finalPayments; state.setValue(Stage.REVIEW);
                });
            } catch (Exception problem) {
                // Any read, validation or gate failure returns to PICK with a mapped message;
                // prepared stays null.
                post(() -> { this.error = prepareError(problem); state.setValue(Stage.PICK); });
            }
        }, () -> { error = "بررسی فایل شروع نشد؛ دوباره انتخاب کنید."; state.setValue(Stage.PICK); });
    }

    /** Discards the reviewed file and returns to a fresh folder-backed picker. */
    public void backToPicker() {
        if (busy()) return; confirmOpen = false; confirmation = ""; prepared = null; error = "";
        safetyLocation = ""; state.setValue(Stage.PICK); loadFiles();
    }

    /** Starts the restore only after the exact confirmation word has been entered. */
    public void restore() {
        // Runs only from REVIEW with a prepared file, when the trimmed confirmation equals the
        // fixed word exactly.
        if (state.getValue() != Stage.REVIEW || prepared == null || !"بازیابی".equals(confirmation.trim())) return;
        // source is captured so the worker keeps using this file even if prepared changes later.
        PreparedRestore source = prepared; confirmOpen = false; confirmation = ""; error = "";
        state.setValue(Stage.RESTORING);
        worker("verified-restore", () -> {
            try { VerifiedSafetyRestore.Result result = execution.execute(source);
                post(() -> { safetyLocation = result.safetyLocation;
                    // SUCCESS leads to DONE; any other coordinator result leads to PENDING.
                    state.setValue(result.restoreResult == RestoreCoordinator.Result.SUCCESS ? Stage.DONE : Stage.PENDING); }); }
            catch (Exception error) { post(() -> {
                // Every failure returns to REVIEW with prepared kept, so the user can confirm
                // again; only a failure with a verified safety copy records its location.
                if (error instanceof VerifiedSafetyRestore.Failure
                        && ((VerifiedSafetyRestore.Failure) error).safetyVerified) {
                    VerifiedSafetyRestore.Failure failed = (VerifiedSafetyRestore.Failure) error;
                    safetyLocation = failed.safetyLocation;
                    this.error = "بازیابی انجام نشد. نسخهٔ ایمنیِ تأییدشده حفظ شده است. برای ادامه دوباره بررسی و تأیید کنید.";
                } else if (error instanceof VerifiedSafetyRestore.Busy) this.error = "عملیات دیگری در حال انجام است. پس از پایان آن دوباره بازیابی را بررسی و تأیید کنید.";
                else this.error = "بازیابی متوقف شد؛ نسخهٔ ایمنی از اطلاعات فعلی ساخته یا تأیید نشد. پوشهٔ محلی و فضای ذخیره را بررسی کنید و دوباره تلاش کنید.";
                state.setValue(Stage.REVIEW); }); }
        }, () -> { error = "عملیات شروع نشد؛ دوباره تلاش کنید."; state.setValue(Stage.REVIEW); });
    }

    /**
     * Maps a preparation failure to a message: the busy case gets its own text, and every other
     * case gets a resource string plus a fixed suffix.
     */
    private String prepareError(Exception error) {
        if (error instanceof PreparationBusy) return "عملیات دیگری در حال انجام است؛ پس از پایان آن دوباره فایل را انتخاب کنید.";
        int messageRes = R.string.restore_read_failed;
        if (error instanceof BackupReadException) {
            BackupReadException.Error reason = ((BackupReadException) error).error;
            messageRes = reason == BackupReadException.Error.TOO_LARGE ? R.string.restore_file_too_large
                    : reason == BackupReadException.Error.INVALID_UTF8 ? R.string.restore_invalid_utf8
                    : R.string.restore_read_failed;
        } else if (error instanceof BackupValidationException) {
            BackupValidationException.Reason reason = ((BackupValidationException) error).reason;
            messageRes = reason == BackupValidationException.Reason.INVALID_INTEGRITY ? R.string.restore_corrupt_file
                    : reason == BackupValidationException.Reason.UNSUPPORTED_FORMAT ? R.string.restore_unsupported_file
                    : R.string.restore_invalid_file;
        } else if (error instanceof RestoreValidationException) {
            messageRes = ((RestoreValidationException) error).error == RestoreValidationException.Error.UNSUPPORTED_VERSION
                    ? R.string.restore_unsupported_file : R.string.restore_invalid_file;
        }
        return getApplication().getString(messageRes) + " \u062f\u0631 \u0627\u06cc\u0646 \u0645\u0631\u062d\u0644\u0647 \u062f\u0627\u062f\u0647\u200c\u0627\u06cc \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u0646\u0634\u062f.";
    }

    /**
     * Builds the restore from the shared gate, a snapshot of the current ledger, a safety-copy
     * destination in the saved backup folder, and a coordinator that writes through Room and saves
     * the backup's business details.
     */
    VerifiedSafetyRestore.Result executePrepared(PreparedRestore source) throws IOException {
        return new VerifiedSafetyRestore(gate, new CurrentLedgerSafetySnapshot(database, settings, version()),
                new LocalSafetyCopyDestination(getApplication().getContentResolver(), Uri.parse(backups.load().treeUri)),
                (restorePrepared, safety) -> new RestoreCoordinator(new RoomRestoreStore(database.restoreDao()),
                        business -> { this.settings.save(business.businessName, business.sellerPhone, business.sellerAddress);
                            // The settings callback always reports success.
                            return true; }).restore(restorePrepared, safety))
                .execute(source);
    }
    /**
     * A failed lookup becomes an unchecked exception that is raised while the restore is being
     * built; restore's catch then shows the generic stopped message.
     */
    private String version() { try { return getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName; }
        catch (Exception error) { throw new IllegalStateException(error); } }
    private static final class PreparationBusy extends RuntimeException { }
    /**
     * The generation is also incremented so a listing that is still running is ignored.
     */
    @Override protected void onCleared() { cleared = true; listingGeneration++; super.onCleared(); }

    /** Immutable document row returned by an explicit provider Cursor query. */
    public static final class Entry {
        /**
         * size is -1 when the provider reports none; modified is 0 when unknown.
         */
        public final Uri uri; public final String name; public final long size, modified;
        Entry(Uri uri, String name, long size, long modified) { this.uri = uri; this.name = name; this.size = size; this.modified = modified; }
    }
}

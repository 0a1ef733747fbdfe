/*
 * Persists automatic backup configuration and status in a private SharedPreferences file and reads
 * it back as one AutomaticBackupSettings snapshot through load. Every write method goes through
 * requireCommit, which uses a synchronous commit and throws IllegalStateException when the write
 * is not stored, so callers never carry on after a silent failure. Choosing a different folder
 * resets all success, failure, monitoring and check status. FOLDER_STATUS_LOCK lets
 * updateForFolder apply a status write only while the stored folder still equals the one a backup
 * ran against.
 */
package ir.evrario.autobackup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AutomaticBackupSettingsStore {

    private static final String PREFERENCES_NAME = "automatic_backup_settings";
    private static final String KEY_TREE_URI = "tree_uri";
    private static final String KEY_FREQUENCY = "frequency";
    private static final String KEY_LAST_SUCCESS_AT = "last_success_at";
    private static final String KEY_LAST_FINGERPRINT = "last_successful_content_fingerprint";
    private static final String KEY_LAST_DOCUMENT_ID = "last_successful_document_id";
    private static final String KEY_LAST_FAILURE = "last_failure";
    private static final String KEY_LAST_FAILURE_AT = "last_failure_at";
    private static final String KEY_MONITORING_STARTED_AT = "monitoring_started_at";
    private static final String KEY_LAST_AUTOMATIC_CHECK_AT = "last_automatic_check_at";
    private static final String KEY_LAST_AUTOMATIC_CHECK_RESULT = "last_automatic_check_result";
    /**
     * Static, so every store instance in the process shares it; the worker builds a new store on
     * each run, so a per-instance lock would not serialize it against saveFolder calls made
     * elsewhere.
     */
    private static final Object FOLDER_STATUS_LOCK = new Object();

    private final SharedPreferences preferences;

    public AutomaticBackupSettingsStore(Context context) {
        // Only the SharedPreferences handle is kept, resolved through the application context, so
        // the caller's context is not stored.
        preferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
    }

    @NonNull
    public AutomaticBackupSettings load() {
        // Missing keys fall back to empty strings, zero timestamps, OFF frequency and NONE failure
        // and check result, so a store that was never written loads as disabled with no history.
        return new AutomaticBackupSettings(
                preferences.getString(KEY_TREE_URI, ""),
                AutomaticBackupFrequency.fromStoredValue(
                        preferences.getString(KEY_FREQUENCY, AutomaticBackupFrequency.OFF.name())
                ),
                preferences.getLong(KEY_LAST_SUCCESS_AT, 0L),
                preferences.getString(KEY_LAST_FINGERPRINT, ""),
                preferences.getString(KEY_LAST_DOCUMENT_ID, ""),
                AutomaticBackupFailure.fromStoredValue(
                        preferences.getString(KEY_LAST_FAILURE, AutomaticBackupFailure.NONE.name())
                ),
                preferences.getLong(KEY_LAST_FAILURE_AT, 0L),
                preferences.getLong(KEY_MONITORING_STARTED_AT, 0L),
                preferences.getLong(KEY_LAST_AUTOMATIC_CHECK_AT, 0L),
                AutomaticBackupCheckResult.fromStoredValue(
                        preferences.getString(
                                KEY_LAST_AUTOMATIC_CHECK_RESULT,
                                AutomaticBackupCheckResult.NONE.name()
                        )
                )
        );
    }

    public void saveFolder(@Nullable String treeUri) {
        // The lock covers the read, the compare and the commit together, so updateForFolder cannot
        // check the folder between this method reading the old value and committing the new one.
        synchronized (FOLDER_STATUS_LOCK) {
            // Null is stored as the empty string, the same value load and updateForFolder treat as
            // no folder.
            String normalized = treeUri == null ? "" : treeUri;
            String current = preferences.getString(KEY_TREE_URI, "");
            SharedPreferences.Editor editor = preferences.edit().putString(KEY_TREE_URI, normalized);
            // Only a real change of folder resets history: saving folder A again keeps its last
            // success, fingerprint and failure, while switching from A to B zeroes all of them in
            // the same commit as the new URI.
            if (!normalized.equals(current)) {
                editor.putLong(KEY_LAST_SUCCESS_AT, 0L)
                        .putString(KEY_LAST_FINGERPRINT, "")
                        .putString(KEY_LAST_DOCUMENT_ID, "")
                        .putString(KEY_LAST_FAILURE, AutomaticBackupFailure.NONE.name())
                        .putLong(KEY_LAST_FAILURE_AT, 0L)
                        .putLong(KEY_MONITORING_STARTED_AT, 0L)
                        .putLong(KEY_LAST_AUTOMATIC_CHECK_AT, 0L)
                        .putString(
                                KEY_LAST_AUTOMATIC_CHECK_RESULT,
                                AutomaticBackupCheckResult.NONE.name()
                        );
            }
            requireCommit(editor);
        }
    }

    /**
     * Runs update only while the stored folder equals treeUri, under the same lock as saveFolder,
     * so a folder change cannot land between the check and the write. Returns false without
     * running update when the folders differ. Java monitors are reentrant, so update may itself
     * call store methods.
     */
    boolean updateForFolder(@NonNull String treeUri, @NonNull Runnable update) {
        synchronized (FOLDER_STATUS_LOCK) {
            if (!treeUri.equals(preferences.getString(KEY_TREE_URI, ""))) return false;
            update.run();
            return true;
        }
    }

    public void saveFrequency(@NonNull AutomaticBackupFrequency frequency) {
        saveFrequency(frequency, System.currentTimeMillis());
    }

    /**
     * Takes the current time as a parameter; the public overload supplies
     * System.currentTimeMillis().
     */
    void saveFrequency(@NonNull AutomaticBackupFrequency frequency, long nowEpochMillis) {
        // The @NonNull annotation is not enforced at runtime, so null is rejected explicitly.
        if (frequency == null) {
            throw new IllegalArgumentException("Backup frequency is required.");
        }
        AutomaticBackupFrequency previous = AutomaticBackupFrequency.fromStoredValue(
                preferences.getString(KEY_FREQUENCY, AutomaticBackupFrequency.OFF.name())
        );
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_FREQUENCY, frequency.name());
        // OFF clears the monitoring start to zero. Switching from OFF or from another frequency to
        // a new non-OFF value stamps nowEpochMillis. Saving the frequency already stored keeps the
        // existing start time unchanged.
        if (frequency == AutomaticBackupFrequency.OFF) {
            editor.putLong(KEY_MONITORING_STARTED_AT, 0L);
        } else if (previous != frequency) {
            editor.putLong(KEY_MONITORING_STARTED_AT, nowEpochMillis);
        }
        requireCommit(editor);
    }

    public void ensureAutomaticMonitoringStarted(long atEpochMillis) {
        // Zero means monitoring has not started, so only the first call after a reset stamps a
        // time; later calls leave the earlier start in place.
        if (preferences.getLong(KEY_MONITORING_STARTED_AT, 0L) > 0L) return;
        requireCommit(preferences.edit().putLong(KEY_MONITORING_STARTED_AT, atEpochMillis));
    }

    public void recordAutomaticCheck(
            @NonNull AutomaticBackupCheckResult result,
            long atEpochMillis
    ) {
        // NONE is the default that load returns when no check is stored, so it cannot be recorded
        // as an actual result.
        if (result == null || result == AutomaticBackupCheckResult.NONE) {
            throw new IllegalArgumentException("An automatic backup check result is required.");
        }
        requireCommit(preferences.edit()
                .putLong(KEY_LAST_AUTOMATIC_CHECK_AT, atEpochMillis)
                .putString(KEY_LAST_AUTOMATIC_CHECK_RESULT, result.name()));
    }

    /**
     * One commit stores the fingerprint, document id and time together and clears any earlier
     * failure, so a reader never sees a new success next to a stale failure.
     */
    public void recordSuccess(
            @NonNull String contentFingerprint,
            @NonNull String documentId,
            long atEpochMillis
    ) {
        requireCommit(preferences.edit()
                .putString(KEY_LAST_FINGERPRINT, contentFingerprint)
                .putString(KEY_LAST_DOCUMENT_ID, documentId)
                .putLong(KEY_LAST_SUCCESS_AT, atEpochMillis)
                .putString(KEY_LAST_FAILURE, AutomaticBackupFailure.NONE.name())
                .putLong(KEY_LAST_FAILURE_AT, 0L));
    }

    public void recordFailure(@NonNull AutomaticBackupFailure failure, long atEpochMillis) {
        // NONE is rejected here; clearFailure is the way to reset the failure fields.
        if (failure == null || failure == AutomaticBackupFailure.NONE) {
            throw new IllegalArgumentException("A backup failure is required.");
        }
        requireCommit(preferences.edit()
                .putString(KEY_LAST_FAILURE, failure.name())
                .putLong(KEY_LAST_FAILURE_AT, atEpochMillis));
    }

    public void clearFailure() {
        requireCommit(preferences.edit()
                .putString(KEY_LAST_FAILURE, AutomaticBackupFailure.NONE.name())
                .putLong(KEY_LAST_FAILURE_AT, 0L));
    }

    /**
     * commit blocks until the write finishes and reports false on failure, unlike apply, which is
     * what lets this method throw.
     */
    private void requireCommit(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("Could not persist automatic backup settings.");
        }
    }
}

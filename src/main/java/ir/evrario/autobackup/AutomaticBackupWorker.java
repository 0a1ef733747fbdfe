/*
 * Runs one automatic backup under WorkManager, first taking a lease on the application's ledger
 * operation gate and asking for a retry when none is free. It loads the settings and ends
 * successfully without work when the frequency is OFF, no folder is set, or the folder is not a
 * local external-storage tree. Otherwise it passes the loaded snapshot to AutomaticBackupRunner.
 * The check result is recorded only while the stored folder is unchanged, and the runner result is
 * mapped to success, retry or failure. Once acquired, the lease is closed in finally on every
 * path.
 */
package ir.evrario.autobackup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.settings.BusinessSettingsStore;

public final class AutomaticBackupWorker extends Worker {

    public AutomaticBackupWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParameters
    ) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AutomaticBackupSettingsStore settingsStore = new AutomaticBackupSettingsStore(context);
        LedgerOperationGate.Lease lease = ((SabtItApplication) context.getApplicationContext())
                .getLedgerOperationGate()
                .tryAcquire();
        // A null lease means the gate is held elsewhere; retry lets WorkManager schedule this work
        // again later.
        if (lease == null) return Result.retry();
        try {
            AutomaticBackupSettings settings = settingsStore.load();
            // Disabled or unconfigured backups return success, so WorkManager does not retry them.
            if (settings.frequency == AutomaticBackupFrequency.OFF || !settings.hasFolder()) {
                return Result.success();
            }
            if (!LocalBackupDestination.isLocalTree(Uri.parse(settings.treeUri))) {
                return Result.success();
            }
            AutomaticBackupRunner.Result result = new AutomaticBackupRunner(
                    context,
                    AppDatabase.getInstance(context),
                    new BusinessSettingsStore(context),
                    settingsStore,
                    getInstalledAppVersion(context)
            ).run(false, settings);
            // This result is retried without recording a check result.
            if (result == AutomaticBackupRunner.Result.SAVED_IN_PREVIOUS_FOLDER) {
                return Result.retry();
            }
            // Fails when the stored folder no longer equals the snapshot's treeUri, so no check
            // result is written against a folder the run did not use; the work is then retried.
            if (!settingsStore.updateForFolder(settings.treeUri, () -> settingsStore.recordAutomaticCheck(
                    AutomaticBackupCheckResult.fromRunnerResult(result),
                    System.currentTimeMillis()
            ))) {
                return Result.retry();
            }
            if (result == AutomaticBackupRunner.Result.SUCCESS
                    || result == AutomaticBackupRunner.Result.SKIPPED_UNCHANGED) {
                return Result.success();
            }
            // FOLDER_UNAVAILABLE ends this work request without retrying; every other remaining
            // result retries.
            return result == AutomaticBackupRunner.Result.FOLDER_UNAVAILABLE
                    ? Result.failure()
                    : Result.retry();
        } finally {
            lease.close();
        }
    }

    @NonNull
    private String getInstalledAppVersion(@NonNull Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
            // A blank versionName is an error. It is thrown inside doWork's try block, so the
            // lease is still closed.
            if (version == null || version.trim().isEmpty()) {
                throw new IllegalStateException("Installed app version is missing.");
            }
            return version;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Installed app metadata could not be read.", error);
        }
    }
}

/*
 * Keeps one named periodic WorkManager job in line with the saved automatic backup settings. It
 * cancels the job when no folder is set, the frequency is OFF or the folder is not a local tree;
 * otherwise it marks monitoring as started and enqueues or updates the job at the configured
 * interval.
 */
package ir.evrario.autobackup;

import android.content.Context;
import android.net.Uri;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class AutomaticBackupScheduler {
    private static final String PERIODIC_WORK_NAME = "automatic-ledger-backup";

    private AutomaticBackupScheduler() {
    }

    public static void updateSchedule(Context context) {
        Context applicationContext = context.getApplicationContext();
        AutomaticBackupSettingsStore settingsStore = new AutomaticBackupSettingsStore(applicationContext);
        AutomaticBackupSettings settings = settingsStore.load();
        WorkManager workManager = WorkManager.getInstance(applicationContext);
        if (!settings.hasFolder()
                || settings.frequency == AutomaticBackupFrequency.OFF
                || !LocalBackupDestination.isLocalTree(Uri.parse(settings.treeUri))) {
            workManager.cancelUniqueWork(PERIODIC_WORK_NAME);
            return;
        }

        // Marks the start of automatic-backup monitoring if it has not been recorded yet.
        settingsStore.ensureAutomaticMonitoringStarted(System.currentTimeMillis());
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                AutomaticBackupWorker.class,
                settings.frequency.intervalMillis,
                TimeUnit.MILLISECONDS
        ).build();
        workManager.enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request);
    }
}

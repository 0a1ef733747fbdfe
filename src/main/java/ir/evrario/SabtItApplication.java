/*
 * At process start, refreshes the periodic backup schedule and then, on a background thread, reads
 * the ledger revision and replays any pending restored business settings while holding a lease on
 * the shared ledger operation gate. The lease is taken on the calling thread in onCreate and
 * released only by the recovery thread, or at once if that thread cannot be started, so anything
 * that later reaches the gate through getLedgerOperationGate finds it held until recovery ends.
 */
package ir.evrario;

import android.app.Application;

import ir.evrario.autobackup.AutomaticBackupScheduler;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.restore.RestoreRecovery;
import ir.evrario.restore.RoomRestoreStore;
import ir.evrario.settings.BusinessSettingsStore;

public final class SabtItApplication extends Application {
    private final LedgerOperationGate ledgerOperationGate =
            LedgerOperationGate.opening();

    @Override
    public void onCreate() {
        super.onCreate();
        // Acquired here, before the thread exists; ownership then passes to the recovery thread,
        // whose finally block must close it.
        LedgerOperationGate.Lease lease = ledgerOperationGate.acquire();
        try {
            AutomaticBackupScheduler.updateSchedule(this);
        } catch (RuntimeException ignored) {
            // A scheduling failure must not stop the restore recovery below.
        }
        try {
            new Thread(() -> recoverPendingRestoreSettings(lease), "restore-recovery").start();
        } catch (RuntimeException e) {
            // If the thread never starts, nothing else would release the lease, so it is closed
            // here.
            lease.close();
        }
    }

    public LedgerOperationGate getLedgerOperationGate() {
        return ledgerOperationGate;
    }

    private void recoverPendingRestoreSettings(LedgerOperationGate.Lease lease) {
        try {
            AppDatabase database = AppDatabase.getInstance(this);
            // The revision is read inside the lease, before settings recovery runs.
            lease.initializeRevision(database.restoreDao().ledgerRevision());
            BusinessSettingsStore settingsStore = new BusinessSettingsStore(this);
            new RestoreRecovery(
                    new RoomRestoreStore(database.restoreDao()),
                    settings -> {
                        settingsStore.save(
                                settings.businessName,
                                settings.sellerPhone,
                                settings.sellerAddress);
                        return true;
                    }).recoverPendingSettings();
        } catch (RuntimeException ignored) {
            // Recovery failures are ignored; the lease is still released.
        } finally {
            lease.close();
        }
    }
}

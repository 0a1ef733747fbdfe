/*
 * Runs one manual backup on a background thread while holding the ledger operation gate, and
 * publishes progress through LiveData so a rebound Settings screen can pick it up. start checks
 * busy, takes a gate lease, clears the old result, marks busy, then runs execution on a named
 * thread. The lease is released in a finally block before the result is posted to the main looper,
 * where busy and result are updated together.
 */
package ir.evrario.ui.settings;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ir.evrario.SabtItApplication;
import ir.evrario.autobackup.AutomaticBackupRunner;
import ir.evrario.autobackup.AutomaticBackupSettingsStore;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.settings.BusinessSettingsStore;

/** Keeps a running manual backup available across Settings rebinding. */
public final class BackupRunViewModel extends AndroidViewModel {
    /** The backup workflow invoked inside the manual run. */
    interface Runner { AutomaticBackupRunner.Result run() throws Exception; }
    /**
     * Set with setValue only, so start must be called on the main thread.
     */
    public final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    public final MutableLiveData<AutomaticBackupRunner.Result> result = new MutableLiveData<>();
    /**
     * Package-private so it can be replaced; the default builds a runner with the app's version
     * name and calls run(true).
     */
    Runner execution;

    public BackupRunViewModel(Application application) {
        super(application);
        execution = () -> {
            // A failed package lookup throws here and is reported as WRITE_FAILED by the worker's
            // catch.
            String version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            return new AutomaticBackupRunner(application, AppDatabase.getInstance(application),
                    new BusinessSettingsStore(application), new AutomaticBackupSettingsStore(application), version).run(true);
        };
    }

    /** Returns {@code false} when a run is already in progress or the ledger gate is held elsewhere. */
    public boolean start() {
        // A second call during a run returns false without touching the gate.
        if (Boolean.TRUE.equals(busy.getValue())) return false;
        SabtItApplication application = (SabtItApplication) getApplication();
        LedgerOperationGate.Lease lease = application.getLedgerOperationGate().tryAcquire();
        if (lease == null) return false;
        // Result is cleared before busy turns true, so an observer never pairs the new run with
        // the previous outcome.
        result.setValue(null);
        busy.setValue(true);
        try {
        new Thread(() -> {
            AutomaticBackupRunner.Result value;
            try { value = execution.run(); }
            catch (Exception error) { value = AutomaticBackupRunner.Result.WRITE_FAILED; }
            finally { lease.close(); }
            AutomaticBackupRunner.Result completed = value;
            new Handler(Looper.getMainLooper()).post(() -> {
                busy.setValue(false);
                result.setValue(completed);
            });
        }, "manual-local-backup").start(); return true; } catch (RuntimeException error) {
            // If the thread cannot start, the lease is freed and a failure is published; true is
            // still returned because a result was delivered.
            lease.close(); busy.setValue(false); result.setValue(AutomaticBackupRunner.Result.WRITE_FAILED); return true; }
    }
}

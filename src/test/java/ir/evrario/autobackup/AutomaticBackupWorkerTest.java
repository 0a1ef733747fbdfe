/*
 * Runs AutomaticBackupWorker the way WorkManager would, through the default worker factory. It
 * runs against a LocalDocumentsProvider folder backed by a temporary directory, and checks both
 * the Result and what the worker records in the backup settings. setUp points the provider at the
 * test's own root and waits for the ledger gate, so start-up recovery is not still holding it.
 * Each test grants the folder and saves a frequency before it expects a file, and files are
 * counted directly in the real directory.
 */
package ir.evrario.autobackup;

import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.chooseFolder;
import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import ir.evrario.SabtItApplication;
import ir.evrario.operation.LedgerOperationGate;
import ir.evrario.stubs.LocalDocumentsProvider;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The periodic backup as WorkManager runs it. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticBackupWorkerTest {
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();
    private SabtItApplication app;
    private AutomaticBackupSettingsStore store;
    /**
     * The real directory behind the tree, listed to count the snapshots written.
     */
    private File folder;
    private Uri tree;

    @Before
    public void setUp() throws Exception {
        app = (SabtItApplication) RuntimeEnvironment.getApplication();
        store = new AutomaticBackupSettingsStore(app);
        folder = storage.newFolder("Backups");
        // The provider must point at this test's temporary root before the tree URI is built and
        // granted.
        LocalDocumentsProvider.install(storage.getRoot());
        tree = LocalDocumentsProvider.treeUri("Backups");
        // Start-up recovery holds the ledger gate, and a worker run while the gate is held returns
        // retry instead of writing.
        awaitLedgerGateFree();
    }

    @Test
    public void scheduledRunWritesAFileAndThenReportsTheLedgerUnchanged() throws Exception {
        chooseFolder(app, tree);
        store.saveFrequency(AutomaticBackupFrequency.DAILY);

        // The first run has no earlier snapshot to compare with, so it writes one managed file and
        // records FILE_CREATED.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        String[] files = folder.list();
        assertEquals(1, files.length);
        assertTrue(files[0], AutomaticBackupRunner.isManagedSnapshotName(files[0]));
        assertEquals(AutomaticBackupCheckResult.FILE_CREATED, store.load().lastAutomaticCheckResult);

        // Nothing in the ledger changed between the two runs, so the second run succeeds without
        // adding a file and records UNCHANGED.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(1, folder.list().length);
        assertEquals(AutomaticBackupCheckResult.UNCHANGED, store.load().lastAutomaticCheckResult);
    }

    @Test
    public void workerSkipsWhenOffRetriesWhenBusyAndFailsWithoutItsGrant() throws Exception {
        // No folder and no schedule: nothing to do, nothing recorded.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        // With no folder and no frequency, the run still reports success and leaves the last check
        // result at NONE.
        assertEquals(AutomaticBackupCheckResult.NONE, store.load().lastAutomaticCheckResult);

        chooseFolder(app, tree);
        store.saveFrequency(AutomaticBackupFrequency.HOURLY);
        // Another ledger operation holds the gate: try again later.
        LedgerOperationGate.Lease lease = app.getLedgerOperationGate().acquire();
        try {
            // While the gate is held, the worker asks for a retry and writes nothing. The lease is
            // closed in finally, so a failed assertion does not leave the gate busy for the rest
            // of the test.
            assertEquals(ListenableWorker.Result.retry(), runWorker());
        } finally {
            lease.close();
        }
        assertEquals(0, folder.list().length);

        // Releasing the persisted grant makes the folder unavailable. The worker reports failure
        // rather than retry, and records FOLDER_UNAVAILABLE, which health treats as a current
        // failure.
        app.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        AutomaticBackupSettings settings = store.load();
        assertEquals(AutomaticBackupCheckResult.FOLDER_UNAVAILABLE, settings.lastAutomaticCheckResult);
        assertTrue(AutomaticBackupHealth.hasCurrentFailure(settings));
    }

    /** Makes the worker as WorkManager's default factory does and runs it off the main thread. */
    private ListenableWorker.Result runWorker() throws Exception {
        // The default configuration's factory is the one WorkManager uses to create enqueued
        // workers by class name.
        WorkerFactory factory = new Configuration.Builder().build().getWorkerFactory();
        // A fresh id, empty input data and executors that run inline, so nothing is left queued on
        // another thread.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
                EmptyCoroutineContext.INSTANCE, new WorkManagerTaskExecutor(Runnable::run),
                factory, null, null);
        // The default fallback builds the worker from its class name when the factory makes none.
        // The cast to Worker allows the synchronous doWork call below.
        Worker worker = (Worker) factory.createWorkerWithDefaultFallback(
                app, AutomaticBackupWorker.class.getName(), parameters);
        // doWork touches Room, which refuses the main thread, so it runs on the support worker
        // thread and its Result is handed back.
        return offMain(worker::doWork);
    }
}

package ir.evrario.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ir.evrario.SabtItApplication;
import ir.evrario.backup.BackupExporter;
import ir.evrario.backup.BackupReader;
import ir.evrario.backup.BackupSerializer;
import ir.evrario.backup.BackupWriter;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.settings.BusinessSettings;
import ir.evrario.settings.BusinessSettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class RestoreRecoveryTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void stopWorker() {
        worker.shutdownNow();
    }

    @Test
    public void appStartFinishesARestoreInterruptedBeforeItsSettingsWereSaved() throws Exception {
        SabtItApplication app = (SabtItApplication) RuntimeEnvironment.getApplication();
        awaitGateFree(app);
        AppDatabase database = AppDatabase.getInstance(app);
        BusinessSettingsStore settings = new BusinessSettingsStore(app);
        settings.save("Evrar shop", "09121234567", "Tehran, Enghelab St.");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        worker.submit(() -> {
            // The database instance is process-wide, so the test starts from empty tables.
            database.clearAllTables();
            CustomerEntity customer = new CustomerEntity();
            customer.customerCode = "C-1001";
            customer.name = "Ali";
            customer.createdAt = customer.updatedAt = 1_700_000_000_000L;
            database.customerDao().insert(customer);
            new BackupWriter(new BackupSerializer()).write(
                    new BackupExporter(database.backupDao()::loadSnapshot, "1.0", 9)
                            .createBackupDocument(settings.load(), 1_700_000_100_000L), backup);
            database.clearAllTables();
            return null;
        }).get();
        settings.save("", "", "");

        // The ledger is replaced but its settings are not saved, as when the process stops between.
        PreparedRestore prepared = new RestorePreparationService(new BackupReader(
                new BackupSerializer())).prepare(new ByteArrayInputStream(backup.toByteArray()));
        assertEquals(RestoreCoordinator.Result.SETTINGS_FINALIZATION_PENDING, worker.submit(() ->
                new RestoreCoordinator(new RoomRestoreStore(database.restoreDao()), restored -> false)
                        .restore(prepared, "interrupted")).get());
        assertNotNull(worker.submit(() -> database.restoreDao().getMarker()).get());

        app.onCreate();
        awaitGateFree(app);

        assertNull(worker.submit(() -> database.restoreDao().getMarker()).get());
        BusinessSettings restored = settings.load();
        assertEquals("Evrar shop", restored.businessName);
        assertEquals("09121234567", restored.sellerPhone);
        assertEquals("Tehran, Enghelab St.", restored.sellerAddress);
        assertEquals("Ali", worker.submit(() -> database.backupDao().loadSnapshot().customers.get(0).name).get());
    }

    /** The app's start-up recovery holds the gate until it has finished. */
    private static void awaitGateFree(SabtItApplication app) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (app.getLedgerOperationGate().isBusy() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(app.getLedgerOperationGate().isBusy());
    }
}

/*
 * Simulates a restore that replaced the ledger but stopped before writing the business settings,
 * then checks that starting the application again completes it. A backup holding one customer and
 * the saved settings is written to memory, and then the tables and the settings are emptied. The
 * restore coordinator runs with a settings step that returns false, which leaves a restore marker
 * behind. app.onCreate() must then clear the marker, write the settings back and leave the
 * customer in place.
 */
package ir.evrario.restore;

import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RestoreRecoveryTest {
    @Test
    public void appStartFinishesARestoreInterruptedBeforeItsSettingsWereSaved() throws Exception {
        SabtItApplication app = (SabtItApplication) RuntimeEnvironment.getApplication();
        // Waits for any ledger work the application has already started before the test touches
        // the database.
        awaitLedgerGateFree();
        AppDatabase database = AppDatabase.getInstance(app);
        BusinessSettingsStore settings = new BusinessSettingsStore(app);
        settings.save("Evrar shop", "09121234567", "Tehran, Enghelab St.");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        offMain(() -> {
            // The database instance is process-wide, so the test starts from empty tables.
            database.clearAllTables();
            CustomerEntity customer = new CustomerEntity();
            customer.customerCode = "C-1001";
            customer.name = "Ali";
            customer.createdAt = customer.updatedAt = 1_700_000_000_000L;
            database.customerDao().insert(customer);
            // The backup is built from the one-customer snapshot and the settings just saved, so
            // both the ledger and the settings travel inside it.
            new BackupWriter(new BackupSerializer()).write(
                    new BackupExporter(database.backupDao()::loadSnapshot, "1.0", 9)
                            .createBackupDocument(settings.load(), 1_700_000_100_000L), backup);
            // Emptying the tables again, and blanking the settings just after, means anything
            // present after recovery can only have come from the backup.
            database.clearAllTables();
            return null;
        });
        settings.save("", "", "");

        // The ledger is replaced but its settings are not saved, as when the process stops between.
        PreparedRestore prepared = new RestorePreparationService(new BackupReader(
                new BackupSerializer())).prepare(new ByteArrayInputStream(backup.toByteArray()));
        // The settings callback returns false, and the coordinator reports this as
        // SETTINGS_FINALIZATION_PENDING instead of a finished restore.
        assertEquals(RestoreCoordinator.Result.SETTINGS_FINALIZATION_PENDING, offMain(() ->
                new RestoreCoordinator(new RoomRestoreStore(database.restoreDao()), restored -> false)
                        .restore(prepared, "interrupted")));
        // A marker remains in the restore table, which is the state startup must clear below.
        assertNotNull(offMain(() -> database.restoreDao().getMarker()));

        // onCreate is called directly on the existing application object, and the second
        // awaitLedgerGateFree waits for the work it sets off.
        app.onCreate();
        awaitLedgerGateFree();

        assertNull(offMain(() -> database.restoreDao().getMarker()));
        BusinessSettings restored = settings.load();
        assertEquals("Evrar shop", restored.businessName);
        assertEquals("09121234567", restored.sellerPhone);
        assertEquals("Tehran, Enghelab St.", restored.sellerAddress);
        assertEquals("Ali", offMain(() -> database.backupDao().loadSnapshot().customers.get(0).name));
    }
}

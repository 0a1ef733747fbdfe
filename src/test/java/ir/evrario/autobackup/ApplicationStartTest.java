/*
 * Checks that the application's start-up, run again through onCreate, schedules the periodic
 * backup for the saved folder and frequency, and completes a restore whose marker is still stored.
 * WorkManager is first replaced by the synchronous one from LedgerTestSupport. The test waits for
 * the ledger gate both before seeding and after the restart, because start-up recovery holds the
 * gate while it works.
 */
package ir.evrario.autobackup;

import static ir.evrario.LedgerTestSupport.awaitLedgerGateFree;
import static ir.evrario.LedgerTestSupport.chooseFolder;
import static ir.evrario.LedgerTestSupport.installWorkManager;
import static ir.evrario.LedgerTestSupport.offMain;
import static ir.evrario.LedgerTestSupport.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.work.WorkInfo;

import ir.evrario.SabtItApplication;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.RestoreMarkerEntity;
import ir.evrario.settings.BusinessSettings;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.stubs.LocalDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does when it starts: the backup schedule and an unfinished restore. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    @Test
    public void startSchedulesTheBackupAndFinishesAnInterruptedRestore() throws Exception {
        SabtItApplication app = (SabtItApplication) RuntimeEnvironment.getApplication();
        // Installed before onCreate, so the scheduling lands in a WorkManager that only enqueues
        // and the unique work's state can be read afterwards.
        installWorkManager(app);
        // The start Robolectric already ran still holds the gate; seeding before it is free could
        // race with that recovery.
        awaitLedgerGateFree();
        chooseFolder(app, LocalDocumentsProvider.treeUri("Backups"));
        new AutomaticBackupSettingsStore(app).saveFrequency(AutomaticBackupFrequency.WEEKLY);
        // A restore replaced the ledger but stopped before saving the seller's details.
        RestoreMarkerEntity marker = new RestoreMarkerEntity();
        marker.operationId = "restore-1";
        marker.sellerName = "Evrario Shop";
        marker.sellerPhone = "0912 123 4567";
        marker.sellerAddress = "Tehran";
        AppDatabase database = AppDatabase.getInstance(app);
        // Room refuses the main thread, so the marker is written through offMain.
        offMain(() -> {
            database.restoreDao().putMarker(marker);
            return null;
        });

        // Calling onCreate again reruns start-up, now with the folder, the weekly frequency and
        // the marker in place.
        app.onCreate();
        awaitLedgerGateFree();

        BusinessSettings seller = new BusinessSettingsStore(app).load();
        assertEquals("Evrario Shop", seller.businessName);
        // The stored phone has its spaces removed: "0912 123 4567" comes back as "09121234567".
        assertEquals("09121234567", seller.sellerPhone);
        assertEquals("Tehran", seller.sellerAddress);
        // The marker is deleted once the seller's details have been saved.
        assertNull(offMain(() -> database.restoreDao().getMarker()));
        // Only the first work info of the unique backup work is read. It must be waiting as
        // ENQUEUED, with the weekly interval as its repeat interval.
        WorkInfo work = scheduled(app).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(AutomaticBackupFrequency.WEEKLY.intervalMillis,
                work.getPeriodicityInfo().getRepeatIntervalMillis());
    }
}

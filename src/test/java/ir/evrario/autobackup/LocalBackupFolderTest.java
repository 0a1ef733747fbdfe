/*
 * Drives AutomaticBackupRunner directly, over a temporary folder exposed through
 * LocalDocumentsProvider, to check when it writes, when it skips and how it prunes. The folder is
 * seeded with eight dated managed snapshots and one user file. Three runs then follow in order: a
 * first write, a repeat over the same ledger, and a write after the seller details change. After
 * each run the folder holds eight entries: seven snapshots plus the user's file.
 */
package ir.evrario.autobackup;

import static ir.evrario.LedgerTestSupport.chooseFolder;
import static ir.evrario.LedgerTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import ir.evrario.data.local.AppDatabase;
import ir.evrario.settings.BusinessSettingsStore;
import ir.evrario.stubs.LocalDocumentsProvider;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The automatic backup run over a folder of the (stand-in) external-storage documents provider. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupFolderTest {
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void changedLedgerIsWrittenUnchangedIsSkippedAndSevenSnapshotsAreKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = storage.newFolder("Backups");
        LocalDocumentsProvider.install(storage.getRoot());
        Uri tree = LocalDocumentsProvider.treeUri("Backups");
        chooseFolder(app, tree);
        AutomaticBackupSettingsStore settings = new AutomaticBackupSettingsStore(app);
        // Eight older managed snapshots, and a file of the user's that the runner never touches.
        for (int day = 1; day <= 8; day++) {
            File old = snapshot(folder, day);
            // Modification times rise with the day number, so day 1 is the oldest. Both creating
            // the file and setting its time must succeed.
            assertTrue(old.createNewFile() && old.setLastModified(day * 86_400_000L));
        }
        assertTrue(new File(folder, "notes.txt").createNewFile());
        BusinessSettingsStore business = new BusinessSettingsStore(app);
        // The runner gets the app database, both settings stores and a version string directly,
        // with no worker or schedule involved.
        AutomaticBackupRunner runner = new AutomaticBackupRunner(
                app, AppDatabase.getInstance(app), business, settings, "1.0");

        // A first run writes a snapshot; nine managed files leave the two oldest pruned.
        assertEquals(AutomaticBackupRunner.Result.SUCCESS, offMain(runner::run));
        // The stored document id ends with the file name after its last slash, which locates the
        // written file in the real folder.
        String first = settings.load().lastSuccessfulDocumentId;
        File firstFile = new File(folder, first.substring(first.lastIndexOf('/') + 1));
        assertTrue(firstFile.getName(), AutomaticBackupRunner.isManagedSnapshotName(firstFile.getName()));
        assertTrue(firstFile.length() > 0);
        // After the write there are nine managed snapshots, two more than seven, so days 1 and 2
        // are removed. notes.txt stays, which leaves eight entries.
        assertFalse(snapshot(folder, 1).exists() || snapshot(folder, 2).exists());
        assertEquals(8, folder.list().length);

        // The same ledger again: nothing is written or removed.
        assertEquals(AutomaticBackupRunner.Result.SKIPPED_UNCHANGED,
                offMain(runner::run));
        // A skipped run leaves the last successful document id unchanged.
        assertEquals(first, settings.load().lastSuccessfulDocumentId);
        assertEquals(8, folder.list().length);

        // Changed seller details: a new snapshot, and the next oldest goes.
        business.save("Evrario Shop", "09121234567");
        // The saved seller details change what is backed up, so this run writes a new snapshot and
        // removes day 3, the oldest one left.
        assertEquals(AutomaticBackupRunner.Result.SUCCESS, offMain(runner::run));
        assertNotEquals(first, settings.load().lastSuccessfulDocumentId);
        assertFalse(snapshot(folder, 3).exists());
        // The first run's snapshot is still among the seven newest and survives. notes.txt is kept
        // because its name is not a managed snapshot name.
        assertTrue(firstFile.exists() && new File(folder, "notes.txt").exists());
        assertEquals(8, folder.list().length);
    }

    /**
     * The single zero-padded day digit only works for days 1 to 9, which covers the eight seeded
     * here.
     */
    private static File snapshot(File folder, int day) {
        return new File(folder, "sabt-it-auto-backup-2020-01-0" + day + "-120000-000.json");
    }
}

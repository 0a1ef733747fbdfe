/*
 * Checks the backup's decision rules without running a backup. It covers when
 * AutomaticBackupHealth reports a current failure or an overdue schedule, when
 * AutomaticBackupRunner skips an unchanged ledger, which file names it manages, and when a failure
 * needs a retention retry. It also covers which tree URIs LocalBackupDestination accepts as local
 * folders. The settings helper builds each case from an interval, a monitoring start, a last check
 * time and a result, and leaves every other field empty, zero or NONE.
 */
package ir.evrario.autobackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ir.evrario.stubs.LocalDocumentsProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules behind the backup status, the runner's skip and retention, and the folder check. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticBackupRulesTest {
    /**
     * The daily interval; the overdue cases below are built as multiples of it.
     */
    private static final long DAY = AutomaticBackupFrequency.DAILY.intervalMillis;

    @Test
    public void healthCountsFailuresSinceMonitoringAndChecksMoreThanTwoIntervalsLate() {
        AutomaticBackupCheckResult failed = AutomaticBackupCheckResult.WRITE_FAILED;
        // A WRITE_FAILED result checked at time 200 counts when monitoring began at 100 or at 0.
        // Only failed results count, and null settings report no failure.
        assertTrue(AutomaticBackupHealth.hasCurrentFailure(settings(DAY, 100, 200, failed)));
        assertTrue(AutomaticBackupHealth.hasCurrentFailure(settings(DAY, 0, 200, failed)));
        // A failure from before the current schedule started no longer counts.
        assertFalse(AutomaticBackupHealth.hasCurrentFailure(settings(DAY, 300, 200, failed)));
        assertFalse(AutomaticBackupHealth.hasCurrentFailure(
                settings(DAY, 100, 200, AutomaticBackupCheckResult.UNCHANGED)));
        assertFalse(AutomaticBackupHealth.hasCurrentFailure(null));

        long lastCheck = 10 * DAY;
        AutomaticBackupSettings daily = settings(DAY, DAY, lastCheck, AutomaticBackupCheckResult.UNCHANGED);
        // With the last check at 10 intervals, the schedule is late only once more than two
        // intervals have passed. At exactly 12 intervals it is still on time; one millisecond
        // later it is overdue.
        assertFalse(AutomaticBackupHealth.isOverdue(daily, lastCheck + 2 * DAY));
        assertTrue(AutomaticBackupHealth.isOverdue(daily, lastCheck + 2 * DAY + 1));
        // A recent schedule change restarts the clock; no monitoring yet, or OFF, is never late.
        assertFalse(AutomaticBackupHealth.isOverdue(
                settings(DAY, lastCheck + DAY, lastCheck, AutomaticBackupCheckResult.UNCHANGED),
                lastCheck + 3 * DAY));
        // A monitoring start of 0 with no check yet (NONE) is not late, even a hundred intervals
        // later.
        assertFalse(AutomaticBackupHealth.isOverdue(
                settings(DAY, 0, 0, AutomaticBackupCheckResult.NONE), 100 * DAY));
        // An interval of 0 becomes OFF in the helper, and OFF is not overdue here even a hundred
        // days on.
        assertFalse(AutomaticBackupHealth.isOverdue(
                settings(0, DAY, lastCheck, AutomaticBackupCheckResult.UNCHANGED), 100 * DAY));
    }

    @Test
    public void runnerSkipsOnlyAListedUnchangedSnapshotAndManagesOnlyItsOwnFiles() {
        List<String> listed = Arrays.asList("primary:Backups/a.json", "primary:Backups/b.json");
        // Skipping needs the first flag to be false, the two hashes to be equal, and the last
        // document to be among the listed files. Each of the next three cases breaks one of these
        // conditions.
        assertTrue(AutomaticBackupRunner.shouldSkipUnchanged(
                false, "hash", "hash", "primary:Backups/b.json", listed));
        assertFalse(AutomaticBackupRunner.shouldSkipUnchanged(
                true, "hash", "hash", "primary:Backups/b.json", listed));
        assertFalse(AutomaticBackupRunner.shouldSkipUnchanged(
                false, "hash", "other", "primary:Backups/b.json", listed));
        assertFalse(AutomaticBackupRunner.shouldSkipUnchanged(
                false, "hash", "hash", "primary:Backups/gone.json", listed));
        // Empty hashes and an empty document id do not skip, even when the empty id is listed.
        assertFalse(AutomaticBackupRunner.shouldSkipUnchanged(false, "", "", "", Arrays.asList("")));

        // The automatic and local snapshot patterns ending in .json count as managed. A partial
        // file, a pre-restore copy and a name with anything after .json are not managed, so
        // retention leaves them alone.
        assertTrue(AutomaticBackupRunner.isManagedSnapshotName(
                "sabt-it-auto-backup-2024-03-01-101500-250.json"));
        assertTrue(AutomaticBackupRunner.isManagedSnapshotName(
                "sabt-it-local-backup-2024-03-01-101500-250.json"));
        assertFalse(AutomaticBackupRunner.isManagedSnapshotName(
                "sabt-it-backup-3f2a.partial"));
        assertFalse(AutomaticBackupRunner.isManagedSnapshotName(
                "sabt-it-before-restore-2024-03-01-101500-250.json"));
        assertFalse(AutomaticBackupRunner.isManagedSnapshotName(
                "sabt-it-local-backup-2024-03-01-101500-250.json.bak"));
        // Of the two failures checked, RETENTION_FAILED asks for a retention retry and
        // WRITE_FAILED does not.
        assertTrue(AutomaticBackupRunner.requiresRetentionRetry(AutomaticBackupFailure.RETENTION_FAILED));
        assertFalse(AutomaticBackupRunner.requiresRetentionRetry(AutomaticBackupFailure.WRITE_FAILED));
    }

    @Test
    public void onlyExternalStorageTreesAreLocalFoldersAndNeedAGrantToBeAvailable() {
        // The folder name is the last path segment, so Documents/Backups gives Backups. A
        // downloads tree, a single-document URI on the external-storage authority and a file URI
        // are all refused as local trees.
        Uri tree = LocalDocumentsProvider.treeUri("Documents/Backups");
        assertTrue(LocalBackupDestination.isLocalTree(tree));
        assertEquals("Backups", LocalBackupDestination.folderName(tree));
        assertFalse(LocalBackupDestination.isLocalTree(Uri.parse(
                "content://com.android.providers.downloads.documents/tree/downloads")));
        assertFalse(LocalBackupDestination.isLocalTree(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3ABackups")));
        assertFalse(LocalBackupDestination.isLocalTree(Uri.parse("file:///sdcard/Backups")));
        // Without a persisted grant the tree is not available, even though it is a local tree.
        assertFalse(LocalBackupDestination.isAvailable(
                RuntimeEnvironment.getApplication().getContentResolver(), tree));
    }

    /**
     * Any nonzero interval becomes DAILY and 0 becomes OFF. The remaining constructor arguments
     * are empty strings, zeros and NONE, so only the four parameters shape each case.
     */
    private static AutomaticBackupSettings settings(long interval, long monitoringStart,
            long lastCheck, AutomaticBackupCheckResult result) {
        AutomaticBackupFrequency frequency = interval == 0 ? AutomaticBackupFrequency.OFF
                : AutomaticBackupFrequency.DAILY;
        return new AutomaticBackupSettings("", frequency, 0, "", "", AutomaticBackupFailure.NONE, 0,
                monitoringStart, lastCheck, result);
    }
}

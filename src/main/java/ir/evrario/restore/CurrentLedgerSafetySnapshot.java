/*
 * Supplies the safety copy taken before a restore. `load` stamps the current time, and `loadAt`
 * builds the document from the database's backup snapshot, so tests can fix the timestamp.
 */
package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;
import ir.evrario.backup.BackupExporter;
import ir.evrario.data.local.AppDatabase;
import ir.evrario.data.local.entity.RestoreMarkerEntity;
import ir.evrario.settings.BusinessSettings;
import ir.evrario.settings.BusinessSettingsStore;

/**
 * Builds a backup document of the current ledger, taking the seller settings from a pending
 * restore marker when one exists.
 */
public final class CurrentLedgerSafetySnapshot implements VerifiedSafetyRestore.Snapshot {
    private final AppDatabase database;
    private final BusinessSettingsStore settings;
    private final String version;

    public CurrentLedgerSafetySnapshot(
            AppDatabase database,
            BusinessSettingsStore settings,
            String version) {
        this.database = database;
        this.settings = settings;
        this.version = version;
    }

    @Override
    public BackupDocument load() {
        return loadAt(System.currentTimeMillis());
    }

    /** Builds the snapshot with the given export timestamp. */
    public BackupDocument loadAt(long exportedAtEpochMillis) {
        RestoreMarkerEntity marker = database.restoreDao().getMarker();
        // A marker remains only when a restore replaced the ledger but did not finish saving its
        // settings. In that case the marker's seller fields belong to the ledger now in the
        // database, while the settings store may still hold older values.
        BusinessSettings snapshotSettings = marker == null
                ? settings.load()
                : new BusinessSettings(marker.sellerName, marker.sellerPhone,
                marker.sellerAddress);
        // Database version 9 is the top of the range BackupCompatibilityPolicy accepts, so the
        // snapshot can be restored later.
        return new BackupExporter(database.backupDao()::loadSnapshot, version, 9)
                .createBackupDocument(snapshotSettings, exportedAtEpochMillis);
    }
}

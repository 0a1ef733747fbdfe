/*
 * Rejects a backup document unless its format name matches, its format version is 1 and its
 * database version is in range. Every rejection is reported as UNSUPPORTED_VERSION.
 */
package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;

/** Accepts only format version 1 backups with a supported database version. */
public final class BackupCompatibilityPolicy {
    private BackupCompatibilityPolicy() {
    }

    public static void validate(BackupDocument document) {
        if (document == null || !"sabt-it-backup".equals(document.format)
                || document.formatVersion != 1) {
            throw new RestoreValidationException(
                    RestoreValidationException.Error.UNSUPPORTED_VERSION,
                    "Backup format is not supported.");
        }
        // The range is inclusive, so 3 and 9 pass while 2 and 10 are rejected.
        if (document.databaseVersion < 3 || document.databaseVersion > 9) {
            throw new RestoreValidationException(
                    RestoreValidationException.Error.UNSUPPORTED_VERSION,
                    "Backup database version is not supported.");
        }
    }
}

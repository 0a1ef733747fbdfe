/*
 * Records the outcome of the latest automatic backup check, built from runner results or from
 * stored names, and marks the three failure states that need the user's attention.
 */
package ir.evrario.autobackup;

public enum AutomaticBackupCheckResult {
    NONE,
    FILE_CREATED,
    UNCHANGED,
    FOLDER_UNAVAILABLE,
    WRITE_FAILED,
    RETENTION_FAILED;

    /**
     * A null or unknown stored name yields NONE instead of throwing, so a bad stored value reads
     * as no check.
     */
    static AutomaticBackupCheckResult fromStoredValue(String storedValue) {
        if (storedValue == null) {
            return NONE;
        }
        try {
            return AutomaticBackupCheckResult.valueOf(storedValue);
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }

    static AutomaticBackupCheckResult fromRunnerResult(AutomaticBackupRunner.Result result) {
        if (result == AutomaticBackupRunner.Result.SUCCESS) {
            return FILE_CREATED;
        }
        if (result == AutomaticBackupRunner.Result.SKIPPED_UNCHANGED) {
            return UNCHANGED;
        }
        if (result == AutomaticBackupRunner.Result.FOLDER_UNAVAILABLE) {
            return FOLDER_UNAVAILABLE;
        }
        if (result == AutomaticBackupRunner.Result.RETENTION_FAILED) {
            return RETENTION_FAILED;
        }
        // Catch-all: WRITE_FAILED covers SAVED_IN_PREVIOUS_FOLDER, WRITE_FAILED itself and a null
        // result.
        return WRITE_FAILED;
    }

    public boolean needsAttention() {
        return this == FOLDER_UNAVAILABLE
                || this == WRITE_FAILED
                || this == RETENTION_FAILED;
    }
}

/*
 * Persisted kind of the last automatic backup failure; fromStoredValue turns a null or
 * unrecognized stored name into NONE instead of throwing.
 */
package ir.evrario.autobackup;

public enum AutomaticBackupFailure {
    NONE,
    FOLDER_UNAVAILABLE,
    WRITE_FAILED,
    RETENTION_FAILED;

    static AutomaticBackupFailure fromStoredValue(String storedValue) {
        if (storedValue == null) {
            return NONE;
        }
        try {
            return AutomaticBackupFailure.valueOf(storedValue);
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}

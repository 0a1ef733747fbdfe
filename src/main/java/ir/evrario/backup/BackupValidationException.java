/*
 * Defines the unchecked error used for backup parsing and validation, tagging each failure with a
 * Reason category alongside its message and optional cause.
 */
package ir.evrario.backup;

public final class BackupValidationException extends IllegalArgumentException {
    public enum Reason { INVALID_STRUCTURE, MALFORMED_JSON, INVALID_INTEGRITY, UNSUPPORTED_FORMAT }
    public final Reason reason;
    /**
     * Constructors without a reason default to INVALID_STRUCTURE.
     */
    public BackupValidationException(String message) { this(Reason.INVALID_STRUCTURE, message, null); }
    public BackupValidationException(String message, Throwable cause) {
        this(Reason.INVALID_STRUCTURE, message, cause); }
    public BackupValidationException(Reason reason, String message) { this(reason, message, null); }
    public BackupValidationException(Reason reason, String message, Throwable cause) {
        super(message, cause); this.reason = reason;
    }
}

package ir.evrario.restore;

/**
 * A backup that was read and parsed but cannot be restored. Unchecked, like
 * BackupValidationException.
 */
public final class RestoreValidationException extends IllegalArgumentException {
    public enum Error { UNSUPPORTED_VERSION, INVALID_DOCUMENT }
    public final Error error;

    public RestoreValidationException(Error error, String message) {
        super(message);
        this.error = error;
    }
}

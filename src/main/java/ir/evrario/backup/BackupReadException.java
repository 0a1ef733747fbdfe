package ir.evrario.backup;

import java.io.IOException;

/** A backup file that could not be read as a whole, as opposed to one whose content is invalid. */
public final class BackupReadException extends IOException {
    public enum Error { TOO_LARGE, INVALID_UTF8, READ_FAILED }
    public final Error error;

    public BackupReadException(Error error, String message) {
        super(message);
        this.error = error;
    }
}

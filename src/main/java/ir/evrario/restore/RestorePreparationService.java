package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;
import ir.evrario.backup.BackupReader;

import java.io.IOException;
import java.io.InputStream;

/** Reads a backup stream and checks that it can be restored. */
public final class RestorePreparationService {
    private final BackupReader reader;

    public RestorePreparationService(BackupReader reader) {
        this.reader = reader;
    }

    /** Reads, validates and summarizes a backup for review. Nothing is written. */
    public PreparedRestore prepare(InputStream input) throws IOException {
        return PreparedRestore.create(reader.read(input));
    }

    /** Reads a backup and checks that it could be restored, returning the document itself. */
    public BackupDocument readRecoverable(InputStream input) throws IOException {
        BackupDocument document = reader.read(input);
        PreparedRestore.validate(document);
        return document;
    }
}

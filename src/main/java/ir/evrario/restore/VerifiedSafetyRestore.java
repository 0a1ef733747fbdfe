package ir.evrario.restore;

import ir.evrario.backup.BackupDocument;
import ir.evrario.backup.BackupReader;
import ir.evrario.backup.BackupSerializer;
import ir.evrario.backup.BackupWriter;
import ir.evrario.operation.LedgerOperationGate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Restores a prepared backup only after a copy of the current ledger has been written and read
 * back intact. The whole operation holds the ledger gate.
 */
public final class VerifiedSafetyRestore {
    private final LedgerOperationGate gate;
    private final Snapshot snapshot;
    private final Destination destination;
    private final Restorer restorer;

    public VerifiedSafetyRestore(
            LedgerOperationGate gate,
            Snapshot snapshot,
            Destination destination,
            Restorer restorer) {
        this.gate = gate;
        this.snapshot = snapshot;
        this.destination = destination;
        this.restorer = restorer;
    }

    public Result execute(PreparedRestore prepared) throws IOException {
        LedgerOperationGate.Lease lease = gate.tryAcquire();
        if (lease == null) throw new Busy();
        try {
            File safety = writeVerifiedSafetyCopy();
            // The same id becomes the stored ledger revision and the gate's revision below.
            String operationId = UUID.randomUUID().toString();
            RestoreCoordinator.Result result;
            try {
                result = restorer.restore(prepared, operationId);
            } catch (RuntimeException failure) {
                // The replacement runs in one transaction, so the ledger is unchanged and the
                // verified copy is kept.
                throw new Failure(true, safety.location(), failure);
            }
            // Drafts begun on the old ledger no longer match and cannot write into the new one.
            lease.markLedgerReplaced(operationId);
            return new Result(safety.location(), result);
        } finally {
            lease.close();
        }
    }

    /** Writes the current ledger, reads it back and compares checksums; removes it on failure. */
    private File writeVerifiedSafetyCopy() throws Failure {
        File file = null;
        try {
            BackupDocument current = snapshot.load();
            file = destination.create();
            BackupSerializer serializer = new BackupSerializer();
            String written;
            try (OutputStream output = file.openWrite()) {
                written = new BackupWriter(serializer).write(current, output);
            }
            BackupDocument readBack;
            try (InputStream input = file.openRead()) {
                readBack = new RestorePreparationService(new BackupReader(serializer))
                        .readRecoverable(input);
            }
            if (!written.equals(readBack.integrity.payloadSha256)) {
                throw new IOException("Safety copy differs from the current ledger.");
            }
            return file;
        } catch (IOException | RuntimeException failure) {
            if (file != null) {
                try {
                    file.deleteIncomplete();
                } catch (IOException | RuntimeException ignored) {
                    // The copy was never verified, so a leftover file is not reported as one.
                }
            }
            throw new Failure(false, null, failure);
        }
    }

    /** The current ledger as a backup document. */
    public interface Snapshot {
        BackupDocument load();
    }

    /** Where the safety copy is created. */
    public interface Destination {
        File create() throws IOException;
    }

    /** One safety copy document. */
    public interface File {
        OutputStream openWrite() throws IOException;

        InputStream openRead() throws IOException;

        String location();

        void deleteIncomplete() throws IOException;
    }

    /** Replaces the ledger; operationId becomes the new ledger revision. */
    public interface Restorer {
        RestoreCoordinator.Result restore(PreparedRestore prepared, String operationId);
    }

    public static final class Result {
        public final String safetyLocation;
        public final RestoreCoordinator.Result restoreResult;

        Result(String safetyLocation, RestoreCoordinator.Result restoreResult) {
            this.safetyLocation = safetyLocation;
            this.restoreResult = restoreResult;
        }
    }

    /**
     * safetyVerified tells whether the failure came after the safety copy was verified, in which
     * case safetyLocation names it.
     */
    public static final class Failure extends IOException {
        public final boolean safetyVerified;
        public final String safetyLocation;

        Failure(boolean safetyVerified, String safetyLocation, Throwable cause) {
            super(safetyVerified ? "Restore failed." : "Safety copy failed.", cause);
            this.safetyVerified = safetyVerified;
            this.safetyLocation = safetyLocation;
        }
    }

    /** Another ledger operation holds the gate. */
    public static final class Busy extends IOException {
        Busy() {
            super("Another ledger operation is in progress.");
        }
    }
}

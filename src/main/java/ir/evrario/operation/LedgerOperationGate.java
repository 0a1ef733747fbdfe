package ir.evrario.operation;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single-permit gate for ledger operations that also tracks the current ledger revision.
 */
public final class LedgerOperationGate {
    /** Revision of a gate that is not opening, or of a ledger without a persisted revision. */
    public static final String INITIAL_REVISION = "initial-ledger";
    /**
     * Fair single permit: waiters are served in arrival order, and only one lease holds it at a
     * time.
     */
    private final Semaphore permit = new Semaphore(1, true);
    private final String startupToken;
    private volatile String ledgerRevision;
    private volatile String startupRevision;

    public LedgerOperationGate() {
        this(false);
    }

    private LedgerOperationGate(boolean openingLedgerBoundary) {
        // Random for each gate, so no revision from elsewhere can equal this startup token by
        // chance.
        startupToken = "opening:" + UUID.randomUUID();
        ledgerRevision = openingLedgerBoundary ? startupToken : INITIAL_REVISION;
    }

    /**
     * Returns a gate that rejects writes until a lease initializes the persisted revision.
     */
    public static LedgerOperationGate opening() {
        return new LedgerOperationGate(true);
    }

    public String ledgerRevision() {
        return ledgerRevision;
    }

    /**
     * Maps the startup token to the revision set at initialization; null maps to the
     * current revision.
     */
    public String resumeRevision(String revision) {
        // A draft recorded while the gate held the startup token resolves to the persisted
        // revision once initialization has run.
        if (revision == null) return ledgerRevision;
        String resolved = startupRevision;
        return startupToken.equals(revision) && resolved != null ? resolved : revision;
    }

    /**
     * Busy if the permit is taken or the revision is not initialized yet. Replaced if the expected
     * revision is null or differs after mapping. The caller must close the returned lease.
     */
    public Lease tryAcquireWrite(String expectedDraftRevision) {
        Lease lease = tryAcquire();
        if (lease == null) {
            throw new WriteBusy();
        }
        String currentRevision = ledgerRevision;
        if (startupToken.equals(currentRevision)) {
            // Released before throwing, so a failed check never keeps the permit.
            lease.close();
            throw new WriteBusy();
        }
        if (expectedDraftRevision == null
                || !currentRevision.equals(resumeRevision(expectedDraftRevision))) {
            lease.close();
            throw new LedgerReplaced();
        }
        return lease;
    }

    public Lease acquire() {
        permit.acquireUninterruptibly();
        return new Lease();
    }

    public Lease tryAcquire() {
        return permit.tryAcquire() ? new Lease() : null;
    }

    public boolean isBusy() {
        // Only a snapshot; another thread may acquire or release right after this check.
        return permit.availablePermits() == 0;
    }

    /** Holds the gate's permit until closed; revision changes require an open lease. */
    public final class Lease implements AutoCloseable {
        private final AtomicBoolean closed = new AtomicBoolean(false);

        private Lease() {
        }

        /** Replaces the startup token with the persisted revision, only once. */
        public void initializeRevision(String persistedRevision) {
            requireOpen();
            // Later calls, and gates built with the public constructor, leave the revision
            // unchanged.
            if (!startupToken.equals(ledgerRevision)) return;
            startupRevision = persistedRevision == null ? INITIAL_REVISION : persistedRevision;
            ledgerRevision = startupRevision;
        }

        public void markLedgerReplaced(String replacementRevision) {
            requireOpen();
            ledgerRevision = replacementRevision;
        }

        private void requireOpen() {
            if (closed.get()) {
                throw new IllegalStateException("Ledger lease has already been released.");
            }
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent, so a second close cannot release an extra
            // permit.
            if (closed.compareAndSet(false, true)) permit.release();
        }
    }

    /** The gate is held, or the ledger revision has not been initialized yet. */
    public static final class WriteBusy extends IllegalStateException {
    }

    /** The expected revision no longer matches the current ledger revision. */
    public static final class LedgerReplaced extends IllegalStateException {
    }
}

/*
 * Supports activities that write to the ledger. It picks the revision to resume, from the
 * launching intent on first start or from saved state after recreation. It runs a write on a new
 * thread while holding a write lease from LedgerOperationGate. Failures to acquire the lease or to
 * start the thread go to a Rejected callback on the caller's thread, and message() turns them into
 * string resources.
 */
package ir.evrario.ui;

import android.app.Activity;
import android.os.Bundle;

import ir.evrario.R;
import ir.evrario.operation.LedgerOperationGate;

/** Resolves the ledger revision, runs writes under a write lease and picks failure messages. */
public final class LedgerWriteFeedback {
    public static final String STATE_REVISION = "ledger_revision";
    private static final String UNKNOWN_REVISION = "unknown-ledger";

    private LedgerWriteFeedback() { }

    public interface Rejected {
        void onRejected(RuntimeException failure);
    }

    public static String initialRevision(
            Activity activity, Bundle state, LedgerOperationGate gate) {
        return state == null
                ? gate.resumeRevision(activity.getIntent().getStringExtra(STATE_REVISION))
                : restoredRevision(state, gate);
    }

    public static String restoredRevision(Bundle state, LedgerOperationGate gate) {
        // A missing saved revision falls back to a fixed placeholder before being passed to the
        // gate.
        return gate.resumeRevision(state.getString(STATE_REVISION, UNKNOWN_REVISION));
    }

    public static void startWrite(LedgerOperationGate gate, String revision,
                                  Runnable work, Rejected rejected) {
        LedgerOperationGate.Lease lease;
        try {
            lease = gate.tryAcquireWrite(revision);
        } catch (RuntimeException failure) {
            rejected.onRejected(failure);
            return;
        }
        try {
            new Thread(() -> {
                // try-with-resources closes the lease on the worker thread when work returns or
                // throws; errors thrown by work do not reach rejected.
                try (LedgerOperationGate.Lease ignored = lease) {
                    work.run();
                }
            }).start();
        } catch (RuntimeException failure) {
            // If the thread never started, nothing else would close the lease, so it is released
            // here before the failure is reported.
            lease.close();
            rejected.onRejected(failure);
        }
    }

    public static int message(Exception failure, int durableFallback) {
        if (failure instanceof LedgerOperationGate.WriteBusy) {
            return R.string.ledger_operation_busy;
        }
        if (failure instanceof LedgerOperationGate.LedgerReplaced) {
            return R.string.ledger_replaced_reopen;
        }
        return durableFallback;
    }
}

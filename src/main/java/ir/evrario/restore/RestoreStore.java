package ir.evrario.restore;

import ir.evrario.data.local.entity.RestoreMarkerEntity;

/** Storage the restore writes through: the ledger replacement and its pending-settings marker. */
public interface RestoreStore {
    /** Replaces the ledger and stores the marker in one transaction. */
    void replaceLedgerAndStageSettings(RestorePayload payload, RestoreMarkerEntity marker);

    /** Returns whether the marker with this operation id was removed. */
    boolean clearMarker(String operationId);

    /** Returns null when no restore is waiting for its settings. */
    RestoreMarkerEntity pendingMarker();
}

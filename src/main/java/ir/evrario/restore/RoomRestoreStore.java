package ir.evrario.restore;

import ir.evrario.data.local.dao.RestoreDao;
import ir.evrario.data.local.entity.RestoreMarkerEntity;

public final class RoomRestoreStore implements RestoreStore {
    private final RestoreDao dao;

    public RoomRestoreStore(RestoreDao dao) {
        this.dao = dao;
    }

    @Override
    public void replaceLedgerAndStageSettings(RestorePayload payload, RestoreMarkerEntity marker) {
        dao.replaceLedgerAndStageSettings(payload, marker);
    }

    @Override
    public boolean clearMarker(String operationId) {
        return dao.deleteMarker(operationId) == 1;
    }

    @Override
    public RestoreMarkerEntity pendingMarker() {
        return dao.getMarker();
    }
}

package ir.evrario.restore;

import ir.evrario.data.local.entity.RestoreMarkerEntity;
import ir.evrario.settings.BusinessSettings;

/** Finishes a restore whose ledger was replaced but whose seller settings were not saved. */
public final class RestoreRecovery {
    private final RestoreStore store;
    private final RestoreSettingsPersister settingsPersister;

    public RestoreRecovery(RestoreStore store, RestoreSettingsPersister settingsPersister) {
        this.store = store;
        this.settingsPersister = settingsPersister;
    }

    /**
     * Saves the marker's settings and then clears the marker. A false result or a thrown error
     * keeps the marker, so the next start tries again.
     */
    public void recoverPendingSettings() {
        RestoreMarkerEntity marker = store.pendingMarker();
        if (marker == null) return;
        BusinessSettings settings = new BusinessSettings(marker.sellerName, marker.sellerPhone,
                marker.sellerAddress);
        if (settingsPersister.persist(settings)) {
            store.clearMarker(marker.operationId);
        }
    }
}

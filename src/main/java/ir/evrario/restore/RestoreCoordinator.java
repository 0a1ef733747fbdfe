/*
 * Runs a restore in a fixed order. It revalidates and maps the prepared document, then replaces
 * the ledger while staging the seller settings in a marker tagged with an operation id. Next it
 * saves the settings and finally clears that marker. Failures up to and including the ledger
 * replacement propagate as exceptions. Later failures only yield SETTINGS_FINALIZATION_PENDING and
 * leave the marker in place.
 */
package ir.evrario.restore;

import ir.evrario.data.local.entity.RestoreMarkerEntity;

import java.util.UUID;

/**
 * Replaces the ledger from a prepared restore and then finalizes the restored seller settings.
 */
public final class RestoreCoordinator {
    /**
     * SETTINGS_FINALIZATION_PENDING means the ledger was replaced but saving the settings or
     * clearing the restore marker did not complete.
     */
    public enum Result {
        SUCCESS,
        SETTINGS_FINALIZATION_PENDING
    }
    private final RestoreStore store;
    private final RestoreSettingsPersister settingsPersister;
    private final OperationIdSource operationIdSource;

    public RestoreCoordinator(
            RestoreStore store,
            RestoreSettingsPersister settingsPersister) {
        // Each restore gets a random UUID operation id; the package-private constructor accepts a
        // different id source.
        this(store, settingsPersister, () -> UUID.randomUUID().toString());
    }

    RestoreCoordinator(
            RestoreStore store,
            RestoreSettingsPersister settingsPersister,
            OperationIdSource operationIdSource) {
        if (store == null || settingsPersister == null || operationIdSource == null) {
            throw new IllegalArgumentException("Restore dependencies are required.");
        }
        this.store = store;
        this.settingsPersister = settingsPersister;
        this.operationIdSource = operationIdSource;
    }

    public Result restore(PreparedRestore preparedRestore) {
        return restore(preparedRestore, operationIdSource.next());
    }

    public Result restore(PreparedRestore preparedRestore, String operationId) {
        if (preparedRestore == null) {
            throw new IllegalArgumentException("Prepared restore is required.");
        }

        // Revalidation throws before any write, so a document that fails leaves the ledger
        // untouched.
        RestorePayload payload = preparedRestore.revalidateAndMap();
        RestoreMarkerEntity marker = new RestoreMarkerEntity();
        marker.operationId = operationId;
        marker.sellerName = payload.sellerSettings.businessName;
        marker.sellerPhone = payload.sellerSettings.sellerPhone;
        marker.sellerAddress = payload.sellerSettings.sellerAddress;
        // The marker keeps the restored seller settings with the new ledger until they are saved
        // to the settings store.
        store.replaceLedgerAndStageSettings(payload, marker);

        boolean settingsSaved = false;
        try {
            settingsSaved = settingsPersister.persist(payload.sellerSettings);
        } catch (RuntimeException ignored) {
            // The ledger is already replaced; a settings failure leaves finalization pending.
        }
        // A false return from `persist` is handled like an exception: the marker stays and
        // finalization remains pending.
        if (!settingsSaved) {
            return Result.SETTINGS_FINALIZATION_PENDING;
        }
        try {
            // The marker is cleared using this operation's id; a false result means it was not
            // cleared, so finalization stays pending.
            return store.clearMarker(marker.operationId)
                    ? Result.SUCCESS
                    : Result.SETTINGS_FINALIZATION_PENDING;
        } catch (RuntimeException ignored) {
            return Result.SETTINGS_FINALIZATION_PENDING;
        }
    }

    public interface OperationIdSource {
        String next();
    }
}

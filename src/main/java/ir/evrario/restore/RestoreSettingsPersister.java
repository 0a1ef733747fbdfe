package ir.evrario.restore;

import ir.evrario.settings.BusinessSettings;

/** Saves restored seller settings. False or a thrown error leaves the restore pending. */
public interface RestoreSettingsPersister {
    boolean persist(BusinessSettings settings);
}

/*
 * Persists business settings in a private SharedPreferences file opened through the application
 * context, so the store does not keep the passed activity alive. Saves pass through
 * BusinessSettingsNormalizer first and write all three values in one synchronous commit; loads
 * return the stored strings with empty defaults.
 */
package ir.evrario.settings;

import android.content.Context;
import android.content.SharedPreferences;

public final class BusinessSettingsStore {
    private static final String PREFERENCES_NAME = "business_settings";
    private static final String KEY_BUSINESS_NAME = "business_name";
    private static final String KEY_SELLER_PHONE = "seller_phone";

    private final SharedPreferences preferences;

    public BusinessSettingsStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getBusinessName() {
        return preferences.getString(KEY_BUSINESS_NAME, "");
    }

    public String getSellerPhone() {
        return preferences.getString(KEY_SELLER_PHONE, "");
    }

    public String getSellerAddress() {
        // This key literal must match the one written in save.
        return preferences.getString("seller_address", "");
    }

    public BusinessSettings load() {
        return new BusinessSettings(getBusinessName(), getSellerPhone(), getSellerAddress());
    }

    public BusinessSettings save(String businessName, String sellerPhone) {
        // Reads the currently stored address and writes it back, so saving only name and phone
        // keeps the address.
        return save(businessName, sellerPhone, getSellerAddress());
    }

    public BusinessSettings save(String businessName, String sellerPhone,
                                 String sellerAddress) {
        // Validation throws before the editor is opened, so rejected input leaves the stored
        // values untouched.
        BusinessSettings normalized = BusinessSettingsNormalizer
                .normalize(businessName, sellerPhone, sellerAddress);
        boolean saved = preferences.edit()
                .putString(KEY_BUSINESS_NAME, normalized.businessName)
                .putString(KEY_SELLER_PHONE, normalized.sellerPhone)
                .putString("seller_address", normalized.sellerAddress)
                .commit();
        if (!saved) throw new IllegalStateException("Could not persist business settings.");
        return normalized;
    }
}

/*
 * Immutable holder for a business name, seller phone and seller address. Each constructor maps
 * null to an empty string, so every field is non-null; the two-argument form leaves the address
 * empty.
 */
package ir.evrario.settings;

public final class BusinessSettings {
    public final String sellerAddress;
    public final String businessName;
    public final String sellerPhone;

    public BusinessSettings(String businessName, String sellerPhone) {
        this(businessName, sellerPhone, "");
    }

    public BusinessSettings(String businessName, String sellerPhone, String sellerAddress) {
        this.sellerAddress = sellerAddress == null ? "" : sellerAddress;
        this.businessName = businessName == null ? "" : businessName;
        this.sellerPhone = sellerPhone == null ? "" : sellerPhone;
    }
}

/*
 * Normalizes raw input for a new customer. A required name is trimmed and rejected when null or
 * blank, and optional text is trimmed with blank mapped to null. An opening amount gets its sign,
 * so magnitude 500 becomes 500 as debt and -500 as credit.
 */
package ir.evrario.domain.customer;

public final class CustomerCreation {
    private CustomerCreation() {}

    public static String requiredName(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Customer name required");
        }
        return name;
    }

    public static String optional(String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim();
        return value.isEmpty() ? null : value;
    }

    public static long signedOpening(long magnitude, boolean credit) {
        if (magnitude < 0L) {
            throw new IllegalArgumentException("Opening magnitude must be nonnegative");
        }
        return credit ? -magnitude : magnitude;
    }
}

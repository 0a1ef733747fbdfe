package ir.evrario.domain.payment;

/** Payment methods a receipt may record. */
public enum ReceiptMethod {
    CASH,
    POS,
    TRANSFER;

    // A missing value is accepted; any other value must name one of the constants.
    public static boolean isSupported(String value) {
        if (value == null) return true;
        try {
            // valueOf needs the exact constant name, so "cash" or " CASH" is unsupported.
            valueOf(value);
            return true;
        } catch (IllegalArgumentException unsupported) {
            return false;
        }
    }

    /**
     * Null passes, like in isSupported.
     */
    public static void requireSupported(String value) {
        if (!isSupported(value)) {
            throw new IllegalArgumentException("Unsupported receipt method");
        }
    }
}

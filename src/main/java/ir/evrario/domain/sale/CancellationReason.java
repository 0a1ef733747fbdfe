package ir.evrario.domain.sale;

// Blank reasons become null; trimmed reasons longer than 255 characters are rejected.
public final class CancellationReason {
    private CancellationReason() {}

    public static String normalize(String rawReason) {
        if (rawReason == null || rawReason.trim().isEmpty()) {
            return null;
        }
        String reason = rawReason.trim();
        // length counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as two.
        if (reason.length() > 255) {
            throw new IllegalArgumentException(
                    "Cancellation reason exceeds 255 characters");
        }
        return reason;
    }
}

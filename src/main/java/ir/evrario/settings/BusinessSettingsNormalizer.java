/*
 * Validates and cleans raw settings input before it is stored: name and address are trimmed and
 * length-checked, and the phone is reduced to ASCII digits with an optional leading plus. Any
 * broken rule throws ValidationException carrying a ValidationError, so callers can branch on the
 * enum rather than on the message. Checks run address, then name, then phone, so the first failing
 * field in that order decides the error.
 */
package ir.evrario.settings;

public final class BusinessSettingsNormalizer {
    public static final int MAX_ADDRESS_LENGTH = 300;
    public static final int MAX_BUSINESS_NAME_LENGTH = 80;
    public static final int MAX_PHONE_LENGTH = 20;

    private BusinessSettingsNormalizer() {
    }

    public static BusinessSettings normalize(String businessName, String sellerPhone) {
        return normalize(businessName, sellerPhone, "");
    }

    /**
     * Limits apply after trimming and count UTF-16 chars; a null or blank name or address becomes
     * empty and is accepted.
     */
    public static BusinessSettings normalize(String businessName, String sellerPhone, String address) {
        String normalizedAddress = address == null ? "" : address.trim();
        if (normalizedAddress.length() > MAX_ADDRESS_LENGTH) {
            throw new ValidationException(ValidationError.ADDRESS_TOO_LONG);
        }
        String normalizedBusinessName = businessName == null ? "" : businessName.trim();
        if (normalizedBusinessName.length() > MAX_BUSINESS_NAME_LENGTH) {
            throw new ValidationException(ValidationError.BUSINESS_NAME_TOO_LONG);
        }
        String normalizedPhone = normalizePhone(sellerPhone);
        return new BusinessSettings(normalizedBusinessName, normalizedPhone, normalizedAddress);
    }

    private static String normalizePhone(String rawValue) {
        // An empty or blank phone is allowed and stored as empty; only a non-blank value is
        // parsed.
        if (rawValue == null || rawValue.trim().isEmpty()) return "";
        CharSequence source = rawValue.trim();
        StringBuilder normalized = new StringBuilder(source.length());
        for (int index = 0; index < source.length(); index++) {
            char value = source.charAt(index);
            if (value >= '0' && value <= '9') {
                normalized.append(value);
            } else if (value >= '۰' && value <= '۹') {
                // Extended Arabic-Indic digits map to ASCII by offset: '۵' is 0x06F5, minus 0x06F0
                // gives 5, plus '0' yields '5'.
                normalized.append((char) (value - 0x06f0 + '0'));
            } else if (value >= '٠' && value <= '٩') {
                normalized.append((char) (value - 0x0660 + '0'));
            } else if (value == '+') {
                // A plus is accepted only before any digit; spaces, dashes and brackets ahead of
                // it are skipped, so "(+98" still passes.
                if (normalized.length() != 0) throw new ValidationException(ValidationError.INVALID_PHONE);
                normalized.append(value);
            } else if (Character.isWhitespace(value) || value == '-'
                    || value == '(' || value == ')') {
                continue;
            } else {
                throw new ValidationException(ValidationError.INVALID_PHONE);
            }
        }
        // Input made only of separators, or a lone plus, leaves no digits and is rejected.
        if (normalized.length() == 0 || "+".contentEquals(normalized)) {
            throw new ValidationException(ValidationError.INVALID_PHONE);
        }
        // The limit counts the plus too: a plus followed by 20 digits is 21 chars and fails.
        if (normalized.length() > MAX_PHONE_LENGTH) {
            throw new ValidationException(ValidationError.PHONE_TOO_LONG);
        }
        return normalized.toString();
    }

    public static final class ValidationException extends IllegalArgumentException {
        public final ValidationError error;

        ValidationException(ValidationError error) {
            super(error.name());
            this.error = error;
        }
    }

    public enum ValidationError {
        BUSINESS_NAME_TOO_LONG,
        ADDRESS_TOO_LONG,
        PHONE_TOO_LONG,
        INVALID_PHONE
    }
}

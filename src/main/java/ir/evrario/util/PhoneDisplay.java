/*
 * Reformats a phone number for display: spaces between digit groups, with the digits passed to
 * PersianDigits.localize. Decimal digits from any script are mapped to ASCII, and spaces, hyphens,
 * parentheses and a leading plus are dropped. Three digit shapes are regrouped, and input with any
 * other character or shape is returned trimmed and localized without regrouping.
 */
package ir.evrario.util;

/** Formats phone numbers into a grouped display shape with localized digits. */
public final class PhoneDisplay {
    private PhoneDisplay() {
    }

    public static String format(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return "";
        }
        String trimmed = phone.trim();
        StringBuilder normalized = new StringBuilder();
        boolean internationalPrefix = trimmed.startsWith("+");
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            // Character.digit accepts decimal digits from any Unicode script, so for example
            // Persian digits are normalized here too.
            int digit = Character.digit(character, 10);
            if (digit >= 0) {
                normalized.append((char) ('0' + digit));
            } else if (!Character.isWhitespace(character)
                    && character != '-'
                    && character != '('
                    && character != ')'
                    && !(character == '+' && index == 0)) {
                return PersianDigits.localize(trimmed);
            }
        }
        String digits = normalized.toString();
        String shaped;
        // Example: "+98 912-345-6789" has the digits "989123456789" and becomes "+98 912 345
        // 6789". A plus with any other digits falls through to the trimmed text.
        if (internationalPrefix && digits.length() == 12 && digits.startsWith("98")) {
            shaped = "+98 " + digits.substring(2, 5)
                    + " " + digits.substring(5, 8)
                    + " " + digits.substring(8);
        } else if (!internationalPrefix && digits.length() == 11 && digits.startsWith("0")) {
            shaped = digits.substring(0, 4)
                    + " " + digits.substring(4, 7)
                    + " " + digits.substring(7);
        } else if (!internationalPrefix && digits.length() == 10) {
            shaped = digits.substring(0, 3)
                    + " " + digits.substring(3, 6)
                    + " " + digits.substring(6);
        } else {
            return PersianDigits.localize(trimmed);
        }
        return PersianDigits.localize(shaped);
    }
}

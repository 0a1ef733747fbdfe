package ir.evrario.util;

/** Shows digits in the Persian (Extended Arabic-Indic) shapes the screens use. */
public final class PersianDigits {
    private PersianDigits() {
    }

    /**
     * ASCII and Arabic-Indic digits become Persian digits; every other character, including the
     * grouping comma, is kept. A null value gives an empty string.
     */
    public static String localize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder localized = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character >= '0' && character <= '9') {
                localized.append((char) ('\u06F0' + (character - '0')));
            } else if (character >= '\u0660' && character <= '\u0669') {
                localized.append((char) ('\u06F0' + (character - '\u0660')));
            } else {
                localized.append(character);
            }
        }
        return localized.toString();
    }
}

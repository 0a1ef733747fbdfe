package ir.evrario.domain.sale.autocomplete;

import java.util.Locale;

/**
 * Normalizes item names for matching without transliterating Persian, Arabic, or Latin text or digits.
 */
public final class ItemNameNormalizer {
    private ItemNameNormalizer() {
    }

    /**
     * Trims any Unicode white-space, collapses interior white-space runs to one ASCII space, folds Arabic ي and ك
     * to Persian ی and ک, and lowercases non-Persian text without applying digit transliteration.
     */
    public static String normalize(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder builder = new StringBuilder(value.length());
        boolean pendingSeparator = false;
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                // Leading white-space never adds a separator because the builder is still empty,
                // and a trailing run sets the flag with nothing after it to emit it.
                pendingSeparator = builder.length() > 0;
                continue;
            }
            if (pendingSeparator) {
                builder.append(' ');
                pendingSeparator = false;
            }
            if (codePoint == 'ي') builder.append('ی');
            else if (codePoint == 'ك') builder.append('ک');
            else builder.appendCodePoint(codePoint);
        }
        // Lowercasing runs after the letter fold. Locale.ROOT keeps results the same whatever the
        // device locale is.
        return builder.toString().toLowerCase(Locale.ROOT);
    }
}

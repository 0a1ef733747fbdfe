package ir.evrario.util;

import java.util.Locale;

/** Parses and formats money amounts, which are held as rials. */
public final class MoneyUtils {
    /**
     * One toman is 10 rials. Amounts are stored in rials.
     */
    public static final long RIALS_PER_TOMAN = 10L;

    private MoneyUtils() {
    }

    public static long parseRial(String rial) {
        return parseWholeNumber(rial);
    }

    /**
     * Parses an integer with optional grouping separators or Persian/Arabic digits. Blank input
     * is zero.
     */
    public static long parseWholeNumber(String s) {
        String digits = normalizeWholeNumberDigits(s);
        if (digits.isEmpty()) {
            return 0L;
        }
        // Throws NumberFormatException for values above Long.MAX_VALUE.
        return Long.parseLong(digits);
    }

    /**
     * Converts Persian/Arabic digits to ASCII and drops grouping separators; blank input yields
     * an empty string.
     */
    static String normalizeWholeNumberDigits(String s) {
        // Null and whitespace-only input both give "".
        if (s == null || s.trim().isEmpty()) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int index = 0; index < s.length(); index++) {
            char character = s.charAt(index);
            if (character >= '0' && character <= '9') {
                digits.append(character);
            } else if (character >= 0x06F0 && character <= 0x06F9) {
                digits.append((char) (character - 0x06F0 + '0'));
            } else if (character >= 0x0660 && character <= 0x0669) {
                digits.append((char) (character - 0x0660 + '0'));
            } else if (!isGroupingSeparator(character)) {
                // Any other character throws, including signs and decimal points, so results are
                // never negative or fractional.
                throw new IllegalArgumentException("Number contains unsupported characters.");
            }
        }
        return digits.toString();
    }

    static boolean isGroupingSeparator(char character) {
        // Whitespace counts as a separator, so "1 234" reads like "1,234".
        return character == ',' || character == 0x066C || Character.isWhitespace(character);
    }

    public static long remainingRial(long totalRial, long paidRial) {
        // Rejects negative amounts and overpayment, so the result is never negative.
        if (totalRial < 0 || paidRial < 0 || paidRial > totalRial) {
            throw new IllegalArgumentException("Paid amount cannot exceed total amount.");
        }
        return totalRial - paidRial;
    }

    public static String formatRial(long rial) {
        // Locale.US fixes the comma as the grouping character before digits are localized.
        return PersianDigits.localize(String.format(Locale.US, "%,d ریال", rial));
    }

    /** Displays a stored rial value in the toman scale without losing a sub-toman part. */
    public static String formatTomanEquivalent(long rial) {
        if (rial < 0) {
            throw new IllegalArgumentException("Amount cannot be negative.");
        }
        // For example, 12345 rials gives 1,234 toman with 5 rials left over, shown as "1,234٫5"
        // toman in Persian digits.
        long toman = rial / RIALS_PER_TOMAN;
        long leftoverRial = rial % RIALS_PER_TOMAN;
        String tomanText = PersianDigits.localize(String.format(Locale.US, "%,d", toman));
        if (leftoverRial == 0L) {
            return tomanText + " تومان";
        }
        return tomanText + "٫" + PersianDigits.localize(Long.toString(leftoverRial)) + " تومان";
    }
}

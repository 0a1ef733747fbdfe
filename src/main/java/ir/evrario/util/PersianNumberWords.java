/*
 * Spells a non-negative long in Persian words. format splits the number into groups of three
 * digits from the lowest upward. belowThousand spells each non-zero group from the hundreds, tens
 * and small-number tables and adds its scale word. The groups are then reversed to run from
 * highest to lowest and are joined with the same connector that joins words inside a group.
 */
package ir.evrario.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PersianNumberWords {
    /**
     * Indexed directly by values 0 to 19; entry 0 is empty so that it adds no text.
     */
    private static final String[] SMALL = {
            "", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه",
            "ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"
    };
    private static final String[] TENS = {
            "", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"
    };
    private static final String[] HUNDREDS = {
            "", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"
    };
    /**
     * Indexed by power of one thousand. Long.MAX_VALUE has 19 digits, which makes seven groups
     * with a highest scale index of 6, the last entry.
     */
    private static final String[] SCALE = {
            "", "هزار", "میلیون", "میلیارد", "تریلیون", "کوادریلیون", "کوینتیلیون"
    };

    private PersianNumberWords() {}

    public static String rial(long amount) { return format(amount) + " ریال"; }

    public static String format(long amount) {
        if (amount < 0) throw new IllegalArgumentException("Expected nonnegative amount");
        if (amount == 0) return "صفر";
        List<String> groups = new ArrayList<>();
        int scale = 0;
        while (amount > 0) {
            int part = (int) (amount % 1000);
            // Zero groups are skipped, so 1,000,005 gives only the million group and the units
            // group.
            if (part != 0) groups.add(belowThousand(part) + (scale == 0 ? "" : " " + SCALE[scale]));
            amount /= 1000;
            scale++;
        }
        Collections.reverse(groups);
        return join(groups);
    }

    private static String belowThousand(int number) {
        List<String> words = new ArrayList<>();
        if (number >= 100) words.add(HUNDREDS[number / 100]);
        number %= 100;
        // Values from 20 up take a tens word plus SMALL for the remaining unit, as in 42, which
        // becomes TENS[4] and SMALL[2]. An exact multiple such as 20 adds no unit word.
        if (number >= 20) { words.add(TENS[number / 10]); number %= 10; }
        if (number > 0) words.add(SMALL[number]);
        return join(words);
    }

    private static String join(List<String> parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (result.length() > 0) result.append(" و ");
            result.append(part);
        }
        return result.toString();
    }
}

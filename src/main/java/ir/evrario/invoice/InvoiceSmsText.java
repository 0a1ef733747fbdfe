/*
 * Builds a five-line SMS for an invoice with the number, date, total, payment and remaining
 * amount. Each line starts with a right-to-left mark, and each value is wrapped in left-to-right
 * isolate marks so digits keep their order.
 */
package ir.evrario.invoice;

import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

public final class InvoiceSmsText {
    private InvoiceSmsText() {
    }

    public static String create(
            String invoiceNumber,
            String latinDate,
            long total,
            long payment,
            long remaining) {
        return "\u200Fفاکتور " + isolate(PersianDigits.localize(invoiceNumber)) + "\n"
                + "\u200Fتاریخ: " + isolate(latinDate) + "\n"
                + amount("جمع کل", total) + "\n"
                + amount("دریافت", payment) + "\n"
                + amount("مانده فاکتور", remaining);
    }

    private static String amount(String label, long rial) {
        // The currency word is removed before isolating so that only the number sits inside the
        // marks, and is then added after them.
        return "\u200F" + label + ": " + isolate(MoneyUtils.formatRial(rial).replace(" ریال", ""))
                + " ریال";
    }

    private static String isolate(String value) {
        // Line breaks become spaces so a value cannot split an SMS line; null yields an empty
        // isolate.
        return "\u2066" + (value == null ? "" : value
                .replace('\n', ' ')
                .replace('\r', ' ')) + "\u2069";
    }
}

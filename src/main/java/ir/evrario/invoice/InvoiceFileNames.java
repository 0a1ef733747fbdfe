package ir.evrario.invoice;

/** Names the invoice files written to the cache and shared with other apps. */
public final class InvoiceFileNames {
    private InvoiceFileNames() {
    }

    /**
     * Gives one safe file name with a single ".pdf" ending. Invoice numbers need not be unique
     * and restored ones may hold any text, so only ASCII letters, digits, '-' and '_' of the
     * number are kept (other digits become ASCII) and the sale id is always appended.
     */
    public static String create(String invoiceNumber, long saleId) {
        StringBuilder safeNumber = new StringBuilder();
        if (invoiceNumber != null) {
            for (int index = 0; index < invoiceNumber.length(); index++) {
                char character = invoiceNumber.charAt(index);
                int digit = Character.digit(character, 10);
                if (digit >= 0) {
                    safeNumber.append((char) ('0' + digit));
                } else if ((character >= 'A' && character <= 'Z')
                        || (character >= 'a' && character <= 'z')
                        || character == '-'
                        || character == '_') {
                    safeNumber.append(character);
                }
            }
        }
        // For example, invoice "۰۰۰۰۱۲" of sale 7 gives "invoice-000012-7.pdf".
        return safeNumber.length() == 0
                ? "invoice-" + saleId + ".pdf"
                : "invoice-" + safeNumber + "-" + saleId + ".pdf";
    }
}

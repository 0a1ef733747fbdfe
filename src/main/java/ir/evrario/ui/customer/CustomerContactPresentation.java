/*
 * Turns a stored phone string into a dialable number: it drops whitespace, hyphens and
 * parentheses, keeps other symbols such as '+', and returns "" for null.
 */
package ir.evrario.ui.customer;

public final class CustomerContactPresentation {
    private CustomerContactPresentation() {
    }

    public static String dialNumber(String phone) {
        if (phone == null) {
            return "";
        }

        StringBuilder number = new StringBuilder();
        for (char value : phone.trim().toCharArray()) {
            // Character.digit accepts any Unicode decimal digit, so digits from other scripts are
            // written as ASCII; " (021) 55-6" becomes "021556".
            int digit = Character.digit(value, 10);
            if (digit >= 0) {
                number.append((char) ('0' + digit));
            } else if (!Character.isWhitespace(value) && value != '-' && value != '(' && value != ')') {
                number.append(value);
            }
        }
        return number.toString();
    }
}

/*
 * Keeps a money EditText showing comma-grouped digits while the user types. The Binding's
 * TextWatcher reformats the text after each edit and restores the cursor by counting the digits to
 * its right before and after grouping. When a lone separator is deleted, the neighbouring digit is
 * removed instead, because grouping would only put the separator back. The Binding is stored as a
 * view tag so that repeated attach calls share one watcher, and it can also show a toman
 * equivalent in an optional helper TextView.
 */
package ir.evrario.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.evrario.R;

/** Formats money inputs as comma-grouped rial while preserving edits and cursor intent. */
public final class MoneyInputFormatter {
    private MoneyInputFormatter() {
    }

    public static Binding attach(EditText input) {
        return attach(input, null);
    }

    /**
     * Returns the binding already stored on the view when there is one; tomanHelper is then
     * ignored. Otherwise it registers a new watcher and formats any text already present.
     */
    public static Binding attach(EditText input, TextView tomanHelper) {
        Object tag = input.getTag(R.id.tag_money_input_formatter);
        if (tag instanceof Binding) {
            return (Binding) tag;
        }
        Binding binding = new Binding(input, tomanHelper);
        input.setTag(R.id.tag_money_input_formatter, binding);
        input.addTextChangedListener(binding.watcher);
        binding.formatCurrentValue();
        return binding;
    }

    public static String formatRialInput(String raw) {
        // Throws IllegalArgumentException for any character that is not a supported digit or
        // grouping separator.
        String digits = MoneyUtils.normalizeWholeNumberDigits(raw);
        if (digits.isEmpty()) {
            return "";
        }
        int stripEnd = 0;
        // Leading zeros are stripped but the last digit is always kept, so "000" becomes "0" and
        // "0012" becomes "12".
        while (stripEnd < digits.length() - 1 && digits.charAt(stripEnd) == '0') {
            stripEnd++;
        }
        String value = digits.substring(stripEnd);
        // The parsed value is unused. The call throws NumberFormatException, an
        // IllegalArgumentException, when the digits exceed the long range, such as a 20-digit
        // entry.
        Long.parseLong(value);
        StringBuilder grouped = new StringBuilder(
                value.length() + value.length() / 3);
        for (int index = 0; index < value.length(); index++) {
            // A comma goes before each position that has a multiple of three digits left. Example:
            // for "1234567", index 1 has 6 left and index 4 has 3 left, giving "1,234,567".
            if (index > 0 && (value.length() - index) % 3 == 0) {
                grouped.append(',');
            }
            grouped.append(value.charAt(index));
        }
        return PersianDigits.localize(grouped.toString());
    }

    /**
     * Unsupported characters and values too large for a long leave the text exactly as typed
     * instead of failing.
     */
    public static String formatOrKeepOriginal(String raw) {
        try {
            return formatRialInput(raw);
        } catch (IllegalArgumentException ignored) {
            return raw;
        }
    }

    /**
     * The selection is clamped into 0 to the text length. Example: in "1,234" a cursor at 1 has 3
     * digits to its right, and a cursor at 5 has none.
     */
    static int countDigitsToRight(CharSequence text, int selectionStart) {
        int count = 0;
        int first = Math.min(selectionStart, text.length());
        for (int index = Math.max(0, first); index < text.length(); index++) {
            if (isSupportedDigit(text.charAt(index))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks from the end until it has seen the wanted number of digits, then places the cursor
     * before that digit and before any separators just left of it. Example: in "1,234", 3 digits
     * finds '2' at index 2, then steps over the comma to return 1. Zero gives the end of the text,
     * and more digits than exist gives 0.
     */
    static int selectionForDigitsToRight(CharSequence text, int digitsToRight) {
        if (digitsToRight <= 0) {
            return text.length();
        }
        int digitsSeen = 0;
        for (int index = text.length() - 1; index >= 0; index--) {
            if (isSupportedDigit(text.charAt(index))) {
                digitsSeen++;
                if (digitsSeen == digitsToRight) {
                    int start = index;
                    while (start > 0 && MoneyUtils.isGroupingSeparator(text.charAt(start - 1))) {
                        start--;
                    }
                    return start;
                }
            }
        }
        return 0;
    }

    /**
     * Accepts ASCII digits plus the two Arabic-script digit ranges that
     * MoneyUtils.normalizeWholeNumberDigits converts.
     */
    private static boolean isSupportedDigit(char character) {
        return (character >= '0' && character <= '9')
                || (character >= 0x06F0 && character <= 0x06F9)
                || (character >= 0x0660 && character <= 0x0669);
    }

    public static final class Binding {
        private final EditText input;
        private final TextView tomanHelper;
        private final TextWatcher watcher;
        /**
         * Set while formatEditable writes the text back, so that the watcher callbacks fired by
         * that write do nothing.
         */
        private boolean internalChange;
        private boolean detached;
        /**
         * separatorDeletion and deletionStart carry a separator-only deletion from
         * beforeTextChanged to the following afterTextChanged.
         */
        private SeparatorDeletion separatorDeletion = SeparatorDeletion.NONE;
        private int deletionStart;

        private Binding(EditText input, TextView tomanHelper) {
            this.input = input;
            this.tomanHelper = tomanHelper;
            this.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Reset first so that any edit not matching the checks below leaves no stale
                    // state from an earlier edit.
                    separatorDeletion = SeparatorDeletion.NONE;
                    // Only a pure deletion of separators with a collapsed cursor qualifies;
                    // insertions, replacements and deletions of a selected range are formatted
                    // normally.
                    if (internalChange || count <= 0 || after != 0
                            || input.getSelectionStart() != input.getSelectionEnd()
                            || !containsOnlySeparators(s, start, count)) {
                        return;
                    }
                    deletionStart = start;
                    // The cursor has not moved yet. A deletion starting left of the cursor is a
                    // backspace, for example cursor 2 removing index 1; otherwise it is a forward
                    // delete.
                    separatorDeletion = start < input.getSelectionStart()
                            ? SeparatorDeletion.BACKWARD
                            : SeparatorDeletion.FORWARD;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (internalChange || detached) {
                        return;
                    }
                    formatEditable(editable);
                }
            };
        }

        /**
         * Repeated calls do nothing. The tag is cleared only while it still refers to this
         * binding.
         */
        public void detach() {
            if (detached) {
                return;
            }
            detached = true;
            input.removeTextChangedListener(watcher);
            if (input.getTag(R.id.tag_money_input_formatter) == this) {
                input.setTag(R.id.tag_money_input_formatter, null);
            }
        }

        private void formatCurrentValue() {
            Editable editable = input.getText();
            if (editable != null) {
                formatEditable(editable);
            }
        }

        private void formatEditable(Editable editable) {
            String original = editable.toString();
            int start = safeSelection(input.getSelectionStart(), original.length());
            int end = safeSelection(input.getSelectionEnd(), original.length());
            String adjusted = original;
            // Removes the digit before the deleted separator for a backspace, or after it for a
            // forward delete. Example: backspace over the comma of "1,234" leaves "1234" with
            // deletionStart 1; the '1' at index 0 is removed, giving "234", and the cursor moves
            // from 1 to 0.
            if (separatorDeletion != SeparatorDeletion.NONE) {
                int digitIndex = separatorDeletion == SeparatorDeletion.BACKWARD
                        ? findDigitBackward(adjusted, deletionStart - 1)
                        : findDigitForward(adjusted, deletionStart);
                if (digitIndex >= 0) {
                    adjusted = adjusted.substring(0, digitIndex) + adjusted.substring(digitIndex + 1);
                    start = adjustSelectionAfterRemoval(start, digitIndex);
                    end = adjustSelectionAfterRemoval(end, digitIndex);
                }
                separatorDeletion = SeparatorDeletion.NONE;
            }

            String formatted = MoneyInputFormatter.formatOrKeepOriginal(adjusted);
            // The result is compared with the current text, not the adjusted one, so an edit that
            // needs no change skips setText and leaves the cursor untouched.
            if (formatted.equals(editable.toString())) {
                updateTomanHelper(formatted);
                return;
            }
            // The count of digits right of each selection end is unchanged by grouping, so it
            // locates the same place in the new text. Example: typing '4' at the end of "123"
            // gives 0 digits to the right, and the cursor lands at the end of "1,234".
            int digitsToRightStart = MoneyInputFormatter.countDigitsToRight(adjusted, start);
            int digitsToRightEnd = MoneyInputFormatter.countDigitsToRight(adjusted, end);
            int mappedStart = MoneyInputFormatter.selectionForDigitsToRight(
                    formatted,
                    digitsToRightStart);
            int mappedEnd = MoneyInputFormatter.selectionForDigitsToRight(
                    formatted,
                    digitsToRightEnd);

            // The finally block clears the flag even if setText or setSelection throws, so the
            // watcher is never left switched off. The min and max keep the selection start no
            // greater than its end.
            internalChange = true;
            try {
                input.setText(formatted);
                input.setSelection(Math.min(mappedStart, mappedEnd),
                        Math.max(mappedStart, mappedEnd));
            } finally {
                internalChange = false;
            }
            updateTomanHelper(formatted);
        }

        private void updateTomanHelper(String formatted) {
            if (tomanHelper == null) {
                return;
            }
            // A raw value kept because it could not be formatted makes normalizing or parsing
            // throw, and the helper is then hidden rather than showing a stale amount.
            try {
                String normalized = MoneyUtils.normalizeWholeNumberDigits(formatted);
                if (normalized.isEmpty()) {
                    hideTomanHelper();
                    return;
                }
                long amountRial = Long.parseLong(normalized);
                tomanHelper.setText(input.getContext().getString(
                        R.string.money_toman_helper,
                        MoneyUtils.formatTomanEquivalent(amountRial)));
                tomanHelper.setVisibility(View.VISIBLE);
            } catch (IllegalArgumentException ignored) {
                hideTomanHelper();
            }
        }

        private void hideTomanHelper() {
            tomanHelper.setText("");
            tomanHelper.setVisibility(View.GONE);
        }

        /**
         * The range is cut at the text's end, and an empty or negative range counts as not
         * separators.
         */
        private static boolean containsOnlySeparators(CharSequence text, int start, int count) {
            int end = Math.min(text.length(), start + count);
            if (start < 0 || start >= end) {
                return false;
            }
            for (int index = start; index < end; index++) {
                if (!MoneyUtils.isGroupingSeparator(text.charAt(index))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The start is clamped to the last index. A start of -1, from a separator deleted at index
         * 0, returns -1, so no digit is removed.
         */
        private static int findDigitBackward(String text, int startInclusive) {
            for (int index = Math.min(startInclusive, text.length() - 1);
                    index >= 0;
                    index--) {
                if (isSupportedDigit(text.charAt(index))) {
                    return index;
                }
            }
            return -1;
        }

        private static int findDigitForward(String text, int startInclusive) {
            for (int index = Math.max(0, startInclusive); index < text.length(); index++) {
                if (isSupportedDigit(text.charAt(index))) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * A negative selection, which means the view has no cursor, is treated as the end of the
         * text.
         */
        private static int safeSelection(int selection, int length) {
            if (selection < 0) {
                return length;
            }
            return Math.min(selection, length);
        }

        /**
         * Removing a character shifts only the positions after it one place to the left.
         */
        private static int adjustSelectionAfterRemoval(int selection, int removedIndex) {
            return selection > removedIndex ? selection - 1 : selection;
        }
    }

    /**
     * NONE means the pending edit was not a lone separator deletion; BACKWARD and FORWARD pick the
     * side whose digit is removed.
     */
    private enum SeparatorDeletion {
        NONE,
        BACKWARD,
        FORWARD
    }
}

/*
 * Maps a stored receipt method code to its localized label, falling back to the unknown-method
 * string for null or unrecognized codes.
 */
package ir.evrario.ui.payment;

import android.content.Context;

import ir.evrario.R;

public final class ReceiptMethodText {
    private ReceiptMethodText() {}
    public static String label(Context context, String method) {
        return context.getString("CASH".equals(method) ? R.string.fidelity_cash : "POS".equals(method) ? R.string.fidelity_pos : "TRANSFER".equals(method) ? R.string.fidelity_transfer : R.string.correct_method_unknown);
    }
}

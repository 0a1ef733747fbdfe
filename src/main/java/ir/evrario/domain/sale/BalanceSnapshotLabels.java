/*
 * Picks the string resource for a balance label, by state and by whether the label shows the
 * balance before or after a sale. Any state other than DEBT or CREDIT, null included, gets the
 * settled labels.
 */
package ir.evrario.domain.sale;

import ir.evrario.R;

public final class BalanceSnapshotLabels {
    private BalanceSnapshotLabels() {}

    public static int labelResource(SignedBalance.State state, boolean before) {
        if (state == SignedBalance.State.DEBT) {
            return before ? R.string.sale_previous_debt_label
                    : R.string.sale_after_debt_label;
        }
        if (state == SignedBalance.State.CREDIT) {
            return before ? R.string.sale_previous_credit_label
                    : R.string.sale_after_credit_label;
        }
        return before ? R.string.sale_previous_settled_label
                : R.string.sale_after_settled_label;
    }
}

/*
 * Classifies a signed balance as debt, credit or settled and keeps its size. For example, 250
 * gives DEBT 250, -250 gives CREDIT 250, and 0 gives SETTLED 0.
 */
package ir.evrario.domain.sale;

/** Pure signed-ledger interpretation. Debt is positive; credit is negative. */
public final class SignedBalance {
    public enum State {DEBT, SETTLED, CREDIT}

    public final State state;
    public final long magnitudeRial;

    private SignedBalance(State state, long magnitudeRial) {
        this.state = state;
        this.magnitudeRial = magnitudeRial;
    }

    public static SignedBalance from(long balanceRial) {
        if (balanceRial > 0L) {
            return new SignedBalance(State.DEBT, balanceRial);
        }
        if (balanceRial < 0L) {
            return new SignedBalance(State.CREDIT, Math.abs(balanceRial));
        }
        return new SignedBalance(State.SETTLED, 0L);
    }
}

/*
 * Unchecked exception whose message is its reason's name, kept in a public field for callers to
 * branch on.
 */
package ir.evrario.domain.customer;

public final class CustomerEditException extends IllegalStateException {
    public enum Reason {
        NOT_FOUND,
        CHANGED
    }

    public final Reason reason;

    public CustomerEditException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }
}

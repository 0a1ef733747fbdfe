/*
 * An immutable history row built only by its factories. A sale row carries a saleId and may be
 * cancelled. A payment row carries a paymentId, stores its note as summary and is never cancelled.
 * The actionable checks allow opening only a row of the matching type with a positive id.
 */
package ir.evrario.ui.customer;

/** A customer history entry: either a sale or a payment. */
public final class CustomerHistoryRow {
    public enum Type { SALE, PAYMENT }
    public final Type type;
    /**
     * Exactly one of these is set, matching type, and the other is null.
     */
    public final Long saleId, paymentId;
    public final String typeLabel;
    public final long dateMillis, amountRial;
    public final String summary;
    public final boolean cancelled;

    private CustomerHistoryRow(Type type, Long saleId, Long paymentId, String typeLabel, long dateMillis, long amountRial, String summary, boolean cancelled) {
        this.type = type; this.saleId = saleId; this.paymentId = paymentId; this.typeLabel = typeLabel; this.dateMillis = dateMillis; this.amountRial = amountRial; this.summary = summary; this.cancelled = cancelled;
    }

    public static CustomerHistoryRow forSale(long saleId, String typeLabel, long dateMillis, long amountRial, String summary) {
        // Shorthand for a sale row that is not cancelled.
        return forSale(saleId, typeLabel, dateMillis, amountRial, summary, false);
    }
    public static CustomerHistoryRow forSale(long saleId, String typeLabel, long dateMillis, long amountRial, String summary, boolean cancelled) {
        return new CustomerHistoryRow(Type.SALE, saleId, null, typeLabel, dateMillis, amountRial, summary, cancelled);
    }
    public static CustomerHistoryRow forPayment(long paymentId, String typeLabel, long dateMillis, long amountRial, String note) {
        return new CustomerHistoryRow(Type.PAYMENT, null, paymentId, typeLabel, dateMillis, amountRial, note, false);
    }
    /**
     * A null or non-positive id makes the row display-only. For example, a sale row with saleId 0
     * is not actionable.
     */
    public boolean isSaleActionable() { return type == Type.SALE && saleId != null && saleId > 0; }
    public boolean isPaymentActionable() { return type == Type.PAYMENT && paymentId != null && paymentId > 0; }
    /**
     * True when either the sale check or the payment check holds.
     */
    public boolean isActionable() { return isSaleActionable() || isPaymentActionable(); }
}

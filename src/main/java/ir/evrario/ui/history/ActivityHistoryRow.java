/*
 * Holds one immutable row that describes either a sale or a payment in the combined history. Each
 * factory method fixes the type and fills only the fields for that type. Fields for the other type
 * are left null, false or zero. The constructor trims text: a null customer name becomes empty,
 * and blank optional text becomes null. persistedId and stableId derive keys for sorting and for
 * list identity.
 */
package ir.evrario.ui.history;

/** Presentation DTO for one sale or payment row in the global activity history. */
public final class ActivityHistoryRow {
    public enum Type { SALE, PAYMENT }
    public final Type type;
    /**
     * Set only on SALE rows.
     */
    public final Long saleId;
    /**
     * Set only on PAYMENT rows.
     */
    public final Long paymentId;
    public final long customerId;
    public final String customerName;
    public final long businessDate;
    public final long createdAt;
    public final long amountRial;
    public final String invoiceNumber;
    public final String note;
    /**
     * Used only by payment rows, as the sale the payment is linked to.
     */
    public final Long linkedSaleId;
    public final String linkedInvoiceNumber;
    public final boolean cancelled;
    public final long itemCount;
    /**
     * Null on payment rows; sale rows built without a status get unavailable.
     */
    public final SaleHistoryStatus invoiceStatus;
    public final String paymentMethod;
    private ActivityHistoryRow(Type type, Long saleId, Long paymentId, long customerId, String customerName,
                               long businessDate, long createdAt, long amountRial, String invoiceNumber,
                               String note, Long linkedSaleId, String linkedInvoiceNumber, boolean cancelled,
                               String paymentMethod, long itemCount, SaleHistoryStatus invoiceStatus) {
        this.itemCount = itemCount; this.invoiceStatus = invoiceStatus; this.paymentMethod = paymentMethod;
        this.type = type; this.saleId = saleId; this.paymentId = paymentId;
        this.customerId = customerId; this.customerName = safeText(customerName);
        this.businessDate = businessDate; this.createdAt = createdAt;
        this.amountRial = amountRial; this.invoiceNumber = emptyToNull(invoiceNumber);
        this.note = emptyToNull(note); this.linkedSaleId = linkedSaleId;
        this.linkedInvoiceNumber = emptyToNull(linkedInvoiceNumber); this.cancelled = cancelled;
    }
    /**
     * Shortest sale overload; the row is not cancelled.
     */
    public static ActivityHistoryRow forSale(long saleId, long customerId, String customerName,
                                             long businessDate, long createdAt, long amountRial, String invoiceNumber) {
        return forSale(saleId, customerId, customerName, businessDate, createdAt, amountRial, invoiceNumber, false);
    }
    public static ActivityHistoryRow forSale(long saleId, long customerId, String customerName,
                                             long businessDate, long createdAt, long amountRial,
                                             String invoiceNumber, boolean cancelled) {
        // Defaults: item count 0 and an unavailable status.
        return forSale(saleId, customerId, customerName, businessDate, createdAt, amountRial, invoiceNumber,
                cancelled, 0L, SaleHistoryStatus.unavailable());
    }
    public static ActivityHistoryRow forSale(long saleId, long customerId, String customerName,
                                             long businessDate, long createdAt, long amountRial,
                                             String invoiceNumber, boolean cancelled, long itemCount,
                                             SaleHistoryStatus invoiceStatus) {
        return new ActivityHistoryRow(Type.SALE, saleId, null, customerId, customerName,
                businessDate, createdAt, amountRial, invoiceNumber, null, null, null, cancelled,
                null, itemCount, invoiceStatus);
    }
    public static ActivityHistoryRow forPayment(long paymentId, long customerId, String customerName,
                                                long businessDate, long createdAt, long amountRial,
                                                String note, Long linkedSaleId, String linkedInvoiceNumber) {
        // No payment method, so paymentMethod stays null.
        return forPayment(paymentId, customerId, customerName, businessDate, createdAt, amountRial,
                note, linkedSaleId, linkedInvoiceNumber, null);
    }
    public static ActivityHistoryRow forPayment(long paymentId, long customerId, String customerName,
                                                long businessDate, long createdAt, long amountRial,
                                                String note, Long linkedSaleId, String linkedInvoiceNumber,
                                                String paymentMethod) {
        // Payment rows are never cancelled, have item count 0 and carry no invoice status.
        return new ActivityHistoryRow(Type.PAYMENT, null, paymentId, customerId, customerName,
                businessDate, createdAt,
                amountRial, null, note, linkedSaleId, linkedInvoiceNumber, false, paymentMethod, 0L, null);
    }
    /**
     * True only when the row's own id for its type is present and positive; the id of the other
     * type is ignored.
     */
    public boolean isActionable() {
        return (type == Type.SALE && saleId != null && saleId > 0)
                || (type == Type.PAYMENT && paymentId != null && paymentId > 0);
    }
    /**
     * Requires the id for this row's type to be non-null, because unboxing a null Long throws
     * NullPointerException.
     */
    public long persistedId() { return type == Type.SALE ? saleId : paymentId; }
    /**
     * Interleaves the two id spaces so they cannot collide: sale 5 gives 10 and payment 5 gives
     * 11.
     */
    public long stableId() { return persistedId() * 2L + (type == Type.PAYMENT ? 1L : 0L); }
    private static String safeText(String value) { return value == null ? "" : value.trim(); }
    /**
     * For example, "  A1 " becomes "A1", while null or "   " becomes null.
     */
    private static String emptyToNull(String value) { String cleaned = safeText(value); return cleaned.isEmpty() ? null : cleaned; }
}

/*
 * Holds one row of a payment history result across customers, filled by column name. It carries
 * the payment and customer ids, the customer name, a date, the amount, the method, a note and the
 * linked sale's invoice number.
 */
package ir.evrario.data.local.projection;

import androidx.room.ColumnInfo;

public class GlobalPaymentHistoryProjection {
    @ColumnInfo(name = "payment_id")
    public long paymentId;

    @ColumnInfo(name = "customer_id")
    public long customerId;

    @ColumnInfo(name = "customer_name")
    public String customerName;

    @ColumnInfo(name = "business_date")
    public long businessDate;

    @ColumnInfo(name = "amount_rial")
    public long amountRial;

    @ColumnInfo(name = "payment_method")
    public String paymentMethod;

    public String note;

    /**
     * Boxed, so payments with no sale read as null.
     */
    @ColumnInfo(name = "sale_id")
    public Long saleId;

    @ColumnInfo(name = "linked_invoice_number")
    public String linkedInvoiceNumber;

    @ColumnInfo(name = "created_at")
    public long createdAt;
}

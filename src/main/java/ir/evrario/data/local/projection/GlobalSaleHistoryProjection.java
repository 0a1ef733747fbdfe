/*
 * Holds one row of a sale history result across customers, filled by column name. It carries the
 * customer's name, the invoice number, the amount, the item count and the cancellation time.
 */
package ir.evrario.data.local.projection;

import androidx.room.ColumnInfo;

public class GlobalSaleHistoryProjection {
    @ColumnInfo(name = "sale_id")
    public long saleId;

    @ColumnInfo(name = "customer_id")
    public long customerId;

    @ColumnInfo(name = "customer_name")
    public String customerName;

    @ColumnInfo(name = "business_date")
    public long businessDate;

    @ColumnInfo(name = "invoice_number")
    public String invoiceNumber;

    @ColumnInfo(name = "amount_rial")
    public long amountRial;

    /**
     * Null when the sale is not cancelled, matching SaleEntity.cancelledAt.
     */
    @ColumnInfo(name = "cancelled_at")
    public Long cancelledAt;

    @ColumnInfo(name = "item_count")
    public long itemCount;

    @ColumnInfo(name = "created_at")
    public long createdAt;
}

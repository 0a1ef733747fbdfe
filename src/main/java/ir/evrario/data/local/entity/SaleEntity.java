/*
 * Maps the sales table. Each sale belongs to one customer and carries an invoice number, a date, a
 * total and an invoice discount in rials, optional balances before and after the sale, and
 * cancellation details. A non-null cancelled_at marks a cancelled sale, and the recent item name
 * query gives no price suggestion for such a sale.
 */
package ir.evrario.data.local.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * RESTRICT stops a customer with sales from being deleted. The invoice_number index speeds lookups
 * but does not enforce uniqueness.
 */
@Entity(
        tableName = "sales",
        foreignKeys = @ForeignKey(
                entity = CustomerEntity.class,
                parentColumns = "id",
                childColumns = "customer_id",
                onDelete = ForeignKey.RESTRICT
        ),
        indices = {
                @Index("customer_id"),
                @Index("sale_date"),
                @Index("invoice_number"),
                @Index("created_at")
        }
)
public class SaleEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "customer_id")
    public long customerId;

    @ColumnInfo(name = "invoice_number")
    public String invoiceNumber;

    @ColumnInfo(name = "sale_date")
    public long saleDate;

    @ColumnInfo(name = "total_amount_rial")
    public long totalAmountRial;

    @ColumnInfo(name = "invoice_discount_rial")
    public long invoiceDiscountRial;

    public String note;

    // Both balances are boxed, so a sale can be stored without them.
    @ColumnInfo(name = "previous_balance_rial")
    public Long previousBalanceRial;

    @ColumnInfo(name = "balance_after_sale_rial")
    public Long balanceAfterSaleRial;

    @ColumnInfo(name = "cancelled_at")
    public Long cancelledAt;

    @ColumnInfo(name = "cancellation_reason")
    public String cancellationReason;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}

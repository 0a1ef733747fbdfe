/*
 * Maps the payments table. Each payment belongs to one customer, may point at a sale, and records
 * an amount in rials, a date, a method and a note. Indexes on customer, sale, payment date and
 * creation time serve lookups and ordering by those columns.
 */
package ir.evrario.data.local.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * RESTRICT blocks deleting a customer who still has payments. Deleting a sale keeps its payments
 * and sets their sale_id to NULL.
 */
@Entity(
        tableName = "payments",
        foreignKeys = {
                @ForeignKey(
                        entity = CustomerEntity.class,
                        parentColumns = "id",
                        childColumns = "customer_id",
                        onDelete = ForeignKey.RESTRICT
                ),
                @ForeignKey(
                        entity = SaleEntity.class,
                        parentColumns = "id",
                        childColumns = "sale_id",
                        onDelete = ForeignKey.SET_NULL
                )
        },
        indices = {
                @Index("customer_id"),
                @Index("sale_id"),
                @Index("payment_date"),
                @Index("created_at")
        }
)
public class PaymentEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "customer_id")
    public long customerId;

    // Boxed, so both unlinked payments and the SET_NULL rule can store NULL.
    @ColumnInfo(name = "sale_id")
    public Long saleId;

    @ColumnInfo(name = "amount_rial")
    public long amountRial;

    @ColumnInfo(name = "payment_date")
    public long paymentDate;

    @ColumnInfo(name = "payment_method")
    public String paymentMethod;

    public String note;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}

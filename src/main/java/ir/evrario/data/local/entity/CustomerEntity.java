/*
 * Maps the customers table. Each row holds a customer's contact details, an opening balance in
 * rials and creation and update times, and an index keeps customer_code unique.
 */
package ir.evrario.data.local.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The unique index makes inserting a second customer with the same customer_code fail; SQLite
 * still allows several rows whose code is NULL.
 */
@Entity(
        tableName = "customers",
        indices = {@Index(value = "customer_code", unique = true)}
)
public class CustomerEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "customer_code")
    public String customerCode;

    public String name;

    public String phone;

    public String address;

    public String note;

    @ColumnInfo(name = "opening_balance_rial")
    public long openingBalanceRial;

    // Boxed, so it can be NULL, while the primitive opening_balance_rial defaults to 0.
    @ColumnInfo(name = "opening_recorded_at")
    public Long openingRecordedAt;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}

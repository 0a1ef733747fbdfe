/*
 * Maps the sale_items table. Each row is one line of a sale, with a description, quantity, unit
 * price and amount in rials, plus timestamps.
 */
package ir.evrario.data.local.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * CASCADE removes a sale's items when the sale is deleted. The description and unit_price_rial
 * indexes back lookups on those columns.
 */
@Entity(
        tableName = "sale_items",
        foreignKeys = @ForeignKey(
                entity = SaleEntity.class,
                parentColumns = "id",
                childColumns = "sale_id",
                onDelete = ForeignKey.CASCADE
        ),
        indices = {
                @Index("sale_id"),
                @Index("description"),
                @Index("unit_price_rial")
        }
)
public class SaleItemEntity {
    // Left at 0, the insert's nullif lets SQLite assign the key.
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "sale_id")
    public long saleId;

    public String description;

    @ColumnInfo(name = "amount_rial")
    public long amountRial;

    public long quantity;

    @ColumnInfo(name = "unit_price_rial")
    public long unitPriceRial;

    @ColumnInfo(name = "created_at")
    public long createdAt;

    @ColumnInfo(name = "updated_at")
    public long updatedAt;
}

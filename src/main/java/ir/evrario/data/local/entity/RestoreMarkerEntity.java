/*
 * Maps restore_finalization, a table keyed by a fixed id that stores an operation id and the
 * seller's name, phone and address.
 */
package ir.evrario.data.local.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "restore_finalization")
public class RestoreMarkerEntity {
    public static final int SINGLETON_ID = 1;

    /**
     * Every new instance starts with SINGLETON_ID, so rows written with this default share one
     * primary key.
     */
    @PrimaryKey
    public int id = SINGLETON_ID;

    @ColumnInfo(name = "operation_id")
    public String operationId;

    @ColumnInfo(name = "seller_name")
    public String sellerName;

    @ColumnInfo(name = "seller_phone")
    public String sellerPhone;

    @ColumnInfo(name = "seller_address")
    public String sellerAddress;
}

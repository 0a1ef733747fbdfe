/*
 * Maps sale_submissions as an immutable row that links a request id string to a sale id, which may
 * be null.
 */
package ir.evrario.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "sale_submissions")
public final class SaleSubmissionEntity {
    /**
     * As the primary key, each request id can appear only once, and Room requires it to be
     * non-null.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "request_id")
    public final String requestId;

    @ColumnInfo(name = "sale_id")
    public final Long saleId;

    public SaleSubmissionEntity(String requestId, Long saleId) {
        this.requestId = requestId;
        this.saleId = saleId;
    }
}

/*
 * Maps the ledger_revision table as an immutable row holding an integer key and a revision string,
 * both set through the constructor.
 */
package ir.evrario.data.local.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ledger_revision")
public final class LedgerRevisionEntity {
    @PrimaryKey
    public final int id;

    @ColumnInfo(name = "revision")
    public final String revision;

    public LedgerRevisionEntity(int id, String revision) {
        this.id = id;
        this.revision = revision;
    }
}

/*
 * Declares Room access to sale_submissions: adding a row keyed by request id and looking one up by
 * that id.
 */
package ir.evrario.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import ir.evrario.data.local.entity.SaleSubmissionEntity;

@Dao
public interface SaleSubmissionDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(SaleSubmissionEntity submission);

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM sale_submissions WHERE request_id = :requestId")
    SaleSubmissionEntity find(String requestId);
}

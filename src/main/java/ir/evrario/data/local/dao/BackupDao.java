/*
 * Declares the Room queries that read the customers, sales, sale items and payments tables in
 * full, each in a fixed ascending order, and combines their results into one BackupSnapshot.
 */
package ir.evrario.data.local.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.BackupSnapshot;

@Dao
public interface BackupDao {
    @Query("SELECT * FROM customers ORDER BY id ASC")
    java.util.List<CustomerEntity> getCustomersForBackup();

    @Query("SELECT * FROM sales ORDER BY id ASC")
    java.util.List<SaleEntity> getSalesForBackup();

    @Query("SELECT * FROM sale_items ORDER BY sale_id ASC, id ASC")
    java.util.List<SaleItemEntity> getSaleItemsForBackup();

    @Query("SELECT * FROM payments ORDER BY id ASC")
    java.util.List<PaymentEntity> getPaymentsForBackup();

    /**
     * Runs the four reads inside one transaction so the snapshot reflects a single state of all
     * four tables.
     */
    @Transaction
    default BackupSnapshot loadSnapshot() {
        return new BackupSnapshot(
                getCustomersForBackup(),
                getSalesForBackup(),
                getSaleItemsForBackup(),
                getPaymentsForBackup()
        );
    }
}

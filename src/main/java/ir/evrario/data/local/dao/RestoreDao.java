/*
 * Declares the Room queries that wipe the customer, sale, sale item and payment tables and reload
 * them from a restore payload. It also records a restore marker and a ledger revision tied to the
 * same operation id. replaceLedgerAndStageSettings runs all of these steps in one transaction.
 */
package ir.evrario.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.LedgerRevisionEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.RestoreMarkerEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.restore.RestorePayload;

import java.util.List;

@Dao
public interface RestoreDao {
  @Query("DELETE FROM payments")
  void deletePayments();

  @Query("DELETE FROM sale_items")
  void deleteSaleItems();

  @Query("DELETE FROM sales")
  void deleteSales();

  @Query("DELETE FROM customers")
  void deleteCustomers();

  @Insert(onConflict = OnConflictStrategy.ABORT)
  void insertCustomers(List<CustomerEntity> rows);

  @Insert(onConflict = OnConflictStrategy.ABORT)
  void insertSales(List<SaleEntity> rows);

  @Insert(onConflict = OnConflictStrategy.ABORT)
  void insertSaleItems(List<SaleItemEntity> rows);

  @Insert(onConflict = OnConflictStrategy.ABORT)
  void insertPayments(List<PaymentEntity> rows);

  /**
   * Returns null when no marker row exists.
   */
  @Query("SELECT * FROM restore_finalization WHERE id = " + RestoreMarkerEntity.SINGLETON_ID)
  RestoreMarkerEntity getMarker();

  /**
   * REPLACE overwrites any earlier marker that has the same key.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void putMarker(RestoreMarkerEntity marker);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void putRevision(LedgerRevisionEntity revision);

  /**
   * Returns the number of rows removed, which is 0 when no marker carries that operation id.
   */
  @Query("DELETE FROM restore_finalization WHERE operation_id = :operationId")
  int deleteMarker(String operationId);

  @Transaction
  default void replaceLedgerAndStageSettings(
      RestorePayload payload,
      RestoreMarkerEntity marker) {
    // Fails before anything is deleted, so a missing argument never leaves the tables empty.
    if (payload == null || marker == null) throw new IllegalArgumentException("Restore payload and marker are required.");

    // Payments go first because they refer to sales and customers. Those tables are then refilled
    // parent-first.
    deletePayments();
    deleteSaleItems();
    deleteSales();
    deleteCustomers();
    // ABORT on a duplicate key throws, and because of @Transaction the deletions are rolled back
    // too.
    insertCustomers(payload.customers);
    insertSales(payload.sales);
    insertSaleItems(payload.saleItems);
    insertPayments(payload.payments);

    putMarker(marker);
    // Row 1 is the single revision row, replaced with this restore's operation id and later read
    // back by ledgerRevision.
    putRevision(new LedgerRevisionEntity(1, marker.operationId));
  }

  @Query("SELECT revision FROM ledger_revision WHERE id = 1")
  String ledgerRevision();
}

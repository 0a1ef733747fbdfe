/*
 * Stores and reads the data for a ledger restore on a Room database. The constructor builds six
 * insert adapters once. Each adapter turns an entity into a bound INSERT statement, one each for
 * customers, sales, sale items, payments, the restore marker and the ledger revision row. Write
 * methods run through DBUtil.performBlocking as non-read-only transactions, and the bulk deletes
 * empty whole tables. ledgerRevision and getMarker run read-only and map the row with id 1 to a
 * value, or to null when the row is absent. replaceLedgerAndStageSettings runs the interface's
 * default body inside one transaction.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.LedgerRevisionEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.RestoreMarkerEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.restore.RestorePayload;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@SuppressWarnings(value = "unchecked")
public final class RestoreDao_Impl implements RestoreDao {
  /**
   * Every method runs its statements against this one database.
   */
  private final RoomDatabase __db;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity;

  private final EntityInsertAdapter<SaleEntity> __insertAdapterOfSaleEntity;

  private final EntityInsertAdapter<SaleItemEntity> __insertAdapterOfSaleItemEntity;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity;

  private final EntityInsertAdapter<RestoreMarkerEntity> __insertAdapterOfRestoreMarkerEntity;

  private final EntityInsertAdapter<LedgerRevisionEntity> __insertAdapterOfLedgerRevisionEntity;

  public RestoreDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCustomerEntity = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid, while a
        // nonzero id keeps its value. For example, id 0 gets a new rowid and id 17 is stored as
        // 17. Under OR ABORT, a conflicting row fails the statement instead of overwriting it.
        return "INSERT OR ABORT INTO `customers` (`id`,`customer_code`,`name`,`phone`,`note`,`address`,`opening_balance_rial`,`opening_recorded_at`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CustomerEntity entity) {
        // The id is always bound as a number, and the nullif in the query handles the 0 case.
        statement.bindLong(1, entity.id);
        // Each nullable text field binds an explicit NULL when the Java field is null, because
        // bindText takes no null.
        if (entity.customerCode == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.customerCode);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.name);
        }
        if (entity.phone == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.phone);
        }
        if (entity.note == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.note);
        }
        if (entity.address == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.address);
        }
        // The opening balance is always bound as a number, while its recorded-at time (next) may
        // be NULL.
        statement.bindLong(7, entity.openingBalanceRial);
        if (entity.openingRecordedAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.openingRecordedAt);
        }
        statement.bindLong(9, entity.createdAt);
        statement.bindLong(10, entity.updatedAt);
      }
    };
    this.__insertAdapterOfSaleEntity = new EntityInsertAdapter<SaleEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Sales follow the same id rule: 0 means a new rowid and a nonzero id is kept as given.
        return "INSERT OR ABORT INTO `sales` (`id`,`customer_id`,`invoice_number`,`sale_date`,`invoice_discount_rial`,`total_amount_rial`,`previous_balance_rial`,`balance_after_sale_rial`,`cancelled_at`,`cancellation_reason`,`note`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SaleEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.customerId);
        if (entity.invoiceNumber == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.invoiceNumber);
        }
        statement.bindLong(4, entity.saleDate);
        statement.bindLong(5, entity.invoiceDiscountRial);
        statement.bindLong(6, entity.totalAmountRial);
        // The balance snapshot columns are nullable, so a sale row can be stored without them.
        if (entity.previousBalanceRial == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.previousBalanceRial);
        }
        if (entity.balanceAfterSaleRial == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.balanceAfterSaleRial);
        }
        if (entity.cancelledAt == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.cancelledAt);
        }
        if (entity.cancellationReason == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.cancellationReason);
        }
        if (entity.note == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.note);
        }
        statement.bindLong(12, entity.createdAt);
        statement.bindLong(13, entity.updatedAt);
      }
    };
    this.__insertAdapterOfSaleItemEntity = new EntityInsertAdapter<SaleItemEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Sale items use the same nullif id rule. amount_rial is stored exactly as it is on the
        // entity.
        return "INSERT OR ABORT INTO `sale_items` (`id`,`sale_id`,`description`,`amount_rial`,`quantity`,`unit_price_rial`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SaleItemEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.saleId);
        if (entity.description == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.description);
        }
        statement.bindLong(4, entity.amountRial);
        statement.bindLong(5, entity.quantity);
        statement.bindLong(6, entity.unitPriceRial);
        statement.bindLong(7, entity.createdAt);
        statement.bindLong(8, entity.updatedAt);
      }
    };
    this.__insertAdapterOfPaymentEntity = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR ABORT INTO `payments` (`id`,`customer_id`,`sale_id`,`amount_rial`,`payment_date`,`note`,`payment_method`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.customerId);
        // A null saleId binds NULL, so a payment can be stored without a link to a sale.
        if (entity.saleId == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.saleId);
        }
        statement.bindLong(4, entity.amountRial);
        statement.bindLong(5, entity.paymentDate);
        if (entity.note == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.note);
        }
        if (entity.paymentMethod == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.paymentMethod);
        }
        statement.bindLong(8, entity.createdAt);
        statement.bindLong(9, entity.updatedAt);
      }
    };
    this.__insertAdapterOfRestoreMarkerEntity = new EntityInsertAdapter<RestoreMarkerEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // This query has no nullif and uses OR REPLACE, so the id is stored as given and a row
        // with an existing id replaces the old one. Because of this, the marker read with id 1 can
        // be rewritten in place.
        return "INSERT OR REPLACE INTO `restore_finalization` (`id`,`operation_id`,`seller_name`,`seller_phone`,`seller_address`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RestoreMarkerEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.operationId == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.operationId);
        }
        if (entity.sellerName == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.sellerName);
        }
        if (entity.sellerPhone == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.sellerPhone);
        }
        if (entity.sellerAddress == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.sellerAddress);
        }
      }
    };
    this.__insertAdapterOfLedgerRevisionEntity = new EntityInsertAdapter<LedgerRevisionEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // OR REPLACE with the id bound as is lets repeated calls overwrite the revision row that
        // has the same id.
        return "INSERT OR REPLACE INTO `ledger_revision` (`id`,`revision`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LedgerRevisionEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.revision == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.revision);
        }
      }
    };
  }

  @Override
  public void insertCustomers(final List<CustomerEntity> items) {
    // The arguments false and true mean not read-only and inside a transaction. A failing row
    // therefore rolls back the whole list, so no partial batch remains.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The adapter binds and executes its statement once for each entity in the list.
      __insertAdapterOfCustomerEntity.insert(_connection, items);
      return null;
    });
  }

  @Override
  public void insertSales(final List<SaleEntity> items) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSaleEntity.insert(_connection, items);
      return null;
    });
  }

  @Override
  public void insertSaleItems(final List<SaleItemEntity> items) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSaleItemEntity.insert(_connection, items);
      return null;
    });
  }

  @Override
  public void insertPayments(final List<PaymentEntity> items) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfPaymentEntity.insert(_connection, items);
      return null;
    });
  }

  @Override
  public void putMarker(final RestoreMarkerEntity marker) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // A single marker is written, replacing any stored marker that has the same id.
      __insertAdapterOfRestoreMarkerEntity.insert(_connection, marker);
      return null;
    });
  }

  @Override
  public void putRevision(final LedgerRevisionEntity row) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfLedgerRevisionEntity.insert(_connection, row);
      return null;
    });
  }

  @Override
  public void replaceLedgerAndStageSettings(final RestorePayload payload,
      final RestoreMarkerEntity marker) {
    // Runs the interface's default implementation inside one write transaction
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The DAO calls made by the default body run on this thread inside this outer transaction,
      // so they commit together or not at all. The Unit value returned is discarded.
      RestoreDao.super.replaceLedgerAndStageSettings(payload, marker);
      return Unit.INSTANCE;
    });
  }

  @Override
  public String ledgerRevision() {
    // Only the row with id 1 is read.
    final String _sql = "SELECT revision FROM ledger_revision WHERE id = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final String _result;
        // A missing row and a NULL revision both give null, so callers cannot tell the two apart.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public RestoreMarkerEntity getMarker() {
    // Reads the single marker row stored under id 1.
    final String _sql = "SELECT * FROM restore_finalization WHERE id = 1 LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column indexes are resolved by name before stepping, and a missing column throws before
        // any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfOperationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation_id");
        final int _columnIndexOfSellerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "seller_name");
        final int _columnIndexOfSellerPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "seller_phone");
        final int _columnIndexOfSellerAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "seller_address");
        final RestoreMarkerEntity _result;
        if (_stmt.step()) {
          _result = new RestoreMarkerEntity();
          // The stored id is read as a long and narrowed to int.
          _result.id = (int) (_stmt.getLong(_columnIndexOfId));
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _result.operationId = null;
          } else {
            _result.operationId = _stmt.getText(_columnIndexOfOperationId);
          }
          if (_stmt.isNull(_columnIndexOfSellerName)) {
            _result.sellerName = null;
          } else {
            _result.sellerName = _stmt.getText(_columnIndexOfSellerName);
          }
          if (_stmt.isNull(_columnIndexOfSellerPhone)) {
            _result.sellerPhone = null;
          } else {
            _result.sellerPhone = _stmt.getText(_columnIndexOfSellerPhone);
          }
          if (_stmt.isNull(_columnIndexOfSellerAddress)) {
            _result.sellerAddress = null;
          } else {
            _result.sellerAddress = _stmt.getText(_columnIndexOfSellerAddress);
          }
        } else {
          // If no row has id 1, the result is null and no entity is created.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deletePayments() {
    // This has no WHERE clause, so it removes every payment row.
    final String _sql = "DELETE FROM payments";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteSaleItems() {
    // Removes every sale item row.
    final String _sql = "DELETE FROM sale_items";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteSales() {
    // Removes every sale row.
    final String _sql = "DELETE FROM sales";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteCustomers() {
    // Removes every customer row.
    final String _sql = "DELETE FROM customers";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public int deleteMarker(final String operationId) {
    // The marker is deleted only if its operation_id matches. A null operationId binds NULL, and
    // "= NULL" is never true in SQL, so nothing is deleted and the result is 0.
    final String _sql = "DELETE FROM restore_finalization WHERE id = 1 AND operation_id = ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (operationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, operationId);
        }
        _stmt.step();
        // Returns the rows changed by this DELETE: 1 when the marker with id 1 matched and 0
        // otherwise.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * No type converters are needed, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

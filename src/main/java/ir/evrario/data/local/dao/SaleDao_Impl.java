/*
 * Implements SaleDao on a Room database. The constructor builds four insert adapters once, for
 * sales, sale items, customers and payments. The query methods each prepare SQL, bind the id
 * argument, step through the rows and copy columns into entity or projection objects. Every method
 * runs through DBUtil.performBlocking on the shared __db, and its two flags choose read-only
 * versus writable access and whether a transaction wraps the work. getSaleWithItemsById reads in
 * two passes around a batched item fetch, and the two combined inserts run SaleDao's default
 * bodies inside one writable transaction.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.projection.GlobalSaleHistoryProjection;
import ir.evrario.data.local.relation.SaleWithItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class SaleDao_Impl implements SaleDao {
  // Every method runs against this database through DBUtil.performBlocking; it is fixed at
  // construction and shared by all calls, while each statement is prepared and closed within a
  // single call.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insert; the adapter pairs createQuery's SQL with
  // bind, which copies one SaleEntity into the statement.
  private final EntityInsertAdapter<SaleEntity> __insertAdapterOfSaleEntity;

  private final EntityInsertAdapter<SaleItemEntity> __insertAdapterOfSaleItemEntity;

  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity;

  // Only builds the adapters; no SQL runs until a DAO method is called, so constructing this
  // object has no database side effects.
  public SaleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSaleEntity = new EntityInsertAdapter<SaleEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid, while a nonzero
        // id is stored as given. For example, entity.id = 0 inserts with an automatic id such as
        // 42, and that id is what insert returns. OR ABORT makes a constraint violation throw
        // instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `sales` (`id`,`customer_id`,`invoice_number`,`sale_date`,`invoice_discount_rial`,`total_amount_rial`,`previous_balance_rial`,`balance_after_sale_rial`,`cancelled_at`,`cancellation_reason`,`note`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SaleEntity entity) {
        // Bind positions 1 to 13 must match the column order in createQuery; adding or reordering
        // a column means changing both places together.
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
        // previousBalanceRial is a boxed Long, so null is stored as SQL NULL rather than 0, and
        // getById reads it back as null, not as a zero balance.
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
        // The timestamps are primitive longs and are always bound, so these two columns never
        // receive NULL from this adapter.
        statement.bindLong(12, entity.createdAt);
        statement.bindLong(13, entity.updatedAt);
      }
    };
    this.__insertAdapterOfSaleItemEntity = new EntityInsertAdapter<SaleItemEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Uses the same nullif(?, 0) id rule as sales. Each item carries its sale's id in saleId,
        // so that id must already be set on the entity before the item is inserted.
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
        // quantity, amountRial and unitPriceRial are bound independently; nothing here derives the
        // amount from quantity times unit price, so the caller keeps them consistent.
        statement.bindLong(5, entity.quantity);
        statement.bindLong(6, entity.unitPriceRial);
        statement.bindLong(7, entity.createdAt);
        statement.bindLong(8, entity.updatedAt);
      }
    };
    this.__insertAdapterOfCustomerEntity = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // A customer with id 0 gets a new rowid; the five text columns bind NULL when their fields
        // are null.
        return "INSERT OR ABORT INTO `customers` (`id`,`customer_code`,`name`,`phone`,`note`,`address`,`opening_balance_rial`,`opening_recorded_at`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CustomerEntity entity) {
        statement.bindLong(1, entity.id);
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
        // openingBalanceRial is primitive and always bound, whereas openingRecordedAt is nullable,
        // so a balance of 0 can be stored with no recording time.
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
    this.__insertAdapterOfPaymentEntity = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Payments follow the same nullif(?, 0) and OR ABORT rules; columns 2 and 3 link the
        // payment to a customer and, optionally, a sale.
        return "INSERT OR ABORT INTO `payments` (`id`,`customer_id`,`sale_id`,`amount_rial`,`payment_date`,`note`,`payment_method`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.customerId);
        // A null saleId is stored as NULL, so a payment can exist tied only to its customer and
        // not to any sale.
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
  }

  // Writable and wrapped in a transaction; the result is the rowid of the new sales row, which is
  // the generated id when sale.id was 0.
  @Override
  public long insert(final SaleEntity sale) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfSaleEntity.insertAndReturnId(_connection, sale);
    });
  }

  // All items go in under one transaction, and the ids come back in the list's order. An ABORT on
  // any item throws out of performBlocking, so the transaction does not commit.
  @Override
  public List<Long> insertItems(final List<SaleItemEntity> items) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfSaleItemEntity.insertAndReturnIdsList(_connection, items);
    });
  }

  @Override
  public long insertCustomer(final CustomerEntity customer) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfCustomerEntity.insertAndReturnId(_connection, customer);
    });
  }

  @Override
  public long insertPayment(final PaymentEntity payment) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfPaymentEntity.insertAndReturnId(_connection, payment);
    });
  }

  // The lambda ignores _connection and simply runs SaleDao's default body while a writable
  // transaction is open, returning that body's result unchanged.
  @Override
  public long insertSaleWithItems(final SaleEntity sale, final List<SaleItemEntity> items) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return SaleDao.super.insertSaleWithItems(sale, items);
    });
  }

  // The four arguments pass straight through to SaleDao's default body, inside the same kind of
  // single transaction as insertSaleWithItems.
  @Override
  public long insertSaleWithItemsAndPayment(final CustomerEntity newCustomer, final SaleEntity sale,
      final List<SaleItemEntity> items, final PaymentEntity payment) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return SaleDao.super.insertSaleWithItemsAndPayment(newCustomer, sale, items, payment);
    });
  }

  // Read-only with no transaction. The result is 0 both when the customer's balance is 0 and when
  // no customer has this id, so callers cannot tell the two cases apart from the value alone.
  @Override
  public long getOpeningBalance(final long customerId) {
    final String _sql = "SELECT opening_balance_rial FROM customers WHERE id=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final long _result;
        // step() returning false means no row matched, which is the source of the 0 fallback.
        if (_stmt.step()) {
          _result = _stmt.getLong(0);
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every payment for the customer, in no set order because the SQL has no ORDER BY; the
  // list is empty when the customer has none.
  @Override
  public List<PaymentEntity> getCustomerPayments(final long customerId) {
    final String _sql = "SELECT * FROM payments WHERE customer_id=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        // Column positions are resolved by name once, before the loop; getColumnIndexOrThrow
        // throws if a column such as sale_id is missing from the table.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfSaleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_id");
        final int _columnIndexOfAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount_rial");
        final int _columnIndexOfPaymentDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payment_date");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfPaymentMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payment_method");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final List<PaymentEntity> _result = new ArrayList<PaymentEntity>();
        while (_stmt.step()) {
          final PaymentEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final long _tmpCustomerId;
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId);
          final Long _tmpSaleId;
          // sale_id can be NULL (see the payment insert), so it is checked before getLong, which
          // would otherwise turn NULL into 0.
          if (_stmt.isNull(_columnIndexOfSaleId)) {
            _tmpSaleId = null;
          } else {
            _tmpSaleId = _stmt.getLong(_columnIndexOfSaleId);
          }
          final long _tmpAmountRial;
          _tmpAmountRial = _stmt.getLong(_columnIndexOfAmountRial);
          final long _tmpPaymentDate;
          _tmpPaymentDate = _stmt.getLong(_columnIndexOfPaymentDate);
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final String _tmpPaymentMethod;
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null;
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // The entity is filled by direct field assignment after every column has been read; a
          // new object is made for each row.
          _item = new PaymentEntity();
          _item.id = _tmpId;
          _item.customerId = _tmpCustomerId;
          _item.saleId = _tmpSaleId;
          _item.amountRial = _tmpAmountRial;
          _item.paymentDate = _tmpPaymentDate;
          _item.note = _tmpNote;
          _item.paymentMethod = _tmpPaymentMethod;
          _item.createdAt = _tmpCreatedAt;
          _item.updatedAt = _tmpUpdatedAt;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public SaleEntity getById(final long id) {
    // LIMIT 1 stops after the first row; the method returns null when no sale has this id.
    final String _sql = "SELECT * FROM sales WHERE id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfInvoiceNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_number");
        final int _columnIndexOfSaleDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_date");
        final int _columnIndexOfInvoiceDiscountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_discount_rial");
        final int _columnIndexOfTotalAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_amount_rial");
        final int _columnIndexOfPreviousBalanceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previous_balance_rial");
        final int _columnIndexOfBalanceAfterSaleRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "balance_after_sale_rial");
        final int _columnIndexOfCancelledAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancelled_at");
        final int _columnIndexOfCancellationReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancellation_reason");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final SaleEntity _result;
        // At most one row is read; every nullable column goes through isNull so NULL stays null
        // instead of becoming 0.
        if (_stmt.step()) {
          _result = new SaleEntity();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.customerId = _stmt.getLong(_columnIndexOfCustomerId);
          if (_stmt.isNull(_columnIndexOfInvoiceNumber)) {
            _result.invoiceNumber = null;
          } else {
            _result.invoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber);
          }
          _result.saleDate = _stmt.getLong(_columnIndexOfSaleDate);
          _result.invoiceDiscountRial = _stmt.getLong(_columnIndexOfInvoiceDiscountRial);
          _result.totalAmountRial = _stmt.getLong(_columnIndexOfTotalAmountRial);
          if (_stmt.isNull(_columnIndexOfPreviousBalanceRial)) {
            _result.previousBalanceRial = null;
          } else {
            _result.previousBalanceRial = _stmt.getLong(_columnIndexOfPreviousBalanceRial);
          }
          if (_stmt.isNull(_columnIndexOfBalanceAfterSaleRial)) {
            _result.balanceAfterSaleRial = null;
          } else {
            _result.balanceAfterSaleRial = _stmt.getLong(_columnIndexOfBalanceAfterSaleRial);
          }
          if (_stmt.isNull(_columnIndexOfCancelledAt)) {
            _result.cancelledAt = null;
          } else {
            _result.cancelledAt = _stmt.getLong(_columnIndexOfCancelledAt);
          }
          if (_stmt.isNull(_columnIndexOfCancellationReason)) {
            _result.cancellationReason = null;
          } else {
            _result.cancellationReason = _stmt.getText(_columnIndexOfCancellationReason);
          }
          if (_stmt.isNull(_columnIndexOfNote)) {
            _result.note = null;
          } else {
            _result.note = _stmt.getText(_columnIndexOfNote);
          }
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Read-only but inside a transaction, so the sale row and the item fetch see the same database
  // state. The statement is stepped twice: once to collect keys and once to build the result.
  @Override
  public SaleWithItems getSaleWithItemsById(final long id) {
    final String _sql = "SELECT * FROM sales WHERE id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfInvoiceNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_number");
        final int _columnIndexOfSaleDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_date");
        final int _columnIndexOfInvoiceDiscountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_discount_rial");
        final int _columnIndexOfTotalAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_amount_rial");
        final int _columnIndexOfPreviousBalanceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previous_balance_rial");
        final int _columnIndexOfBalanceAfterSaleRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "balance_after_sale_rial");
        final int _columnIndexOfCancelledAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancelled_at");
        final int _columnIndexOfCancellationReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancellation_reason");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        // Maps each sale id to the list that will receive its items; __fetchRelationship... fills
        // these lists in place.
        final LongSparseArray<ArrayList<SaleItemEntity>> _collectionItems = new LongSparseArray<ArrayList<SaleItemEntity>>();
        // First pass: only the ids are read, and an empty list is registered under each one.
        while (_stmt.step()) {
          final Long _tmpKey;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId);
          }
          if (_tmpKey != null) {
            // The containsKey check keeps an existing list when an id repeats; with LIMIT 1 there
            // is at most one key.
            if (!_collectionItems.containsKey(_tmpKey)) {
              _collectionItems.put(_tmpKey, new ArrayList<SaleItemEntity>());
            }
          }
        }
        // reset() rewinds the statement so the second step() reads the same row again; without it
        // the build pass would see no row and return null.
        _stmt.reset();
        // Items must be loaded before the result is built, because the second pass takes each list
        // straight from _collectionItems.
        __fetchRelationshipsaleItemsAsirEvrarioDataLocalEntitySaleItemEntity(_connection, _collectionItems);
        final SaleWithItems _result;
        if (_stmt.step()) {
          final SaleEntity _tmpSale;
          // The sale object is left null only when every column of the row is NULL; if even one
          // column has a value, a SaleEntity is built.
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfCustomerId) && _stmt.isNull(_columnIndexOfInvoiceNumber) && _stmt.isNull(_columnIndexOfSaleDate) && _stmt.isNull(_columnIndexOfInvoiceDiscountRial) && _stmt.isNull(_columnIndexOfTotalAmountRial) && _stmt.isNull(_columnIndexOfPreviousBalanceRial) && _stmt.isNull(_columnIndexOfBalanceAfterSaleRial) && _stmt.isNull(_columnIndexOfCancelledAt) && _stmt.isNull(_columnIndexOfCancellationReason) && _stmt.isNull(_columnIndexOfNote) && _stmt.isNull(_columnIndexOfCreatedAt) && _stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpSale = null;
          } else {
            _tmpSale = new SaleEntity();
            _tmpSale.id = _stmt.getLong(_columnIndexOfId);
            _tmpSale.customerId = _stmt.getLong(_columnIndexOfCustomerId);
            if (_stmt.isNull(_columnIndexOfInvoiceNumber)) {
              _tmpSale.invoiceNumber = null;
            } else {
              _tmpSale.invoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber);
            }
            _tmpSale.saleDate = _stmt.getLong(_columnIndexOfSaleDate);
            _tmpSale.invoiceDiscountRial = _stmt.getLong(_columnIndexOfInvoiceDiscountRial);
            _tmpSale.totalAmountRial = _stmt.getLong(_columnIndexOfTotalAmountRial);
            if (_stmt.isNull(_columnIndexOfPreviousBalanceRial)) {
              _tmpSale.previousBalanceRial = null;
            } else {
              _tmpSale.previousBalanceRial = _stmt.getLong(_columnIndexOfPreviousBalanceRial);
            }
            if (_stmt.isNull(_columnIndexOfBalanceAfterSaleRial)) {
              _tmpSale.balanceAfterSaleRial = null;
            } else {
              _tmpSale.balanceAfterSaleRial = _stmt.getLong(_columnIndexOfBalanceAfterSaleRial);
            }
            if (_stmt.isNull(_columnIndexOfCancelledAt)) {
              _tmpSale.cancelledAt = null;
            } else {
              _tmpSale.cancelledAt = _stmt.getLong(_columnIndexOfCancelledAt);
            }
            if (_stmt.isNull(_columnIndexOfCancellationReason)) {
              _tmpSale.cancellationReason = null;
            } else {
              _tmpSale.cancellationReason = _stmt.getText(_columnIndexOfCancellationReason);
            }
            if (_stmt.isNull(_columnIndexOfNote)) {
              _tmpSale.note = null;
            } else {
              _tmpSale.note = _stmt.getText(_columnIndexOfNote);
            }
            _tmpSale.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
            _tmpSale.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          }
          final ArrayList<SaleItemEntity> _tmpItemsCollection;
          final Long _tmpKey_1;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId);
          }
          // The list comes from the map filled earlier; a sale with no items gets the empty list
          // registered in the first pass, not null.
          if (_tmpKey_1 != null) {
            _tmpItemsCollection = _collectionItems.get(_tmpKey_1);
          } else {
            _tmpItemsCollection = new ArrayList<SaleItemEntity>();
          }
          _result = new SaleWithItems();
          _result.sale = _tmpSale;
          _result.items = _tmpItemsCollection;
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
  public List<SaleEntity> getByCustomerId(final long customerId) {
    // Newest sale_date first, with created_at breaking ties. Cancelled sales are included because
    // there is no filter on cancelled_at.
    final String _sql = "SELECT * FROM sales WHERE customer_id = ? ORDER BY sale_date DESC, created_at DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfInvoiceNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_number");
        final int _columnIndexOfSaleDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_date");
        final int _columnIndexOfInvoiceDiscountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_discount_rial");
        final int _columnIndexOfTotalAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_amount_rial");
        final int _columnIndexOfPreviousBalanceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previous_balance_rial");
        final int _columnIndexOfBalanceAfterSaleRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "balance_after_sale_rial");
        final int _columnIndexOfCancelledAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancelled_at");
        final int _columnIndexOfCancellationReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancellation_reason");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final List<SaleEntity> _result = new ArrayList<SaleEntity>();
        while (_stmt.step()) {
          final SaleEntity _item;
          _item = new SaleEntity();
          _item.id = _stmt.getLong(_columnIndexOfId);
          _item.customerId = _stmt.getLong(_columnIndexOfCustomerId);
          if (_stmt.isNull(_columnIndexOfInvoiceNumber)) {
            _item.invoiceNumber = null;
          } else {
            _item.invoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber);
          }
          _item.saleDate = _stmt.getLong(_columnIndexOfSaleDate);
          _item.invoiceDiscountRial = _stmt.getLong(_columnIndexOfInvoiceDiscountRial);
          _item.totalAmountRial = _stmt.getLong(_columnIndexOfTotalAmountRial);
          if (_stmt.isNull(_columnIndexOfPreviousBalanceRial)) {
            _item.previousBalanceRial = null;
          } else {
            _item.previousBalanceRial = _stmt.getLong(_columnIndexOfPreviousBalanceRial);
          }
          if (_stmt.isNull(_columnIndexOfBalanceAfterSaleRial)) {
            _item.balanceAfterSaleRial = null;
          } else {
            _item.balanceAfterSaleRial = _stmt.getLong(_columnIndexOfBalanceAfterSaleRial);
          }
          if (_stmt.isNull(_columnIndexOfCancelledAt)) {
            _item.cancelledAt = null;
          } else {
            _item.cancelledAt = _stmt.getLong(_columnIndexOfCancelledAt);
          }
          if (_stmt.isNull(_columnIndexOfCancellationReason)) {
            _item.cancellationReason = null;
          } else {
            _item.cancellationReason = _stmt.getText(_columnIndexOfCancellationReason);
          }
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<GlobalSaleHistoryProjection> getGlobalHistoryRows() {
    // The INNER JOIN drops any sale whose customer_id has no customers row. The correlated
    // subquery counts each sale's items, and ordering by date, then created_at, then id DESC gives
    // a fixed order even when timestamps tie.
    final String _sql = "SELECT sales.id AS sale_id, sales.customer_id AS customer_id, customers.name AS customer_name, sales.sale_date AS business_date, sales.created_at AS created_at, sales.total_amount_rial AS amount_rial, sales.invoice_number AS invoice_number, sales.cancelled_at AS cancelled_at, (SELECT COUNT(*) FROM sale_items WHERE sale_items.sale_id = sales.id) AS item_count FROM sales INNER JOIN customers ON customers.id = sales.customer_id ORDER BY sales.sale_date DESC, sales.created_at DESC, sales.id DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are fixed positions in the SELECT list rather than name lookups, so reordering
        // the select list means renumbering these.
        final int _columnIndexOfSaleId = 0;
        final int _columnIndexOfCustomerId = 1;
        final int _columnIndexOfCustomerName = 2;
        final int _columnIndexOfBusinessDate = 3;
        final int _columnIndexOfCreatedAt = 4;
        final int _columnIndexOfAmountRial = 5;
        final int _columnIndexOfInvoiceNumber = 6;
        final int _columnIndexOfCancelledAt = 7;
        final int _columnIndexOfItemCount = 8;
        final List<GlobalSaleHistoryProjection> _result = new ArrayList<GlobalSaleHistoryProjection>();
        while (_stmt.step()) {
          final GlobalSaleHistoryProjection _item;
          _item = new GlobalSaleHistoryProjection();
          _item.saleId = _stmt.getLong(_columnIndexOfSaleId);
          _item.customerId = _stmt.getLong(_columnIndexOfCustomerId);
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _item.customerName = null;
          } else {
            _item.customerName = _stmt.getText(_columnIndexOfCustomerName);
          }
          _item.businessDate = _stmt.getLong(_columnIndexOfBusinessDate);
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.amountRial = _stmt.getLong(_columnIndexOfAmountRial);
          if (_stmt.isNull(_columnIndexOfInvoiceNumber)) {
            _item.invoiceNumber = null;
          } else {
            _item.invoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber);
          }
          if (_stmt.isNull(_columnIndexOfCancelledAt)) {
            _item.cancelledAt = null;
          } else {
            _item.cancelledAt = _stmt.getLong(_columnIndexOfCancelledAt);
          }
          // COUNT(*) always gives a number, so itemCount is 0, not NULL, for a sale without items.
          _item.itemCount = _stmt.getLong(_columnIndexOfItemCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public long getTotalSalesForCustomer(final long customerId) {
    // Sums only sales that are not cancelled; COALESCE turns the NULL sum of no rows into 0. For
    // example, sales of 500 and 300 where the 300 sale has cancelled_at set give 500.
    final String _sql = "SELECT COALESCE(SUM(total_amount_rial), 0) FROM sales WHERE customer_id = ? AND cancelled_at IS NULL";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final long _result;
        // An aggregate without GROUP BY always yields one row, so the 0L branch only guards
        // against an empty step.
        if (_stmt.step()) {
          _result = _stmt.getLong(0);
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public long getTotalPaymentsForCustomer(final long customerId) {
    // Sums every payment for the customer with no cancellation filter, including payments with no
    // linked sale; for example, 200 plus 150 gives 350, and no payments gives 0.
    final String _sql = "SELECT COALESCE(SUM(amount_rial), 0) FROM payments WHERE customer_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final long _result;
        if (_stmt.step()) {
          _result = _stmt.getLong(0);
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public String getNextInvoiceNumber() {
    // Takes the largest invoice_number read as an integer, adds 1 and zero-pads to six digits. For
    // example, existing "000041" and "000007" give MAX 41, so the result is "000042"; an empty
    // table gives 0 + 1, which is "000001". The width is only a minimum, so numbers above 999999
    // print with more digits.
    final String _sql = "SELECT printf('%06d', COALESCE(MAX(CAST(invoice_number AS INTEGER)), 0) + 1) FROM sales";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final String _result;
        if (_stmt.step()) {
          // The one aggregate row is read as text; NULL becomes a null String rather than an empty
          // one.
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

  // No type converters are involved, since every column maps to a long, a Long or a String
  // directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Loads sale_items rows whose sale_id is a key in _map and appends each one to that key's list,
  // so the caller's lists are filled in place and nothing is returned.
  private void __fetchRelationshipsaleItemsAsirEvrarioDataLocalEntitySaleItemEntity(
      final SQLiteConnection _connection,
      final LongSparseArray<ArrayList<SaleItemEntity>> _map) {
    // With no keys there is nothing to look up, and an empty IN () list would not be valid SQL.
    if (_map.isEmpty()) {
      return;
    }
    // More than 999 keys would exceed SQLite's classic limit on bound parameters, so RelationUtil
    // splits the map into batches of at most 999 and calls this method again on each. For example,
    // 2500 keys are handled in three or more separate queries.
    if (_map.size() > 999) {
      RelationUtil.recursiveFetchLongSparseArray(_map, true, (map) -> {
        __fetchRelationshipsaleItemsAsirEvrarioDataLocalEntitySaleItemEntity(_connection, map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT `id`,`sale_id`,`description`,`amount_rial`,`quantity`,`unit_price_rial`,`created_at`,`updated_at` FROM `sale_items` WHERE `sale_id` IN (");
    final int _inputSize = _map.size();
    // Appends one placeholder per key, separated by commas; for example, 3 keys give "?,?,?",
    // completing the IN list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    int _argIndex = 1;
    // Keys are bound in the map's index order starting at parameter 1, one per placeholder, so the
    // count always matches _inputSize.
    for (int _mapIndex = 0; _mapIndex < _map.size(); _mapIndex++) {
      final long _item = _map.keyAt(_mapIndex);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    try {
      // getColumnIndex returns -1 instead of throwing; if sale_id is absent the method returns
      // early, leaving every list empty, and the finally block still closes the statement.
      final int _itemKeyIndex = SQLiteStatementUtil.getColumnIndex(_stmt, "sale_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // These positions match the explicit column list in the SELECT built above, not the table's
      // own column order.
      final int _columnIndexOfId = 0;
      final int _columnIndexOfSaleId = 1;
      final int _columnIndexOfDescription = 2;
      final int _columnIndexOfAmountRial = 3;
      final int _columnIndexOfQuantity = 4;
      final int _columnIndexOfUnitPriceRial = 5;
      final int _columnIndexOfCreatedAt = 6;
      final int _columnIndexOfUpdatedAt = 7;
      while (_stmt.step()) {
        final long _tmpKey;
        _tmpKey = _stmt.getLong(_itemKeyIndex);
        // A row whose sale_id has no list in the map is skipped; with IN restricted to the map's
        // keys, each row should find its list.
        final ArrayList<SaleItemEntity> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final SaleItemEntity _item_1;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final long _tmpSaleId;
          _tmpSaleId = _stmt.getLong(_columnIndexOfSaleId);
          final String _tmpDescription;
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription);
          }
          final long _tmpAmountRial;
          _tmpAmountRial = _stmt.getLong(_columnIndexOfAmountRial);
          final long _tmpQuantity;
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity);
          final long _tmpUnitPriceRial;
          _tmpUnitPriceRial = _stmt.getLong(_columnIndexOfUnitPriceRial);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item_1 = new SaleItemEntity();
          _item_1.id = _tmpId;
          _item_1.saleId = _tmpSaleId;
          _item_1.description = _tmpDescription;
          _item_1.amountRial = _tmpAmountRial;
          _item_1.quantity = _tmpQuantity;
          _item_1.unitPriceRial = _tmpUnitPriceRial;
          _item_1.createdAt = _tmpCreatedAt;
          _item_1.updatedAt = _tmpUpdatedAt;
          // Items are appended in the order SQLite returns them, because the IN query has no ORDER
          // BY.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _stmt.close();
    }
  }
}

/*
 * Reads and writes the customers, sales, sale_items and payments tables for a ledger-correction
 * DAO, on top of one RoomDatabase. The constructor builds four adapters once: two insert adapters
 * and two update adapters, each pairing an SQL string with a bind method that copies entity fields
 * into its placeholders. Every write method, including the correction methods that delegate to the
 * interface's default bodies, runs through DBUtil.performBlocking as a non-read-only call inside a
 * transaction. Every query method runs read-only without a transaction, prepares its own statement
 * and closes it in a finally block. Sum queries return a plain long, and single-row lookups return
 * null when nothing matches.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LedgerCorrectionDao_Impl implements LedgerCorrectionDao {
  // Database that every method passes to DBUtil.performBlocking; the adapters below hold no
  // connection of their own and get one per call.
  private final RoomDatabase __db;

  // Insert adapters, built once and reused for every insertCustomer and insertItems call.
  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity;

  private final EntityInsertAdapter<SaleItemEntity> __insertAdapterOfSaleItemEntity;

  // Update adapters used by updateSale and updatePayment; each matches rows by primary key and
  // returns the number of rows changed.
  private final EntityDeleteOrUpdateAdapter<SaleEntity> __updateAdapterOfSaleEntity;

  private final EntityDeleteOrUpdateAdapter<PaymentEntity> __updateAdapterOfPaymentEntity;

  public LedgerCorrectionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The bind indexes below must follow the column order in createQuery exactly; adding or
    // reordering a column means changing both places together.
    this.__insertAdapterOfCustomerEntity = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so the database chooses the key, while any other
        // id is written as given. OR ABORT makes a constraint conflict throw and undo this
        // statement's changes.
        return "INSERT OR ABORT INTO `customers` (`id`,`customer_code`,`name`,`phone`,`note`,`address`,`opening_balance_rial`,`opening_recorded_at`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final CustomerEntity entity) {
        // The id is bound as a plain long because the SQL itself maps 0 to NULL.
        statement.bindLong(1, entity.id);
        // Nullable reference fields are checked first because bindText needs a non-null value; a
        // null field is stored as SQL NULL.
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
        // Primitive long fields are bound directly; only the boxed openingRecordedAt below can be
        // null.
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
    // Same pattern as the customer adapter, with eight columns whose order createQuery fixes.
    this.__insertAdapterOfSaleItemEntity = new EntityInsertAdapter<SaleItemEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // An item with id 0 gets a new key, as in the customer insert. sale_id is taken from the
        // entity unchanged, so the caller must set it before inserting.
        return "INSERT OR ABORT INTO `sale_items` (`id`,`sale_id`,`description`,`amount_rial`,`quantity`,`unit_price_rial`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final SaleItemEntity entity) {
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
    // Writes every column of a sale, so an entity read partly or left with default values
    // overwrites the stored row with those values.
    this.__updateAdapterOfSaleEntity = new EntityDeleteOrUpdateAdapter<SaleEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The id appears twice, as the first SET value and in WHERE, and both are bound to
        // entity.id, so the key itself never changes. A sale whose id matches no row updates
        // nothing and yields 0.
        return "UPDATE OR ABORT `sales` SET `id` = ?,`customer_id` = ?,`invoice_number` = ?,`sale_date` = ?,`invoice_discount_rial` = ?,`total_amount_rial` = ?,`previous_balance_rial` = ?,`balance_after_sale_rial` = ?,`cancelled_at` = ?,`cancellation_reason` = ?,`note` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final SaleEntity entity) {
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
        // The balance snapshots and cancellation fields are boxed; null is kept as SQL NULL rather
        // than 0, and the readers below rely on that to tell missing values from zero.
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
        // Placeholder 14 is the WHERE id and must carry the same id as placeholder 1.
        statement.bindLong(14, entity.id);
      }
    };
    // Full-row update for payments, following the same rules as the sale update adapter: every
    // column is written and the row is matched by id.
    this.__updateAdapterOfPaymentEntity = new EntityDeleteOrUpdateAdapter<PaymentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `payments` SET `id` = ?,`customer_id` = ?,`sale_id` = ?,`amount_rial` = ?,`payment_date` = ?,`note` = ?,`payment_method` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final PaymentEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.customerId);
        // A null saleId stores NULL, which marks a payment that is not linked to any sale; the sum
        // queries below treat such rows separately.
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
        // Placeholder 10 is the WHERE id; it repeats the id bound at placeholder 1.
        statement.bindLong(10, entity.id);
      }
    };
  }

  @Override
  public long insertCustomer(final CustomerEntity customer) {
    // The arguments mean not read-only and inside a transaction. insertAndReturnId yields the new
    // row's id, which for an entity with id 0 is the key the database assigned. A constraint
    // failure throws instead of returning.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfCustomerEntity.insertAndReturnId(_connection, customer);
    });
  }

  @Override
  public void insertItems(final List<SaleItemEntity> items) {
    // All items go in within one transaction, so if one insert aborts the exception escapes and
    // none of the list is kept. An empty list writes nothing.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSaleItemEntity.insert(_connection, items);
      return null;
    });
  }

  @Override
  public int updateSale(final SaleEntity sale) {
    // Returns how many rows the UPDATE changed: 1 when a sale with entity.id exists, 0 when none
    // does.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      int _result = __updateAdapterOfSaleEntity.handle(_connection, sale);
      return _result;
    });
  }

  @Override
  public int updatePayment(final PaymentEntity payment) {
    // Returns 1 when a payment with entity.id exists and 0 otherwise, following the same pattern
    // as updateSale.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      int _result = __updateAdapterOfPaymentEntity.handle(_connection, payment);
      return _result;
    });
  }

  // Runs the interface's default implementation inside a write transaction.
  @Override
  public void editSale(final long saleId, final long customerId,
      final CustomerEntity newCustomer, final long saleDate, final String note,
      final List<SaleItemEntity> items, final long updatedAt, final long invoiceDiscountRial) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Calling LedgerCorrectionDao.super reaches the interface's default body; calling editSale
      // on this object would re-enter this override without end.
      LedgerCorrectionDao.super.editSale(saleId, customerId, newCustomer, saleDate, note, items, updatedAt, invoiceDiscountRial);
      // The lambda must return a value, so Kotlin's Unit stands in for a void result.
      return Unit.INSTANCE;
    });
  }

  // Wraps the interface default in one write transaction, so if that body throws, none of its
  // writes are committed.
  @Override
  public void cancelSale(final long saleId, final long cancelledAt) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      LedgerCorrectionDao.super.cancelSale(saleId, cancelledAt);
      return Unit.INSTANCE;
    });
  }

  // This overload also takes a reason. Each overload opens its own performBlocking call.
  @Override
  public void cancelSale(final long saleId, final long cancelledAt, final String reason) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      LedgerCorrectionDao.super.cancelSale(saleId, cancelledAt, reason);
      return Unit.INSTANCE;
    });
  }

  // The interface default runs under a write transaction, so its reads and writes are committed
  // together.
  @Override
  public void editPayment(final long paymentId, final long amountRial,
      final long paymentDate, final String note, final long updatedAt) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      LedgerCorrectionDao.super.editPayment(paymentId, amountRial, paymentDate, note, updatedAt);
      return Unit.INSTANCE;
    });
  }

  // This overload also takes a payment method string and is otherwise handled like the
  // five-argument version.
  @Override
  public void editPayment(final long paymentId, final long amountRial,
      final long paymentDate, final String note, final String method,
      final long updatedAt) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      LedgerCorrectionDao.super.editPayment(paymentId, amountRial, paymentDate, note, method, updatedAt);
      return Unit.INSTANCE;
    });
  }

  @Override
  public long getOpeningBalance(final long customerId) {
    // Read-only call with no transaction. The result is the stored opening balance, or 0 when no
    // customer has this id, so a missing customer and a zero balance look the same to the caller.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT opening_balance_rial FROM customers WHERE id=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final long _result;
        // step() is false when no row matched, which leads to the 0 default below; a stored NULL
        // balance also reads as 0 through getLong.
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
  public List<SaleEntity> getCustomerSales(final long customerId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Returns every sale of the customer, cancelled or not. With no ORDER BY the row order is
      // not fixed, and a customer with no sales yields an empty list, not null.
      final String _sql = "SELECT * FROM sales WHERE customer_id=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        // Column positions are looked up by name once before the loop; getColumnIndexOrThrow
        // throws if a column is missing from the table.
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
        // Each step() moves to the next row and returns false after the last one, ending the loop.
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
          // isNull is checked before getLong because getLong on NULL returns 0, which would turn
          // an unknown balance into a zero balance.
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
  public List<PaymentEntity> getCustomerPayments(final long customerId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Returns all payments of the customer, linked to a sale or not, in no fixed order; an empty
      // list means none.
      final String _sql = "SELECT * FROM payments WHERE customer_id=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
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
          _item = new PaymentEntity();
          _item.id = _stmt.getLong(_columnIndexOfId);
          _item.customerId = _stmt.getLong(_columnIndexOfCustomerId);
          // saleId stays null for payments not tied to a sale, which preserves that link state for
          // callers.
          if (_stmt.isNull(_columnIndexOfSaleId)) {
            _item.saleId = null;
          } else {
            _item.saleId = _stmt.getLong(_columnIndexOfSaleId);
          }
          _item.amountRial = _stmt.getLong(_columnIndexOfAmountRial);
          _item.paymentDate = _stmt.getLong(_columnIndexOfPaymentDate);
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _item.paymentMethod = null;
          } else {
            _item.paymentMethod = _stmt.getText(_columnIndexOfPaymentMethod);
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
  public SaleEntity getSale(final long saleId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // LIMIT 1 stops after the first match; the method returns null when no sale has this id.
      final String _sql = "SELECT * FROM sales WHERE id = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, saleId);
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
        // A false step() means no row, so the method returns null rather than an empty entity.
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

  @Override
  public PaymentEntity getPayment(final long paymentId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Returns null when no payment has the id; otherwise all fields are copied, keeping nullable
      // columns as null.
      final String _sql = "SELECT * FROM payments WHERE id = ? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, paymentId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfSaleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_id");
        final int _columnIndexOfAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount_rial");
        final int _columnIndexOfPaymentDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payment_date");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfPaymentMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payment_method");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final PaymentEntity _result;
        if (_stmt.step()) {
          _result = new PaymentEntity();
          _result.id = _stmt.getLong(_columnIndexOfId);
          _result.customerId = _stmt.getLong(_columnIndexOfCustomerId);
          if (_stmt.isNull(_columnIndexOfSaleId)) {
            _result.saleId = null;
          } else {
            _result.saleId = _stmt.getLong(_columnIndexOfSaleId);
          }
          _result.amountRial = _stmt.getLong(_columnIndexOfAmountRial);
          _result.paymentDate = _stmt.getLong(_columnIndexOfPaymentDate);
          if (_stmt.isNull(_columnIndexOfNote)) {
            _result.note = null;
          } else {
            _result.note = _stmt.getText(_columnIndexOfNote);
          }
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _result.paymentMethod = null;
          } else {
            _result.paymentMethod = _stmt.getText(_columnIndexOfPaymentMethod);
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

  @Override
  public long getActiveSalesExcluding(final long customerId, final long excludedSaleId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Sums totals of the customer's uncancelled sales, leaving out one sale. Example: sales id 1
      // = 100, id 2 = 200 cancelled, id 3 = 300; excluding 3 gives 100. COALESCE makes an empty
      // set read as 0 instead of NULL, and an excluded id that matches no sale leaves every sale
      // counted.
      final String _sql = "SELECT COALESCE(SUM(total_amount_rial), 0) FROM sales WHERE customer_id = ? AND cancelled_at IS NULL AND id != ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        // Placeholders are bound in SQL order: customer first, then the sale to leave out.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, excludedSaleId);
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
  public long getPaymentsExcludingSale(final long customerId, final long excludedSaleId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The IS NULL test is needed because sale_id != ? is NULL, not true, for unlinked rows,
      // which would drop them. Example: unlinked 50, linked to sale 7 for 30, linked to sale 8 for
      // 20; excluding 7 gives 70. If the total passes the 64-bit range, SQLite's SUM raises an
      // error instead of wrapping.
      final String _sql = "SELECT COALESCE(SUM(amount_rial), 0) FROM payments WHERE customer_id = ? AND (sale_id IS NULL OR sale_id != ?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, excludedSaleId);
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
  public long getLinkedPaymentTotal(final long saleId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Total paid against one sale, across all customers, with 0 when nothing is linked.
      final String _sql = "SELECT COALESCE(SUM(amount_rial), 0) FROM payments WHERE sale_id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, saleId);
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
  public long getOtherLinkedPaymentTotal(final long saleId, final long excludedPaymentId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Same total but leaving out one payment. Example: payments of 40 (id 5) and 60 (id 6) on
      // the sale; excluding 5 gives 60.
      final String _sql = "SELECT COALESCE(SUM(amount_rial), 0) FROM payments WHERE sale_id = ? AND id != ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, saleId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, excludedPaymentId);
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
  public void deleteItems(final long saleId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Removes every item of the sale in one statement; a sale with no items is not an error.
      final String _sql = "DELETE FROM sale_items WHERE sale_id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, saleId);
        // One step() runs the DELETE; a statement that returns no rows needs no further stepping.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void moveLinkedPayments(final long saleId, final long customerId, final long updatedAt) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Moves all payments linked to the sale to the given customer. The three-argument MAX keeps
      // updated_at from going backwards: with created_at 100, updated_at 150 and a passed 120, the
      // result stays 150, and a passed 200 gives 200.
      final String _sql = "UPDATE payments SET customer_id = ?, updated_at = MAX(created_at, updated_at, ?) WHERE sale_id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, saleId);
        // The UPDATE runs on this single step(); rows not linked to the sale are left untouched.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All fields are bound and read as plain longs and strings, so no type converters are needed
    // and the list is empty.
    return Collections.emptyList();
  }
}

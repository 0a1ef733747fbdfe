/*
 * Reads and writes payment rows in a Room-backed SQLite database, and answers a few read-only
 * questions about customers and sales that payment screens need. Each method prepares its SQL on a
 * connection handed to it by DBUtil.performBlocking, binds its arguments, and copies each result
 * row into an entity or projection field by field. The statement is closed in a finally block, so
 * it is released even when stepping or a column read throws. The two inserts run as writes inside
 * a transaction, and every query runs read-only without one. The database handle and the insert
 * adapter are the only state, and both are set once in the constructor.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.projection.GlobalPaymentHistoryProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PaymentDao_Impl implements PaymentDao {
  // Database handle used by every method; performBlocking opens the connection and the transaction
  // scope on it.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<PaymentEntity> __insertAdapterOfPaymentEntity;

  public PaymentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built once and reused by insert. Its bind method must fill the nine
    // placeholders in the same order as the column list in createQuery.
    this.__insertAdapterOfPaymentEntity = new EntityInsertAdapter<PaymentEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PaymentEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.customerId);
        // saleId, note and paymentMethod are nullable, so a null is stored as SQL NULL rather than
        // read through a number or text bind that would fail on null.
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

      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh row id. For example,
        // an entity with id 0 gets the next free id, while an entity with id 42 is stored as 42.
        // ABORT makes a duplicate id raise an error instead of overwriting the row.
        return "INSERT OR ABORT INTO `payments` (`id`,`customer_id`,`sale_id`,`amount_rial`,`payment_date`,`note`,`payment_method`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  public long insert(final PaymentEntity payment) {
    // The flags mean not read-only and inside a transaction. insertAndReturnId returns the row id
    // SQLite assigned, which for a zero id is the new key.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfPaymentEntity.insertAndReturnId(_connection, payment);
    });
  }

  @Override
  public long insertReceipt(final PaymentEntity payment) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Runs the interface's default insertReceipt inside one write transaction, so every DAO call
      // that default method makes commits or rolls back together.
      return PaymentDao.super.insertReceipt(payment);
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column maps to a long, a Long or a String.
    return Collections.emptyList();
  }

  @Override
  @NonNull
  @SuppressWarnings("unchecked")
  public List<SaleEntity> getCustomerSales(final long customerId) {
    // The SQL has no ORDER BY, so callers must not rely on the order of the returned sales.
    final String _sql = "SELECT * FROM sales WHERE customer_id=?";
    // The flags mean read-only and no transaction. An unknown customerId yields an empty list, not
    // null.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        // Column positions are looked up by name once, before the loop. A missing column throws
        // here instead of on the first row.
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
          // Only the nullable entity fields get an isNull check. The long fields read NULL as 0
          // through getLong.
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
  public long getOpeningBalance(final long customerId) {
    // Reads only the opening balance column. The customer's sales and payments are fetched by the
    // other methods.
    final String _sql = "SELECT opening_balance_rial FROM customers WHERE id=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final long _result;
        // A customer id with no row falls through to 0, so a missing customer and a zero opening
        // balance look the same to the caller.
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
  @Nullable
  public PaymentEntity getById(final long id) {
    // LIMIT 1 stops after the first match. The id is the primary key, so at most one row can match
    // anyway.
    final String _sql = "SELECT * FROM payments WHERE id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
        // A single step is enough. When no row matches, the method returns null, which the
        // @Nullable annotation tells callers to check.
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
  @NonNull
  public List<PaymentEntity> getBySaleId(final long saleId) {
    // Newest first: rows are ordered by payment date, then creation time, then id. Two payments
    // with the same date and timestamp therefore come out highest id first, which makes the order
    // fully determined.
    final String _sql = "SELECT * FROM payments WHERE sale_id = ? ORDER BY payment_date DESC, created_at DESC, id DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, saleId);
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
  @NonNull
  public List<PaymentEntity> getByCustomerId(final long customerId) {
    // Sorted by payment date, then creation time, with no id tie-break. Rows that tie on both have
    // no set order between them.
    final String _sql = "SELECT * FROM payments WHERE customer_id = ? ORDER BY payment_date DESC, created_at DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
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
  @NonNull
  public List<GlobalPaymentHistoryProjection> getGlobalHistoryRows() {
    // The INNER JOIN drops any payment whose customer row is missing. The LEFT JOIN keeps payments
    // that have no sale, and leaves linked_invoice_number NULL when sale_id is NULL or no sale has
    // that id. The sort matches getBySaleId, newest first with id as the last tie-break.
    final String _sql = "SELECT payments.id AS payment_id, payments.customer_id AS customer_id, customers.name AS customer_name, payments.payment_date AS business_date, payments.created_at AS created_at, payments.amount_rial AS amount_rial, payments.note AS note, payments.payment_method AS payment_method, payments.sale_id AS sale_id, sales.invoice_number AS linked_invoice_number FROM payments INNER JOIN customers ON customers.id = payments.customer_id LEFT JOIN sales ON sales.id = payments.sale_id ORDER BY payments.payment_date DESC, payments.created_at DESC, payments.id DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // This query binds no arguments and looks no columns up by name. Values are read by
        // position, 0 to 9, in SELECT-list order.
        final List<GlobalPaymentHistoryProjection> _result = new ArrayList<GlobalPaymentHistoryProjection>();
        while (_stmt.step()) {
          final GlobalPaymentHistoryProjection _item;
          _item = new GlobalPaymentHistoryProjection();
          // Each index must match its alias in the SELECT list. Adding or reordering a selected
          // column means renumbering every read below.
          _item.paymentId = _stmt.getLong(0);
          _item.customerId = _stmt.getLong(1);
          // customer_name is checked for NULL even though the INNER JOIN guarantees a customer
          // row, because the name column itself may hold NULL.
          if (_stmt.isNull(2)) {
            _item.customerName = null;
          } else {
            _item.customerName = _stmt.getText(2);
          }
          _item.businessDate = _stmt.getLong(3);
          _item.createdAt = _stmt.getLong(4);
          _item.amountRial = _stmt.getLong(5);
          if (_stmt.isNull(6)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(6);
          }
          if (_stmt.isNull(7)) {
            _item.paymentMethod = null;
          } else {
            _item.paymentMethod = _stmt.getText(7);
          }
          if (_stmt.isNull(8)) {
            _item.saleId = null;
          } else {
            _item.saleId = _stmt.getLong(8);
          }
          // A payment linked to a sale whose invoice number is NULL gives the same null here as an
          // unlinked payment. Use saleId to tell the two cases apart.
          if (_stmt.isNull(9)) {
            _item.linkedInvoiceNumber = null;
          } else {
            _item.linkedInvoiceNumber = _stmt.getText(9);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public long getTotalPaymentsForCustomer(final long customerId) {
    // SUM over zero rows yields NULL, and COALESCE turns that into 0. For example, payments of 500
    // and 300 give 800, and a customer with no payments gives 0.
    final String _sql = "SELECT COALESCE(SUM(amount_rial), 0) FROM payments WHERE customer_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, customerId);
        final long _result;
        // An aggregate query always returns exactly one row, so the else branch only guards
        // against a statement that produces none.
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
  public long getTotalPaymentsForSale(final long saleId) {
    // Same summing pattern, keyed on sale_id. Payments with a NULL sale_id never match and are
    // left out of every sale's total.
    final String _sql = "SELECT COALESCE(SUM(amount_rial), 0) FROM payments WHERE sale_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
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
}

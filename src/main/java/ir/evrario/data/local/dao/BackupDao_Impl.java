/*
 * Implements the backup reads against a Room database by running each SELECT through
 * DBUtil.performBlocking, stepping a prepared statement and copying each row's columns into a
 * fresh entity. The four list readers do read-only work without opening a transaction of their
 * own. loadSnapshot wraps the interface's default method in a transaction, so those same readers
 * run together and the snapshot reflects one database state. Each reader resolves its column
 * indexes once, maps NULL-capable columns through isNull checks, and closes its statement in a
 * finally block.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.CustomerEntity;
import ir.evrario.data.local.entity.PaymentEntity;
import ir.evrario.data.local.entity.SaleEntity;
import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.relation.BackupSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state beyond the database handle; every call prepares and closes its own statement, so
 * an instance keeps no cursor between calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BackupDao_Impl implements BackupDao {
  // Database given at construction; each method passes it to performBlocking, which supplies the
  // connection the lambda receives.
  private final RoomDatabase __db;

  // Takes the database that all queries run against; it is stored as given and never replaced.
  public BackupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  // The second argument false marks the work as not read-only and the third true requests a
  // transaction, so the four reads made by the default method share it. Without it each reader
  // would see the tables at its own moment, and a sale written between two reads could appear
  // without its items.
  @Override
  public BackupSnapshot loadSnapshot() {
    // BackupDao.super.loadSnapshot() calls the interface default, which calls the overridden
    // getters on this instance in the order customers, sales, items, payments.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> BackupDao.super.loadSnapshot());
  }

  // Returns every customer row in ascending id order; an empty table yields an empty ArrayList
  // rather than null.
  @Override
  public java.util.List<CustomerEntity> getCustomersForBackup() {
    final String _sql = "SELECT * FROM customers ORDER BY id ASC";
    // true, false: read-only work with no transaction opened by this method.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once, before stepping, so the column order of
        // SELECT * does not matter; a missing column throws here before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_code");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfOpeningBalanceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "opening_balance_rial");
        final int _columnIndexOfOpeningRecordedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "opening_recorded_at");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        // A new list is built on each call, so each caller gets its own mutable list of rows.
        final java.util.List<CustomerEntity> _result = new ArrayList<CustomerEntity>();
        // step() advances one row and returns false after the last, which ends the loop; with zero
        // rows the body never runs.
        while (_stmt.step()) {
          final CustomerEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpCustomerCode;
          // Text columns that may hold NULL are tested with isNull first, so they map to Java null
          // instead of being read as text.
          if (_stmt.isNull(_columnIndexOfCustomerCode)) {
            _tmpCustomerCode = null;
          } else {
            _tmpCustomerCode = _stmt.getText(_columnIndexOfCustomerCode);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpPhone;
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null;
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final String _tmpAddress;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null;
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress);
          }
          // Non-null integer columns are read directly with getLong; a NULL in such a column would
          // read as 0.
          final long _tmpOpeningBalanceRial;
          _tmpOpeningBalanceRial = _stmt.getLong(_columnIndexOfOpeningBalanceRial);
          // openingRecordedAt is a boxed Long, so a NULL column stays null rather than becoming 0,
          // which keeps an absent value distinct from a stored 0.
          final Long _tmpOpeningRecordedAt;
          if (_stmt.isNull(_columnIndexOfOpeningRecordedAt)) {
            _tmpOpeningRecordedAt = null;
          } else {
            _tmpOpeningRecordedAt = _stmt.getLong(_columnIndexOfOpeningRecordedAt);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // The entity is built with its no-argument constructor and filled field by field, so
          // CustomerEntity must keep assignable fields that match these columns.
          _item = new CustomerEntity();
          _item.id = _tmpId;
          _item.customerCode = _tmpCustomerCode;
          _item.name = _tmpName;
          _item.phone = _tmpPhone;
          _item.note = _tmpNote;
          _item.address = _tmpAddress;
          _item.openingBalanceRial = _tmpOpeningBalanceRial;
          _item.openingRecordedAt = _tmpOpeningRecordedAt;
          _item.createdAt = _tmpCreatedAt;
          _item.updatedAt = _tmpUpdatedAt;
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws, so a failed backup does not leave it open.
        _stmt.close();
      }
    });
  }

  // Returns all sales in ascending id order, cancelled ones included, because no filter on
  // cancelled_at is applied.
  @Override
  public java.util.List<SaleEntity> getSalesForBackup() {
    final String _sql = "SELECT * FROM sales ORDER BY id ASC";
    // Same read-only mode as the customer reader, with no transaction of its own.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfInvoiceNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_number");
        final int _columnIndexOfSaleDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_date");
        // Discount and total are whole rial amounts read as long; no arithmetic between them is
        // done while reading.
        final int _columnIndexOfInvoiceDiscountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "invoice_discount_rial");
        final int _columnIndexOfTotalAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_amount_rial");
        final int _columnIndexOfPreviousBalanceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previous_balance_rial");
        final int _columnIndexOfBalanceAfterSaleRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "balance_after_sale_rial");
        final int _columnIndexOfCancelledAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancelled_at");
        final int _columnIndexOfCancellationReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cancellation_reason");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        // Rows are appended in step order, so the list keeps the ascending id order of the ORDER
        // BY.
        final java.util.List<SaleEntity> _result = new ArrayList<SaleEntity>();
        while (_stmt.step()) {
          final SaleEntity _item;
          final long _tmpId;
          // customerId is read as a plain long, so every sale in the backup carries a numeric
          // customer reference.
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final long _tmpCustomerId;
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId);
          final String _tmpInvoiceNumber;
          if (_stmt.isNull(_columnIndexOfInvoiceNumber)) {
            _tmpInvoiceNumber = null;
          } else {
            _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber);
          }
          final long _tmpSaleDate;
          _tmpSaleDate = _stmt.getLong(_columnIndexOfSaleDate);
          final long _tmpInvoiceDiscountRial;
          _tmpInvoiceDiscountRial = _stmt.getLong(_columnIndexOfInvoiceDiscountRial);
          final long _tmpTotalAmountRial;
          _tmpTotalAmountRial = _stmt.getLong(_columnIndexOfTotalAmountRial);
          // Both running-balance columns are nullable and read as boxed Long, so rows without
          // balances keep null rather than 0.
          final Long _tmpPreviousBalanceRial;
          if (_stmt.isNull(_columnIndexOfPreviousBalanceRial)) {
            _tmpPreviousBalanceRial = null;
          } else {
            _tmpPreviousBalanceRial = _stmt.getLong(_columnIndexOfPreviousBalanceRial);
          }
          final Long _tmpBalanceAfterSaleRial;
          if (_stmt.isNull(_columnIndexOfBalanceAfterSaleRial)) {
            _tmpBalanceAfterSaleRial = null;
          } else {
            _tmpBalanceAfterSaleRial = _stmt.getLong(_columnIndexOfBalanceAfterSaleRial);
          }
          // cancelledAt stays null when cancelled_at is NULL; otherwise the stored value is copied
          // unchanged.
          final Long _tmpCancelledAt;
          if (_stmt.isNull(_columnIndexOfCancelledAt)) {
            _tmpCancelledAt = null;
          } else {
            _tmpCancelledAt = _stmt.getLong(_columnIndexOfCancelledAt);
          }
          final String _tmpCancellationReason;
          if (_stmt.isNull(_columnIndexOfCancellationReason)) {
            _tmpCancellationReason = null;
          } else {
            _tmpCancellationReason = _stmt.getText(_columnIndexOfCancellationReason);
          }
          final String _tmpNote;
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new SaleEntity();
          _item.id = _tmpId;
          _item.customerId = _tmpCustomerId;
          _item.invoiceNumber = _tmpInvoiceNumber;
          _item.saleDate = _tmpSaleDate;
          _item.invoiceDiscountRial = _tmpInvoiceDiscountRial;
          _item.totalAmountRial = _tmpTotalAmountRial;
          _item.previousBalanceRial = _tmpPreviousBalanceRial;
          _item.balanceAfterSaleRial = _tmpBalanceAfterSaleRial;
          _item.cancelledAt = _tmpCancelledAt;
          _item.cancellationReason = _tmpCancellationReason;
          _item.note = _tmpNote;
          _item.createdAt = _tmpCreatedAt;
          _item.updatedAt = _tmpUpdatedAt;
          _result.add(_item);
        }
        // Returned after the loop completes; the finally block still closes the statement before
        // the value leaves the lambda.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Orders items by sale_id and then id, so each sale's items are contiguous and ascending by id.
  // For sale 7 with items 12 and 15 and sale 9 with item 13, the output is 12, 15, 13.
  @Override
  public java.util.List<SaleItemEntity> getSaleItemsForBackup() {
    final String _sql = "SELECT * FROM sale_items ORDER BY sale_id ASC, id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSaleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_id");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount_rial");
        final int _columnIndexOfQuantity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quantity");
        final int _columnIndexOfUnitPriceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unit_price_rial");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final java.util.List<SaleItemEntity> _result = new ArrayList<SaleItemEntity>();
        // The loop follows the customer reader: step, read each column by index, build the entity,
        // append it.
        while (_stmt.step()) {
          final SaleItemEntity _item;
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
          // quantity and unitPriceRial are read independently of amountRial; no relation between
          // them is checked here.
          final long _tmpQuantity;
          _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity);
          final long _tmpUnitPriceRial;
          _tmpUnitPriceRial = _stmt.getLong(_columnIndexOfUnitPriceRial);
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new SaleItemEntity();
          _item.id = _tmpId;
          _item.saleId = _tmpSaleId;
          _item.description = _tmpDescription;
          _item.amountRial = _tmpAmountRial;
          _item.quantity = _tmpQuantity;
          _item.unitPriceRial = _tmpUnitPriceRial;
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

  // Returns every payment in ascending id order, whether or not it is tied to a sale.
  @Override
  public java.util.List<PaymentEntity> getPaymentsForBackup() {
    final String _sql = "SELECT * FROM payments ORDER BY id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The statement is prepared on the connection handed to the lambda and used only within it.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfCustomerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customer_id");
        final int _columnIndexOfSaleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_id");
        final int _columnIndexOfAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount_rial");
        final int _columnIndexOfPaymentDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payment_date");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final int _columnIndexOfPaymentMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payment_method");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final java.util.List<PaymentEntity> _result = new ArrayList<PaymentEntity>();
        // Each row becomes a new PaymentEntity; no entity is reused between rows.
        while (_stmt.step()) {
          final PaymentEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final long _tmpCustomerId;
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId);
          // saleId is boxed because a payment may have no sale; a NULL sale_id maps to null, so an
          // unlinked payment is not confused with one linked to id 0.
          final Long _tmpSaleId;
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
          // paymentMethod is kept as raw text or null, and no set of allowed values is checked
          // while reading.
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

  // Reports no required type converters, since every mapped column here is read as long, Long or
  // String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

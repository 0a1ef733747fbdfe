/*
 * Moves customer rows between SQLite and CustomerEntity objects through Room's blocking connection
 * helper. Reads call performBlocking with the read-only flag set and no transaction, while writes
 * ask for a write transaction. Each query prepares a statement, binds arguments by 1-based
 * position, finds column indexes by name, copies each row into a new CustomerEntity, and closes
 * the statement in a finally block. Two adapters, built once in the constructor, hold the full-row
 * insert and update SQL and share one ten-column binding order. Text columns and
 * opening_recorded_at turn SQL NULL into Java null, while the other numeric columns are read as
 * plain longs.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.CustomerEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for customers. The checked edit, import and update run the interface's default methods
 * inside one write transaction, so their reads and the write they guard commit together.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class CustomerDao_Impl implements CustomerDao {
  // Every method passes this database to performBlocking, which lends that call a connection for
  // the duration of its lambda.
  private final RoomDatabase __db;

  // Built once and reused by insert; its bind order must match the column list in its INSERT text.
  private final EntityInsertAdapter<CustomerEntity> __insertAdapterOfCustomerEntity;

  // Used only by updateMetadataRow. It rewrites every column of the row whose id matches the
  // entity's id.
  private final EntityDeleteOrUpdateAdapter<CustomerEntity> __updateAdapterOfCustomerEntity;

  // Builds the two adapters and nothing else; no query runs until a method is called.
  public CustomerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCustomerEntity = new EntityInsertAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // An id of 0 becomes NULL through nullif, so SQLite assigns the next id. OR ABORT makes a
        // duplicate customer_code fail on the unique index.
        return "INSERT OR ABORT INTO `customers` (`id`,`customer_code`,`name`,`phone`,`note`,`address`,`opening_balance_rial`,`opening_recorded_at`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // Binds positions 1 to 10 in the same order as the column list. The id is bound as a plain
      // long, so an entity with id 0 reaches nullif and gets a new id, while any other id is
      // inserted as given.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final CustomerEntity entity) {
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
        // The opening balance is a primitive and is always bound as a number. The recorded time is
        // null-checked because it is a boxed value, so it may be stored as NULL.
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
    // Every column is overwritten, so the entity must carry all current values, not only the
    // changed ones; for example, an entity whose phone is null clears the stored phone.
    this.__updateAdapterOfCustomerEntity = new EntityDeleteOrUpdateAdapter<CustomerEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // id is set to the same value it is matched on, so the row keeps its key. OR ABORT makes a
        // change of customer_code to a code already in use fail the statement instead of replacing
        // the other row.
        return "UPDATE OR ABORT `customers` SET `id` = ?,`customer_code` = ?,`name` = ?,`phone` = ?,`note` = ?,`address` = ?,`opening_balance_rial` = ?,`opening_recorded_at` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final CustomerEntity entity) {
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
        statement.bindLong(7, entity.openingBalanceRial);
        if (entity.openingRecordedAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.openingRecordedAt);
        }
        statement.bindLong(9, entity.createdAt);
        statement.bindLong(10, entity.updatedAt);
        // Parameter 11 is the WHERE key, the same id bound first.
        statement.bindLong(11, entity.id);
      }
    };
  }

  // Returns the id SQLite gave the new row, so an entity with id 0 yields the next free id. A
  // failed insert throws out of performBlocking, and the transaction it opened is rolled back.
  @Override
  public long insert(final CustomerEntity customer) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfCustomerEntity.insertAndReturnId(_connection, customer);
    });
  }

  // A plain full-row overwrite with no check of updated_at, unlike updateContactFields, so it
  // replaces whatever the row holds at that moment.
  @Override
  public int updateMetadataRow(final CustomerEntity customer) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Returns the number of rows changed, 0 when no customer has this id.
      int _result = 0;
      _result += __updateAdapterOfCustomerEntity.handle(_connection, customer);
      return _result;
    });
  }

  // Inside the lambda, CustomerDao.super names the interface's default method, so its body runs on
  // this transaction rather than re-entering this override. The returned long is whatever that
  // default computes.
  @Override
  public long editContactMetadata(final CustomerEntity expected, final String name,
      final String phone, final String address, final String note, final long now) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return CustomerDao.super.editContactMetadata(expected, name, phone, address, note, now);
    });
  }

  // If the default body throws, for example on a duplicate code, the exception leaves
  // performBlocking and neither the lookup nor the insert is committed.
  @Override
  public long createImportedCustomer(final CustomerEntity customer) {
    // The code lookup and the insert share this transaction.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return CustomerDao.super.createImportedCustomer(customer);
    });
  }

  // Uses the same pattern as editContactMetadata: the interface's default body runs inside a write
  // transaction, and its int result is passed through unchanged.
  @Override
  public int update(final CustomerEntity customer) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return CustomerDao.super.update(customer);
    });
  }

  // NOCASE folds only ASCII letters, so "alice" sorts before "Bob", whereas a plain byte order
  // would put "Bob" first. Rows with a NULL name sort first in ascending order.
  @Override
  public List<CustomerEntity> listCustomers() {
    final String _sql = "SELECT * FROM customers ORDER BY name COLLATE NOCASE ASC";
    // Read-only and outside a transaction, so each call sees the table as it is when the statement
    // runs.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are looked up by name because SELECT * returns columns in table order. A column
        // missing from the table makes this throw before any row is read.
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
        // A new ArrayList, so callers may add to it.
        final List<CustomerEntity> _result = new ArrayList<CustomerEntity>();
        // step returns false after the last row, so an empty table gives an empty list, never
        // null.
        while (_stmt.step()) {
          final CustomerEntity _item;
          _item = new CustomerEntity();
          // Columns read straight with getLong have no NULL check, since they fill primitive
          // fields.
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfCustomerCode)) {
            _item.customerCode = null;
          } else {
            _item.customerCode = _stmt.getText(_columnIndexOfCustomerCode);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.phone = null;
          } else {
            _item.phone = _stmt.getText(_columnIndexOfPhone);
          }
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.address = null;
          } else {
            _item.address = _stmt.getText(_columnIndexOfAddress);
          }
          _item.openingBalanceRial = _stmt.getLong(_columnIndexOfOpeningBalanceRial);
          if (_stmt.isNull(_columnIndexOfOpeningRecordedAt)) {
            _item.openingRecordedAt = null;
          } else {
            _item.openingRecordedAt = _stmt.getLong(_columnIndexOfOpeningRecordedAt);
          }
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when reading a column throws.
        _stmt.close();
      }
    });
  }
  // Matches the code exactly with "=", not LIKE. LIMIT 1 stops after the first row found.
  @Override
  public CustomerEntity getByCode(final String customerCode) {
    // The result is null when no row matches.
    final String _sql = "SELECT * FROM customers WHERE customer_code = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null code binds NULL, which "= NULL" never matches, so the result is null.
        if (customerCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, customerCode);
        }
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
        final CustomerEntity _result;
        // A single step reads the first row, if any. When it returns false, the method returns
        // null rather than an empty entity.
        if (_stmt.step()) {
          _result = new CustomerEntity();
          _result.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfCustomerCode)) {
            _result.customerCode = null;
          } else {
            _result.customerCode = _stmt.getText(_columnIndexOfCustomerCode);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _result.phone = null;
          } else {
            _result.phone = _stmt.getText(_columnIndexOfPhone);
          }
          if (_stmt.isNull(_columnIndexOfNote)) {
            _result.note = null;
          } else {
            _result.note = _stmt.getText(_columnIndexOfNote);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.address = null;
          } else {
            _result.address = _stmt.getText(_columnIndexOfAddress);
          }
          _result.openingBalanceRial = _stmt.getLong(_columnIndexOfOpeningBalanceRial);
          if (_stmt.isNull(_columnIndexOfOpeningRecordedAt)) {
            _result.openingRecordedAt = null;
          } else {
            _result.openingRecordedAt = _stmt.getLong(_columnIndexOfOpeningRecordedAt);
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
  // Looks up one row by its id. Like getByCode, it reads all ten columns and leaves nullable ones
  // as null.
  @Override
  public CustomerEntity getById(final long id) {
    final String _sql = "SELECT * FROM customers WHERE id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
        final CustomerEntity _result;
        // Null when no customer has the id.
        if (_stmt.step()) {
          _result = new CustomerEntity();
          _result.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfCustomerCode)) {
            _result.customerCode = null;
          } else {
            _result.customerCode = _stmt.getText(_columnIndexOfCustomerCode);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null;
          } else {
            _result.name = _stmt.getText(_columnIndexOfName);
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _result.phone = null;
          } else {
            _result.phone = _stmt.getText(_columnIndexOfPhone);
          }
          if (_stmt.isNull(_columnIndexOfNote)) {
            _result.note = null;
          } else {
            _result.note = _stmt.getText(_columnIndexOfNote);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.address = null;
          } else {
            _result.address = _stmt.getText(_columnIndexOfAddress);
          }
          _result.openingBalanceRial = _stmt.getLong(_columnIndexOfOpeningBalanceRial);
          if (_stmt.isNull(_columnIndexOfOpeningRecordedAt)) {
            _result.openingRecordedAt = null;
          } else {
            _result.openingRecordedAt = _stmt.getLong(_columnIndexOfOpeningRecordedAt);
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
  // An optimistic update: the row changes only if the id, the customer code and updated_at still
  // match what the caller read. For example, with expectedUpdatedAt 100 after another write has
  // set it to 150, nothing changes and 0 is returned. The code and opening balance columns are
  // never written here.
  @Override
  public int updateContactFields(final long id, final String customerCode,
      final long expectedUpdatedAt, final String name, final String phone, final String address,
      final String note, final long updatedAt) {
    final String _sql = "UPDATE customers SET name=?, phone=?, address=?, note=?, updated_at=? WHERE id=? AND customer_code=? AND updated_at=?";
    // Runs in its own write transaction, so the check in the WHERE clause and the write happen as
    // one statement.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Arguments are bound in the order they appear in the SQL, not in the method's order.
        int _argIndex = 1;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, name);
        }
        _argIndex = 2;
        if (phone == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, phone);
        }
        _argIndex = 3;
        if (address == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, address);
        }
        _argIndex = 4;
        if (note == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, note);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        // A null customerCode binds NULL at position 7, and "customer_code = NULL" is never true,
        // so such a call changes no row.
        _stmt.bindLong(_argIndex, id);
        _argIndex = 7;
        if (customerCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, customerCode);
        }
        _argIndex = 8;
        _stmt.bindLong(_argIndex, expectedUpdatedAt);
        // The UPDATE returns no rows, so one step runs it to completion.
        _stmt.step();
        // 1 when the row still had the expected code and update time, 0 otherwise.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // A substring search over four text columns. For example, the query "ab" becomes the pattern
  // '%ab%'. An empty query gives '%%', which matches any row with at least one of the four columns
  // non-null.
  @Override
  public List<CustomerEntity> search(final String query) {
    // The query text is not escaped, so a '%' or '_' typed by the user acts as a LIKE wildcard.
    // SQLite's LIKE ignores case for ASCII letters only.
    final String _sql = "SELECT * FROM customers WHERE name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR address LIKE '%' || ? || '%' OR note LIKE '%' || ? || '%' ORDER BY name COLLATE NOCASE ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The query text fills all four LIKE patterns. A null query binds NULL, and a LIKE
        // against NULL is never true, so no row matches.
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 2;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 3;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 4;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        // Column indexes come from the statement after binding; the lookup does not depend on the
        // bound values.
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
        final List<CustomerEntity> _result = new ArrayList<CustomerEntity>();
        // Rows arrive already ordered by the ORDER BY clause, and each is copied into a fresh
        // entity in that order.
        while (_stmt.step()) {
          final CustomerEntity _item;
          _item = new CustomerEntity();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfCustomerCode)) {
            _item.customerCode = null;
          } else {
            _item.customerCode = _stmt.getText(_columnIndexOfCustomerCode);
          }
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.phone = null;
          } else {
            _item.phone = _stmt.getText(_columnIndexOfPhone);
          }
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.address = null;
          } else {
            _item.address = _stmt.getText(_columnIndexOfAddress);
          }
          // A NULL in a nullable text column stays null on the entity, and callers that display
          // these fields must allow for it.
          _item.openingBalanceRial = _stmt.getLong(_columnIndexOfOpeningBalanceRial);
          if (_stmt.isNull(_columnIndexOfOpeningRecordedAt)) {
            _item.openingRecordedAt = null;
          } else {
            _item.openingRecordedAt = _stmt.getLong(_columnIndexOfOpeningRecordedAt);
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
  // Returns an empty list because every column maps directly to a long or a String and needs no
  // type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

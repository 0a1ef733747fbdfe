/*
 * Implements sale_submissions access over a RoomDatabase. insert binds the request id and sale id
 * into an aborting INSERT inside a write transaction. find reads back at most one row by request
 * id on a read-only connection. A second insert with a request id that is already stored fails,
 * while find returns the stored row.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.SaleSubmissionEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SaleSubmissionDao_Impl implements SaleSubmissionDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<SaleSubmissionEntity> __insertAdapterOfSaleSubmissionEntity;

  public SaleSubmissionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSaleSubmissionEntity = new EntityInsertAdapter<SaleSubmissionEntity>() {
      @Override
      protected String createQuery() {
        // OR ABORT makes an insert with a request_id already present fail with a constraint error
        // instead of replacing the row.
        return "INSERT OR ABORT INTO `sale_submissions` (`request_id`,`sale_id`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SaleSubmissionEntity entity) {
        if (entity.requestId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.requestId);
        }
        // saleId is a boxed Long, so a submission with no sale stores NULL.
        if (entity.saleId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.saleId);
        }
      }
    };
  }

  @Override
  public void insert(final SaleSubmissionEntity submission) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSaleSubmissionEntity.insert(_connection, submission);
      // The lambda must return something, and insert discards it.
      return null;
    });
  }

  @Override
  public SaleSubmissionEntity find(final String requestId) {
    final String _sql = "SELECT * FROM sale_submissions WHERE request_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null requestId binds NULL, and request_id = NULL is never true in SQL, so find(null)
        // returns null.
        if (requestId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, requestId);
        }
        final int _columnIndexOfRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "request_id");
        final int _columnIndexOfSaleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_id");
        final SaleSubmissionEntity _result;
        // request_id is the primary key, so one step is enough: there is either one row or none,
        // and none yields null.
        if (_stmt.step()) {
          final String _tmpRequestId;
          if (_stmt.isNull(_columnIndexOfRequestId)) {
            _tmpRequestId = null;
          } else {
            _tmpRequestId = _stmt.getText(_columnIndexOfRequestId);
          }
          final Long _tmpSaleId;
          if (_stmt.isNull(_columnIndexOfSaleId)) {
            _tmpSaleId = null;
          } else {
            _tmpSaleId = _stmt.getLong(_columnIndexOfSaleId);
          }
          _result = new SaleSubmissionEntity(_tmpRequestId,_tmpSaleId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

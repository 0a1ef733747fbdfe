/*
 * Reads and writes the sale_items table through a RoomDatabase. Both insert methods share one
 * adapter that binds each SaleItemEntity field into a prepared INSERT, and each write runs on a
 * writable connection inside a transaction. Queries run on read-only connections and copy every
 * result row into a new object. getRecentNameCandidates joins items to their sales to return
 * descriptions newest first, with a price suggestion only from live sales.
 */
package ir.evrario.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import ir.evrario.data.local.entity.SaleItemEntity;
import ir.evrario.data.local.projection.RecentSaleItemNameProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SaleItemDao_Impl implements SaleItemDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insert and insertAll, so both use the same SQL and
  // the same binding order.
  private final EntityInsertAdapter<SaleItemEntity> __insertAdapterOfSaleItemEntity;

  public SaleItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSaleItemEntity = new EntityInsertAdapter<SaleItemEntity>() {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity with the default id gets a key
        // assigned by SQLite. A nonzero id is written as given, and OR ABORT makes a clashing id
        // fail the statement.
        return "INSERT OR ABORT INTO `sale_items` (`id`,`sale_id`,`description`,`amount_rial`,`quantity`,`unit_price_rial`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SaleItemEntity entity) {
        // Placeholder positions 1 to 8 follow the column list in createQuery; reordering one
        // without the other writes values into the wrong columns.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.saleId);
        // A null description is stored as SQL NULL rather than as text.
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
  }

  @Override
  public long insert(final SaleItemEntity item) {
    // The flags ask for a writable connection inside a transaction; the result is the new row's
    // id.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfSaleItemEntity.insertAndReturnId(_connection, item);
    });
  }

  @Override
  public List<Long> insertAll(final List<SaleItemEntity> items) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Returns one row id per entity, in the order of the input list.
      return __insertAdapterOfSaleItemEntity.insertAndReturnIdsList(_connection, items);
    });
  }

  @Override
  public List<SaleItemEntity> getBySaleId(final long saleId) {
    // A sale with no items yields an empty list, not null.
    final String _sql = "SELECT * FROM sale_items WHERE sale_id = ? ORDER BY id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, saleId);
        // Columns are looked up by name because SELECT * leaves their order to the table schema; a
        // missing column throws instead of reading the wrong one.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSaleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sale_id");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfAmountRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "amount_rial");
        final int _columnIndexOfQuantity = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quantity");
        final int _columnIndexOfUnitPriceRial = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unit_price_rial");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final List<SaleItemEntity> _result = new ArrayList<SaleItemEntity>();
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
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<RecentSaleItemNameProjection> getRecentNameCandidates(final int limit) {
    // The CASE keeps a price only for a live sale with a positive unit price. An item priced 50000
    // on a sale with cancelled_at NULL suggests 50000, but the same item on a cancelled sale, or
    // one priced 0, gives NULL. TRIM(...) != '' drops blank and whitespace-only descriptions, and
    // NULL ones too, since that comparison yields NULL. Ties on created_at fall back to the higher
    // id.
    final String _sql = "SELECT si.description, si.created_at AS used_at, si.id AS item_id, CASE WHEN s.cancelled_at IS NULL AND si.unit_price_rial > 0 THEN si.unit_price_rial ELSE NULL END AS suggested_price_rial, s.sale_date AS sale_date FROM sale_items si JOIN sales s ON s.id = si.sale_id WHERE TRIM(si.description) != '' ORDER BY si.created_at DESC, si.id DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A limit of 0 returns an empty list; SQLite reads a negative LIMIT as no limit.
        _stmt.bindLong(_argIndex, limit);
        // These fixed indices match the order of the SELECT list, so editing that list means
        // editing these five numbers.
        final int _columnIndexOfDescription = 0;
        final int _columnIndexOfUsedAt = 1;
        final int _columnIndexOfItemId = 2;
        final int _columnIndexOfSuggestedPriceRial = 3;
        final int _columnIndexOfSaleDate = 4;
        final List<RecentSaleItemNameProjection> _result = new ArrayList<RecentSaleItemNameProjection>();
        while (_stmt.step()) {
          final RecentSaleItemNameProjection _item;
          final String _tmpDescription;
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription);
          }
          final long _tmpUsedAt;
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt);
          final long _tmpItemId;
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId);
          final Long _tmpSuggestedPriceRial;
          // Boxed, so the NULL from the CASE arrives as null rather than 0.
          if (_stmt.isNull(_columnIndexOfSuggestedPriceRial)) {
            _tmpSuggestedPriceRial = null;
          } else {
            _tmpSuggestedPriceRial = _stmt.getLong(_columnIndexOfSuggestedPriceRial);
          }
          final long _tmpSaleDate;
          _tmpSaleDate = _stmt.getLong(_columnIndexOfSaleDate);
          _item = new RecentSaleItemNameProjection();
          _item.description = _tmpDescription;
          _item.usedAt = _tmpUsedAt;
          _item.itemId = _tmpItemId;
          _item.suggestedPriceRial = _tmpSuggestedPriceRial;
          _item.saleDate = _tmpSaleDate;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // No type converters are needed, because every mapped field is a primitive, a boxed number or a
  // String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

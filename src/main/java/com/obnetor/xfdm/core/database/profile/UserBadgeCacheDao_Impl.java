/*
 * Implements the badge cache DAO against a RoomDatabase by preparing and binding SQLite statements
 * directly. Reads run through DBUtil.performSuspending or FlowUtil.createFlow and map at most one
 * row to a UserBadgeCacheEntity, or to null when no row matches. Writes run on a writable
 * connection inside a transaction. Upsert goes through an EntityUpsertAdapter that pairs an INSERT
 * with an UPDATE keyed on user_id, and it falls back to the UPDATE when the INSERT hits a
 * unique-constraint conflict.
 */
package com.obnetor.xfdm.core.database.profile;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class UserBadgeCacheDao_Impl implements UserBadgeCacheDao {
  /**
   * Database on which every method in this class opens its connections.
   */
  public final RoomDatabase __db;

  /**
   * Insert/update pair used by upsert; it is built once in the constructor and reused for every
   * call.
   */
  public final EntityUpsertAdapter<UserBadgeCacheEntity> __upsertAdapterOfUserBadgeCacheEntity;

  public UserBadgeCacheDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The insert half binds user_id, payload_json and synced_at to placeholders 1 to 3. The update
    // half binds the same three for SET and binds user_id again at 4 for the WHERE clause.
    this.__upsertAdapterOfUserBadgeCacheEntity = new EntityUpsertAdapter<UserBadgeCacheEntity>(new EntityInsertAdapter<UserBadgeCacheEntity>() {
      @Override
      protected void bind(final SQLiteStatement statement,
          final UserBadgeCacheEntity entity) {
        // A null string binds SQL NULL rather than text; the same null check guards each nullable
        // string bound in this class.
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayloadJson());
        }
        // synced_at is a primitive long, so it is bound without a null branch.
        statement.bindLong(3, entity.getSyncedAt());
      }

      @Override
      protected String createQuery() {
        return "INSERT INTO `user_badge_cache` (`user_id`,`payload_json`,`synced_at`) VALUES (?,?,?)";
      }
    }, new EntityDeleteOrUpdateAdapter<UserBadgeCacheEntity>() {
      @Override
      protected void bind(final SQLiteStatement statement,
          final UserBadgeCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayloadJson());
        }
        statement.bindLong(3, entity.getSyncedAt());
        // Placeholder 4 is the WHERE key and reuses the entity's own user id, so the update
        // targets the row with that id and writes the same id back.
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUserId());
        }
      }

      @Override
      protected String createQuery() {
        return "UPDATE `user_badge_cache` SET `user_id` = ?,`payload_json` = ?,`synced_at` = ? WHERE `user_id` = ?";
      }
    });
  }

  /**
   * No type converters are needed because every column is bound as text or a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object getByUserId(final String userId,
      final Continuation<? super UserBadgeCacheEntity> $completion) {
    // LIMIT 1 caps the result at one row, so the method returns that row or null.
    final String _sql = "SELECT * FROM user_badge_cache WHERE user_id = ? LIMIT 1";
    // The true and false flags request a read-only connection with no transaction; the caller
    // suspends until the block returns.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null userId binds NULL, and since user_id = NULL is never true in SQL, the query then
        // matches nothing and the method returns null.
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // Column positions are looked up by name instead of assumed from SELECT *; a missing
        // column throws rather than returning the wrong value.
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload_json");
        final int _columnIndexOfSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced_at");
        final UserBadgeCacheEntity _result;
        // step() returns false when no row matched, which yields null instead of an entity.
        if (_stmt.step()) {
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpSyncedAt;
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt);
          _result = new UserBadgeCacheEntity(_tmpUserId,_tmpPayloadJson,_tmpSyncedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding or a column lookup throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<UserBadgeCacheEntity> observeByUserId(final String userId) {
    final String _sql = "SELECT * FROM user_badge_cache WHERE user_id = ? LIMIT 1";
    // createFlow re-runs this query whenever user_badge_cache is invalidated, so observers see
    // later upserts and deletes; false means no transaction wraps each run.
    return FlowUtil.createFlow(__db, false, new String[] {"user_badge_cache"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload_json");
        final int _columnIndexOfSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced_at");
        final UserBadgeCacheEntity _result;
        // The flow emits null while the user has no row, then the entity once one is written.
        if (_stmt.step()) {
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpPayloadJson;
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null;
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
          }
          final long _tmpSyncedAt;
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt);
          _result = new UserBadgeCacheEntity(_tmpUserId,_tmpPayloadJson,_tmpSyncedAt);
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
  public Object upsert(final UserBadgeCacheEntity entity,
      final Continuation<? super Unit> $completion) {
    // The false and true flags request a writable connection inside a transaction, so the
    // adapter's insert-then-update fallback commits as one unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // If user_id is the table's unique key, writing user "u1" twice leaves one row holding the
      // second payload and synced_at.
      __upsertAdapterOfUserBadgeCacheEntity.upsert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object delete(final String userId,
      final Continuation<? super Unit> $completion) {
    // Same statement as the @Query on the interface method, bound here directly.
    final String _sql = "DELETE FROM user_badge_cache WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // A single step() executes the DELETE; deleting a user with no row changes nothing and
        // does not throw.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }
}

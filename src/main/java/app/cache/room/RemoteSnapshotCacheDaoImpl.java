/*
 * Implements the snapshot cache DAO over Room: each method runs its SQL in a lambda passed to
 * DBUtil.performSuspending, which resumes the caller's Continuation with the lambda's result.
 * Inserts go through an adapter built once in the constructor, while the lookup and the delete
 * prepare their own statements and close them in finally blocks.
 */
package app.cache.room;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.obnetor.xfdm.core.database.snapshot.RemoteSnapshotCacheEntity;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class RemoteSnapshotCacheDaoImpl implements RemoteSnapshotCacheDao {
    public final RoomDatabase __db;
    /**
     * Binds the four entity fields to the insert statement in column order.
     */
    public final EntityInsertAdapter<RemoteSnapshotCacheEntity> remoteSnapshotCacheDao;

    @Override
    public Object deleteFetchedBefore(final long fetchedBefore, Continuation<? super Unit> continuation) {
        // The flags false, true ask for a writable connection run inside a transaction; getByKey
        // passes true, false for a read-only one without a transaction.
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM remote_snapshot_cache WHERE fetched_at_epoch_millis < ?");
            try {
                // Strict less-than: with a cutoff of 1000, a row fetched at 999 is deleted and one
                // fetched at exactly 1000 is kept.
                _stmt.bindLong(1, fetchedBefore);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    public RemoteSnapshotCacheDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.remoteSnapshotCacheDao = new EntityInsertAdapter<RemoteSnapshotCacheEntity>() {
            @Override
            public void bind(SQLiteStatement statement, RemoteSnapshotCacheEntity entity) {
                // Nullable text fields bind SQL NULL instead of calling bindText with null; the
                // payload follows the same pattern.
                if (entity.getCacheKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getCacheKey());
                }
                if (entity.getPayloadJson() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.getPayloadJson());
                }
                // Bound directly with no null check, unlike the two text columns.
                statement.bindLong(3, entity.getFetchedAtEpochMillis());
                statement.bindLong(4, entity.getSchemaVersion());
            }

            @Override
            public String createQuery() {
                // INSERT OR REPLACE removes any existing row that conflicts on a unique or
                // primary-key constraint and inserts the new one, so a conflicting insert
                // overwrites instead of failing.
                return "INSERT OR REPLACE INTO `remote_snapshot_cache` (`cache_key`,`payload_json`,`fetched_at_epoch_millis`,`schema_version`) VALUES (?,?,?,?)";
            }
        };
    }

    public static List getRequiredConverters() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object insert(final RemoteSnapshotCacheEntity remoteSnapshotCacheEntity, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            remoteSnapshotCacheDao.insert(_connection, remoteSnapshotCacheEntity);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override
    public Object getByKey(final String cacheKey, Continuation<? super RemoteSnapshotCacheEntity> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, _connection -> {
            String _tmpCacheKey;
            String _tmpPayloadJson;
            SQLiteStatement _stmt = _connection.prepare("SELECT * FROM remote_snapshot_cache WHERE cache_key = ? LIMIT 1");
            try {
                // A null key binds SQL NULL, and since NULL never compares equal in SQL, that
                // lookup finds no row and returns null.
                String key = cacheKey;
                if (key == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindText(1, key);
                }
                // Column indexes are looked up by name before stepping, so a table missing any of
                // these columns throws instead of reading the wrong column.
                int _columnIndexOfCacheKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cache_key");
                int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload_json");
                int _columnIndexOfFetchedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fetched_at_epoch_millis");
                int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schema_version");
                RemoteSnapshotCacheEntity remoteSnapshotCacheEntity = null;
                // step returns false when nothing matches, leaving the result null.
                if (_stmt.step()) {
                    if (_stmt.isNull(_columnIndexOfCacheKey)) {
                        _tmpCacheKey = null;
                    } else {
                        _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey);
                    }
                    if (_stmt.isNull(_columnIndexOfPayloadJson)) {
                        _tmpPayloadJson = null;
                    } else {
                        _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson);
                    }
                    // The schema version is read as a long and narrowed to int, so a stored value
                    // outside int range would wrap.
                    remoteSnapshotCacheEntity = new RemoteSnapshotCacheEntity(_tmpCacheKey, _tmpPayloadJson, _stmt.getLong(_columnIndexOfFetchedAtEpochMillis), (int) _stmt.getLong(_columnIndexOfSchemaVersion));
                }
                return remoteSnapshotCacheEntity;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }
}

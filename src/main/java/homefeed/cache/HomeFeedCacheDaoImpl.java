/*
 * Implements the home-feed cache DAO on a Room database. Inserts write a snapshot row through an
 * INSERT OR REPLACE adapter. Lookups run a one-row SELECT by cache key. Both run through
 * DBUtil.performSuspending with the stored database and the caller's coroutine continuation. Reads
 * map the row's four columns back into a HomeFeedCacheEntity, or yield null when no row matches.
 */
package homefeed.cache;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.obnetor.xfdm.core.database.home.HomeFeedCacheEntity;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HomeFeedCacheDaoImpl implements HomeFeedCacheDao {
    public final RoomDatabase database;

    // Binds entity fields to the placeholders in column order: key, payload, fetch time and schema
    // version. INSERT OR REPLACE turns a constraint conflict into replacing the old row.
    public final EntityInsertAdapter insertAdapter =
            new EntityInsertAdapter() {
                public void bind(SQLiteStatement statement, HomeFeedCacheEntity entity) {
                    // Null text fields are bound as SQL NULL instead of being passed to bindText.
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
                    statement.bindLong(3, entity.getFetchedAtEpochMillis());
                    statement.bindLong(4, entity.getSchemaVersion());
                }

                @Override
                public void bind(SQLiteStatement statement, Object entity) {
                    // Untyped bridge that casts, so an argument that is not a HomeFeedCacheEntity
                    // throws ClassCastException.
                    bind(statement, (HomeFeedCacheEntity) entity);
                }

                @Override
                public String createQuery() {
                    return "INSERT OR REPLACE INTO `home_feed_cache` (`cache_key`,`payload_json`,`fetched_at_epoch_millis`,`schema_version`) VALUES (?,?,?,?)";
                }
            };

    public HomeFeedCacheDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
    }

    // Returns the shared immutable empty list.
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object getByKey(String cacheKey, Continuation continuation) {
        String format = "SELECT * FROM home_feed_cache WHERE cache_key = ? LIMIT 1";
        // The block runs on a Room connection, and its return value becomes the suspending result
        // delivered through the continuation.
        return DBUtil.performSuspending(
                this.database,
                true,
                false,
                (connection) -> {
                    SQLiteStatement statement = connection.prepare(format);
                    HomeFeedCacheEntity entity;
                    try {
                        // A null key binds NULL, and because cache_key = NULL is never true in
                        // SQL, it matches no row and the result is null.
                        if (cacheKey == null) {
                            statement.bindNull(1);
                        } else {
                            statement.bindText(1, cacheKey);
                        }
                        // Indexes are looked up by name in the SELECT * result and throw if a
                        // column is missing, so the table's column order does not matter.
                        int cacheKeyIndex =
                                SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cache_key");
                        int payloadJsonIndex =
                                SQLiteStatementUtil.getColumnIndexOrThrow(statement, "payload_json");
                        int fetchedAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "fetched_at_epoch_millis");
                        int schemaVersionIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "schema_version");
                        // LIMIT 1 means a single step is enough, and false means no match, leaving
                        // entity null.
                        boolean hasRow = statement.step();
                        entity = null;
                        if (hasRow) {
                            String storedKey = statement.isNull(cacheKeyIndex) ? null : statement.getText(cacheKeyIndex);
                            String payloadJson = !statement.isNull(payloadJsonIndex) ? statement.getText(payloadJsonIndex) : null;
                            long fetchedAt = statement.getLong(fetchedAtIndex);
                            // schema_version is read as a long and narrowed to int.
                            int schemaVersion = (int) statement.getLong(schemaVersionIndex);
                            entity = new HomeFeedCacheEntity(storedKey, payloadJson, fetchedAt, schemaVersion);
                        }
                    } finally {
                        // Closing in finally releases the statement even when binding or reading
                        // throws.
                        statement.close();
                    }
                    return entity;
                },
                continuation);
    }

    @Override
    public Object insert(HomeFeedCacheEntity homeFeedCacheEntity, Continuation continuation) {
        // Writes through insertAdapter, which prepares its INSERT OR REPLACE query and binds the
        // entity, then returns Unit.
        return DBUtil.performSuspending(
                this.database,
                false,
                true,
                (connection) -> {
                    this.insertAdapter.insert(connection, homeFeedCacheEntity);
                    return Unit.INSTANCE;
                },
                continuation);
    }
}

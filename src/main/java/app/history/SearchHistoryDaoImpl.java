/*
 * Implements the search history store over a Room database with hand-written SQL against the
 * search_history table. Each write method hands a lambda to DBUtil.performSuspending, and the
 * lambda prepares a statement, binds arguments, steps it and closes it. Reads go through
 * FlowUtil.createFlow, which runs queryRecent again when the search_history table changes. Besides
 * the database, the only state shared across calls is the upsert adapter built in the constructor.
 */
package app.history;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.obnetor.xfdm.core.database.search.SearchHistoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public final class SearchHistoryDaoImpl implements SearchHistoryDao {
    public final RoomDatabase __db;
    public final EntityUpsertAdapter<SearchHistoryEntity> __upsertAdapterOfSearchHistoryEntity;

    public SearchHistoryDaoImpl(RoomDatabase __db) {
        // The insert side binds query at 1 and the timestamp at 2; the update side binds them at 1
        // and 2 and the query again at 3 for the WHERE clause, so a matching row keeps its query
        // and gets the new time. Room's upsert tries the insert first and runs the update when the
        // insert hits a uniqueness conflict.
        this.__upsertAdapterOfSearchHistoryEntity = new EntityUpsertAdapter<>(new EntityInsertAdapter<SearchHistoryEntity>() {
            @Override
            public void bind(SQLiteStatement statement, SearchHistoryEntity entity) {
                if (entity.getQuery() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getQuery());
                }
                statement.bindLong(2, entity.getSearchedAtEpochMillis());
            }

            @Override
            public String createQuery() {
                return "INSERT INTO `search_history` (`query`,`searched_at_epoch_millis`) VALUES (?,?)";
            }
        }, new EntityDeleteOrUpdateAdapter<SearchHistoryEntity>() {
            @Override
            public void bind(SQLiteStatement statement, SearchHistoryEntity entity) {
                if (entity.getQuery() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getQuery());
                }
                statement.bindLong(2, entity.getSearchedAtEpochMillis());
                if (entity.getQuery() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.getQuery());
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE `search_history` SET `query` = ?,`searched_at_epoch_millis` = ? WHERE `query` = ?";
            }
        });
        this.__db = __db;
    }

    public static List getEmptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object trimToLatest(final int maxCount, Continuation<? super Unit> continuation) {
        // The arguments false and true ask for a writable connection inside a transaction; the
        // Continuation lets the call suspend until the lambda's Unit result is ready.
        return DBUtil.performSuspending(this.__db, false, true, _connection -> runTrimToLatest(maxCount, _connection), continuation);
    }

    private Unit runTrimToLatest(int maxCount, SQLiteConnection _connection) {
        // Keeps only rows whose query is among the maxCount newest. With rows a at 3, b at 2, c at
        // 1 and maxCount 2, the subquery yields a and b, so c is deleted. A maxCount of 0 gives an
        // empty subquery, and every row is deleted.
        String _sql = "\n        DELETE FROM search_history\n        WHERE query NOT IN (\n            SELECT query FROM search_history\n            ORDER BY searched_at_epoch_millis DESC\n            LIMIT ?\n        )\n        ";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            _stmt.bindLong(1, maxCount);
            _stmt.step();
            return Unit.INSTANCE;
        } finally {
            // Closing in finally releases the statement even when step throws.
            _stmt.close();
        }
    }

    @Override
    public Object upsert(final SearchHistoryEntity value, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> runUpsert(value, _connection), continuation);
    }

    private Unit runUpsert(SearchHistoryEntity value, SQLiteConnection _connection) {
        this.__upsertAdapterOfSearchHistoryEntity.upsert(_connection, value);
        return Unit.INSTANCE;
    }

    @Override
    public Flow<List<SearchHistoryEntity>> observeRecent(final int limit) {
        final String _sql = "\n        SELECT * FROM search_history\n        ORDER BY searched_at_epoch_millis DESC\n        LIMIT ?\n        ";
        // Listing search_history as the observed table makes the Flow re-query and emit a fresh
        // list whenever that table is written.
        return FlowUtil.createFlow(this.__db, false, new String[]{"search_history"}, _connection -> queryRecent(_sql, limit, _connection));
    }

    private static List<SearchHistoryEntity> queryRecent(String sql, int limit, SQLiteConnection _connection) {
        SQLiteStatement _stmt = _connection.prepare(sql);
        try {
            _stmt.bindLong(1, limit);
            // Columns are looked up by name, so SELECT * column order does not matter, and a
            // missing column throws instead of reading the wrong index.
            int _columnIndexOfQuery = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "query");
            int _columnIndexOfSearchedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "searched_at_epoch_millis");
            List<SearchHistoryEntity> _result = new ArrayList<>();
            while (_stmt.step()) {
                // A NULL query column becomes a null query string in the entity.
                String _tmpQuery = _stmt.isNull(_columnIndexOfQuery) ? null : _stmt.getText(_columnIndexOfQuery);
                long _tmpSearchedAtEpochMillis = _stmt.getLong(_columnIndexOfSearchedAtEpochMillis);
                SearchHistoryEntity _item = new SearchHistoryEntity(_tmpQuery, _tmpSearchedAtEpochMillis);
                _result.add(_item);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> runClear(_connection), continuation);
    }

    private static Unit runClear(SQLiteConnection _connection) {
        String _sql = "DELETE FROM search_history";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            _stmt.step();
            return Unit.INSTANCE;
        } finally {
            _stmt.close();
        }
    }

    @Override
    public Object delete(final String query, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> runDelete(query, _connection), continuation);
    }

    private static Unit runDelete(String query, SQLiteConnection _connection) {
        String _sql = "DELETE FROM search_history WHERE query = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            // A null query binds SQL NULL, and because NULL = NULL is not true in SQL, that call
            // deletes no rows.
            if (query == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindText(1, query);
            }
            _stmt.step();
            return Unit.INSTANCE;
        } finally {
            _stmt.close();
        }
    }
}

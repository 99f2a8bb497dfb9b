/*
 * Declares the search history store: suspending delete, clear, upsert and trimming, each taking a
 * Kotlin Continuation and returning Object, plus a Flow that emits the newest entries up to a
 * limit.
 */
package app.history;

import androidx.room.Query;

import com.obnetor.xfdm.core.database.search.SearchHistoryEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface SearchHistoryDao {
    @Query("DELETE FROM search_history WHERE query = :query")
    Object delete(String query, Continuation<? super Unit> continuation);

    Object clear(Continuation<? super Unit> continuation);

    Flow<List<SearchHistoryEntity>> observeRecent(int limit);

    Object trimToLatest(int maxCount, Continuation<? super Unit> continuation);

    Object upsert(SearchHistoryEntity searchHistoryEntity, Continuation<? super Unit> continuation);
}

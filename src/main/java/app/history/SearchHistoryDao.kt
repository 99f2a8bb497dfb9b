package app.history

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.obnetor.xfdm.core.database.search.SearchHistoryEntity
import kotlinx.coroutines.flow.Flow

/**
 * Suspending Room DAO over search_history. Kotlin form of SearchHistoryDao.java: Room reads suspend
 * DAO methods only from Kotlin, so this form is the one built.
 */
@Dao
interface SearchHistoryDao {
    @Query("DELETE FROM search_history WHERE query = :query")
    suspend fun delete(query: String)

    @Query("DELETE FROM search_history")
    suspend fun clear()

    @Query(
        """
        SELECT * FROM search_history
        ORDER BY searched_at_epoch_millis DESC
        LIMIT :limit
        """,
    )
    fun observeRecent(limit: Int): Flow<List<SearchHistoryEntity>>

    // Keeps the maxCount newest rows; LIMIT 0 deletes every row.
    @Query(
        """
        DELETE FROM search_history
        WHERE query NOT IN (
            SELECT query FROM search_history
            ORDER BY searched_at_epoch_millis DESC
            LIMIT :maxCount
        )
        """,
    )
    suspend fun trimToLatest(maxCount: Int)

    @Upsert
    suspend fun upsert(searchHistoryEntity: SearchHistoryEntity)
}

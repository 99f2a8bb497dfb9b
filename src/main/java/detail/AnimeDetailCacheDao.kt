package detail

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnetor.xfdm.core.database.detail.AnimeDetailCacheEntity

/**
 * Suspending access to anime_detail_cache: one row per anime.
 */
@Dao
interface AnimeDetailCacheDao {
    @Query("SELECT * FROM anime_detail_cache WHERE anime_id = :animeId LIMIT 1")
    suspend fun getDetail(animeId: Long): AnimeDetailCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: AnimeDetailCacheEntity)
}

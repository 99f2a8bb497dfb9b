package homefeed.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnetor.xfdm.core.database.home.HomeFeedCacheEntity

/**
 * Data access contract for Home Feed snapshot cache entries. Kotlin form of HomeFeedCacheDao.java:
 * Room reads suspend DAO methods only from Kotlin, so this form is the one built.
 */
@Dao
interface HomeFeedCacheDao {
    /** Upserts one home-feed snapshot payload for the target cache key. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: HomeFeedCacheEntity)

    /** Resolves one cached home-feed snapshot by key, or null when the key does not exist. */
    @Query("SELECT * FROM home_feed_cache WHERE cache_key = :cacheKey LIMIT 1")
    suspend fun getByKey(cacheKey: String = "homepage_full"): HomeFeedCacheEntity?
}

package app.cache.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnetor.xfdm.core.database.snapshot.RemoteSnapshotCacheEntity

/**
 * Suspending access to the remote snapshot cache table. Kotlin form of RemoteSnapshotCacheDao.java:
 * Room reads suspend DAO methods only from Kotlin, so this form is the one built.
 */
@Dao
interface RemoteSnapshotCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: RemoteSnapshotCacheEntity)

    @Query("SELECT * FROM remote_snapshot_cache WHERE cache_key = :cacheKey LIMIT 1")
    suspend fun getByKey(cacheKey: String): RemoteSnapshotCacheEntity?

    @Query("DELETE FROM remote_snapshot_cache WHERE fetched_at_epoch_millis < :fetchedBefore")
    suspend fun deleteFetchedBefore(fetchedBefore: Long)
}

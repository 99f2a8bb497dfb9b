package com.obnetor.xfdm.core.database.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProfileCacheDao {
    @Query("SELECT * FROM user_profile_cache WHERE userId = :userId LIMIT 1")
    abstract suspend fun getUserProfile(userId: String): UserProfileCacheEntity?

    @Query("SELECT * FROM user_profile_cache WHERE userId = :userId AND username = :username LIMIT 1")
    abstract suspend fun findUserProfile(userId: String, username: String): UserProfileCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertUserProfile(entity: UserProfileCacheEntity)

    @Query("DELETE FROM user_profile_cache WHERE userId = :userId")
    abstract suspend fun deleteUserProfile(userId: String)

    /**
     * Offset paging by position: limit 20 with offset 40 returns the 41st to 60th rows.
     */
    @Query(
        "SELECT * FROM continue_watching_cache WHERE userId = :userId ORDER BY position LIMIT :limit OFFSET :offset",
    )
    abstract suspend fun getContinueWatchingPage(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ContinueWatchingCacheEntity>

    @Query(
        "SELECT * FROM continue_watching_cache WHERE userId = :userId ORDER BY position LIMIT :limit",
    )
    abstract suspend fun queryContinueWatching(
        userId: String,
        limit: Int,
    ): List<ContinueWatchingCacheEntity>

    @Query("DELETE FROM continue_watching_cache WHERE userId = :userId")
    abstract suspend fun deleteContinueWatching(userId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertContinueWatching(entries: List<ContinueWatchingCacheEntity>)

    /**
     * Runs as one transaction, so readers never see the user's list emptied but not yet refilled.
     * Entries are inserted as given; userId only scopes the delete.
     */
    @Transaction
    open suspend fun replaceContinueWatching(
        userId: String,
        entries: List<ContinueWatchingCacheEntity>,
    ) {
        deleteContinueWatching(userId)
        // An empty list leaves the user with no continue-watching rows at all.
        if (entries.isEmpty()) return
        insertContinueWatching(entries)
    }

    @Query("SELECT * FROM favorite_cache WHERE userId = :userId ORDER BY position LIMIT :limit OFFSET :offset")
    abstract suspend fun queryFavorites(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<FavoriteCacheEntity>

    @Query("DELETE FROM favorite_cache WHERE userId = :userId")
    abstract suspend fun deleteFavorites(userId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFavorites(entries: List<FavoriteCacheEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFavoriteSummary(summary: ProfileFavoriteSummaryCacheEntity)

    @Query("SELECT * FROM profile_favorite_summary_cache WHERE userId = :userId LIMIT 1")
    abstract suspend fun getFavoriteSummary(userId: String): ProfileFavoriteSummaryCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertLocalPlayProgress(entity: LocalPlayProgressEntity)

    @Query("SELECT * FROM local_play_progress WHERE userId = :userId LIMIT 1")
    abstract suspend fun getLocalPlayProgress(userId: String): LocalPlayProgressEntity?

    @Query("SELECT * FROM local_play_progress WHERE userId = :userId AND updatedAt >= :sinceMillis")
    abstract suspend fun getLocalPlayProgressSince(
        userId: String,
        sinceMillis: Long,
    ): List<LocalPlayProgressEntity>

    @Query("DELETE FROM local_play_progress WHERE userId = :userId")
    abstract suspend fun deleteLocalPlayProgress(userId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertPlayProgressCheckpoint(
        entity: PlayProgressCheckpointEntity,
    )

    @Query("DELETE FROM play_progress_checkpoint WHERE userId = :userId")
    abstract suspend fun deletePlayProgressCheckpoints(userId: String)

    /**
     * The bound is inclusive (>=), while countPlayProgressBefore uses a strict <, so the two split
     * rows at sinceMillis with none counted twice.
     */
    @Query("SELECT * FROM play_progress_checkpoint WHERE userId = :userId AND updatedAt >= :sinceMillis")
    abstract suspend fun getCheckpointSince(
        userId: String,
        sinceMillis: Long,
    ): List<PlayProgressCheckpointEntity>

    /**
     * BETWEEN includes both ends: with 1000 and 2000, rows at exactly 1000 or 2000 are returned.
     */
    @Query(
        "SELECT * FROM play_progress_checkpoint WHERE userId = :userId AND updatedAt BETWEEN :startMillis AND :endMillis",
    )
    abstract suspend fun getPlayProgressBetween(
        userId: String,
        startMillis: Long,
        endMillis: Long,
    ): List<PlayProgressCheckpointEntity>

    @Query("SELECT COUNT(*) FROM play_progress_checkpoint WHERE userId = :userId AND updatedAt < :beforeMillis")
    abstract suspend fun countPlayProgressBefore(userId: String, beforeMillis: Long): Int

    /**
     * There is no ORDER BY, so the query does not define which row comes back when several match.
     */
    @Query(
        "SELECT * FROM play_progress_checkpoint WHERE userId = :userId LIMIT 1",
    )
    abstract suspend fun getPlayProgressCheckpoint(userId: String): PlayProgressCheckpointEntity?

    @Query("DELETE FROM favorite_cache WHERE userId = :userId")
    abstract suspend fun deleteLocalWatchHistory(userId: String)

    @Query("SELECT COUNT(*) FROM favorite_cache WHERE userId = :userId AND position < :beforeMillis")
    abstract suspend fun countLocalWatchHistory(userId: String, beforeMillis: Long): Int

    @Query("DELETE FROM favorite_cache WHERE userId = :userId AND position < :beforeMillis")
    abstract suspend fun deleteLocalWatchHistoryBefore(userId: String, beforeMillis: Long): Int

    /**
     * Delete, insert and summary write commit together; a failure in any step rolls back all
     * three.
     */
    @Transaction
    open suspend fun replaceFavorites(
        userId: String,
        entries: List<FavoriteCacheEntity>,
        summary: ProfileFavoriteSummaryCacheEntity,
    ) {
        deleteFavorites(userId)
        if (entries.isNotEmpty()) {
            insertFavorites(entries)
        }
        // The summary is written even when entries is empty, so a summary row exists after every
        // replace.
        insertFavoriteSummary(summary)
    }

    @Query("DELETE FROM profile_favorite_summary_cache WHERE userId = :userId")
    abstract suspend fun deleteFavoriteSummary(userId: String)

    /**
     * Not suspend; Room re-emits the full ordered list whenever favorite_cache changes.
     */
    @Query("SELECT * FROM favorite_cache WHERE userId = :userId ORDER BY position")
    abstract fun observeFavorites(userId: String): Flow<List<FavoriteCacheEntity>>

    @Transaction
    open suspend fun clearLocalWatchHistory(userId: String) {
        deleteContinueWatching(userId)
        deleteLocalWatchHistory(userId)
        deleteUserProfile(userId)
    }

    open suspend fun removeLocalWatchHistory(userId: String, beforeMillis: Long): Int {
        val removed = countLocalWatchHistory(userId, beforeMillis)
        return removed + deleteLocalWatchHistoryBefore(userId, beforeMillis)
    }

    /**
     * Clears every per-user table in one transaction; if any delete throws, none of them take
     * effect.
     */
    @Transaction
    open suspend fun clearUser(userId: String) {
        deleteContinueWatching(userId)
        deleteFavorites(userId)
        deleteLocalPlayProgress(userId)
        deleteLocalWatchHistory(userId)
        deleteUserProfile(userId)
        deletePlayProgressCheckpoints(userId)
        deleteFavoriteSummary(userId)
    }
}

package com.obnetor.xfdm.core.database.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProfileCacheDao {
    @Query("SELECT * FROM user_profile_cache WHERE user_id = :userId LIMIT 1")
    abstract suspend fun getUserProfile(userId: String): UserProfileCacheEntity?

    /**
     * Overwrites avatar_asset_hash on the user's cached profile and leaves every other column as it
     * was.
     */
    @Query("UPDATE user_profile_cache SET avatar_asset_hash = :avatarAssetHash WHERE user_id = :userId")
    abstract suspend fun findUserProfile(userId: String, avatarAssetHash: String?)

    @Upsert
    abstract suspend fun insertUserProfile(entity: UserProfileCacheEntity)

    @Query("DELETE FROM user_profile_cache WHERE user_id = :userId")
    abstract suspend fun deleteUserProfile(userId: String)

    /**
     * Offset paging by position: limit 20 with offset 40 returns the 41st to 60th rows, newest
     * first.
     */
    @Query(
        "SELECT * FROM profile_continue_watching_cache WHERE user_id = :userId ORDER BY last_played_at DESC LIMIT :limit OFFSET :offset",
    )
    abstract suspend fun getContinueWatchingPage(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ProfileContinueWatchingCacheEntity>

    @Query("DELETE FROM profile_continue_watching_cache WHERE user_id = :userId")
    abstract suspend fun deleteContinueWatching(userId: String)

    @Query("DELETE FROM profile_continue_watching_cache WHERE user_id = :userId AND anime_id = :animeId")
    abstract suspend fun deleteContinueWatchingForAnime(userId: String, animeId: Long)

    @Upsert
    abstract suspend fun insertContinueWatching(entries: List<ProfileContinueWatchingCacheEntity>)

    /**
     * Runs as one transaction, so readers never see the user's list emptied but not yet refilled.
     * Entries are inserted as given; userId only scopes the delete.
     */
    @Transaction
    open suspend fun replaceContinueWatching(
        userId: String,
        entries: List<ProfileContinueWatchingCacheEntity>,
    ) {
        deleteContinueWatching(userId)
        // An empty list leaves the user with no continue-watching rows at all.
        if (entries.isEmpty()) return
        insertContinueWatching(entries)
    }

    @Query("SELECT * FROM profile_favorite_cache WHERE user_id = :userId ORDER BY favorited_at DESC LIMIT :limit OFFSET :offset")
    abstract suspend fun queryFavorites(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ProfileFavoriteCacheEntity>

    @Query("DELETE FROM profile_favorite_cache WHERE user_id = :userId")
    abstract suspend fun deleteFavorites(userId: String)

    @Upsert
    abstract suspend fun insertFavorites(entries: List<ProfileFavoriteCacheEntity>)

    @Upsert
    abstract suspend fun insertFavoriteSummary(summary: ProfileFavoriteSummaryCacheEntity)

    @Query("SELECT * FROM profile_favorite_summary_cache WHERE user_id = :userId LIMIT 1")
    abstract suspend fun getFavoriteSummary(userId: String): ProfileFavoriteSummaryCacheEntity?

    @Query("DELETE FROM profile_favorite_summary_cache WHERE user_id = :userId")
    abstract suspend fun deleteFavoriteSummary(userId: String)

    /**
     * Delete, insert and summary write commit together; a failure in any step rolls back all
     * three.
     */
    @Transaction
    open suspend fun replaceFavorites(
        userId: String,
        entries: List<ProfileFavoriteCacheEntity>,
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

    @Upsert
    abstract suspend fun insertLocalPlayProgress(entity: LocalPlayProgressEntity)

    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId AND episode_id = :episodeId LIMIT 1")
    abstract suspend fun getLocalPlayProgress(userId: String, episodeId: Long): LocalPlayProgressEntity?

    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId AND anime_id = :animeId ORDER BY last_played_at_epoch_millis DESC")
    abstract suspend fun getLocalPlayProgressForAnime(userId: String, animeId: Long): List<LocalPlayProgressEntity>

    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId ORDER BY last_played_at_epoch_millis DESC LIMIT :limit")
    abstract suspend fun getPlayProgressCheckpointPage(userId: String, limit: Int): List<LocalPlayProgressEntity>

    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId AND sync_state = 'pending' ORDER BY last_played_at_epoch_millis ASC")
    abstract suspend fun getPendingLocalPlayProgresses(userId: String): List<LocalPlayProgressEntity>

    /**
     * Rows saved after lastPlayedAtEpochMillis stay pending, so a newer local write is sent again.
     */
    @Query(
        "UPDATE local_play_progress SET sync_state = 'synced' WHERE user_id = :userId AND episode_id = :episodeId AND last_played_at_epoch_millis <= :lastPlayedAtEpochMillis",
    )
    abstract suspend fun markPlayProgressSynced(userId: String, episodeId: Long, lastPlayedAtEpochMillis: Long)

    @Query("DELETE FROM local_play_progress WHERE user_id = :userId")
    abstract suspend fun deleteLocalPlayProgress(userId: String)

    @Query("DELETE FROM local_play_progress WHERE user_id = :userId AND anime_id = :animeId")
    abstract suspend fun deleteLocalPlayProgressForAnime(userId: String, animeId: Long)

    /**
     * Not suspend; emits the newest local play time (0 when none) and again whenever
     * local_play_progress changes, so observers can tell the progress has moved.
     */
    @Query("SELECT COALESCE(MAX(last_played_at_epoch_millis), 0) FROM local_play_progress WHERE user_id = :userId")
    abstract fun observeFavorites(userId: String): Flow<Long>

    @Upsert
    abstract suspend fun insertPlayProgressCheckpoint(entity: PlayProgressCheckpointEntity)

    @Query("SELECT * FROM local_play_progress_checkpoint WHERE user_id = :userId")
    abstract suspend fun getPendingPlayProgressCheckpoints(userId: String): List<PlayProgressCheckpointEntity>

    /**
     * Drops the user's checkpoints of this playback generation and older.
     */
    @Query("DELETE FROM local_play_progress_checkpoint WHERE user_id = :userId AND playback_generation <= :playbackGeneration")
    abstract suspend fun clearPlayProgressCheckpoints(userId: String, playbackGeneration: Long)

    @Query("DELETE FROM local_play_progress_checkpoint WHERE user_id = :userId")
    abstract suspend fun deletePlayProgressCheckpoints(userId: String)

    @Query("DELETE FROM user_badge_cache WHERE user_id = :userId")
    abstract suspend fun deleteUserBadges(userId: String)

    /**
     * Removes one anime from the user's watch history: its cached continue-watching row and its
     * local progress rows, in one transaction.
     */
    @Transaction
    open suspend fun removeLocalWatchHistory(userId: String, animeId: Long) {
        deleteContinueWatchingForAnime(userId, animeId)
        deleteLocalPlayProgressForAnime(userId, animeId)
    }

    @Transaction
    open suspend fun clearLocalWatchHistory(userId: String) {
        deleteContinueWatching(userId)
        deleteLocalPlayProgress(userId)
        deletePlayProgressCheckpoints(userId)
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
        deleteUserProfile(userId)
        deletePlayProgressCheckpoints(userId)
        deleteFavoriteSummary(userId)
        deleteUserBadges(userId)
    }
}

/*
 * Room DAO that caches per-user data: the profile row, a continue-watching list, favorites with
 * one summary row, local play progress with a sync state, progress checkpoints and badges. Every
 * query is keyed by user_id, so rows of different users never mix. The open @Transaction methods
 * combine the generated queries, so a list replacement or a wipe commits as one unit. Pending
 * progress is read oldest first and then marked synced with the play time that was uploaded, and
 * checkpoints are cleared up to a playback generation.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Declared as an abstract class so the open transaction methods can call the abstract queries that
 * Room generates.
 */
@Dao
abstract class ProfileCacheDao {
    /**
     * Returns null when the user has no cached profile, and LIMIT 1 yields a single row even if
     * several match.
     */
    @Query("SELECT * FROM user_profile_cache WHERE user_id = :userId LIMIT 1")
    abstract suspend fun getUserProfile(userId: String): UserProfileCacheEntity?

    @Query("UPDATE user_profile_cache SET avatar_asset_hash = :avatarAssetHash WHERE user_id = :userId")
    abstract suspend fun findUserProfile(userId: String, avatarAssetHash: String?)

    /**
     * REPLACE removes a row with a conflicting key and inserts the new one, so saving the profile
     * again overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertUserProfile(entity: UserProfileCacheEntity)

    @Query("DELETE FROM user_profile_cache WHERE user_id = :userId")
    abstract suspend fun deleteUserProfile(userId: String)

    /**
     * Offset paging, newest first: limit 20 with offset 40 returns the 41st to 60th rows.
     */
    @Query(
        "SELECT * FROM profile_continue_watching_cache WHERE user_id = :userId ORDER BY last_played_at DESC LIMIT :limit OFFSET :offset",
    )
    /**
     * An offset past the last row returns an empty list, which ends paging.
     */
    abstract suspend fun getContinueWatchingPage(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ProfileContinueWatchingCacheEntity>

    @Query("DELETE FROM profile_continue_watching_cache WHERE user_id = :userId")
    abstract suspend fun deleteContinueWatching(userId: String)

    /**
     * Returns the number of rows deleted, which is 0 when the anime has no entry.
     */
    @Query("DELETE FROM profile_continue_watching_cache WHERE user_id = :userId AND anime_id = :animeId")
    abstract suspend fun deleteContinueWatchingForAnime(userId: String, animeId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertContinueWatching(entries: List<ProfileContinueWatchingCacheEntity>)

    /**
     * Delete and insert share one transaction, so readers never see a half-replaced list, and a
     * failed insert rolls back the delete.
     */
    @Transaction
    open suspend fun replaceContinueWatching(
        userId: String,
        entries: List<ProfileContinueWatchingCacheEntity>,
    ) {
        deleteContinueWatching(userId)
        // With an empty list the user ends up with no continue-watching rows, and the insert call
        // is skipped.
        if (entries.isEmpty()) return
        insertContinueWatching(entries)
    }

    /**
     * Uses the same offset paging as continue watching, ordered by favorited_at with the newest
     * first.
     */
    @Query("SELECT * FROM profile_favorite_cache WHERE user_id = :userId ORDER BY favorited_at DESC LIMIT :limit OFFSET :offset")
    abstract suspend fun queryFavorites(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ProfileFavoriteCacheEntity>

    @Query("DELETE FROM profile_favorite_cache WHERE user_id = :userId")
    abstract suspend fun deleteFavorites(userId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFavorites(entries: List<ProfileFavoriteCacheEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFavoriteSummary(summary: ProfileFavoriteSummaryCacheEntity)

    /**
     * Returns null until replaceFavorites has written a summary for the user.
     */
    @Query("SELECT * FROM profile_favorite_summary_cache WHERE user_id = :userId LIMIT 1")
    abstract suspend fun getFavoriteSummary(userId: String): ProfileFavoriteSummaryCacheEntity?

    @Query("DELETE FROM profile_favorite_summary_cache WHERE user_id = :userId")
    abstract suspend fun deleteFavoriteSummary(userId: String)

    /**
     * The summary is written even when entries is empty, so an emptied list still gets a current
     * summary.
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
        insertFavoriteSummary(summary)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertLocalPlayProgress(entity: LocalPlayProgressEntity)

    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId AND episode_id = :episodeId LIMIT 1")
    abstract suspend fun getLocalPlayProgress(userId: String, episodeId: Long): LocalPlayProgressEntity?

    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId AND anime_id = :animeId ORDER BY last_played_at_epoch_millis DESC")
    abstract suspend fun getLocalPlayProgressForAnime(userId: String, animeId: Long): List<LocalPlayProgressEntity>

    /**
     * Returns the user's local_play_progress rows, newest first, capped at limit, with no offset.
     */
    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId ORDER BY last_played_at_epoch_millis DESC LIMIT :limit")
    abstract suspend fun getPlayProgressCheckpointPage(userId: String, limit: Int): List<LocalPlayProgressEntity>

    /**
     * Returns only rows in the 'pending' state, oldest first, so uploads follow play order.
     */
    @Query("SELECT * FROM local_play_progress WHERE user_id = :userId AND sync_state = 'pending' ORDER BY last_played_at_epoch_millis ASC")
    abstract suspend fun getPendingLocalPlayProgresses(userId: String): List<LocalPlayProgressEntity>

    /**
     * The upper bound keeps newer progress pending: a row rewritten after lastPlayedAt fails the
     * <= test and is still picked up by the 'pending' query.
     */
    @Query("UPDATE local_play_progress SET sync_state = 'synced' WHERE user_id = :userId AND episode_id = :episodeId AND last_played_at_epoch_millis <= :lastPlayedAt")
    abstract suspend fun markPlayProgressSynced(userId: String, episodeId: Long, lastPlayedAt: Long)

    /**
     * Not suspend; Room re-emits the newest play time whenever local_play_progress changes.
     */
    @Query("SELECT COALESCE(MAX(last_played_at_epoch_millis), 0) FROM local_play_progress WHERE user_id = :userId")
    abstract fun observeFavorites(userId: String): Flow<Long>

    @Query("DELETE FROM local_play_progress WHERE user_id = :userId")
    abstract suspend fun deleteLocalPlayProgress(userId: String)

    @Query("DELETE FROM local_play_progress WHERE user_id = :userId AND anime_id = :animeId")
    abstract suspend fun deleteLocalPlayProgressForAnime(userId: String, animeId: Long): Int

    /**
     * REPLACE overwrites a stored checkpoint that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertPlayProgressCheckpoint(
        entity: PlayProgressCheckpointEntity,
    )

    /**
     * Returns all of the user's checkpoints, whatever their playback generation.
     */
    @Query("SELECT * FROM local_play_progress_checkpoint WHERE user_id = :userId")
    abstract suspend fun getPendingPlayProgressCheckpoints(userId: String): List<PlayProgressCheckpointEntity>

    /**
     * Deletes every checkpoint at or below the given generation: with generations 3, 4 and 5
     * stored and 4 passed, only 5 remains.
     */
    @Query("DELETE FROM local_play_progress_checkpoint WHERE user_id = :userId AND playback_generation <= :playbackGeneration")
    abstract suspend fun clearPlayProgressCheckpoints(userId: String, playbackGeneration: Long)

    @Query("DELETE FROM local_play_progress_checkpoint WHERE user_id = :userId")
    abstract suspend fun deletePlayProgressCheckpoints(userId: String)

    @Query("DELETE FROM user_badge_cache WHERE user_id = :userId")
    abstract suspend fun deleteUserBadges(userId: String)

    /**
     * Clears continue watching, progress and checkpoints only, leaving favorites, the summary, the
     * profile and badges in place.
     */
    @Transaction
    open suspend fun clearLocalWatchHistory(userId: String) {
        deleteContinueWatching(userId)
        deleteLocalPlayProgress(userId)
        deletePlayProgressCheckpoints(userId)
    }

    /**
     * Removes one anime from continue watching and its local progress; returns the rows removed.
     */
    @Transaction
    open suspend fun removeLocalWatchHistory(userId: String, animeId: Long): Int {
        val removed = deleteContinueWatchingForAnime(userId, animeId)
        // Returns the sum of both deletes: one continue-watching row plus three progress rows
        // returns 4.
        return removed + deleteLocalPlayProgressForAnime(userId, animeId)
    }

    /**
     * Wipes the user's rows from all seven tables in one transaction, so a failure partway leaves
     * nothing deleted.
     */
    @Transaction
    open suspend fun clearUser(userId: String) {
        deleteContinueWatching(userId)
        deleteFavorites(userId)
        deleteLocalPlayProgress(userId)
        deleteUserProfile(userId)
        deletePlayProgressCheckpoints(userId)
        deleteUserBadges(userId)
        deleteFavoriteSummary(userId)
    }
}

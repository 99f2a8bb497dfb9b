/*
 * Local per-user store for the cached profile, favorites, the continue-watching list, play
 * progress and progress checkpoints. savePlayProgress writes progress with a pending flag and a
 * play time, and pendingPlayProgress and markPlayProgressSynced take the same user and episode
 * keys. Checkpoints carry a trigger and a playback generation, and
 * clearPlayProgressCheckpointState takes that generation back.
 */
package com.obnetor.xfdm.data.local.profile

import app.brasanex.EpisodeProgress
import app.brasanex.SetPlayProgressInput
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileFavoriteAnime
import app.profile.ProfileFavoriteSummary
import app.session.UserProfile
import kotlinx.coroutines.flow.Flow

/**
 * Every method except observeProfile suspends; all but saveUser are keyed by the user id.
 */
interface ProfileDao {
    /**
     * The nullable result lets a caller tell a user with no cached profile apart.
     */
    suspend fun readUser(userId: String): CachedUserProfile?

    suspend fun saveUser(profile: UserProfile, syncedAtEpochMillis: Long)

    /**
     * Stores the hash of the locally cached avatar file on the user's row.
     */
    suspend fun updateProfileName(profileId: String, updatedAtIsoUtc: String)

    suspend fun clearUser(userId: String)

    /**
     * Returns a Flow instead of suspending: the newest local play time, re-emitted on each change.
     */
    fun observeProfile(userId: String): Flow<Long>

    suspend fun readFavoriteSummary(userId: String): ProfileFavoriteSummary?

    suspend fun readFavorites(userId: String, limit: Int, offset: Int): List<ProfileFavoriteAnime>

    suspend fun removeLocalWatchHistory(userId: String, animeId: Long): Int

    suspend fun clearLocalWatchHistory(userId: String)

    /**
     * Takes the same summary and favorite-list types that readFavoriteSummary and readFavorites
     * return, stamped with a sync time.
     */
    suspend fun saveWatchHistory(
        userId: String,
        summary: ProfileFavoriteSummary,
        favorites: List<ProfileFavoriteAnime>,
        syncedAtEpochMillis: Long,
    )

    suspend fun readPlayProgress(userId: String, episodeId: Long): EpisodeProgress?

    suspend fun readPlayProgressForAnime(userId: String, animeId: Long): List<EpisodeProgress>

    /**
     * The pending flag and play time are stored with the input; markPlayProgressSynced later names
     * the same episode and time.
     */
    suspend fun savePlayProgress(
        userId: String,
        input: SetPlayProgressInput,
        lastPlayedAtEpochMillis: Long,
        pending: Boolean,
    )

    suspend fun markPlayProgressSynced(userId: String, episodeId: Long, lastPlayedAtEpochMillis: Long)

    suspend fun pendingPlayProgress(userId: String): List<PendingPlayProgress>

    /**
     * Each checkpoint stores the trigger that made it and its playback generation.
     */
    suspend fun savePlayProgressCheckpoint(
        userId: String,
        input: SetPlayProgressInput,
        savedAtEpochMillis: Long,
        trigger: PlayProgressCheckpointTrigger,
        playbackGeneration: Long,
    )

    suspend fun pendingPlayProgressCheckpoints(userId: String): List<PendingPlayProgressCheckpoint>

    /**
     * Scoped to one playback generation, the value savePlayProgressCheckpoint stores.
     */
    suspend fun clearPlayProgressCheckpointState(userId: String, playbackGeneration: Long)

    /**
     * Replaces the user's cached continue-watching list.
     */
    suspend fun saveBadgeList(userId: String, items: List<ProfileContinueWatchingItem>, syncedAtEpochMillis: Long)

    /**
     * Paged by limit and offset, like readFavorites.
     */
    suspend fun readContinueWatching(userId: String, limit: Int, offset: Int): List<ProfileContinueWatchingItem>
}

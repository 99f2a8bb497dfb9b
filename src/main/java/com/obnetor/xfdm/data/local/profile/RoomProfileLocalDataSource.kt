/*
 * Caches a user's profile, favorites, continue-watching list and playback progress in Room through
 * ProfileCacheDao, and keeps avatar files in UserAvatarFileStore, implementing ProfileDao. Most
 * methods map between app models and cache entities around a single DAO call. Playback progress
 * has two paths: savePlayProgress keeps one row per episode marked pending or synced, while
 * savePlayProgressCheckpoint records checkpoints tagged with a trigger and a playback generation,
 * and both are read back as pending lists for later replay. readContinueWatching merges the cached
 * list with local progress rows so that newer local playback takes its place.
 */
package com.obnetor.xfdm.data.local.profile

import com.obnetor.xfdm.core.database.profile.LocalPlayProgressEntity
import com.obnetor.xfdm.core.database.profile.PlayProgressCheckpointEntity
import com.obnetor.xfdm.core.database.profile.ProfileCacheDao
import com.obnetor.xfdm.core.database.profile.ProfileFavoriteSummaryCacheEntity
import app.brasanex.SetPlayProgressInput
import java.time.Instant
import javax.inject.Inject
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileFavoriteAnime
import app.profile.ProfileFavoriteSummary
import app.session.UserProfile

class RoomProfileLocalDataSource @Inject constructor(
    private val dao: ProfileCacheDao,
    private val avatarStore: UserAvatarFileStore,
) : ProfileDao {

    /**
     * Returns null when no row exists; otherwise the avatar URI is resolved from the store using
     * the row's stored avatar hash and returned with the row's sync time.
     */
    override suspend fun readUser(userId: String): CachedUserProfile? =
        dao.getUserProfile(userId)?.let { entity ->
            CachedUserProfile(
                entity.toUserProfile(avatarStore.getAvatarUri(entity.userId, entity.avatarAssetHash)),
                entity.syncedAt,
            )
        }

    override suspend fun saveUser(
        profile: UserProfile,
        syncedAtEpochMillis: Long,
    ) {
        val profileId = profile.id.toString()
        // The existing row decides whether the avatar file on disk is still valid for the new
        // profile.
        val existing = dao.getUserProfile(profileId)
        // The old avatar hash is kept only when the URL is unchanged; a first save (no existing
        // row) stores a null hash and deletes nothing.
        val reusesExistingAvatar = existing != null && existing.avatarUrl == profile.avatarUrl
        if (existing != null && existing.avatarUrl != profile.avatarUrl) {
            // A changed URL makes the stored files stale, so they are removed before the row is
            // overwritten with a null hash.
            avatarStore.deleteUserAvatars(profileId)
        }
        dao.insertUserProfile(
            profile.toUserProfileCacheEntity(
                avatarHash = existing?.avatarAssetHash.takeIf { reusesExistingAvatar },
                syncedAt = syncedAtEpochMillis,
            ),
        )
    }

    override suspend fun updateProfileName(
        profileId: String,
        updatedAtIsoUtc: String,
    ) = dao.findUserProfile(profileId, updatedAtIsoUtc)

    /**
     * Clears both the cached rows and the avatar files kept for this user id.
     */
    override suspend fun clearUser(userId: String) {
        dao.clearUser(userId)
        avatarStore.deleteUserAvatars(userId)
    }

    override fun observeProfile(userId: String) = dao.observeFavorites(userId)

    override suspend fun readFavoriteSummary(userId: String): ProfileFavoriteSummary? =
        dao.getFavoriteSummary(userId)?.let { entity ->
            ProfileFavoriteSummary(entity.total, entity.plan, entity.watching, entity.watched)
        }

    /**
     * Rows for which toFavoriteItem yields null are dropped, so a page can hold fewer than limit
     * items.
     */
    override suspend fun readFavorites(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ProfileFavoriteAnime> =
        dao.queryFavorites(userId, limit, offset)
            .mapNotNull { it.toFavoriteItem() }

    override suspend fun removeLocalWatchHistory(
        userId: String,
        animeId: Long,
    ) = dao.removeLocalWatchHistory(userId, animeId)

    override suspend fun clearLocalWatchHistory(userId: String) =
        dao.clearLocalWatchHistory(userId)

    /**
     * Favorites and their summary are replaced in one DAO call, and every row and the summary
     * carry the same sync time.
     */
    override suspend fun saveWatchHistory(
        userId: String,
        summary: ProfileFavoriteSummary,
        favorites: List<ProfileFavoriteAnime>,
        syncedAtEpochMillis: Long,
    ) = dao.replaceFavorites(
        userId,
        favorites.map {
            it.toFavoriteCacheEntity(
                userId = userId,
                syncedAt = syncedAtEpochMillis,
            )
        },
        ProfileFavoriteSummaryCacheEntity(
            userId,
            summary.total,
            summary.plan,
            summary.watching,
            summary.watched,
            syncedAtEpochMillis,
        ),
    )

    override suspend fun readPlayProgress(
        userId: String,
        episodeId: Long,
    ) = dao.getLocalPlayProgress(userId, episodeId)?.toPlayProgressState()

    override suspend fun readPlayProgressForAnime(
        userId: String,
        animeId: Long,
    ) = dao.getLocalPlayProgressForAnime(userId, animeId)
        .map { it.toPlayProgressState() }

    override suspend fun savePlayProgress(
        userId: String,
        input: SetPlayProgressInput,
        lastPlayedAtEpochMillis: Long,
        pending: Boolean,
    ) {
        // The existing row supplies anime and episode metadata when the input leaves those fields
        // null.
        val existing = dao.getLocalPlayProgress(userId, input.episodeId)
        // Position, duration and player code always come from the input; only the metadata fields
        // fall back to the existing row, and the row is stored as "pending" or "synced" from the
        // flag.
        dao.insertLocalPlayProgress(
            LocalPlayProgressEntity(
                userId = userId,
                episodeId = input.episodeId,
                animeId = input.animeId ?: existing?.animeId,
                animeTitle = input.animeTitle ?: existing?.animeTitle,
                animeCoverUrl = input.animeCoverUrl ?: existing?.animeCoverUrl,
                episodeNumber = input.episodeNumber ?: existing?.episodeNumber,
                episodeTitle = input.episodeTitle ?: existing?.episodeTitle,
                positionMs = input.positionMs,
                durationMs = input.durationMs,
                lastPlayerCode = input.playerCode,
                lastPlayedAtEpochMillis = lastPlayedAtEpochMillis,
                syncState = if (pending) "pending" else "synced",
            ),
        )
    }

    override suspend fun markPlayProgressSynced(
        userId: String,
        episodeId: Long,
        lastPlayedAtEpochMillis: Long,
    ) = dao.markPlayProgressSynced(userId, episodeId, lastPlayedAtEpochMillis)

    /**
     * Rebuilds each pending row into the input form it was saved from, keeping its original play
     * time so a replay can send the same timestamp.
     */
    override suspend fun pendingPlayProgress(userId: String): List<PendingPlayProgress> =
        dao.getPendingLocalPlayProgresses(userId)
            .map { entity ->
                PendingPlayProgress(
                    SetPlayProgressInput(
                        entity.episodeId,
                        entity.positionMs,
                        entity.durationMs,
                        entity.lastPlayerCode,
                        entity.animeId,
                        entity.animeTitle,
                        entity.animeCoverUrl,
                        entity.episodeNumber,
                        entity.episodeTitle,
                    ),
                    entity.lastPlayedAtEpochMillis,
                )
            }

    override suspend fun savePlayProgressCheckpoint(
        userId: String,
        input: SetPlayProgressInput,
        savedAtEpochMillis: Long,
        trigger: PlayProgressCheckpointTrigger,
        playbackGeneration: Long,
    ) {
        // Metadata falls back to the local play progress row of the same episode, not to earlier
        // checkpoints.
        val existing = dao.getLocalPlayProgress(userId, input.episodeId)
        // The trigger is stored by its enum name, and a null duration is stored as 0.
        dao.insertPlayProgressCheckpoint(
            PlayProgressCheckpointEntity(
                userId = userId,
                episodeId = input.episodeId,
                animeId = input.animeId ?: existing?.animeId,
                animeTitle = input.animeTitle ?: existing?.animeTitle,
                animeCoverUrl = input.animeCoverUrl ?: existing?.animeCoverUrl,
                episodeNumber = input.episodeNumber ?: existing?.episodeNumber,
                episodeTitle = input.episodeTitle ?: existing?.episodeTitle,
                positionMs = input.positionMs,
                durationMs = input.durationMs ?: 0L,
                lastPlayerCode = input.playerCode,
                trigger = trigger.name,
                playbackGeneration = playbackGeneration,
                savedAtEpochMillis = savedAtEpochMillis,
            ),
        )
    }

    /**
     * The playback generation goes both into the rebuilt input and into the wrapper, so callers
     * can group or clear checkpoints by generation.
     */
    override suspend fun pendingPlayProgressCheckpoints(userId: String): List<PendingPlayProgressCheckpoint> =
        dao.getPendingPlayProgressCheckpoints(userId)
            .map { entity ->
                PendingPlayProgressCheckpoint(
                    SetPlayProgressInput(
                        entity.episodeId,
                        entity.positionMs,
                        entity.durationMs,
                        entity.lastPlayerCode,
                        entity.animeId,
                        entity.animeTitle,
                        entity.animeCoverUrl,
                        entity.episodeNumber,
                        entity.episodeTitle,
                        entity.playbackGeneration,
                    ),
                    entity.savedAtEpochMillis,
                    // Unknown stored trigger names fall back to Threshold.
                    PlayProgressCheckpointTrigger.entries.firstOrNull { it.name == entity.trigger }
                        ?: PlayProgressCheckpointTrigger.Threshold,
                    entity.playbackGeneration,
                )
            }

    /**
     * Removes the stored checkpoints that match this user and playback generation.
     */
    override suspend fun clearPlayProgressCheckpointState(
        userId: String,
        playbackGeneration: Long,
    ) = dao.clearPlayProgressCheckpoints(userId, playbackGeneration)

    /**
     * Replaces the whole continue-watching list with these items, all stamped with the same sync
     * time.
     */
    override suspend fun saveBadgeList(
        userId: String,
        items: List<ProfileContinueWatchingItem>,
        syncedAtEpochMillis: Long,
    ) = dao.replaceContinueWatching(
        userId,
        items.map { item ->
            item.toContinueWatchingCacheEntity(
                userId = userId,
                syncedAt = syncedAtEpochMillis,
            )
        },
    )

    override suspend fun readContinueWatching(
        userId: String,
        limit: Int,
        offset: Int,
    ): List<ProfileContinueWatchingItem> {
        // Both sources are read from position 0 up to limit + offset so that paging happens after
        // the merge; for limit 10 and offset 20, 30 rows are read from each.
        val cachedItems = dao.getContinueWatchingPage(userId, limit + offset, 0)
            .map { it.toContinueWatchingItem() }
        // A LinkedHashMap keyed by anime id holds at most one item per anime.
        val itemsByAnimeId = cachedItems.associateByTo(LinkedHashMap()) { it.animeId }
        // Each local row either replaces the cached item of its anime or adds a new one.
        val localProgressPage = dao.getPlayProgressCheckpointPage(userId, limit + offset)
        // Local progress replaces the cached entry of the same anime unless it is older.
        localProgressPage.forEach { entity ->
            val animeId = entity.animeId ?: return@forEach
            // A cached item is overwritten only when the local time is equal or newer; a strictly
            // older local row is skipped.
            val existing = itemsByAnimeId[animeId]
            // The local epoch time is turned into an ISO-8601 instant string to match the format
            // of the cached lastPlayedAt.
            val lastPlayedAt = Instant.ofEpochMilli(entity.lastPlayedAtEpochMillis).toString()
            if (
                existing != null &&
                entity.lastPlayedAtEpochMillis < existing.lastPlayedAt.parseEpochMillis()
            ) {
                return@forEach
            }
            // A local row whose anime title or episode number is missing both locally and in the
            // cached item is skipped, since both are required.
            val animeTitle = entity.animeTitle ?: existing?.animeTitle ?: return@forEach
            val episodeNumber = entity.episodeNumber ?: existing?.episodeNumber ?: return@forEach
            // Episode fields come from the local row, while thumbnail, total episodes and finished
            // state come only from the cached item, and a new anime is marked unfinished. Position
            // and duration are clamped into the Int range, so 3,000,000,000 ms becomes
            // 2,147,483,647 and a negative value becomes 0.
            itemsByAnimeId[animeId] = ProfileContinueWatchingItem(
                animeId = animeId,
                animeTitle = animeTitle,
                animeCoverUrl = entity.animeCoverUrl ?: existing?.animeCoverUrl,
                thumbnailUrl = existing?.thumbnailUrl,
                totalEpisodes = existing?.totalEpisodes,
                isFinished = existing?.isFinished ?: false,
                episodeId = entity.episodeId,
                episodeNumber = episodeNumber,
                episodeTitle = entity.episodeTitle ?: existing?.episodeTitle,
                positionMs = entity.positionMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                durationMs = entity.durationMs?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt(),
                lastPlayerCode = entity.lastPlayerCode,
                lastPlayedAt = lastPlayedAt,
            )
        }
        // Merged items are ordered by most recent play time, and only then is the requested page
        // cut out: for offset 20 and limit 10, items 21 to 30 are returned.
        return itemsByAnimeId.values
            .sortedByDescending { it.lastPlayedAt.parseEpochMillis() }
            .drop(offset)
            .take(limit)
    }
}

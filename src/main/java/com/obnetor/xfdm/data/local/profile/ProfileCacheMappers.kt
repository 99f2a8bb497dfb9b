/*
 * Converts profile data between the Room cache entities and the app's models, in both directions.
 * Play progress rows become EpisodeProgress, and continue-watching and favorite rows go to and
 * from their profile items. The cached user row goes to and from UserProfile. Each extension
 * function forwards to a matching internal top-level function, so both forms give the same result.
 * Timestamps move between epoch millis and Instant, and favorite statuses are stored as enum
 * names.
 */
package com.obnetor.xfdm.data.local.profile

import app.brasanex.EpisodeProgress
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileFavoriteAnime
import app.session.UserProfile
import com.obnetor.xfdm.core.database.profile.LocalPlayProgressEntity
import com.obnetor.xfdm.core.database.profile.ProfileContinueWatchingCacheEntity
import com.obnetor.xfdm.core.database.profile.ProfileFavoriteCacheEntity
import com.obnetor.xfdm.core.database.profile.UserProfileCacheEntity
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

internal fun LocalPlayProgressEntity.toPlayProgressState(): EpisodeProgress =
    mapPlayProgressEntity(this)

internal fun ProfileContinueWatchingCacheEntity.toContinueWatchingItem(): ProfileContinueWatchingItem =
    mapContinueWatchingEntity(this)

/**
 * The entity has no local avatar URI, only the avatar hash, so the caller passes the URI in and it
 * is copied to the profile unchanged.
 */
internal fun UserProfileCacheEntity.toUserProfile(avatarLocalUri: String?): UserProfile =
    mapUserProfileEntity(this, avatarLocalUri)

internal fun ProfileFavoriteCacheEntity.toFavoriteItem(): ProfileFavoriteAnime? =
    mapFavoriteEntity(this)

internal fun ProfileContinueWatchingItem.toContinueWatchingCacheEntity(
    userId: String,
    syncedAt: Long,
): ProfileContinueWatchingCacheEntity = mapContinueWatchingItem(this, userId, syncedAt)

internal fun ProfileFavoriteAnime.toFavoriteCacheEntity(
    userId: String,
    syncedAt: Long,
): ProfileFavoriteCacheEntity = mapFavoriteItem(this, userId, syncedAt)

internal fun UserProfile.toUserProfileCacheEntity(
    avatarHash: String?,
    syncedAt: Long,
): UserProfileCacheEntity = mapUserProfile(this, avatarHash, syncedAt)

/**
 * Exposes the private fallback parser to the rest of the module. If results are sorted, strings
 * that fail to parse sort first, because the failure value is the smallest Long.
 */
internal fun String.parseEpochMillis(): Long = parseEpochMillisFallback()

internal fun mapPlayProgressEntity(entity: LocalPlayProgressEntity): EpisodeProgress {
    // lastPlayedAt goes from epoch millis to Instant.toString's ISO-8601 UTC text; for example,
    // 1500 millis gives text ending in ":01.500Z". parseEpochMillis can read that text back.
    return EpisodeProgress(
        episodeId = entity.episodeId,
        positionMs = entity.positionMs,
        durationMs = entity.durationMs,
        lastPlayerCode = entity.lastPlayerCode,
        lastPlayedAt = Instant.ofEpochMilli(entity.lastPlayedAtEpochMillis).toString(),
    )
}

/**
 * Unlike the play progress row, the continue-watching row keeps lastPlayedAt as text, so it is
 * copied here without any conversion.
 */
internal fun mapContinueWatchingEntity(entity: ProfileContinueWatchingCacheEntity): ProfileContinueWatchingItem {
    return ProfileContinueWatchingItem(
        animeId = entity.animeId,
        animeTitle = entity.animeTitle,
        animeCoverUrl = entity.animeCoverUrl,
        thumbnailUrl = entity.thumbnailUrl,
        totalEpisodes = entity.totalEpisodes,
        isFinished = entity.isFinished,
        episodeId = entity.episodeId,
        episodeNumber = entity.episodeNumber,
        episodeTitle = entity.episodeTitle,
        positionMs = entity.positionMs,
        durationMs = entity.durationMs,
        lastPlayerCode = entity.lastPlayerCode,
        lastPlayedAt = entity.lastPlayedAt,
    )
}

internal fun mapUserProfileEntity(
    entity: UserProfileCacheEntity,
    avatarLocalUri: String?,
): UserProfile {
    // UUID.fromString throws IllegalArgumentException if the stored userId is not a well-formed
    // UUID. Each nullable epoch-millis column stays null instead of becoming an Instant.
    return UserProfile(
        id = UUID.fromString(entity.userId),
        email = entity.email,
        username = entity.username,
        displayName = entity.displayName,
        avatarUrl = entity.avatarUrl,
        needsEmailSetup = entity.needsEmailSetup,
        emailVerifiedAt = entity.emailVerifiedAt?.let(Instant::ofEpochMilli),
        vipExpiresAt = entity.vipExpiresAt?.let(Instant::ofEpochMilli),
        vipIsPermanent = entity.vipIsPermanent,
        usernameChangedAt = entity.usernameChangedAt?.let(Instant::ofEpochMilli),
        needsUsernameChange = entity.needsUsernameChange,
        avatarLocalUri = avatarLocalUri,
    )
}

internal fun mapFavoriteEntity(entity: ProfileFavoriteCacheEntity): ProfileFavoriteAnime? {
    // The status must match an enum constant name exactly, including case. An unknown or renamed
    // status makes the whole row map to null rather than throw, so callers get no item for it.
    val status = FavoriteStatus.entries.firstOrNull { it.name == entity.status } ?: return null
    return ProfileFavoriteAnime(
        animeId = entity.animeId,
        status = status,
        favoritedAt = entity.favoritedAt,
        title = entity.title,
        coverUrl = entity.coverUrl,
        releaseYear = entity.releaseYear,
        bangumiScore = entity.bangumiScore,
        isFinished = entity.isFinished,
        totalEpisodes = entity.totalEpisodes,
        currentEpisodes = entity.currentEpisodes,
        format = entity.format,
    )
}

/**
 * The item carries neither the owner nor a sync time, so both are passed in. lastPlayedAt is
 * stored as the same text it arrived with.
 */
internal fun mapContinueWatchingItem(
    item: ProfileContinueWatchingItem,
    userId: String,
    syncedAt: Long,
): ProfileContinueWatchingCacheEntity {
    return ProfileContinueWatchingCacheEntity(
        userId = userId,
        animeId = item.animeId,
        animeTitle = item.animeTitle,
        animeCoverUrl = item.animeCoverUrl,
        thumbnailUrl = item.thumbnailUrl,
        totalEpisodes = item.totalEpisodes,
        isFinished = item.isFinished,
        episodeId = item.episodeId,
        episodeNumber = item.episodeNumber,
        episodeTitle = item.episodeTitle,
        positionMs = item.positionMs,
        durationMs = item.durationMs,
        lastPlayerCode = item.lastPlayerCode,
        lastPlayedAt = item.lastPlayedAt,
        syncedAt = syncedAt,
    )
}

internal fun mapFavoriteItem(
    item: ProfileFavoriteAnime,
    userId: String,
    syncedAt: Long,
): ProfileFavoriteCacheEntity {
    // Storing status.name lets mapFavoriteEntity match it back; if an enum constant is renamed,
    // rows saved under the old name will map to null.
    return ProfileFavoriteCacheEntity(
        userId = userId,
        animeId = item.animeId,
        status = item.status.name,
        favoritedAt = item.favoritedAt,
        title = item.title,
        coverUrl = item.coverUrl,
        releaseYear = item.releaseYear,
        bangumiScore = item.bangumiScore,
        isFinished = item.isFinished,
        totalEpisodes = item.totalEpisodes,
        currentEpisodes = item.currentEpisodes,
        format = item.format,
        syncedAt = syncedAt,
    )
}

internal fun mapUserProfile(
    profile: UserProfile,
    avatarHash: String?,
    syncedAt: Long,
): UserProfileCacheEntity {
    // id.toString writes the canonical UUID text that mapUserProfileEntity parses back.
    // avatarLocalUri is not stored; only avatarHash is kept, as avatarAssetHash.
    return UserProfileCacheEntity(
        userId = profile.id.toString(),
        email = profile.email,
        username = profile.username,
        displayName = profile.displayName,
        avatarUrl = profile.avatarUrl,
        avatarAssetHash = avatarHash,
        needsEmailSetup = profile.needsEmailSetup,
        emailVerifiedAt = profile.emailVerifiedAt?.toEpochMilli(),
        vipExpiresAt = profile.vipExpiresAt?.toEpochMilli(),
        vipIsPermanent = profile.vipIsPermanent,
        usernameChangedAt = profile.usernameChangedAt?.toEpochMilli(),
        needsUsernameChange = profile.needsUsernameChange,
        syncedAt = syncedAt,
    )
}

// Accepts ISO instants or offset date-times; Long.MIN_VALUE when neither parses.
private fun String.parseEpochMillisFallback(): Long =
    runCatching { Instant.parse(this).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }
        .getOrDefault(Long.MIN_VALUE)

/*
 * Room entity caching each user's continue-watching list: one row per anime, pairing the anime's
 * display details with the episode, playback position and time of last play.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per user and anime, so progress on a newer episode of the same
 * anime must overwrite that row rather than add another. The user_id plus last_played_at index
 * serves per-user reads ordered by that column, which is text.
 */
@Entity(
    tableName = "profile_continue_watching_cache",
    primaryKeys = ["user_id", "anime_id"],
    indices = [Index(value = ["user_id", "last_played_at"])]
)
data class ProfileContinueWatchingCacheEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    @ColumnInfo(name = "anime_id")
    val animeId: Long,
    @ColumnInfo(name = "anime_title")
    val animeTitle: String,
    @ColumnInfo(name = "anime_cover_url")
    val animeCoverUrl: String?,
    @ColumnInfo(name = "thumbnail_url")
    val thumbnailUrl: String?,
    @ColumnInfo(name = "total_episodes")
    val totalEpisodes: Int?,
    @ColumnInfo(name = "is_finished")
    val isFinished: Boolean,
    @ColumnInfo(name = "episode_id")
    val episodeId: Long,
    @ColumnInfo(name = "episode_number")
    val episodeNumber: String,
    @ColumnInfo(name = "episode_title")
    val episodeTitle: String?,
    @ColumnInfo(name = "position_ms")
    val positionMs: Int,
    @ColumnInfo(name = "duration_ms")
    val durationMs: Int?,
    @ColumnInfo(name = "last_player_code")
    val lastPlayerCode: String?,
    @ColumnInfo(name = "last_played_at")
    val lastPlayedAt: String,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long
)

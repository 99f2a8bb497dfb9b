/*
 * Room entity that holds one user's playback position per episode. It keeps copied anime and
 * episode display fields, the last player code, the last play time and a sync state string.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows at most one row per user_id and episode_id pair. The index on user_id
 * and then last_played_at_epoch_millis serves lookups filtered by user and sorted by play time.
 */
@Entity(
    tableName = "local_play_progress",
    primaryKeys = ["user_id", "episode_id"],
    indices = [Index(value = ["user_id", "last_played_at_epoch_millis"])],
)
data class LocalPlayProgressEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    @ColumnInfo(name = "anime_id")
    val animeId: Long?,
    @ColumnInfo(name = "episode_id")
    val episodeId: Long,
    @ColumnInfo(name = "anime_title")
    val animeTitle: String?,
    @ColumnInfo(name = "anime_cover_url")
    val animeCoverUrl: String?,
    @ColumnInfo(name = "episode_number")
    val episodeNumber: String?,
    @ColumnInfo(name = "episode_title")
    val episodeTitle: String?,
    @ColumnInfo(name = "position_ms")
    val positionMs: Long,
    @ColumnInfo(name = "duration_ms")
    val durationMs: Long?,
    @ColumnInfo(name = "last_player_code")
    val lastPlayerCode: String?,
    @ColumnInfo(name = "last_played_at_epoch_millis")
    val lastPlayedAtEpochMillis: Long,
    @ColumnInfo(name = "sync_state")
    val syncState: String,
)

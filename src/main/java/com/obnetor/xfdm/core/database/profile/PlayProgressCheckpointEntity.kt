/*
 * Room entity for a saved playback checkpoint, one row per user and episode. It records the
 * position, a duration that is required here but optional in local_play_progress, the player code,
 * the trigger for the save, a playback generation value and the save time.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * No index is declared, so only the composite key speeds lookups. A later checkpoint for the same
 * user and episode has to overwrite or clash with the existing row.
 */
@Entity(
    tableName = "local_play_progress_checkpoint",
    primaryKeys = ["user_id", "episode_id"],
)
data class PlayProgressCheckpointEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    @ColumnInfo(name = "episode_id")
    val episodeId: Long,
    @ColumnInfo(name = "anime_id")
    val animeId: Long?,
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
    val durationMs: Long,
    @ColumnInfo(name = "last_player_code")
    val lastPlayerCode: String?,
    @ColumnInfo(name = "trigger")
    val trigger: String,
    @ColumnInfo(name = "playback_generation")
    val playbackGeneration: Long,
    @ColumnInfo(name = "saved_at_epoch_millis")
    val savedAtEpochMillis: Long,
)

package com.obnetor.xfdm.core.database.detail

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by animeId alone, so each anime keeps at most one cached row.
 */
@Entity(tableName = "anime_detail_cache")
data class AnimeDetailCacheEntity(
    @PrimaryKey val animeId: Long,
    val payloadJson: String,
    val tmdbMetadataJson: String?,
    val fetchedAtEpochMillis: Long,
    val schemaVersion: Int
) {
    companion object
}

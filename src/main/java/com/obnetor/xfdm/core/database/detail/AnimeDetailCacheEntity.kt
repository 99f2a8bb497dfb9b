/*
 * Room entity that caches one anime's detail payload as JSON per anime_id, with optional separate
 * metadata JSON, its fetch time and a schema version.
 */
package com.obnetor.xfdm.core.database.detail

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "anime_detail_cache")
data class AnimeDetailCacheEntity(
    @PrimaryKey @ColumnInfo(name = "anime_id") val animeId: Long,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "tmdb_metadata_json") val tmdbMetadataJson: String?,
    @ColumnInfo(name = "fetched_at_epoch_millis") val fetchedAtEpochMillis: Long,
    @ColumnInfo(name = "schema_version") val schemaVersion: Int
) {
    /**
     * The empty companion lets other code declare extensions on AnimeDetailCacheEntity.Companion.
     */
    companion object
}

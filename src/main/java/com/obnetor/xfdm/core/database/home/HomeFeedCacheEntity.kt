/*
 * Room entity that stores one home feed payload as JSON per string cache key, together with its
 * fetch time in epoch millis and a schema version.
 */
package com.obnetor.xfdm.core.database.home

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "home_feed_cache")
data class HomeFeedCacheEntity(
    @PrimaryKey @ColumnInfo(name = "cache_key") val cacheKey: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "fetched_at_epoch_millis") val fetchedAtEpochMillis: Long,
    @ColumnInfo(name = "schema_version") val schemaVersion: Int
) {
    companion object
}

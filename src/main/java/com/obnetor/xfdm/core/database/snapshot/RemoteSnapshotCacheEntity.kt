/*
 * Room entity caching a remote snapshot as raw JSON text, with its fetch time in epoch
 * milliseconds and a schema version.
 */
package com.obnetor.xfdm.core.database.snapshot

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because cache_key is the primary key, each key holds at most one cached payload.
 */
@Entity(tableName = "remote_snapshot_cache")
data class RemoteSnapshotCacheEntity(
    @PrimaryKey @ColumnInfo(name = "cache_key") val cacheKey: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "fetched_at_epoch_millis") val fetchedAtEpochMillis: Long,
    @ColumnInfo(name = "schema_version") val schemaVersion: Int,
)

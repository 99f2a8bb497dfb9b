package com.obnetor.xfdm.core.database.snapshot

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by cacheKey, so each key holds one payload, stored as JSON text.
 */
@Entity(tableName = "remote_snapshot_cache")
data class RemoteSnapshotCacheEntity(
    @PrimaryKey val cacheKey: String,
    val payloadJson: String,
    val fetchedAtEpochMillis: Long,
    val schemaVersion: Int,
)

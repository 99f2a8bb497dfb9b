package com.obnetor.xfdm.core.database.home

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by cacheKey alone, so each key keeps at most one cached feed row.
 */
@Entity(tableName = "home_feed_cache")
data class HomeFeedCacheEntity(
    @PrimaryKey val cacheKey: String,
    val payloadJson: String,
    val fetchedAtEpochMillis: Long,
    val schemaVersion: Int
) {
    companion object
}

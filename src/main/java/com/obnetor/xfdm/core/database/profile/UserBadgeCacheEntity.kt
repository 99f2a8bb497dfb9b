/*
 * Room entity caching a user's badge data as one raw JSON string per user, stamped with synced_at.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "user_badge_cache",
    primaryKeys = ["user_id"]
)
data class UserBadgeCacheEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    @ColumnInfo(name = "payload_json")
    val payloadJson: String,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long
)

/*
 * Room entity holding one row per user of cached favorite counts: a total and separate plan,
 * watching and watched tallies.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "profile_favorite_summary_cache",
    primaryKeys = ["user_id"]
)
data class ProfileFavoriteSummaryCacheEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    val total: Int,
    val plan: Int,
    val watching: Int,
    val watched: Int,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long
)

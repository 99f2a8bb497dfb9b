/*
 * Room entity caching a user's favorited anime, one row per anime, with the favorite status and
 * time plus the title details shown in lists.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Keyed on user_id and anime_id, so each anime appears once per user; the user_id then
 * favorited_at index backs per-user reads ordered by the text favorited_at column.
 */
@Entity(
    tableName = "profile_favorite_cache",
    primaryKeys = ["user_id", "anime_id"],
    indices = [Index(value = ["user_id", "favorited_at"])]
)
data class ProfileFavoriteCacheEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    @ColumnInfo(name = "anime_id")
    val animeId: Long,
    val status: String,
    @ColumnInfo(name = "favorited_at")
    val favoritedAt: String,
    val title: String,
    @ColumnInfo(name = "cover_url")
    val coverUrl: String?,
    @ColumnInfo(name = "release_year")
    val releaseYear: Int?,
    @ColumnInfo(name = "bangumi_score")
    val bangumiScore: Double?,
    @ColumnInfo(name = "is_finished")
    val isFinished: Boolean,
    @ColumnInfo(name = "total_episodes")
    val totalEpisodes: Int?,
    @ColumnInfo(name = "current_episodes")
    val currentEpisodes: Int?,
    val format: String?,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long
)

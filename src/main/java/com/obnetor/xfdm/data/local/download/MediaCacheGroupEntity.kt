/*
 * Defines the Room row for one media cache group, keyed by its group hash. Each row ties the group
 * to an anime and episode. It also records content identity, revision, rendition and normalization
 * profile, an origin and scope path prefix, a protection state, estimated and observed byte
 * counts, and access, creation and update times. Link rows in offline_download_cache_group
 * reference this table, and deleting a group removes those links by cascade.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media_cache_group")
data class MediaCacheGroupEntity(
    @PrimaryKey
    @ColumnInfo(name = "group_hash")
    val groupHash: String,
    @ColumnInfo(name = "key_schema")
    val keySchema: String,
    val kind: String,
    @ColumnInfo(name = "anime_id")
    val animeId: Long,
    @ColumnInfo(name = "episode_id")
    val episodeId: Long,
    @ColumnInfo(name = "content_identity")
    val contentIdentity: String,
    @ColumnInfo(name = "content_revision")
    val contentRevision: String,
    @ColumnInfo(name = "rendition_id")
    val renditionId: String,
    @ColumnInfo(name = "normalization_profile")
    val normalizationProfile: String,
    @ColumnInfo(name = "controlled_origin")
    val controlledOrigin: String,
    @ColumnInfo(name = "scope_path_prefix")
    val scopePathPrefix: String,
    @ColumnInfo(name = "protection_state")
    val protectionState: String,
    @ColumnInfo(name = "last_accessed_at")
    val lastAccessedAt: Long,
    @ColumnInfo(name = "estimated_bytes")
    val estimatedBytes: Long,
    @ColumnInfo(name = "observed_bytes")
    val observedBytes: Long,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long,
)

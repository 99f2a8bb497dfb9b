package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by group_hash. Download links reference this column and are removed by cascade when the
 * group row is deleted.
 */
@Entity(tableName = "media_cache_group")
data class MediaCacheGroupEntity(
    @PrimaryKey
    @ColumnInfo(name = "group_hash")
    val groupHash: String,
    val keySchema: String,
    val kind: String,
    val animeId: Long,
    val episodeId: Long,
    val contentIdentity: String,
    val contentRevision: String,
    val renditionId: String,
    val normalizationProfile: String,
    val controlledOrigin: String,
    val scopePathPrefix: String,
    val protectionState: String,
    val lastAccessedAt: Long,
    val estimatedBytes: Long,
    val observedBytes: Long,
    val createdAt: Long,
    val updatedAt: Long,
)

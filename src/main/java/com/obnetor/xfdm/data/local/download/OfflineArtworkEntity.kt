package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Deleting an artwork row cascades to its offline_download_artwork links through asset_hash.
 */
@Entity(tableName = "offline_artwork")
data class OfflineArtworkEntity(
    @PrimaryKey
    @ColumnInfo(name = "asset_hash")
    val assetHash: String,
    val sourceUrl: String,
    val kind: String,
    val relativePath: String,
    val byteSize: Long,
    val refCount: Int,
    val createdAt: Long,
)

/*
 * Describes one stored artwork file, keyed by asset hash, with its source URL, relative path, size
 * and a reference count. Per-download links in offline_download_artwork are deleted by cascade
 * when the asset row is deleted.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_artwork")
data class OfflineArtworkEntity(
    @PrimaryKey
    @ColumnInfo(name = "asset_hash")
    val assetHash: String,
    @ColumnInfo(name = "source_url")
    val sourceUrl: String,
    val kind: String,
    @ColumnInfo(name = "relative_path")
    val relativePath: String,
    @ColumnInfo(name = "byte_size")
    val byteSize: Long,
    @ColumnInfo(name = "ref_count")
    val refCount: Int,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
)

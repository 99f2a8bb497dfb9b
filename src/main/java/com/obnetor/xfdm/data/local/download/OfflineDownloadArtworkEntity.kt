/*
 * Join table giving a many-to-many link between offline downloads and artwork assets.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key keeps one asset from being linked twice to the same download. download_id is
 * the leading key column, while the separate asset_hash index serves lookups by asset. Deleting
 * either the download or the asset drops the link.
 */
@Entity(
    tableName = "offline_download_artwork",
    primaryKeys = ["download_id", "asset_hash"],
    indices = [Index("asset_hash")],
    foreignKeys = [
        ForeignKey(
            entity = OfflineDownloadEntity::class,
            parentColumns = ["download_id"],
            childColumns = ["download_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = OfflineArtworkEntity::class,
            parentColumns = ["asset_hash"],
            childColumns = ["asset_hash"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class OfflineDownloadArtworkEntity(
    @ColumnInfo(name = "download_id")
    val downloadId: String,
    @ColumnInfo(name = "asset_hash")
    val assetHash: String,
)

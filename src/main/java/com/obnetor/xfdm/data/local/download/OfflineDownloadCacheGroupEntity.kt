/*
 * Join table linking offline downloads to media cache groups, each link tagged with a role string.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Because role is part of the key, one download may link the same group under several roles, but
 * never twice under the same role. group_hash is indexed for lookups by group, and deleting the
 * download or the group removes its links.
 */
@Entity(
    tableName = "offline_download_cache_group",
    primaryKeys = ["download_id", "group_hash", "role"],
    indices = [Index("group_hash")],
    foreignKeys = [
        ForeignKey(
            entity = OfflineDownloadEntity::class,
            parentColumns = ["download_id"],
            childColumns = ["download_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = MediaCacheGroupEntity::class,
            parentColumns = ["group_hash"],
            childColumns = ["group_hash"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class OfflineDownloadCacheGroupEntity(
    @ColumnInfo(name = "download_id")
    val downloadId: String,
    @ColumnInfo(name = "group_hash")
    val groupHash: String,
    val role: String,
)

/*
 * Records the danmaku snapshot stored for an offline download: its relative file path, schema
 * version, fetch time, item count, byte size and status.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * download_id is both the primary key and a cascading foreign key. So a download has at most one
 * snapshot row, and deleting the download deletes that row.
 */
@Entity(
    tableName = "offline_danmaku_snapshot",
    foreignKeys = [
        ForeignKey(
            entity = OfflineDownloadEntity::class,
            parentColumns = ["download_id"],
            childColumns = ["download_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class OfflineDanmakuSnapshotEntity(
    @PrimaryKey
    @ColumnInfo(name = "download_id")
    val downloadId: String,
    @ColumnInfo(name = "relative_path")
    val relativePath: String,
    @ColumnInfo(name = "schema_version")
    val schemaVersion: Int,
    @ColumnInfo(name = "fetched_at")
    val fetchedAt: Long,
    @ColumnInfo(name = "item_count")
    val itemCount: Int,
    @ColumnInfo(name = "byte_size")
    val byteSize: Long,
    val status: String,
)

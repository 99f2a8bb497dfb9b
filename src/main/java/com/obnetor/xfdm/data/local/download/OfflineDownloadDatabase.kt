/*
 * Declares the Room database at version 5, covering the six offline download tables with schema
 * export enabled, and exposes its one DAO.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        MediaCacheGroupEntity::class,
        OfflineDownloadEntity::class,
        OfflineDownloadCacheGroupEntity::class,
        OfflineArtworkEntity::class,
        OfflineDownloadArtworkEntity::class,
        OfflineDanmakuSnapshotEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class OfflineDownloadDatabase : RoomDatabase() {
    abstract fun getOfflineDownloadDao(): OfflineDownloadDao
}

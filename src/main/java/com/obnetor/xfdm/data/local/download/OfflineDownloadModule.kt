package com.obnetor.xfdm.data.local.download

import android.content.Context
import androidx.room.Room

object OfflineDownloadModule {

    fun provideOfflineDownloadDatabase(context: Context): OfflineDownloadDatabase {
        // Every step from version 1 to 5 must be listed. Without one, Room fails to open an older
        // file instead of upgrading it.
        return Room.databaseBuilder(
            context,
            OfflineDownloadDatabase::class.java,
            "offline_cache.db",
        )
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .build()
    }

    fun provideOfflineDownloadDao(database: OfflineDownloadDatabase): OfflineDownloadDao {
        return database.offlineDownloadDao()
    }
}

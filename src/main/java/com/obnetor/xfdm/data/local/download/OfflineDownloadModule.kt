/*
 * Hilt module that builds one app-wide Room database and supplies its DAO. The DAO provider is
 * unscoped but always reads from the singleton database.
 */
package com.obnetor.xfdm.data.local.download

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object OfflineDownloadModule {

    @Provides
    @Singleton
    fun provideOfflineDownloadDatabase(@ApplicationContext context: Context): OfflineDownloadDatabase {
        // Registers the chain from version 1 to 5. An upgrade with no registered path makes Room
        // fail when it opens the database rather than drop the data.
        return Room.databaseBuilder(
            context,
            OfflineDownloadDatabase::class.java,
            "offline_cache.db",
        )
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .build()
    }

    @Provides
    fun provideOfflineDownloadDao(database: OfflineDownloadDatabase): OfflineDownloadDao {
        return database.getOfflineDownloadDao()
    }
}

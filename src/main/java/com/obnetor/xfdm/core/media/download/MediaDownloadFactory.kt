/*
 * Hilt singleton bindings for the download window planner, with its default 64 MiB chunk, and for
 * the download storage implementation.
 */
package com.obnetor.xfdm.core.media.download

import android.content.Context
import com.obnetor.xfdm.core.media.cache.MediaCacheSession
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object MediaDownloadFactory {
    @Provides
    @Singleton
    fun createDefaultPlanner(): DownloadWindowPlanner = DownloadWindowPlanner()

    @Provides
    @Singleton
    fun createStorage(@ApplicationContext context: Context, owner: MediaCacheSession): MediaDownloadStorage {
        // The storage is a DiskMediaCache built from the application context and the shared
        // MediaCacheSession.
        return DiskMediaCache(context, owner)
    }
}

/*
 * Builds the singleton Media3 DownloadManager and the MediaDownloadRuntime that wraps it.
 * Downloads write into the shared media cache through a data source chain that counts network
 * bytes and checks MP4 contracts. When the shared cache is unavailable, the runtime binding
 * returns UnavailableSharedMediaCache and the manager is never built. The manager starts paused;
 * DownloadResumeController.resume clears the pause flag and asks the download service to resume.
 */
package com.obnetor.xfdm.core.media.download

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.DownloadManager
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.media.cache.MediaCacheSession
import com.obnetor.xfdm.core.media.cache.SharedMedia3CacheKeyFactory
import com.obnetor.xfdm.core.media.cache.StrictMedia3CacheKeyFactory
import com.obnetor.xfdm.core.media.throughput.CountingDataSourceFactory
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.Executors
import javax.inject.Provider
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object MediaDownloadModule {
    @Provides
    @Singleton
    fun provideDownloadManager(
        @ApplicationContext context: Context,
        databaseProvider: StandaloneDatabaseProvider,
        cacheOwner: MediaCacheSession,
        upstreamFactory: DataSource.Factory,
        onlineKeyFactory: StrictMedia3CacheKeyFactory,
        contracts: Mp4DownloadContractRegistry,
        transferCounter: NetworkTransferCounter
    ): DownloadManager {
        // A null cache throws IllegalArgumentException with this message. Reaching this point is
        // normally prevented by the isAvailable check in provideDownloadRuntime, because that
        // check runs before the lazy provider is used.
        val cache = requireNotNull(cacheOwner.cache) {
            "Media downloads require the shared media cache"
        }
        // Network bytes pass through the counting factory first, then through
        // Mp4ValidatingDataSource with the contract registry, and are then written to the cache.
        // Cache keys come from SharedMedia3CacheKeyFactory layered over the strict online key
        // factory.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(
                Mp4ValidatingDataSource.Factory(
                    CountingDataSourceFactory(upstreamFactory, transferCounter),
                    contracts
                )
            )
            .setCacheKeyFactory(SharedMedia3CacheKeyFactory(onlineKeyFactory))
        // Downloader work runs on a fixed pool of 5 threads, which is separate from the parallel
        // download cap set below.
        val downloaderFactory = DefaultDownloaderFactory(
            cacheDataSourceFactory,
            Executors.newFixedThreadPool(5)
        )
        return DownloadManager(
            context,
            DefaultDownloadIndex(databaseProvider),
            downloaderFactory
        ).apply {
            // Starting paused means no queued download runs until a resume is sent.
            pauseDownloads()
            // No more than 3 downloads transfer at the same time; the rest stay queued.
            maxParallelDownloads = 3
        }
    }

    @Provides
    @Singleton
    fun provideNetworkTransferCounter(): NetworkTransferCounter = NetworkTransferCounter()

    @Provides
    @Singleton
    internal fun provideDownloadRuntime(
        @ApplicationContext context: Context,
        cacheOwner: MediaCacheSession,
        managerProvider: Provider<DownloadManager>,
        contracts: Mp4DownloadContractRegistry,
        statusNotifier: MediaDownloadStatusNotifier,
        preferences: UserPreferencesRepository,
        transferCounter: NetworkTransferCounter
    ): MediaDownloadRuntime {
        // Returning here before managerProvider.get() keeps the DownloadManager and its cache
        // requirement from ever being created.
        if (!cacheOwner.isAvailable) {
            return UnavailableSharedMediaCache
        }
        val downloadManager = managerProvider.get()
        return Media3DownloadRuntime(
            context,
            downloadManager,
            contracts,
            statusNotifier,
            preferences,
            transferCounter
        )
    }
}

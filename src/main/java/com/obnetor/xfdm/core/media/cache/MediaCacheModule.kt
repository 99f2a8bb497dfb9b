/*
 * Wires the media cache graph for Hilt, with almost every binding a singleton. One session
 * registry feeds both the Media3 cache key factory and the janitor's lookup of active groups.
 * Network reads use OkHttp, wrapped in reauthorization, as the cache session's upstream. The
 * next-episode prefetcher reads through the session's read-only factory and shares the write gate,
 * registry and group index with the janitor. The event listener is the only binding created anew
 * for each injection.
 */
package com.obnetor.xfdm.core.media.cache

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.ReauthorizingDataSource
import com.obnetor.xfdm.core.media.auth.withNonMediaPredicate
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object MediaCacheModule {
    /**
     * Renaming this points the cache at a new, empty directory; the old one is no longer opened.
     */
    private const val CACHE_DIR_NAME = "media_cache_v1"

    @Provides
    @Singleton
    fun createAllowlist(): MediaCacheKeyResolver {
        // Splits on commas, trims each entry and drops blank ones, so "a, ,b" would yield {a, b}.
        val entries = ""
            .split(',')
            .map(String::trim)
            .filter(String::isNotBlank)
            .toSet()
        return MediaCacheKeyResolver(entries)
    }

    @Provides
    @Singleton
    fun createSourceRegistry(): MediaCacheStateStore = MediaCacheStateStore()

    /**
     * Unscoped: each injection gets a new listener built from the singleton store and the
     * analytics tracker.
     */
    @Provides
    fun provideCacheEventListener(store: MediaCacheStateStore, analytics: com.obnetor.xfdm.core.analytics.AnalyticsTracker): CacheEventListener =
        com.obnetor.appupdate.MediaCacheEventReporter.createCacheEventListener(analytics, store)

    @Provides
    @Singleton
    fun createGroupIndex(@ApplicationContext context: Context): MediaCacheIndex =
        PropertiesMediaCacheGroupStore(context)

    @Provides
    @Singleton
    fun createKeyResolver(): MediaSessionRegistry = MediaSessionRegistry()

    @Provides
    @Singleton
    fun createWriteGate(): MediaCacheWriteGate = MediaCacheWriteGate()

    @Provides
    @Singleton
    fun createDatabaseProvider(@ApplicationContext context: Context): StandaloneDatabaseProvider =
        StandaloneDatabaseProvider(context)

    @Provides
    @Singleton
    fun createCacheKeyFactory(
        resolver: MediaSessionRegistry,
    ): StrictMedia3CacheKeyFactory = StrictMedia3CacheKeyFactory(resolver)

    /**
     * The bound reference calls activeGroupHashes each time the janitor invokes it, so it reads
     * the registry's current set, not a copy taken at construction.
     */
    @Provides
    @Singleton
    fun provideMediaCacheJanitor(
        index: MediaCacheIndex,
        resolver: MediaSessionRegistry,
        writeGate: MediaCacheWriteGate,
    ): MediaCacheJanitor = MediaCacheJanitor(index, resolver::activeGroupHashes, writeGate)

    /**
     * The upstream is the reauthorizing factory below, which is the only DataSource.Factory this
     * module provides.
     */
    @Provides
    @Singleton
    fun createSimpleCache(
        @ApplicationContext context: Context,
        upstreamFactory: DataSource.Factory,
        keyFactory: StrictMedia3CacheKeyFactory,
        databaseProvider: StandaloneDatabaseProvider,
    ): MediaCacheSession = MediaCacheSession.create(
        cacheDirectory = File(context.filesDir, CACHE_DIR_NAME),
        upstreamFactory = upstreamFactory,
        keyFactory = keyFactory,
        databaseProvider = databaseProvider,
    )

    @Provides
    @Singleton
    fun createReauthorizingFactory(
        okHttpClient: OkHttpClient,
        authorizationCoordinator: MediaAuthorizationCoordinator,
    ): DataSource.Factory {
        // The non-media predicate goes on the raw OkHttp factory, so reauthorization wraps it as
        // the outer layer.
        val upstreamFactory = OkHttpDataSource.Factory(okHttpClient)
            .withNonMediaPredicate()
        return ReauthorizingDataSource.Factory(
            upstream = upstreamFactory,
            coordinator = authorizationCoordinator,
        )
    }

    /**
     * The prefetcher reads through the session's read-only factory, and its content-length probe
     * uses the same shared OkHttp client.
     */
    @Provides
    @Singleton
    fun createNextEpisodePrefetcher(
        owner: MediaCacheSession,
        writeGate: MediaCacheWriteGate,
        keyResolver: MediaSessionRegistry,
        groupIndex: MediaCacheIndex,
        okHttpClient: OkHttpClient,
    ): MediaSegmentWriter = MediaCacheNextEpisodeBytePrefetcher(
        dataSourceFactory = owner.readOnlyFactory,
        writeGate = writeGate,
        keyResolver = keyResolver,
        groupIndex = groupIndex,
        contentLengthProbe = ContentLengthProbe(okHttpClient),
    )

}

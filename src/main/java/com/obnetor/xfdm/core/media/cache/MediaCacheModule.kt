package com.obnetor.xfdm.core.media.cache

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.ReauthorizingDataSource
import com.obnetor.xfdm.core.media.auth.withNonMediaPredicate
import java.io.File
import okhttp3.OkHttpClient

internal object MediaCacheModule {
    private const val CACHE_DIR_NAME = "media_cache_v1"

    fun createAllowlist(): MediaCacheKeyResolver {
        val entries = ""
            .split(',')
            .map(String::trim)
            .filter(String::isNotBlank)
            .toSet()
        return MediaCacheKeyResolver(entries)
    }

    fun createSourceRegistry(): MediaCacheStateStore = MediaCacheStateStore()

    fun createGroupIndex(context: Context): MediaCacheIndex =
        PropertiesMediaCacheGroupStore(context)

    fun createKeyResolver(): MediaSessionRegistry = MediaSessionRegistry()

    fun createWriteGate(): MediaCacheWriteGate = MediaCacheWriteGate()

    fun createDatabaseProvider(context: Context): StandaloneDatabaseProvider =
        StandaloneDatabaseProvider(context)

    fun createCacheKeyFactory(
        resolver: MediaSessionRegistry,
    ): StrictMedia3CacheKeyFactory = StrictMedia3CacheKeyFactory(resolver)

    fun provideMediaCacheJanitor(
        index: MediaCacheIndex,
        resolver: MediaSessionRegistry,
        writeGate: MediaCacheWriteGate,
    ): MediaCacheJanitor = MediaCacheJanitor(index, resolver::activeGroupHashes, writeGate)

    fun createSimpleCache(
        context: Context,
        upstreamFactory: DataSource.Factory,
        keyFactory: StrictMedia3CacheKeyFactory,
        databaseProvider: StandaloneDatabaseProvider,
    ): MediaCacheSession = MediaCacheSession.create(
        cacheDir = File(context.filesDir, CACHE_DIR_NAME),
        upstreamFactory = upstreamFactory,
        cacheKeyFactory = keyFactory,
        databaseProvider = databaseProvider,
    )

    fun createReauthorizingFactory(
        okHttpClient: OkHttpClient,
        authorizationCoordinator: MediaAuthorizationCoordinator,
    ): DataSource.Factory {
        val upstreamFactory = OkHttpDataSource.Factory(okHttpClient)
            .withNonMediaPredicate()
        return ReauthorizingDataSource.Factory(
            upstreamFactory = upstreamFactory,
            refreshCoordinator = authorizationCoordinator,
        )
    }

    fun createNextEpisodePrefetcher(
        owner: MediaCacheSession,
        writeGate: MediaCacheWriteGate,
        keyResolver: MediaSessionRegistry,
        groupIndex: MediaCacheIndex,
        okHttpClient: OkHttpClient,
    ): BytePrefetcher = MediaCacheNextEpisodeBytePrefetcher(
        store = owner.readableFactory,
        writeGate = writeGate,
        keyResolver = keyResolver,
        mediaCacheIndex = groupIndex,
        contentLengthProbe = ContentLengthProbe(okHttpClient),
    )

}

/*
 * Opens a Media3 SimpleCache on a directory and builds two CacheDataSource factories that share
 * that cache, upstream factory and key factory. Callers should check isAvailable before using the
 * factories and close the session to release the cache. Any failure gives a session whose three
 * fields are all null instead of an exception.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

class MediaCacheSession private constructor(
    val cache: SimpleCache?,
    val readOnlyFactory: CacheDataSource.Factory?,
    val readWriteFactory: CacheDataSource.Factory?
) : AutoCloseable {
    companion object {
        // Yields a session without cache when the directory is unusable or the cache cannot be created.
        fun create(
            cacheDirectory: File,
            upstreamFactory: DataSource.Factory,
            keyFactory: CacheKeyFactory,
            databaseProvider: StandaloneDatabaseProvider
        ): MediaCacheSession {
            // A plain file at this path cannot hold the cache, so no cache is attempted.
            return if (cacheDirectory.exists() && !cacheDirectory.isDirectory) MediaCacheSession(null, null, null)
            else try {
                // NoOpCacheEvictor frees nothing by itself. A second SimpleCache on a directory
                // that is still in use throws, and the catch turns that into an unavailable
                // session.
                val cache = SimpleCache(cacheDirectory, NoOpCacheEvictor(), databaseProvider)
                // The first factory keeps the default cache write sink. The second sets it to
                // null, so its sources read cached data but write none. Both skip the cache after
                // a cache error.
                MediaCacheSession(cache,
                    CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(upstreamFactory)
                        .setCacheKeyFactory(keyFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR),
                    CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(upstreamFactory)
                        .setCacheKeyFactory(keyFactory)
                        .setCacheWriteDataSinkFactory(null)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                )
            } catch (e: Exception) { MediaCacheSession(null, null, null) }
        }
    }

    val isAvailable: Boolean get() = cache != null && readOnlyFactory != null
    /**
     * Releasing frees the directory for a new SimpleCache.
     */
    override fun close() { cache?.release() }
}

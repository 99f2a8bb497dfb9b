/*
 * Builds data sources that read one resource only from the cache, with no upstream to fall back
 * on, and maps every request to the fixed physicalCacheKey. FLAG_BLOCK_ON_CACHE makes a read wait
 * while that key is locked by another user of the cache.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource

@OptIn(UnstableApi::class)
internal class OfflineCacheOnlyDataSourceFactory(
    private val cache: Cache,
    private val physicalCacheKey: String,
    private val playbackTraceSessionId: String?,
) : DataSource.Factory {
    // Every request maps to the same physical cache key.
    private val cacheFactory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(null)
        .setCacheKeyFactory { physicalCacheKey }
        .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)

    /**
     * A blank key throws IllegalArgumentException at construction time.
     */
    init {
        require(physicalCacheKey.isNotBlank())
    }

    override fun createDataSource(): DataSource {
        val sessionId = playbackTraceSessionId
        // Without a trace session id, the plain cache source is returned unwrapped.
        return if (sessionId != null) {
            OfflineCacheDataSource(
                cacheFactory.createDataSource(),
                cache,
                physicalCacheKey,
                sessionId,
            )
        } else {
            cacheFactory.createDataSource()
        }
    }
}

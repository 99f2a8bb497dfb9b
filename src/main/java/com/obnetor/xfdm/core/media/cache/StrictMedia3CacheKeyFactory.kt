package com.obnetor.xfdm.core.media.cache

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory

/**
 * Fail-closed Media3 key factory: refuses to build a cache key when the resolver
 * has no validated cache context for the requested data.
 */
@OptIn(UnstableApi::class)
class StrictMedia3CacheKeyFactory(
    private val resolver: MediaSessionRegistry
) : CacheKeyFactory {
    /**
     * Throws IllegalArgumentException when no group hash is known for the DataSpec, so data is
     * never cached under an improvised key.
     */
    override fun buildCacheKey(dataSpec: DataSpec): String {
        return requireNotNull(resolver.groupHashFor(dataSpec)) {
            "Media cache was selected without a validated cache context"
        }
    }
}

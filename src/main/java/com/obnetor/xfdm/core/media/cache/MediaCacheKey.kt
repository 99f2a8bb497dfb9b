/*
 * Pairs a cache key string with the group it belongs to.
 */
package com.obnetor.xfdm.core.media.cache

data class MediaCacheKey(
    val value: String,
    val group: CacheGroupKey,
)

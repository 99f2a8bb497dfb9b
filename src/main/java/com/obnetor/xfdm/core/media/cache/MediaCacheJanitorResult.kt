/*
 * Holds the outcome of one eviction run, as returned by runEviction.
 */
package com.obnetor.xfdm.core.media.cache

data class MediaCacheJanitorResult(
    val removedGroupHashes: List<String>,
    val removedBytes: Long,
    val disposableBytesAfter: Long,
    val cacheWritesEnabled: Boolean,
)

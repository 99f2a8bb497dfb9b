/*
 * Sums the cached bytes of, or deletes, every cache key that starts with a given prefix.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.media3.datasource.cache.SimpleCache

class PrefixCacheOperations(private val cache: SimpleCache) : MediaCacheMetadata {
    override fun getContentSize(keyPrefix: String): Long {
        var total = 0L
        // Matching is plain startsWith, so prefix g1 also covers g10; if no key matches, the
        // result is 0.
        for (key in cache.keys.asSequence().filter { it.startsWith(keyPrefix) }) {
            var keySize = 0L
            for (span in cache.getCachedSpans(key)) {
                keySize += span.length
            }
            total += keySize
        }
        return total
    }

    override fun deleteEntry(keyPrefix: String) {
        // filter builds a full list before any removal starts.
        cache.keys.filter { it.startsWith(keyPrefix) }.forEach(cache::removeResource)
    }
}

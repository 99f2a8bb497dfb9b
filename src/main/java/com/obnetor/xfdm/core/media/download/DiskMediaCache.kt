/*
 * Answers storage questions about downloaded media from the Media3 Cache held by the session
 * owner. A group's entries are found by the key prefix "xfdm-m1/<groupHash>/". When the owner has
 * no cache, each cache-backed method returns false, null or 0, or does nothing.
 */
package com.obnetor.xfdm.core.media.download

import android.content.Context
import androidx.media3.datasource.cache.Cache
import com.obnetor.xfdm.core.media.cache.MediaCacheSession

internal class DiskMediaCache(
    private val context: Context,
    private val owner: MediaCacheSession,
) : MediaDownloadStorage {
    /**
     * True only when some matching key has a contiguous run from offset 0 that reaches bytes. A
     * cacheKey outside the group's prefix returns false without being checked.
     */
    override fun hasCompleteCoverage(groupHash: String, bytes: Long, cacheKey: String?): Boolean {
        if (bytes <= 0L) return false
        val cache = owner.cache ?: return false
        val keys = if (cacheKey == null) {
            listEntryKeys(groupHash)
        } else if (cacheKey.startsWith(entryPrefix(groupHash))) {
            listOf(cacheKey)
        } else {
            return false
        }
        return keys.any { key -> cache.cachedLengthFrom(key, bytes) == bytes }
    }

    override fun remove(groupHash: String) {
        val cache = owner.cache ?: return
        for (key in listEntryKeys(groupHash)) {
            for (span in cache.getCachedSpans(key).toList()) {
                cache.removeSpan(span)
            }
        }
    }

    /**
     * The result runs from 0 to expectedLength, and 0 means nothing is cached at the start.
     */
    override fun findEntryLength(cacheKey: String?, expectedLength: Long): Long? {
        if (cacheKey == null || expectedLength <= 0L) return null
        val cache = owner.cache ?: return null
        return cache.cachedLengthFrom(cacheKey, expectedLength)
    }

    override fun getEntryBytes(groupHash: String): Long {
        // Sums every span length across the group's keys, with negative lengths counted as 0. Gaps
        // are ignored, so this counts bytes held, not a readable prefix.
        return listEntryKeys(groupHash).fold(0L) { total, key ->
            total + owner.cache?.getCachedSpans(key).orEmpty().fold(0L) { sum, span ->
                sum + span.length.coerceAtLeast(0L)
            }
        }
    }

    override fun getAvailableBytes(): Long = context.filesDir.usableSpace.coerceAtLeast(0L)

    override fun getTotalBytes(): Long = context.filesDir.totalSpace.coerceAtLeast(0L)

    private fun listEntryKeys(id: String): Set<String> {
        val keys = owner.cache?.keys ?: return emptySet()
        val prefix = entryPrefix(id)
        return keys.filterTo(mutableSetOf()) { it.startsWith(prefix) }
    }

    private fun entryPrefix(id: String) = "xfdm-m1/$id/"

    /** Bytes readable starting at offset 0 as a single contiguous run, capped at [expectedBytes]. */
    private fun Cache.cachedLengthFrom(cacheKey: String, expectedBytes: Long): Long {
        // Each step adds the cached run found at position and stops at uncached data. Example: for
        // 300 bytes with spans 0–149 and 150–299, the steps add 150 and 150, giving 300.
        var position = 0L
        while (position < expectedBytes) {
            val cachedFromPosition = getCachedLength(cacheKey, position, expectedBytes - position)
            if (cachedFromPosition <= 0L) break
            position += cachedFromPosition
        }
        return position
    }
}

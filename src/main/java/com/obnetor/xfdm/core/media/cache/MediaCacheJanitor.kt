/*
 * Evicts disposable cache groups, oldest last access first, until the cache fits its budget and
 * the disk keeps its required free space, then opens or closes cache writes to match. Groups named
 * by activeGroups are never evicted, yet their bytes still count toward the budget, so a busy
 * cache can stay over budget and leave writes closed.
 */
package com.obnetor.xfdm.core.media.cache

class MediaCacheJanitor(
    private val index: MediaCacheIndex,
    private val activeGroups: () -> Set<String>,
    private val writeGate: MediaCacheWriteGate,
) {
    fun runEviction(
        store: MediaCacheMetadata,
        storage: DiskSpaceSnapshot,
        policy: OnlineMediaCachePolicy,
        nowMillis: Long = System.currentTimeMillis(),
    ): MediaCacheJanitorResult {
        require(policy.budgetBytes >= 0)
        val requiredAvailableBytes = CacheSizeCalculator.computeCacheSize(storage.totalBytes)
        // Sorted ascending by last access, so the front of the list is always the longest-unused
        // candidate.
        val candidates = index.getCachedKeys()
            .filter { it.protectionState == MediaCacheProtectionState.Disposable }
            .filterNot { it.groupHash in activeGroups() }
            .sortedWith(EvictionOrderComparator())
            .toMutableList()
        val removedKeys = mutableListOf<String>()
        var removedBytes = 0L
        // Counts every disposable group, including those still used by active sessions.
        var disposableBytes = index.getCachedKeys()
            .filter { it.protectionState == MediaCacheProtectionState.Disposable }
            .sumOf { store.getContentSize(it.keyPrefix) }
        var availableBytes = storage.availableBytes

        fun evictNext() {
            val candidate = candidates.removeAt(0)
            val bytes = store.getContentSize(candidate.keyPrefix)
            store.deleteEntry(candidate.keyPrefix)
            index.remove(candidate.groupHash)
            removedKeys += candidate.groupHash
            removedBytes += bytes
            disposableBytes -= bytes
            availableBytes += bytes
        }

        // Expiry stops at the first unexpired candidate, and because the list is oldest first,
        // every later candidate is newer too.
        policy.maxInactiveAgeMillis?.let { maxAge ->
            while (candidates.isNotEmpty() && MediaCachePolicies.isEntryExpired(candidates.first(), maxAge, nowMillis)) {
                evictNext()
            }
        }
        // Example: the budget is 512 MiB, disposable bytes are 600 MiB and each candidate holds 50
        // MiB. Two evictions bring the total to 500 MiB, and the loop then stops if free space
        // also suffices.
        while ((disposableBytes > policy.budgetBytes || availableBytes < requiredAvailableBytes) && candidates.isNotEmpty()) {
            evictNext()
        }
        index.flush()
        val enabled = disposableBytes <= policy.budgetBytes && availableBytes >= requiredAvailableBytes
        writeGate.setWritesEnabled(enabled)
        return MediaCacheJanitorResult(
            removedGroupHashes = removedKeys,
            removedBytes = removedBytes,
            disposableBytesAfter = disposableBytes.coerceAtLeast(0L),
            cacheWritesEnabled = enabled,
        )
    }

    private class EvictionOrderComparator : Comparator<MediaCacheGroupRecord> {
        override fun compare(o1: MediaCacheGroupRecord, o2: MediaCacheGroupRecord): Int {
            return compareValues(o1.lastAccessedAtMillis, o2.lastAccessedAtMillis)
        }
    }
}

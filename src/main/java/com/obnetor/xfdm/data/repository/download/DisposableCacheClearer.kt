/*
 * Deletes every cache group whose protection state is Disposable while holding the repository's
 * download mutex, so no other holder of that lock runs during the sweep. Each matching group is
 * dropped from the file sizer and the group store, and the store is flushed once at the end.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.cache.MediaCacheProtectionState
import kotlinx.coroutines.sync.withLock

internal class DisposableCacheClearer(
    private val repository: MediaDownloadRepositoryImpl
) {
    suspend fun run() {
        repository.downloadMutex.withLock {
            // The hashes are gathered into a list first, so all removals happen after the scan of
            // cached keys has finished.
            val disposable = repository.cacheGroups.getCachedKeys().asSequence()
                .filter { it.protectionState == MediaCacheProtectionState.Disposable }
                .map { it.groupHash }
                .toList()
            disposable.forEach { groupHash ->
                repository.cacheFileSizer.remove(groupHash)
                repository.cacheGroups.remove(groupHash)
            }
            // The flush runs once per sweep, even when no group matched.
            repository.cacheGroups.flush()
        }
    }
}

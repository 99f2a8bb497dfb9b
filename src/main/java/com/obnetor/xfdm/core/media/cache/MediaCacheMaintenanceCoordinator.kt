/*
 * Clears the cache on demand. It measures the disk that holds the app's files, maps the user's
 * stored cache level to an eviction policy, and runs the janitor on the shared Media3 cache
 * through prefix operations. It then reports the outcome to the event listener and returns it.
 * Nothing happens while the session has no open cache.
 */
package com.obnetor.xfdm.core.media.cache

import android.content.Context
import android.os.StatFs
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Runs the cache janitor against the current disk space and the user's cache level,
 * then reports the outcome.
 */
@Singleton
class MediaCacheMaintenanceCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val owner: MediaCacheSession,
    private val janitor: MediaCacheJanitor,
    private val preferences: UserPreferencesRepository,
    private val eventLogger: CacheEventListener,
) : CacheClearer {
    override suspend fun clearCache(): MediaCacheJanitorResult? {
        // Returns null, with no eviction and no event, when the session has no cache.
        val media3Cache = owner.cache ?: return null
        // The cache directory sits under filesDir, so this volume is the one the cache fills.
        val statFs = StatFs(context.filesDir.absolutePath)
        // first() reads the current level once instead of watching for changes.
        val level = preferences.mediaCacheLevelFlow.first()
        val profile = MediaCachePolicies.policyFor(level)
        val result = janitor.runEviction(
            store = PrefixCacheOperations(media3Cache),
            storage = DiskSpaceSnapshot(
                totalBytes = statFs.totalBytes,
                availableBytes = statFs.availableBytes,
            ),
            policy = profile,
        )
        eventLogger.onCacheEvent(
            MediaCacheEvent.Janitor(
                removedGroupCount = result.removedGroupHashes.size,
                removedBytes = result.removedBytes,
                disposableBytesAfter = result.disposableBytesAfter,
                writesEnabled = result.cacheWritesEnabled,
            ),
        )
        return result
    }
}

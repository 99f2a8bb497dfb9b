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
    override suspend fun run(): JanitorResult? {
        val media3Cache = owner.getCache() ?: return null
        val statFs = StatFs(context.filesDir.absolutePath)
        val level = preferences.mediaCacheLevelFlow.first()
        val profile = MediaCachePolicies.policyFor(level)
        val result = janitor.runEviction(
            operations = PrefixCacheOperations(media3Cache),
            snapshot = DiskSpaceSnapshot(
                totalBytes = statFs.totalBytes,
                availableBytes = statFs.availableBytes,
            ),
            profile = profile,
        )
        eventLogger.onCacheEvent(
            MediaCacheEvent.JanitorEvent(
                removedGroupCount = result.removedGroupHashes.size,
                removedBytes = result.removedBytes,
                disposableBytesAfter = result.disposableBytesAfter,
                cacheWritesEnabled = result.cacheWritesEnabled,
            ),
        )
        return result
    }
}

/*
 * Suspends for 5000 ms, then asks the coordinator to clear the cache; cancelling during the wait
 * skips clearing.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import kotlinx.coroutines.delay

internal suspend fun clearCacheAfterDelay(
    coordinator: MediaCacheMaintenanceCoordinator
) {
    delay(5000)
    coordinator.clearCache()
}

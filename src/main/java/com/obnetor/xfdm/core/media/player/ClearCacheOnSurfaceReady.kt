/*
 * Suspending pass-through that delegates directly to the coordinator's clearCache call.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator

internal suspend fun clearCacheOnSurfaceReady(
    coordinator: MediaCacheMaintenanceCoordinator
) = coordinator.clearCache()

/*
 * Stores each emitted media cache level on the view model. When the policy for that level has a
 * zero or negative byte budget, it also resets the playback session.
 */
package com.obnetor.xfdm.feature.play

class CacheLevelCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel> {
    override suspend fun emit(value: com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel) = updateCacheLevel(value)

    suspend fun updateCacheLevel(level: com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel) {
        // The level is always stored first, whether or not a reset follows.
        model.mediaCacheLevel = level
        // A level whose policy has no cache resets the running session.
        if (com.obnetor.xfdm.core.media.cache.MediaCachePolicies.policyFor(level).budgetBytes <= 0L) {
            model.resetPlaybackSession()
        }
    }
}

/*
 * Folds each cache event into an immutable snapshot that is published through a StateFlow. Each
 * call copies the current snapshot with only the fields for that event changed, so collectors
 * always see a whole snapshot. Counters accumulate over the store's lifetime, while the other
 * fields hold the value from the last event of their type.
 */
package com.obnetor.xfdm.core.media.cache

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Diagnostic counters and last-seen values; no media identity or endpoint values are kept. */
class MediaCacheStateStore : CacheEventListener {
    private val state = MutableStateFlow(MediaCacheDiagnosticSnapshot())
    val stateFlow: StateFlow<MediaCacheDiagnosticSnapshot> = state.asStateFlow()

    override fun onCacheEvent(event: MediaCacheEvent) {
        state.value = when (event) {
            is MediaCacheEvent.Route -> state.value.copy(
                hits = state.value.hits + if (event.decision == MediaCacheRouteDecision.Hit) 1 else 0,
                misses = state.value.misses + if (event.decision == MediaCacheRouteDecision.Miss) 1 else 0,
                bypasses = state.value.bypasses + if (event.decision == MediaCacheRouteDecision.Bypass) 1 else 0,
                lastBypassReason = event.bypassReason ?: state.value.lastBypassReason
            )
            is MediaCacheEvent.ContextValidation -> state.value.copy(lastContextValidationReason = event.bypassReason)
            is MediaCacheEvent.Session -> state.value.copy(lastSessionHasCacheContext = event.hasCacheContext)
            is MediaCacheEvent.GroupSize -> state.value.copy(lastGroupBytes = event.bytes)
            is MediaCacheEvent.Janitor -> state.value.copy(lastJanitorRemovedBytes = event.removedBytes)
            is MediaCacheEvent.Failure -> state.value.copy(failures = state.value.failures + 1)
        }
    }
}

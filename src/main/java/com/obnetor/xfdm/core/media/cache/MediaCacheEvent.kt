/*
 * Sealed set of diagnostic events that the cache reports to a listener; because the interface is
 * sealed, a when over an event needs no else branch, which MediaCacheStateStore relies on.
 */
package com.obnetor.xfdm.core.media.cache

sealed interface MediaCacheEvent {
    data class ContextValidation(val bypassReason: MediaCacheBypassReason?) : MediaCacheEvent
    data class Session(val hasCacheContext: Boolean) : MediaCacheEvent
    /**
     * Every field except decision defaults to null, so a route event can be built from its
     * decision alone.
     */
    data class Route(
        val decision: MediaCacheRouteDecision,
        val keySchema: String? = null,
        val groupHashPrefix: String? = null,
        val kind: String? = null,
        val rendition: String? = null,
        val bypassReason: MediaCacheRouteBypassReason? = null
    ) : MediaCacheEvent
    data class GroupSize(val keySchema: String, val groupHashPrefix: String, val bytes: Long) : MediaCacheEvent
    data class Janitor(
        val removedGroupCount: Int,
        val removedBytes: Long,
        val disposableBytesAfter: Long,
        val writesEnabled: Boolean
    ) : MediaCacheEvent
    data class Failure(
        val stage: MediaCacheFailureStage,
        val keySchema: String?,
        val groupHashPrefix: String?
    ) : MediaCacheEvent
}

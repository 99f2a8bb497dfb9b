package com.obnetor.xfdm.core.media.cache

/**
 * Routing outcome: served from cache, missed, or bypassed.
 */
enum class MediaCacheRouteDecision {
    Hit,
    Miss,
    Bypass,
}

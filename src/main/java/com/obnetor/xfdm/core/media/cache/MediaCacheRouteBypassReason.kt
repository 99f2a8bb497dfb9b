package com.obnetor.xfdm.core.media.cache

/**
 * Why a cache route skipped the cache for a request.
 */
enum class MediaCacheRouteBypassReason {
    NoMatchingContext,
    CacheUnavailable,
    WritesDisabled,
}

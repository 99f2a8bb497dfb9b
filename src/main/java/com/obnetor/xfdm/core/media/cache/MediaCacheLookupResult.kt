/*
 * Either a usable cache context or the reason caching is bypassed.
 */
package com.obnetor.xfdm.core.media.cache

sealed interface MediaCacheLookupResult {
    data class Valid(val context: MediaCacheContext) : MediaCacheLookupResult
    data class Bypass(val reason: MediaCacheBypassReason) : MediaCacheLookupResult
}

/*
 * Immutable record of media cache hit, miss, bypass and failure counts plus the latest bypass,
 * size, cleanup and context-validation values; counts default to 0 and the other fields to null.
 */
package com.obnetor.xfdm.core.media.cache

data class MediaCacheDiagnosticSnapshot(
    val hits: Long = 0,
    val misses: Long = 0,
    val bypasses: Long = 0,
    val failures: Long = 0,
    val lastBypassReason: MediaCacheRouteBypassReason? = null,
    val lastGroupBytes: Long? = null,
    val lastJanitorRemovedBytes: Long? = null,
    val lastSessionHasCacheContext: Boolean? = null,
    val lastContextValidationReason: MediaCacheBypassReason? = null
)

/*
 * Record tying a group hash to a key prefix, a last access time and a protection state, Disposable
 * by default.
 */
package com.obnetor.xfdm.core.media.cache

data class MediaCacheGroupRecord(
    val groupHash: String,
    val keyPrefix: String,
    val lastAccessedAtMillis: Long,
    val protectionState: MediaCacheProtectionState = MediaCacheProtectionState.Disposable
)

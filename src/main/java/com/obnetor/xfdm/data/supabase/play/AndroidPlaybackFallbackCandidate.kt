/*
 * Describes one alternative playback source; quality, expected size and cache context are nullable
 * because they may be unknown.
 */
package com.obnetor.xfdm.data.supabase.play

data class AndroidPlaybackFallbackCandidate(
    val sourceId: Long,
    val sourceCode: String,
    val sourceName: String,
    val quality: String?,
    val url: String,
    val expectedBytes: Long?,
    val cacheContext: AndroidPlaybackCacheContextDto?,
)

/*
 * Maps one JSON candidate object whose snake_case keys bind to camelCase properties, with a nested
 * cache_context object. Every field defaults to null, so missing keys decode without error and
 * callers must null-check each value.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidPlaybackCandidateDto(
    @SerialName("source_id")
    val sourceId: Long? = null,
    @SerialName("source_code")
    val sourceCode: String? = null,
    @SerialName("source_name")
    val sourceName: String? = null,
    val quality: String? = null,
    val url: String? = null,
    @SerialName("expected_bytes")
    val expectedBytes: Long? = null,
    @SerialName("cache_context")
    val cacheContext: AndroidPlaybackCacheContextDto? = null,
)

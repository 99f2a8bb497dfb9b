/*
 * Holds a serialized playback cache context: strings for key schema, kind, content identity and
 * revision, normalization profile, controlled origin and scope path prefix, plus a list of
 * rendition entries.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidPlaybackCacheContextDto(
    @SerialName("key_schema")
    val keySchema: String? = null,
    val kind: String? = null,
    @SerialName("content_identity")
    val contentIdentity: String? = null,
    @SerialName("content_revision")
    val contentRevision: String? = null,
    @SerialName("normalization_profile")
    val normalizationProfile: String? = null,
    @SerialName("controlled_origin")
    val controlledOrigin: String? = null,
    @SerialName("scope_path_prefix")
    val scopePathPrefix: String? = null,
    val renditions: List<AndroidPlaybackCacheRenditionDto> = emptyList(),
)

/*
 * Holds the decoded JSON reply to a cast request, mapping its snake_case keys to Kotlin
 * properties; every property has a default, so an absent key decodes to false or null rather than
 * failing.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because ok defaults to false, a reply that omits it reads as unsuccessful.
 */
@Serializable
data class AndroidCastResponseDto(
    val ok: Boolean = false,
    val action: String? = null,
    val error: String? = null,
    @SerialName("schema_version") val schemaVersion: Int? = null,
    @SerialName("episode_id") val episodeId: Long? = null,
    @SerialName("anime_id") val animeId: Long? = null,
    val kind: String? = null,
    val url: String? = null,
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("expected_bytes") val expectedBytes: Long? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
)

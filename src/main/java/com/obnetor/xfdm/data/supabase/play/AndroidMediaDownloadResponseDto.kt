/*
 * Holds the decoded JSON reply to an Android media download request, including its nested cache
 * context, rendition and lease objects.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing any key still decodes, with ok falling back to
 * false and every other field to null; SerialName maps the snake_case JSON keys onto these
 * camelCase properties.
 */
@Serializable
data class AndroidMediaDownloadResponseDto(
    val ok: Boolean = false,
    val action: String? = null,
    val error: String? = null,
    @SerialName("schema_version")
    val schemaVersion: Int? = null,
    @SerialName("download_id")
    val downloadId: String? = null,
    @SerialName("episode_id")
    val episodeId: Long? = null,
    @SerialName("anime_id")
    val animeId: Long? = null,
    val kind: String? = null,
    val url: String? = null,
    @SerialName("retry_after")
    val retryAfter: Int? = null,
    @SerialName("cache_context")
    val cacheContext: AndroidPlaybackCacheContextDto? = null,
    val rendition: AndroidMediaDownloadRenditionDto? = null,
    @SerialName("access_scope")
    val accessScope: String? = null,
    @SerialName("auth_expires_at")
    val authExpiresAt: Long? = null,
    @SerialName("installation_binding")
    val installationBinding: String? = null,
    val lease: AndroidMediaDownloadLeaseDto? = null,
)

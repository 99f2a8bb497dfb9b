package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 재생 요청의 응답 DTO. 모든 필드는 선택 사항이다.
 */
@Serializable
data class AndroidPlaybackResponseDto(
    val ok: Boolean = false,
    val action: String? = null,
    val error: String? = null,
    @SerialName("schema_version") val schemaVersion: Int? = null,
    @SerialName("episode_id") val episodeId: Long? = null,
    @SerialName("anime_id") val animeId: Long? = null,
    val url: String? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("cache_context") val cacheContext: AndroidPlaybackCacheContextDto? = null,
    val candidates: List<AndroidPlaybackCandidateDto>? = null,
    @SerialName("master_playlist") val masterPlaylist: String? = null,
    @SerialName("variant_playlists") val variantPlaylists: List<AndroidInlinedVariantPlaylistDto>? = null,
)

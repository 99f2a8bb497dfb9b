package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeTmdbMetadata
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The id fields are kept as raw JsonElement values, and only DetailParsers.toLongOrNull turns them
 * into numbers. Every property defaults to null, so a missing key does not by itself stop
 * decoding.
 */
@Serializable
internal data class TmdbMetadataDto(
    @SerialName("tmdb_id") val tmdbId: JsonElement? = null,
    @SerialName("media_type") val mediaType: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("poster_cdn_url") val posterCdnUrl: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("backdrop_cdn_url") val backdropCdnUrl: String? = null,
    @SerialName("logo_path") val logoPath: String? = null,
    @SerialName("logo_cdn_url") val logoCdnUrl: String? = null,
    @SerialName("logo_language") val logoLanguage: String? = null,
    val inheritance: String? = null,
    @SerialName("inherited_from_anime_id")
    val inheritedFromAnimeId: JsonElement? = null,
    @SerialName("inherited_from_mapping_id")
    val inheritedFromMappingId: JsonElement? = null,
    @SerialName("synced_at") val syncedAt: String? = null,
) {
    /**
     * The result is null only when toLongOrNull returns null for tmdbId. The inherited ids work
     * differently: if one of them fails to convert, it just becomes a null field and the record
     * still maps.
     */
    fun toDomainOrNull(): AnimeTmdbMetadata? = DetailParsers.toLongOrNull(tmdbId)?.let { tmdbKey ->
        AnimeTmdbMetadata(
            tmdbId = tmdbKey,
            mediaType = mediaType,
            overview = overview,
            posterPath = posterPath,
            posterCdnUrl = posterCdnUrl,
            backdropPath = backdropPath,
            backdropCdnUrl = backdropCdnUrl,
            logoPath = logoPath,
            logoCdnUrl = logoCdnUrl,
            logoLanguage = logoLanguage,
            inheritance = inheritance,
            inheritedFromAnimeId = DetailParsers.toLongOrNull(inheritedFromAnimeId),
            inheritedFromMappingId = DetailParsers.toLongOrNull(inheritedFromMappingId),
            syncedAt = syncedAt,
        )
    }
}

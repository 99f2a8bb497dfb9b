/*
 * Holds a series' poster and backdrop references and resolves each one to a single display URL,
 * preferring the CDN URL over one built from the path.
 */
package com.obnetor.xfdm.data.supabase.series

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesTmdbMetadataDto(
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("poster_cdn_url") val posterCdnUrl: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("backdrop_cdn_url") val backdropCdnUrl: String? = null
) {
    /**
     * A blank CDN URL falls back to the path, sized "original" for backdrops and "w500" for
     * posters.
     */
    val backdropUrl: String? get() = nonBlankOrNull(backdropCdnUrl) ?: getImageUrl(backdropPath, "original")
    val posterUrl: String? get() = nonBlankOrNull(posterCdnUrl) ?: getImageUrl(posterPath, "w500")
}

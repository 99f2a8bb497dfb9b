package com.obnetor.xfdm.data.supabase.search

import app.anime.SearchSuggestion
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing title becomes empty and a missing rank 0.0, while other absent
 * keys decode as null.
 */
@Serializable
data class SearchSuggestionRowDto(
    val id: Long,
    val title: String = "",
    @SerialName("title_original") val titleOriginal: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("type_id") val typeId: Long? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("bangumi_score") val bangumiScore: Double? = null,
    val rank: Double = 0.0,
) {
    fun toDomain(): SearchSuggestion {
        return SearchSuggestion(
            id = id,
            title = title,
            titleOriginal = titleOriginal,
            coverUrl = coverUrl,
            typeId = typeId,
            releaseYear = releaseYear,
            bangumiScore = bangumiScore,
            rank = rank,
        )
    }
}

/*
 * Turns a serialized related-anime record into the domain RelatedAnime, discarding records that
 * lack an id.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.RelatedAnime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so absent keys still decode; numeric fields are kept as raw
 * JsonElement so any JSON shape decodes, and DetailParsers converts them later.
 */
@Serializable
internal data class RelatedAnimeDto(
    val id: Long? = null,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("release_year") val releaseYear: JsonElement? = null,
    @SerialName("bangumi_score") val bangumiScore: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: JsonElement? = null,
    @SerialName("current_episodes") val currentEpisodes: JsonElement? = null,
    val format: String? = null,
) {
    fun toDomainOrNull(): RelatedAnime? {
        // A record without an id yields null instead of a RelatedAnime, letting callers drop it.
        val id = this.id ?: return null
        return RelatedAnime(
            id = id,
            title = title,
            coverUrl = coverUrl,
            releaseYear = DetailParsers.toIntOrNull(releaseYear),
            bangumiScore = DetailParsers.toDoubleOrNull(bangumiScore),
            isFinished = isFinished,
            totalEpisodes = DetailParsers.toIntOrNull(totalEpisodes),
            currentEpisodes = DetailParsers.toIntOrNull(currentEpisodes),
            format = format,
        )
    }
}

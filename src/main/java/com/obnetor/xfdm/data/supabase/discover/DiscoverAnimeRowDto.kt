package com.obnetor.xfdm.data.supabase.discover

import discover.DiscoverAnime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing JSON keys fall back to these defaults, so a row decodes with only id present: empty
 * title, zero counts, unfinished.
 */
@Serializable
internal data class DiscoverAnimeRowDto(
    val id: Long,
    val title: String = "",
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("meta_tags") val metaTags: List<String>? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("view_count") val viewCount: Long = 0L,
    // 评分以原始 JSON 值接收，转换在 toDomain 中完成
    @SerialName("bangumi_score") val bangumiScore: JsonElement? = null,
    @SerialName("is_finished") val isFinished: Boolean = false,
    @SerialName("total_episodes") val totalEpisodes: Int? = null,
    @SerialName("current_episodes") val currentEpisodes: Int? = null,
    // 番剧格式，可为空
    val format: String? = null,
    @SerialName("total_count") val totalCount: Long = 0L,
) {
    /**
     * Null meta tags become an empty list, so the domain model never holds null there. The raw
     * score goes through toDoubleValue, and totalCount is not passed on.
     */
    fun toDomain(): DiscoverAnime = DiscoverAnime(
        id = id,
        title = title,
        coverUrl = coverUrl,
        metaTags = metaTags ?: emptyList(),
        releaseYear = releaseYear,
        viewCount = viewCount,
        bangumiScore = bangumiScore.toDoubleValue(),
        isFinished = isFinished,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        format = format,
    )
}

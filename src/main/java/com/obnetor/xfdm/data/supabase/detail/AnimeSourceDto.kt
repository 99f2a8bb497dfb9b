package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeSource
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads missing keys still decode; id stays null when absent.
 */
@Serializable
internal data class AnimeSourceDto(
    val id: Long? = null,
    val code: String = "",
    val name: String = "",
    val episodes: List<AnimeEpisodeDto> = emptyList(),
) {
    // Episodes that cannot be mapped to the domain model are skipped.
    fun toDomain(): AnimeSource = AnimeSource(
        id = id,
        code = code,
        name = name,
        episodes = episodes.mapNotNull { it.toDomainOrNull() }
    )

    companion object
}

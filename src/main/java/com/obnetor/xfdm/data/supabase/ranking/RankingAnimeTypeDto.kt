/*
 * Holds a decoded anime type and maps it to the domain RankingAnimeType.
 */
package com.obnetor.xfdm.data.supabase.ranking

import kotlinx.serialization.Serializable
import ranking.RankingAnimeType

@Serializable
internal data class RankingAnimeTypeDto(
    val id: Long,
    val name: String
) {
    /**
     * Copies both fields unchanged, without checks.
     */
    fun toDomain(): RankingAnimeType = RankingAnimeType(
        id = id,
        name = name
    )
}

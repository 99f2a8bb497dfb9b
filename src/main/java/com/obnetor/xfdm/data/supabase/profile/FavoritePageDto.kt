/*
 * Decodes the favorites page with a default for every field, so a partial body still decodes, with
 * ok false unless it is sent.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The get_my_favorites page: per-status counts, the page items and paging fields.
 */
@Serializable
data class FavoritePageDto(
    val ok: Boolean = false,
    val error: String? = null,
    val counts: FavoriteCountsDto = FavoriteCountsDto(),
    val items: List<FavoriteAnimeDto> = emptyList(),
    val total: Int = 0,
    val hidden: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
)

/**
 * Per-status counts; any missing count decodes as zero.
 */
@Serializable
data class FavoriteCountsDto(
    val total: Int = 0,
    val plan: Int = 0,
    val watching: Int = 0,
    val watched: Int = 0,
)

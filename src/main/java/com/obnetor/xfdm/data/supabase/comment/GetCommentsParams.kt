/*
 * Carries the arguments of a paged, sorted comment listing for one anime.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties serialize under p_-prefixed keys, and cursor is free-form JSON that is null by
 * default.
 */
@Serializable
internal data class GetCommentsParams(
    @SerialName("p_anime_id") val animeId: Long,
    @SerialName("p_limit") val limit: Int,
    @SerialName("p_cursor") val cursor: JsonElement? = null,
    @SerialName("p_sort") val sort: String,
)

/*
 * Arguments for a set-favorite call; SerialName maps each property to its p_-prefixed JSON key.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SetFavoriteParams(
    @SerialName("p_anime_id") val animeId: Long,
    @SerialName("p_status") val status: Int?,
)

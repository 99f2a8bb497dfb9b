/*
 * Serializable argument carrying one anime id, encoded under the key p_anime_id.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeletePlayProgressParams(
    @SerialName("p_anime_id") val animeId: Long,
)

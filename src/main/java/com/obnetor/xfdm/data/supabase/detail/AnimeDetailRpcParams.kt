/*
 * Serializes the anime id as the single RPC argument under key p_id.
 */
package com.obnetor.xfdm.data.supabase.detail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AnimeDetailRpcParams(
    @SerialName("p_id")
    val animeId: Int,
)

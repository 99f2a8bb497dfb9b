/*
 * Wraps an anime id as the single p_anime_id argument for an RPC call.
 */
package com.obnetor.xfdm.data.supabase.series

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TmdbMetadataRpcParams(
    @SerialName("p_anime_id") val animeId: Long
)

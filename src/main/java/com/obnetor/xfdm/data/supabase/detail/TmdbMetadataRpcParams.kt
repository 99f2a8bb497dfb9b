/*
 * Wraps the anime id as the single RPC argument, serialized as p_anime_id.
 */
package com.obnetor.xfdm.data.supabase.detail

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TmdbMetadataRpcParams(@SerialName("p_anime_id") val animeId: Long)

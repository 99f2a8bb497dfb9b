/*
 * Serializable parameter object that sends one integer under the key p_limit.
 */
package com.obnetor.xfdm.data.supabase.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers that omit limit get 12.
 */
@Serializable
internal data class RandomAnimeRpcParams(
    @SerialName("p_limit") val limit: Int = 12,
)

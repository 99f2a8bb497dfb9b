/*
 * Serializes suggestion query arguments under keys q and lim, with limit defaulting to ten.
 */
package com.obnetor.xfdm.data.supabase.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SuggestAnimeRpcParams(
    @SerialName("q") val query: String,
    @SerialName("lim") val limit: Int = 10,
)

/*
 * Serializes the query string as a single field named p_query.
 */
package com.obnetor.xfdm.data.supabase.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GatedAnimeSearchMatchRpcParams(
    @SerialName("p_query")
    val query: String,
)

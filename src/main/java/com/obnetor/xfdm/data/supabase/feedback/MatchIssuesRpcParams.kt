/*
 * Holds a search query plus optional area and client-kind filters, serialized under the p_
 * prefixed JSON keys.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MatchIssuesRpcParams(
    @SerialName("p_query") val query: String,
    @SerialName("p_area") val area: String? = null,
    @SerialName("p_client_kind") val clientKind: String? = null,
)

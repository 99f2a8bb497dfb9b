/*
 * Page size and start offset for a remote procedure call, serialized under the parameter names
 * p_limit and p_offset.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ListMyIssuesRpcParams(
    @SerialName("p_limit") val limit: Int,
    @SerialName("p_offset") val offset: Int,
)

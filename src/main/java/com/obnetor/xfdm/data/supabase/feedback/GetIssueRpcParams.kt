/*
 * Serialized RPC argument that carries the issue id under the key p_issue_id.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GetIssueRpcParams(
    @SerialName("p_issue_id")
    val issueId: String
)

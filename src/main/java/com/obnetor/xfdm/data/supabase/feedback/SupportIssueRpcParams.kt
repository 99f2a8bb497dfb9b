/*
 * Argument pair for a support issue call, serialized under the p_issue_id and p_client_kind keys.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SupportIssueRpcParams(
    @SerialName("p_issue_id") val issueId: String,
    @SerialName("p_client_kind") val clientKind: String,
)

package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 既存の問題に対する再発報告（追加発生）を送信する RPC のパラメータ。
 */
@Serializable
internal data class AddOccurrenceRpcParams(
    @SerialName("p_issue_id")
    val issueId: String,
    @SerialName("p_kind")
    val kind: String = "additional",
    @SerialName("p_details")
    val details: String? = null,
    @SerialName("p_environment")
    val environment: JsonObject? = null,
    @SerialName("p_client_kind")
    val clientKind: String? = null,
    @SerialName("p_submission_key")
    val submissionKey: String,
)

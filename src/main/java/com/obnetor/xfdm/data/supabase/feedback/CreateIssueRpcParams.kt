/*
 * Carries the arguments for creating an issue, serialized to JSON with p_-prefixed keys instead of
 * the Kotlin property names.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only details, environment and confirmedDistinct have defaults, so the other six properties must
 * be passed by every caller.
 */
@Serializable
internal data class CreateIssueRpcParams(
    @SerialName("p_title") val title: String,
    @SerialName("p_details") val details: String? = null,
    @SerialName("p_issue_type") val issueType: String,
    @SerialName("p_area") val area: String,
    @SerialName("p_environment") val environment: JsonObject? = null,
    @SerialName("p_client_kind") val clientKind: String,
    @SerialName("p_submission_key") val submissionKey: String,
    @SerialName("p_confirmed_distinct") val confirmedDistinct: Boolean = false,
    @SerialName("p_route_mode") val routeMode: String
)

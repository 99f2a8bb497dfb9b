/*
 * Holds one serializable parameter object that kotlinx.serialization encodes to JSON with
 * p_-prefixed snake_case keys given by @SerialName.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * episodeId, reason, clientSubmissionId and routeMode must always be supplied; every other field
 * defaults to null, and a default Json instance leaves fields still at their default out of the
 * encoded object unless encodeDefaults is enabled.
 */
@Serializable
internal data class BrasaNexV2RpcParams(
    @SerialName("p_episode_id")
    val episodeId: Long,
    @SerialName("p_reason")
    val reason: String,
    @SerialName("p_description")
    val description: String? = null,
    @SerialName("p_client_submission_id")
    val clientSubmissionId: String,
    @SerialName("p_occurred_at")
    val occurredAt: String? = null,
    @SerialName("p_client_platform")
    val clientPlatform: String? = null,
    @SerialName("p_client_version")
    val clientVersion: String? = null,
    @SerialName("p_player_code")
    val playerCode: String? = null,
    @SerialName("p_is_hls")
    val isHls: Boolean? = null,
    @SerialName("p_diagnostics")
    val diagnostics: JsonObject? = null,
    @SerialName("p_follow_up_of")
    val followUpOf: String? = null,
    @SerialName("p_route_mode")
    val routeMode: String,
)

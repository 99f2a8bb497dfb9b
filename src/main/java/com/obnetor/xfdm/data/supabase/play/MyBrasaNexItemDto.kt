/*
 * Decodes one JSON item with kotlinx.serialization, mapping snake_case keys onto properties,
 * including an optional nested incident object.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to null, or to false for canFollowUp,
 * instead of failing; the timestamps stay unparsed strings.
 */
@Serializable
data class MyBrasaNexItemDto(
    @SerialName("occurrence_id") val occurrenceId: String? = null,
    @SerialName("issue_id") val issueId: String? = null,
    @SerialName("receipt_state") val receiptState: String? = null,
    @SerialName("issue_status") val issueStatus: String? = null,
    val reason: String? = null,
    @SerialName("episode_id") val episodeId: Long? = null,
    @SerialName("anime_id") val animeId: Long? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("received_at") val receivedAt: String? = null,
    @SerialName("can_follow_up") val canFollowUp: Boolean = false,
    val incident: BrasaNexIncidentDto? = null,
)

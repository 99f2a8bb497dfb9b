/*
 * Decoded reply to an issue request: a required ok flag plus optional error, redirect and payload
 * fields.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except ok defaults to null, so replies that leave out those keys still decode.
 */
@Serializable
internal data class GetIssueResponseDto(
    val ok: Boolean,
    val error: String? = null,
    val redirect: String? = null,
    val issue: IssueDetailDto? = null,
    val updates: List<IssueUpdateDto>? = null,
    @SerialName("my_occurrences")
    val myOccurrences: List<IssueOccurrenceDto>? = null,
)

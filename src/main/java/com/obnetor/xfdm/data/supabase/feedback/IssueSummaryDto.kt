/*
 * Holds one issue summary as a serializable value, with snake_case JSON keys mapped to Kotlin
 * properties through SerialName.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only issueId and status lack defaults, so decoding fails if either key is absent; any other
 * missing key decodes as null.
 */
@Serializable
data class IssueSummaryDto(
    @SerialName("issue_id") val issueId: String,
    val title: String? = null,
    val status: String,
    @SerialName("publication_state") val publicationState: String? = null,
    val area: String? = null,
    @SerialName("issue_type") val issueType: String? = null,
    @SerialName("support_count") val supportCount: Int? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_own") val isOwn: Boolean? = null,
    @SerialName("merged_into") val mergedInto: String? = null,
    @SerialName("has_unread") val hasUnread: Boolean? = null,
)

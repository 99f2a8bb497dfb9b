/*
 * Holds one issue update decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.obnetor.xfdm.data.supabase.feedback

import com.obnetor.xfdm.data.supabase.avatar.AvatarRefDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only kind is required; the other fields become null when their keys are missing.
 */
@Serializable
data class IssueUpdateDto(
    val kind: String,
    val body: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("created_by_display") val createdByDisplay: String? = null,
    @SerialName("created_by_avatar") val createdByAvatar: AvatarRefDto? = null,
)

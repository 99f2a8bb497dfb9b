/*
 * Holds one feedback issue's detail as decoded by kotlinx.serialization, mapping snake_case JSON
 * keys onto camelCase properties and nesting the reporter's avatar reference.
 */
package com.obnetor.xfdm.data.supabase.feedback

import com.obnetor.xfdm.data.supabase.avatar.AvatarRefDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and status have no default, so decoding fails when either key is missing; every other
 * absent key decodes as null.
 */
@Serializable
data class IssueDetailDto(
    val id: String,
    val title: String? = null,
    val summary: String? = null,
    val status: String,
    @SerialName("publication_state") val publicationState: String? = null,
    @SerialName("issue_type") val issueType: String? = null,
    val area: String? = null,
    @SerialName("support_count") val supportCount: Int? = null,
    @SerialName("is_supported") val isSupported: Boolean? = null,
    @SerialName("is_own") val isOwn: Boolean? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("reporter_display") val reporterDisplay: String? = null,
    @SerialName("reporter_avatar") val reporterAvatar: AvatarRefDto? = null,
)

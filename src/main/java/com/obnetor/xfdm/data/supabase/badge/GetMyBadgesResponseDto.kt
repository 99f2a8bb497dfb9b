/*
 * Holds a decoded reply with badge items, a selection and a primary badge.
 */
package com.obnetor.xfdm.data.supabase.badge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class GetMyBadgesResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    val badges: List<UserBadgeItemDto> = emptyList(),
    val selection: UserBadgeSelectionDto? = null,
    @SerialName("primary_badge") val primaryBadge: UserBadgeDisplayDto? = null,
)

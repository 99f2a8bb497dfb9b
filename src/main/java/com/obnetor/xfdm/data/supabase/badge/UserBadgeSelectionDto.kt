/*
 * Serializable selection entry: it reads badge_id from snake_case JSON, and every field is
 * optional.
 */
package com.obnetor.xfdm.data.supabase.badge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserBadgeSelectionDto(
    val slot: Int? = null,
    @SerialName("badge_id")
    val badgeId: String? = null,
    val state: String? = null,
)

/*
 * Holds the decoded primary-badge reply, where defaults let absent keys decode as false or null.
 */
package com.obnetor.xfdm.data.supabase.badge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetPrimaryBadgeResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    val unchanged: Boolean = false,
    @SerialName("primary_badge") val primaryBadge: UserBadgeDisplayDto? = null,
)

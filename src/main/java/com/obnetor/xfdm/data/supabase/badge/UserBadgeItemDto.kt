/*
 * Models one user badge record decoded from JSON, mapping snake_case keys to camelCase properties.
 */
package com.obnetor.xfdm.data.supabase.badge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as null, or false for selected, instead of failing.
 */
@Serializable
data class UserBadgeItemDto(
    val id: String? = null,
    val code: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerialName("icon_path")
    val iconPath: String? = null,
    @SerialName("eligibility_kind")
    val eligibilityKind: String? = null,
    val status: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    val selected: Boolean = false,
)

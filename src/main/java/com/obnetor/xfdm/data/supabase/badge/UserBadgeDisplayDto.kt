package com.obnetor.xfdm.data.supabase.badge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The worn badge as the badge RPCs return it; every field may be absent.
 */
@Serializable
data class UserBadgeDisplayDto(
    val id: String? = null,
    val code: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerialName("icon_path")
    val iconPath: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
)

/*
 * Carries one badge id, serialized under the key p_badge_id; it may be null.
 */
package com.obnetor.xfdm.data.supabase.badge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetPrimaryBadgeParams(
    @SerialName("p_badge_id") val badgeId: String?,
)

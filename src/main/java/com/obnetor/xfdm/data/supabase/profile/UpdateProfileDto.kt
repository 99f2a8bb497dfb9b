/*
 * Decodes a profile-update reply, and since every field has a default, absent keys give ok false,
 * zero changes and nulls.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateProfileDto(
    val ok: Boolean = false,
    val changes: Int = 0,
    val field: String? = null,
    val reason: String? = null,
    @SerialName("next_allowed_at") val nextAllowedAt: String? = null,
)

/*
 * Serializable argument object that maps three optional profile fields to JSON keys prefixed with
 * p_.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No defaults, so callers must pass every field, even when it is null.
 */
@Serializable
internal data class UpdateProfileParams(
    @SerialName("p_username")
    val username: String?,
    @SerialName("p_display_name")
    val displayName: String?,
    @SerialName("p_avatar_url")
    val avatarUrl: String?,
)

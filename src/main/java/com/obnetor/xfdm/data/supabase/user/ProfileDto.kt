/*
 * Describes a user profile record for kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties; properties with defaults fall back to null or false when their key is absent.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.obnetor.xfdm.data.supabase.avatar.AvatarRefDto

/**
 * Only id and username lack defaults, so decoding fails if either key is missing.
 */
@Serializable
data class ProfileDto(
    val id: String,
    val username: String,
    @SerialName("display_name")
    val displayName: String? = null,
    val avatar: AvatarRefDto? = null,

    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("avatar_object_path")
    val avatarObjectPath: String? = null,

    @SerialName("needs_email_setup")
    val needsEmailSetup: Boolean = false,

    @SerialName("email_verified_at")
    val emailVerifiedAt: String? = null,

    @SerialName("username_changed_at")
    val usernameChangedAt: String? = null,

    @SerialName("needs_username_change")
    val needsUsernameChange: Boolean = false,
)

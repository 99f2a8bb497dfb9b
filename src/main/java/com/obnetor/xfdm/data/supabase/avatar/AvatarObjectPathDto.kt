/*
 * Maps a serialized avatar_object_path field to a nullable path, which defaults to null when the
 * field is absent.
 */
package com.obnetor.xfdm.data.supabase.avatar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvatarObjectPathDto(
    @SerialName("avatar_object_path")
    val avatarObjectPath: String? = null,
)

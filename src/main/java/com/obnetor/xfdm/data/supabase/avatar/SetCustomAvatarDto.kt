/*
 * Decoded reply whose fields all default, so absent keys still deserialize as ok false with null
 * error and paths.
 */
package com.obnetor.xfdm.data.supabase.avatar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetCustomAvatarDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("object_path")
    val objectPath: String? = null,
    @SerialName("old_object_path")
    val oldObjectPath: String? = null,
)

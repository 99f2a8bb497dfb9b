/*
 * Deserializes an avatar reference whose four fields all default to null when missing.
 */
package com.obnetor.xfdm.data.supabase.avatar

import kotlinx.serialization.Serializable

@Serializable
data class AvatarRefDto(
    val kind: String? = null,
    val bucket: String? = null,
    val path: String? = null,
    val url: String? = null,
)

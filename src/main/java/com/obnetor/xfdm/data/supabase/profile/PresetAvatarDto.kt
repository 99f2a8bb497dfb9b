/*
 * Decodes a preset avatar entry: a required url plus an optional sort_order.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresetAvatarDto(
    val url: String,
    @SerialName("sort_order") val sortOrder: Int? = null,
)

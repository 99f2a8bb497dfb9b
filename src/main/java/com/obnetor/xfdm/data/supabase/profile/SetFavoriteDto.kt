/*
 * Decoded set-favorite result; absent JSON keys fall back to false or null.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class SetFavoriteDto(
    val ok: Boolean = false,
    val status: Int? = null,
    val error: String? = null,
)

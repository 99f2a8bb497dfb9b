/*
 * Deserialized delete result; missing fields fall back to false, zero and null.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class DeletePlayProgressDto(
    val ok: Boolean = false,
    val deleted: Int = 0,
    val error: String? = null,
)

/*
 * Decodes a sync reply; a missing ok key reads as false and a missing error as null.
 */
package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.Serializable

@Serializable
data class HypaySyncDto(
    val ok: Boolean = false,
    val error: String? = null,
)

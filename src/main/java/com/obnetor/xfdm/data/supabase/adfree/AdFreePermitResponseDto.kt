/*
 * Decoded JSON reply of the permit endpoint; defaults let absent keys decode, with ok false.
 */
package com.obnetor.xfdm.data.supabase.adfree

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdFreePermitResponseDto(
    val ok: Boolean = false,
    val permit: String? = null,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
)

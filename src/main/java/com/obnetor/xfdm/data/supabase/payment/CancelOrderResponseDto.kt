/*
 * Serializable cancel-order reply, where every field has a default, so keys absent from the JSON
 * decode as false or null instead of failing.
 */
package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelOrderResponseDto(
    val ok: Boolean = false,
    val order: QueryOrderDto? = null,
    val cancelled: Boolean = false,
    @SerialName("hypay_synced") val hypaySynced: Boolean = false,
    @SerialName("hypay_sync") val hypaySync: HypaySyncDto? = null,
    val error: String? = null,
    val message: String? = null,
)

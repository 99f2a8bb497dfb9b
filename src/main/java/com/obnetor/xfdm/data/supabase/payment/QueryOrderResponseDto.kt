/*
 * Serializable reply to an order query, carrying the order, hypay sync details and any error or
 * message text.
 */
package com.obnetor.xfdm.data.supabase.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the JSON decodes to false or null instead of
 * failing.
 */
@Serializable
data class QueryOrderResponseDto(
    val ok: Boolean = false,
    val order: QueryOrderDto? = null,
    @SerialName("hypay_synced") val hypaySynced: Boolean = false,
    @SerialName("hypay_sync") val hypaySync: HypaySyncDto? = null,
    val error: String? = null,
    val message: String? = null,
)

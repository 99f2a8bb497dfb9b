/*
 * Holds an order-detail reply: if a field is missing, ok decodes as false, and error and order
 * decode as null.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class OrderDetailDto(
    val ok: Boolean = false,
    val error: String? = null,
    val order: OrderDto? = null,
)

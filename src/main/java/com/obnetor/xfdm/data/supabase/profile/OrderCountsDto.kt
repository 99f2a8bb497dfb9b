/*
 * Holds order counts per status, and any status missing from the decoded input defaults to zero.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class OrderCountsDto(
    val pending: Int = 0,
    val paid: Int = 0,
    val cancelled: Int = 0,
    val expired: Int = 0,
    val refunded: Int = 0,
)

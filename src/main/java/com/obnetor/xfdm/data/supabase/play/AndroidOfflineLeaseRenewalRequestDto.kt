/*
 * Serializable request body that pairs an action string with the list of leases to renew.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidOfflineLeaseRenewalRequestDto(
    val action: String,
    val leases: List<AndroidOfflineLeaseRenewalRequestItemDto>,
)

/*
 * Identifies one lease to renew; each @SerialName maps a Kotlin property to the snake_case JSON
 * key used when encoding and decoding.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidOfflineLeaseRenewalRequestItemDto(
    @SerialName("download_id")
    val downloadId: String,
    @SerialName("lease_id")
    val leaseId: String,
    @SerialName("installation_binding")
    val installationBinding: String,
)

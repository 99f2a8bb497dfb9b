/*
 * Serializable request body for the permit sync call with snake_case keys; the factory's encoder
 * drops knownAccountVersion when it is null.
 */
package com.obnetor.xfdm.data.supabase.adfree

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdFreePermitRequestDto(
    val action: String,
    @SerialName("installation_binding")
    val installationBinding: String,
    @SerialName("supported_kids")
    val supportedKids: List<String>,
    @SerialName("known_account_version")
    val knownAccountVersion: Long? = null,
    val trigger: String
)

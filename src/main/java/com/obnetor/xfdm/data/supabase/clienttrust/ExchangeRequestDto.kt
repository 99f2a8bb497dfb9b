/*
 * Request body for the exchange call, with snake_case JSON keys.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization writes the default action only when encodeDefaults is enabled.
 */
@Serializable
internal data class ExchangeRequestDto(
    val action: String = "exchange",
    @SerialName("installation_id") val installationId: String,
    @SerialName("key_id") val keyId: String,
    @SerialName("version_code") val versionCode: Int,
    val channel: String,
    @SerialName("sdk_int") val sdkInt: Int,
    val challenge: String,
    val proof: String,
    val timestamp: Long,
)

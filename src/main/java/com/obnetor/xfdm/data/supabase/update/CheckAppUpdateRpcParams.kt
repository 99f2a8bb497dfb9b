/*
 * Arguments for the update-check RPC; each SerialName gives the parameter key, and only
 * applicationId may be omitted, defaulting to null.
 */
package com.obnetor.xfdm.data.supabase.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckAppUpdateRpcParams(
    @SerialName("p_device_id") val deviceId: String,
    @SerialName("p_current_version_code") val currentVersionCode: Int,
    @SerialName("p_sdk_int") val sdkInt: Int,
    @SerialName("p_channel") val channel: String,
    @SerialName("p_recovery_reason") val recoveryReason: String?,
    @SerialName("p_application_id") val applicationId: String? = null,
)

/*
 * Sends the request fields under the p_-prefixed names passed to the get_android_app_settings RPC,
 * while the Kotlin properties keep camelCase names.
 */
package com.obnetor.xfdm.data.supabase.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidAppSettingsRpcParams(
    @SerialName("p_channel") val channel: String,
    @SerialName("p_version_code") val versionCode: Int,
    @SerialName("p_platform") val platform: String,
)

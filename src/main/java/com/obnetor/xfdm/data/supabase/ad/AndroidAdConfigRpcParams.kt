/*
 * Serializes channel, version code and platform under the keys p_channel, p_version_code and
 * p_platform.
 */
package com.obnetor.xfdm.data.supabase.ad

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidAdConfigRpcParams(
    @SerialName("p_channel")
    val channel: String,
    @SerialName("p_version_code")
    val versionCode: Int,
    @SerialName("p_platform")
    val platform: String,
)

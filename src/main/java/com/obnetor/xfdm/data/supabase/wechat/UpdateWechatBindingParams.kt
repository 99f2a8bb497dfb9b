/*
 * Serializes a binding update as an enabled flag plus disabled type names, under the p_enabled and
 * p_disabled_types keys.
 */
package com.obnetor.xfdm.data.supabase.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateWechatBindingParams(
    @SerialName("p_enabled") val enabled: Boolean,
    @SerialName("p_disabled_types") val disabledTypes: List<String>,
)

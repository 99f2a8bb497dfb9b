/*
 * Describes one binding from a source system, with its id, enabled flag and disabled type names.
 */
package com.obnetor.xfdm.data.supabase.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * disabledTypes defaults to an empty list, so input without a disabled_types key still decodes.
 */
@Serializable
internal data class WechatBindingDto(
    @SerialName("source_system") val sourceSystem: String,
    @SerialName("binding_id") val bindingId: String,
    val enabled: Boolean,
    @SerialName("disabled_types") val disabledTypes: List<String> = emptyList(),
)

/*
 * Serializable wrapper that sends a single code string under the key p_code.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmailCodeParams(
    @SerialName("p_code") val code: String,
)

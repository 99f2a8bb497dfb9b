/*
 * Serializes the single object path under the p_object_path key as the call's argument.
 */
package com.obnetor.xfdm.data.supabase.avatar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SetCustomAvatarParams(
    @SerialName("p_object_path")
    val objectPath: String,
)

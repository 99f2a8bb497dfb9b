/*
 * Argument for the username availability call, serialized under the key p_username.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UsernameAvailabilityParams(
    @SerialName("p_username")
    val username: String
)

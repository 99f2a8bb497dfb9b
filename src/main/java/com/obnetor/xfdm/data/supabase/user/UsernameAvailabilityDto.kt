/*
 * Decoded answer to a username availability check; reason may be absent.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.Serializable

@Serializable
data class UsernameAvailabilityDto(
    val available: Boolean,
    val reason: String? = null
)

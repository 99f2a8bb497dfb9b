/*
 * Request body for a username and password login, with plain field names.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.Serializable

@Serializable
internal data class LegacyLoginRequestDto(
    val username: String,
    val password: String,
)

package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The session returned by the legacy-login function.
 */
@Serializable
data class LegacySessionDto(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("expires_in")
    val expiresIn: Long,
    @SerialName("token_type")
    val tokenType: String,
)

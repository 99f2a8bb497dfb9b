/*
 * Decoded reply of a password reset call, mapping snake_case JSON keys to camelCase properties.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false or null.
 */
@Serializable
data class PasswordResetFunctionDto(
    val sent: Boolean = false,
    val ok: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("masked_email") val maskedEmail: String? = null,
    val error: String? = null,
    val message: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null
)

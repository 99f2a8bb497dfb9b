/*
 * Decoded reply of an email-sending call, with snake_case JSON keys mapped onto camelCase
 * properties.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply omitting any key still decodes.
 */
@Serializable
data class EmailFunctionDto(
    val sent: Boolean = false,
    @SerialName("already_verified")
    val alreadyVerified: Boolean = false,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("masked_email")
    val maskedEmail: String? = null,
    val error: String? = null,
    val message: String? = null,
    @SerialName("retry_after")
    val retryAfter: Int? = null
)

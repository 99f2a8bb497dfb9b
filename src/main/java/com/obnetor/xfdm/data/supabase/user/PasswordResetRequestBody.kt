/*
 * Serializable body pairing an email with a GeetestPayloadDto, both required.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordResetRequestBody(
    val email: String,
    val geetest: GeetestPayloadDto
)

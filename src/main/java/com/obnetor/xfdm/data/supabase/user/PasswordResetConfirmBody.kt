/*
 * Request body pairing an e-mail, a code and a new password.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordResetConfirmBody(
    val email: String,
    val code: String,
    val password: String,
)

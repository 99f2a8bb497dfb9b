package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

/**
 * Serializes as a single geetest field and, being private, is usable only within this file.
 */
@Serializable
private data class EmailVerificationRequest(
    val geetest: GeetestPayload
)

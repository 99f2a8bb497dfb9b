/*
 * Models a login reply decoded with kotlinx.serialization: a required status plus optional
 * session, lockout and retry details.
 */
package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status is required; the other keys may be missing and then decode to null.
 */
@Serializable
data class LegacyLoginResponseDto(
    val status: String,
    val session: LegacySessionDto? = null,
    @SerialName("attempts_remaining")
    val attemptsRemaining: Int? = null,
    @SerialName("locked_until")
    val lockedUntil: String? = null,
    val reason: String? = null,
    val code: String? = null,
    @SerialName("email_hint")
    val emailHint: String? = null,
    @SerialName("retry_after")
    val retryAfter: Int? = null,
)

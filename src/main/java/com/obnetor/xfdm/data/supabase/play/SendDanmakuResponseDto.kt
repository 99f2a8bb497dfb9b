/*
 * Decodes the reply of the send-danmaku call and turns it into a domain result. The result is a
 * success only when ok is true and the embedded danmaku converts; otherwise it is a failure with a
 * code mapped from the error string, plus the retry, expiry and reason fields passed through
 * unchanged.
 */
package com.obnetor.xfdm.data.supabase.play

import com.obnetor.xfdm.domain.model.play.SendDanmakuFailureCode
import app.brasanex.SendDanmakuResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendDanmakuResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val reason: String? = null,
    val danmaku: DanmakuDto? = null,
) {
    fun toResult(): SendDanmakuResult {
        val item = danmaku?.toDomainOrNull()
        if (ok && item != null) return SendDanmakuResult.SendDanmakuSuccess(item)
        // An unrecognised error string maps to Unknown, the same as a missing one.
        val code = when (error) {
            null -> SendDanmakuFailureCode.Unknown
            "not_signed_in" -> SendDanmakuFailureCode.NotSignedIn
            "email_not_verified" -> SendDanmakuFailureCode.EmailNotVerified
            "banned" -> SendDanmakuFailureCode.Banned
            "rate_limited" -> SendDanmakuFailureCode.RateLimited
            "too_long" -> SendDanmakuFailureCode.TooLong
            "invalid" -> SendDanmakuFailureCode.Invalid
            "not_found" -> SendDanmakuFailureCode.NotFound
            "comprehensive_required" -> SendDanmakuFailureCode.ComprehensiveRequired
            "etiquette_required" -> SendDanmakuFailureCode.EtiquetteRequired
            else -> SendDanmakuFailureCode.Unknown
        }
        return SendDanmakuResult.SendDanmakuFailure(
            code = code,
            retryAfterSeconds = retryAfter,
            expiresAt = expiresAt,
            reason = reason,
        )
    }
}

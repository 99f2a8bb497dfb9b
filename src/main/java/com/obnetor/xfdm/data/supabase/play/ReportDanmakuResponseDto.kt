/*
 * Turns the decoded JSON reply of the danmaku report RPC into a CommentReportResult. Every field
 * has a default, so a reply lacking keys decodes as ok false with no error, which toResult maps to
 * a failure with the Unknown code.
 */
package com.obnetor.xfdm.data.supabase.play

import app.brasanex.CommentReportResult
import com.obnetor.xfdm.domain.model.comment.CommentReportErrorCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire DTO for the danmaku report RPC response. Carries the `retry_after` value and the
 * `report_id` used for `CommentReportSuccess`.
 */
@Serializable
internal data class ReportDanmakuResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    @SerialName("report_id") val reportId: Long? = null,
    @SerialName("already_reported") val alreadyReported: Boolean = false,
) {
    /**
     * The already_reported case must be tested before plain ok, since when takes the first true
     * branch.
     */
    fun toResult(): CommentReportResult =
        when {
            ok && alreadyReported -> CommentReportResult.CommentAlreadyReported
            // On failure, an unmatched or null error gives Unknown; e.g. rate_limited with
            // retry_after 30 yields RateLimited and 30 seconds.
            ok -> CommentReportResult.CommentReportSuccess(reportId)
            else -> CommentReportResult.CommentReportFailure(
                code = when (error) {
                    "rate_limited" -> CommentReportErrorCode.RateLimited
                    "self_target" -> CommentReportErrorCode.SelfTarget
                    "invalid_reason" -> CommentReportErrorCode.InvalidReason
                    "not_signed_in" -> CommentReportErrorCode.NotSignedIn
                    "not_found" -> CommentReportErrorCode.NotFound
                    "invalid" -> CommentReportErrorCode.Invalid
                    else -> CommentReportErrorCode.Unknown
                },
                retryAfterSeconds = retryAfter,
            )
        }
}

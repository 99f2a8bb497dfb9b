/*
 * Decodes a report response and maps it to a CommentReportResult; every field has a default, so
 * missing keys decode without error.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import comment.model.CommentReportResult

@Serializable
internal data class ReportCommentResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    @SerialName("report_id") val reportId: Long? = null,
    @SerialName("already_reported") val alreadyReported: Boolean = false
) {
    fun toResult(): CommentReportResult = when {
        // Checked before the plain ok case, so an ok response flagged already_reported never
        // becomes Success.
        ok && alreadyReported -> CommentReportResult.AlreadyReported
        ok -> CommentReportResult.Success(reportId)
        else -> CommentReportResult.Failure(
            parseReportErrorCode(error),
            retryAfter
        )
    }
}

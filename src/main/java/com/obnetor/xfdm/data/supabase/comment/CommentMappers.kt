/*
 * Turns raw strings into domain reaction and error-code values, and JSON elements into cursors.
 * The reaction-toggle response maps its raw fields through these functions. Unknown error strings
 * fall back to an Unknown code. Unknown reaction strings fall back to null.
 */
package com.obnetor.xfdm.data.supabase.comment

import com.obnetor.xfdm.domain.model.comment.CommentErrorCode
import com.obnetor.xfdm.domain.model.comment.CommentReaction
import com.obnetor.xfdm.domain.model.comment.CommentReportErrorCode
import comment.model.CommentCursor
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Only the exact lowercase strings "like" and "dislike" give a reaction. Null or any other text,
 * such as "Like", gives null.
 */
internal fun parseReaction(raw: String?): CommentReaction? =
    when (raw) {
        "like" -> CommentReaction.Like
        "dislike" -> CommentReaction.Dislike
        else -> null
    }

/**
 * Matching is exact and case-sensitive, and null or an unrecognised code gives Unknown instead of
 * throwing. For example, "Banned" maps to Unknown.
 */
internal fun parseCommentErrorCode(raw: String?): CommentErrorCode =
    when (raw) {
        "not_signed_in" -> CommentErrorCode.NotSignedIn
        "email_not_verified" -> CommentErrorCode.EmailNotVerified
        "etiquette_required" -> CommentErrorCode.EtiquetteRequired
        "comprehensive_required" -> CommentErrorCode.ComprehensiveRequired
        "banned" -> CommentErrorCode.Banned
        "blocked_by_keyword" -> CommentErrorCode.BlockedByKeyword
        "rate_limited" -> CommentErrorCode.RateLimited
        "too_long" -> CommentErrorCode.TooLong
        "not_found" -> CommentErrorCode.NotFound
        "invalid" -> CommentErrorCode.Invalid
        else -> CommentErrorCode.Unknown
    }

/**
 * Some code strings also appear in parseCommentErrorCode, but here they map to the separate report
 * error type. Null or unmatched input likewise gives Unknown.
 */
internal fun parseReportErrorCode(raw: String?): CommentReportErrorCode =
    when (raw) {
        "not_signed_in" -> CommentReportErrorCode.NotSignedIn
        "rate_limited" -> CommentReportErrorCode.RateLimited
        "self_target" -> CommentReportErrorCode.SelfTarget
        "invalid_reason" -> CommentReportErrorCode.InvalidReason
        "not_found" -> CommentReportErrorCode.NotFound
        "invalid" -> CommentReportErrorCode.Invalid
        else -> CommentReportErrorCode.Unknown
    }

// A JSON null counts as no cursor; any other value is kept as its raw JSON text.
internal fun JsonElement?.toCommentCursor(): CommentCursor? =
    this?.takeUnless { it is JsonNull }?.toString()?.let(::CommentCursor)

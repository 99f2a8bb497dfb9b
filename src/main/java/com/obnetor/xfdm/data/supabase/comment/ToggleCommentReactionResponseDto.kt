/*
 * Holds a decoded reaction-toggle reply and turns it into a success result with counts or a
 * failure result with a parsed error code.
 */
package com.obnetor.xfdm.data.supabase.comment

import comment.model.CommentReactionResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing keys still decodes, and one without ok counts as a
 * failure.
 */
@Serializable
public data class ToggleCommentReactionResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    val reaction: String? = null,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("dislike_count") val dislikeCount: Int = 0,
) {
    public fun toResult(): CommentReactionResult =
        if (ok) {
            // Negative counts are clamped, so a like_count of -2 becomes 0.
            CommentReactionResult.Success(
                reaction = parseReaction(reaction),
                likeCount = likeCount.coerceAtLeast(0),
                dislikeCount = dislikeCount.coerceAtLeast(0),
            )
        } else {
            // The reaction and counts are dropped, and a null retryAfter stays null.
            CommentReactionResult.Failure(
                code = parseCommentErrorCode(error),
                retryAfterSeconds = retryAfter,
            )
        }
}

/*
 * Decodes the reply to a comment post and turns it into a CommentFetchResult: a Success holding
 * the mapped comment, or a Failure carrying the parsed error code, retry delay, expiry and reason.
 */
package com.obnetor.xfdm.data.supabase.comment

import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import comment.model.CommentFetchResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes, with ok falling back to
 * false.
 */
@Serializable
internal data class PostCommentResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after")
    val retryAfter: Int? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    val reason: String? = null,
    val comment: CommentDto? = null,
) {
    fun toResult(avatarUrlResolver: AvatarPublicUrlResolver, badgeParser: UserBadgeResponseParser): CommentFetchResult {
        val mappedComment = comment?.toDomainOrNull(avatarUrlResolver, badgeParser)
        // Success needs both ok and a comment that maps, so {ok: true, comment: null} still
        // becomes a Failure.
        return if (ok && mappedComment != null) {
            CommentFetchResult.Success(mappedComment)
        } else {
            CommentFetchResult.Failure(
                code = parseCommentErrorCode(error),
                retryAfterSeconds = retryAfter,
                expiresAt = expiresAt,
                reason = reason,
            )
        }
    }
}

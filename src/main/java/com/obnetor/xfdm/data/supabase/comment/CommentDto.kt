/*
 * Decodes a comment record with snake_case JSON keys into defaulted fields, then converts it to an
 * AnimeComment, passing the avatar resolver and badge parser through to the author's own
 * conversion.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import comment.model.AnimeComment
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser

/**
 * Every field has a default, so a payload missing any key still decodes; only a missing id stops
 * conversion later.
 */
@Serializable
internal data class CommentDto(
    val id: Long? = null,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("reply_to_user_id") val replyToUserId: String? = null,
    val content: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("reply_count") val replyCount: Int = 0,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("my_reaction") val myReaction: String? = null,
    val author: CommentAuthorDto = CommentAuthorDto(),
    val status: String? = null,
    @SerialName("is_pinned") val isPinned: Boolean = false,
) {
    /**
     * Returns null rather than throwing when the record lacks an id, so a caller can skip that
     * row.
     */
    fun toDomainOrNull(
        avatarUrlResolver: AvatarPublicUrlResolver,
        badgeParser: UserBadgeResponseParser,
    ): AnimeComment? {
        val commentId = id ?: return null
        // Negative counts are clamped to zero, so a likeCount of -2 becomes 0, and the raw
        // reaction string goes through parseReaction rather than being copied.
        return AnimeComment(
            id = commentId,
            parentId = parentId,
            replyToUserId = replyToUserId,
            content = content,
            createdAt = createdAt,
            replyCount = replyCount.coerceAtLeast(0),
            likeCount = likeCount.coerceAtLeast(0),
            isMine = isMine,
            myReaction = parseReaction(myReaction),
            author = author.toDomain(
                avatarUrlResolver = avatarUrlResolver,
                badgeParser = badgeParser,
            ),
            status = status,
            isPinned = isPinned,
        )
    }
}

/*
 * Converts a serialized comment board notice and its author into the domain CommentBoardNotice,
 * dropping notices that lack usable content or an update time.
 */
package com.obnetor.xfdm.data.supabase.comment

import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import comment.model.CommentBoardNotice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CommentBoardNoticeDto(
    val content: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val author: CommentAuthorDto = CommentAuthorDto(),
) {
    /** Returns null when the trimmed content is empty or the update time is blank. */
    fun toDomainOrNull(
        avatarUrlResolver: AvatarPublicUrlResolver,
        badgeParser: UserBadgeResponseParser,
    ): CommentBoardNotice? {
        val trimmedContent = content.trim()
        if (trimmedContent.isEmpty() || updatedAt.isBlank()) return null
        // updatedAt is passed on as the raw string without parsing.
        return CommentBoardNotice(
            content = trimmedContent,
            updatedAt = updatedAt,
            author = author.toDomain(avatarUrlResolver, badgeParser),
        )
    }
}

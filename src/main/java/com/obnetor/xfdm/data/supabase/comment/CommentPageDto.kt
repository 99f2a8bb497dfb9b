/*
 * Deserialized comment page response that becomes the domain CommentPage once avatars and badges
 * are resolved on each entry; entries whose conversion returns null are dropped.
 */
package com.obnetor.xfdm.data.supabase.comment

import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import comment.model.CommentPage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class CommentPageDto(
    val items: List<CommentDto> = emptyList(),
    @SerialName("next_cursor")
    val nextCursor: JsonElement? = null,
    val total: Int? = null,
    val notice: CommentBoardNoticeDto? = null,
    val pinned: List<CommentDto> = emptyList(),
) {
    fun toDomain(
        avatarUrlResolver: AvatarPublicUrlResolver,
        badgeParser: UserBadgeResponseParser,
    ): CommentPage = CommentPage(
        items = items.mapNotNull { it.toDomainOrNull(avatarUrlResolver, badgeParser) },
        nextCursor = nextCursor.toCommentCursor(),
        total = total,
        notice = notice?.toDomainOrNull(avatarUrlResolver, badgeParser),
        pinned = pinned.mapNotNull { dto ->
            dto.toDomainOrNull(avatarUrlResolver, badgeParser)?.copy(
                isOfficial = false,
                isPinned = true,
                isBoardNotice = false,
            )
        },
    )
}

/*
 * Maps a decoded comment author to the domain CommentAuthor, filling in defaults for absent
 * fields.
 */
package com.obnetor.xfdm.data.supabase.comment

import comment.model.CommentAuthor
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.avatar.AvatarRefDto
import com.obnetor.xfdm.data.supabase.badge.UserBadgeDisplayDto
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import com.obnetor.xfdm.domain.model.comment.CommentAuthorKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties default to null, so author objects missing any key still decode.
 */
@Serializable
internal data class CommentAuthorDto(
    val kind: String? = null,
    val name: String? = null,
    val avatar: AvatarRefDto? = null,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("primary_badge")
    val primaryBadge: UserBadgeDisplayDto? = null,
) {
    /**
     * Only a kind of exactly "user" yields User, while null or any other value gives Legacy; a
     * null or blank name gets a fixed placeholder; both avatar forms go to the resolver.
     */
    fun toDomain(
        avatarUrlResolver: AvatarPublicUrlResolver,
        badgeParser: UserBadgeResponseParser,
    ): CommentAuthor = CommentAuthor(
        kind = if (kind == "user") CommentAuthorKind.User else CommentAuthorKind.Legacy,
        name = name?.takeIf { it.isNotBlank() } ?: "匿名用户",
        avatarUrl = avatarUrlResolver.resolveAvatarUrl(avatar, avatarUrl),
        primaryBadge = with(badgeParser) { primaryBadge.toPrimaryBadge() },
    )
}

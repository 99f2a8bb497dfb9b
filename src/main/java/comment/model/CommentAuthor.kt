/*
 * Who wrote a comment: kind, display name, optional avatar and optional badge.
 */
package comment.model

import app.badge.model.UserBadgeDisplay
import com.obnetor.xfdm.domain.model.comment.CommentAuthorKind

data class CommentAuthor(
 val kind: CommentAuthorKind,
 val name: String,
 val avatarUrl: String?,
 val primaryBadge: UserBadgeDisplay?,
)

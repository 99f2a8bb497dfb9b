/*
 * Holds one comment's display data: its thread position, counts, the viewer's own reaction, and
 * flags for official, pinned and notice entries.
 */
package comment.model

import com.obnetor.xfdm.domain.model.comment.CommentReaction

data class AnimeComment(
 val id: Long,
 val parentId: Long?,
 val replyToUserId: String? = null,
 val content: String,
 val createdAt: String,
 val replyCount: Int,
 val likeCount: Int,
 val isMine: Boolean,
 val myReaction: CommentReaction?,
 val author: CommentAuthor,
 val status: String?,
 val isOfficial: Boolean = false,
 val isPinned: Boolean = false,
 val isBoardNotice: Boolean = false,
)

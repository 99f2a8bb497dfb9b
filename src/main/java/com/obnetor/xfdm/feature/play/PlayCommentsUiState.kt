/*
 * Holds the immutable state of a paged comment list, including sort order, loaded items, cursor,
 * reply threads, pending likes, reports, and posting limits such as cooldown and ban.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.comment.CommentSort
import comment.model.AnimeComment
import comment.model.CommentCursor

/**
 * Every field has a default, so the empty constructor gives the initial idle, empty state.
 */
data class PlayCommentsUiState(
    val status: PlayCommentsStatus = PlayCommentsStatus.Idle,
    val items: List<AnimeComment> = emptyList(),
    val total: Int = 0,
    val nextCursor: CommentCursor? = null,
    val sort: CommentSort = CommentSort.Latest,
    val loadingMore: Boolean = false,
    val loadMoreError: Boolean = false,
    val replyThreads: Map<Long, CommentReplyThreadUiState> = emptyMap(),
    val replyToNameHints: Map<Long, String> = emptyMap(),
    val pendingLikeIds: Set<Long> = emptySet(),
    val reportedCommentIds: Set<Long> = emptySet(),
    val cooldownSeconds: Int = 0,
    val bannedUntil: String? = null,
    val banReason: String? = null,
    val isPosting: Boolean = false,
) {
    /**
     * This depends only on the cursor and not on total, so a null cursor marks the last page.
     */
    val hasNextCursor: Boolean
        get() = nextCursor != null
}

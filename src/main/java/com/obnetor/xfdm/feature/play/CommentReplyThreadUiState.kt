/*
 * Immutable state for one comment's reply thread: the loaded replies, the paging cursor, and the
 * loading, expansion and seeding flags.
 */
package com.obnetor.xfdm.feature.play

import comment.model.AnimeComment
import comment.model.CommentCursor

data class CommentReplyThreadUiState(
    val items: List<AnimeComment> = emptyList(),
    val nextCursor: CommentCursor? = null,
    val isLoading: Boolean = false,
    val isFetched: Boolean = false,
    val isExpanded: Boolean = false,
    val seedConsumed: Boolean = false,
    val eagerLoad: Boolean = false,
) {
    /**
     * A null cursor means there is no further page.
     */
    val hasNextCursor: Boolean
        get() = nextCursor != null
}

package com.obnetor.xfdm.feature.play

import paging.PageCursor

data class CommentReplyThreadUiState(
    val items: List<CommentReplyUiState> = emptyList(),
    val nextCursor: PageCursor? = null,
    val loading: Boolean = false,
    val fetched: Boolean = false,
    val expanded: Boolean = false
) {
    val hasNextCursor: Boolean
        get() = nextCursor != null
}

package com.obnetor.xfdm.feature.play

/** Comment that the next reply is addressed to. */
data class CommentReplyTarget(
    val commentId: Long,
    val authorName: String,
)

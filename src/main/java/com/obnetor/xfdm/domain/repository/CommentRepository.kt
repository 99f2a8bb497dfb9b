package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import comment.model.CommentActionResult
import comment.model.CommentFetchResult
import comment.model.CommentPage
import comment.model.CommentReactionResult
import comment.model.CommentReportResult

/**
 * Comments of an anime. Kotlin form of CommentRepository.java, declared with the members its use
 * cases call: pages go by a raw JSON cursor plus a limit; the parent id of a post may be null.
 */
interface CommentRepository {
    suspend fun fetchComments(animeId: Long, sort: CommentSort, cursor: String?, limit: Int): CommentPage

    suspend fun postComment(animeId: Long, content: String, parentId: Long?): CommentFetchResult

    /** Replies under the comment [parentId]. */
    suspend fun replyToComment(parentId: Long, cursor: String?, limit: Int): CommentPage

    suspend fun likeComment(commentId: Long): CommentReactionResult

    suspend fun reportComment(commentId: Long, reason: CommentReportReason): CommentReportResult

    suspend fun deleteComment(commentId: Long): CommentActionResult
}

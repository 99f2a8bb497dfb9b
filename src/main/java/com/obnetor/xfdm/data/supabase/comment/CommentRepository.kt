package com.obnetor.xfdm.data.supabase.comment

import app.remote.RemotePayload
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import comment.model.CommentActionResult
import comment.model.CommentFetchResult
import comment.model.CommentPage
import comment.model.CommentReactionResult
import comment.model.CommentReportResult

/**
 * Comments are addressed by long ids, and the parent id may be null. Fetches page by cursor and
 * limit. Kotlin form of CommentRepository.java, declared with its implementation's members.
 */
interface CommentRepository {
    suspend fun getComments(postId: Long, sort: CommentSort, cursor: String?, pageSize: Int): RemotePayload<CommentPage>

    suspend fun getReplies(parentCommentId: Long, cursor: String?, pageSize: Int): CommentPage

    suspend fun postComment(postId: Long, content: String, replyTo: Long?): CommentFetchResult

    suspend fun toggleLike(commentId: Long): CommentReactionResult

    suspend fun deleteComment(commentId: Long): CommentActionResult

    suspend fun reportComment(commentId: Long, reason: CommentReportReason): CommentReportResult
}

/*
 * Sends comment requests to the backend as Postgrest remote procedure calls and turns each
 * response into domain results. Every repository method builds one parameter object, calls a named
 * function with it, and hands the response data to the injected parser, which does all decoding.
 * Methods share no mutable state, so calls need no order; paging takes a cursor string from the
 * caller.
 */
package com.obnetor.xfdm.data.supabase.comment

import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import app.remote.RemotePayload
import comment.model.CommentActionResult
import comment.model.CommentFetchResult
import comment.model.CommentPage
import comment.model.CommentReactionResult
import comment.model.CommentReportResult
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject

class SupabaseCommentRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: CommentResponseParser
) : CommentRepository {
    override suspend fun getComments(
        postId: Long,
        sort: CommentSort,
        cursor: String?,
        pageSize: Int
    ): RemotePayload<CommentPage> {
        // Page size is clamped to 1..50 before sending, so a request for 0 asks for 1 and one for
        // 120 asks for 50; the parser turns the cursor string into JSON, and the post id is sent
        // as animeId.
        val response = postgrest.rpc(
            "get_comments",
            GetCommentsParams(
                animeId = postId,
                limit = pageSize.coerceIn(1, 50),
                cursor = parser.parseJsonOrNull(cursor),
                sort = CommentSortKeys.toSortKey(sort)
            )
        )
        // Keeps the raw response data next to the parsed page, unlike getReplies, which returns
        // only the parsed page.
        return RemotePayload(parser.parseCommentPage(response.data), response.data)
    }

    override suspend fun getReplies(
        parentCommentId: Long,
        cursor: String?,
        pageSize: Int
    ): CommentPage {
        val response = postgrest.rpc(
            "get_comment_replies",
            GetRepliesParams(
                parentId = parentCommentId,
                limit = pageSize.coerceIn(1, 50),
                cursor = parser.parseJsonOrNull(cursor)
            )
        )
        return parser.parseCommentPage(response.data)
    }

    override suspend fun postComment(postId: Long, content: String, replyTo: Long?): CommentFetchResult {
        val response = postgrest.rpc(
            "post_comment",
            PostCommentParams(
                animeId = postId,
                content = content,
                parentId = replyTo
            )
        )
        return parser.parsePostCommentResult(response.data)
    }

    /**
     * The reaction name is fixed here, so this method only ever sends the like reaction.
     */
    override suspend fun toggleLike(commentId: Long): CommentReactionResult {
        val response = postgrest.rpc(
            "toggle_comment_reaction",
            ToggleReactionParams(
                commentId = commentId,
                reaction = "like"
            )
        )
        return parser.parseToggleReactionResult(response.data)
    }

    override suspend fun deleteComment(commentId: Long): CommentActionResult {
        val response = postgrest.rpc(
            "delete_own_comment",
            DeleteCommentParams(commentId = commentId)
        )
        return parser.parseDeleteResult(response.data)
    }

    /**
     * The report function takes a target type, so this method fixes it to comment and sends the
     * reason as its code.
     */
    override suspend fun reportComment(commentId: Long, reason: CommentReportReason): CommentReportResult {
        val response = postgrest.rpc(
            "report",
            ReportCommentParams(
                targetType = "comment",
                targetId = commentId,
                reason = reason.code
            )
        )
        return parser.parseReportResult(response.data)
    }
}

/*
 * Serves comments by routing each call to either the snapshot store or the remote source.
 * fetchComments picks between a direct remote page and a snapshot read-through. Every other
 * operation is a one-line pass-through to the remote source. Only the snapshot path reports
 * problems, always as the LoadComments operation of the Comment feature.
 */
package com.obnetor.xfdm.data.repository.comment

import app.observability.report
import app.observability.reportFailure
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.repository.snapshot.RemoteSnapshotStore
import com.obnetor.xfdm.data.repository.snapshot.SnapshotResult
import com.obnetor.xfdm.data.supabase.comment.CommentResponseParser
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import com.obnetor.xfdm.domain.repository.CommentRepository
import comment.model.CommentPage
import javax.inject.Inject
import com.obnetor.xfdm.data.supabase.comment.CommentRepository as CommentRemoteSource

/**
 * Comments over the remote source. The first page of each anime and sort goes through the
 * snapshot cache, so it is still shown (marked as cached) when the server cannot be reached.
 */
class CommentRepositoryImpl @Inject constructor(
    private val remote: CommentRemoteSource,
    private val parser: CommentResponseParser,
    private val snapshots: RemoteSnapshotStore,
    private val problemReporter: ProblemReporter,
) : CommentRepository {
    override suspend fun fetchComments(animeId: Long, sort: CommentSort, cursor: String?, limit: Int): CommentPage {
        // A cursor means a later page. Later pages skip the snapshot store entirely, so only the
        // first page can ever come from cache. The remote result's value is unwrapped directly, so
        // failures here are not reported.
        if (cursor != null) return remote.getComments(animeId, sort, cursor, limit).value
        // The key holds the anime id and the sort's string form, so each sort of each anime has
        // its own snapshot; version 1 goes with every read. The decoder ignores its second
        // argument and re-parses the stored raw response into a page.
        val result = snapshots.readThrough(
            key = "comments:$animeId:$sort",
            version = 1,
            fetch = { remote.getComments(animeId, sort, null, limit) },
            decode = { raw, _ -> parser.parseCommentPage(raw) },
        )
        return when (result) {
            is SnapshotResult.Fresh -> result.value
            is SnapshotResult.Stale -> {
                // A stale page is still returned, but the problem is reported without a cause so
                // the degraded load shows up.
                problemReporter.report(ProblemFeature.Comment, ProblemOperation.LoadComments)
                result.value.copy(isFromCache = true)
            }
            is SnapshotResult.Failed -> {
                // With neither a fresh page nor a usable snapshot, the failure is reported with
                // its cause and then thrown to the caller.
                problemReporter.reportFailure(ProblemFeature.Comment, ProblemOperation.LoadComments, result.cause)
                throw result.cause
            }
        }
    }

    /**
     * The remaining operations go straight to the remote source, with no caching and no problem
     * reporting.
     */
    override suspend fun postComment(animeId: Long, content: String, parentId: Long?) =
        remote.postComment(animeId, content, parentId)

    override suspend fun replyToComment(parentId: Long, cursor: String?, limit: Int) =
        remote.getReplies(parentId, cursor, limit)

    override suspend fun likeComment(commentId: Long) = remote.toggleLike(commentId)

    override suspend fun reportComment(commentId: Long, reason: CommentReportReason) =
        remote.reportComment(commentId, reason)

    override suspend fun deleteComment(commentId: Long) = remote.deleteComment(commentId)
}

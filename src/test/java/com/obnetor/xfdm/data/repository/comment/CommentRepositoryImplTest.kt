/*
 * Integration test that runs CommentRepositoryImpl against BrowseBackend's database, Postgrest
 * client and reporter, and drives each action through its use case. It first posts while signed
 * out, then signs in. Signed in, it posts, lists, reads replies, toggles a reaction, reports and
 * deletes. The backend already has to hold comment 3 on anime 1, which is replied to, reacted to
 * and reported, and comment 2, whose deletion must fail.
 */
package com.obnetor.xfdm.data.repository.comment

import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.BadgePublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import com.obnetor.xfdm.data.supabase.comment.CommentResponseParser
import com.obnetor.xfdm.data.supabase.comment.SupabaseCommentRemoteDataSource
import com.obnetor.xfdm.domain.model.comment.CommentErrorCode
import com.obnetor.xfdm.domain.model.comment.CommentReaction
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import com.obnetor.xfdm.feature.BrowseBackend
import comment.model.CommentActionResult
import comment.model.CommentFetchResult
import comment.model.CommentReactionResult
import comment.model.CommentReportResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.ReportCommentUseCase
import usecase2.GetCommentRepliesUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommentRepositoryImplTest {
    @Test
    fun readsRepliesPostsReactsReportsAndDeletesOwnComments() = runBlocking {
        val db = BrowseBackend.database()
        val client = BrowseBackend.client
        val parser = CommentResponseParser(AvatarPublicUrlResolver(client), UserBadgeResponseParser(BadgePublicUrlResolver(client)))
        // The parser is used both by the remote data source and by the repository, next to
        // BrowseBackend's snapshot store for the database.
        val repository = CommentRepositoryImpl(SupabaseCommentRemoteDataSource(BrowseBackend.postgrest, parser), parser,
            BrowseBackend.snapshots(db), BrowseBackend.reporter)
        val post = PostCommentUseCase(repository)
        // Before signIn, posting fails with NotSignedIn.
        assertEquals(CommentErrorCode.NotSignedIn, (post.postComment(1, "你好", null) as CommentFetchResult.Failure).code)

        BrowseBackend.signIn()
        // The finally block signs out and closes the database even when an assertion fails, so the
        // signed-in state does not leak into other tests.
        try {
            val mine = (post.postComment(animeId = 1, content = "片尾曲也很好听", parentId = null) as CommentFetchResult.Success).comment
            // A reply to comment 3, checked below through the replies use case.
            val reply = (post.postComment(animeId = 1, content = "同意", parentId = 3) as CommentFetchResult.Success).comment
            val page = CommentListUseCase(repository).listComments(1, CommentSort.Latest)
            // Under CommentSort.Latest the comment just posted is listed first.
            assertEquals(mine.id, page.items.first().id)
            // The newest comment is marked as the user's own, and the page comes from the server
            // rather than the snapshot cache.
            assertTrue(page.items.first().isMine && !page.isFromCache)
            assertTrue(GetCommentRepliesUseCase(repository).getReplies(parentId = 3).items.any { it.id == reply.id && it.parentId == 3L })

            // As the CommentReactionResult cast below shows, deleteComment on this use case
            // toggles the reaction on a comment.
            val like = DeleteCommentUseCase(repository)
            // a second toggle takes back the first
            val (once, twice) = List(2) { like.deleteComment(3) as CommentReactionResult.Success }
            // Compared as a set, because the reaction on comment 3 before the test is unknown: one
            // call sets Like and the other clears it, in either order.
            assertEquals(setOf(CommentReaction.Like, null), setOf(once.reaction, twice.reaction))
            // Whichever call sets the like, the two counts differ by exactly one.
            assertEquals(1, Math.abs(once.likeCount - twice.likeCount))

            val report = ReportCommentUseCase(repository)
            val first = report.reportComment(3, CommentReportReason.Spam)
            // The first report may already have been made by an earlier run against the same
            // backend, so AlreadyReported is also accepted here.
            assertTrue(first is CommentReportResult.Success || first == CommentReportResult.AlreadyReported)
            assertEquals(CommentReportResult.AlreadyReported, report.reportComment(3, CommentReportReason.Spam))

            // As its results show, getAnime on this use case deletes a comment by id.
            val delete = AnimeUseCase(repository)
            assertEquals(CommentActionResult.Success, delete.getAnime(mine.id))
            assertEquals(CommentActionResult.Success, delete.getAnime(reply.id))
            // Deleting comment 2 yields Failure with NotFound.
            assertEquals(CommentActionResult.Failure(CommentErrorCode.NotFound), delete.getAnime(2))
            assertTrue(CommentListUseCase(repository).listComments(1, CommentSort.Latest).items.none { it.id == mine.id })
        } finally {
            BrowseBackend.signIn(false)
            db.close()
        }
    }
}

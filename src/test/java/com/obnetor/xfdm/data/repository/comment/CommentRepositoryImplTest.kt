package com.obnetor.xfdm.data.repository.comment

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obnetor.xfdm.feature.play.PlayEpisodeTest
import com.obnetor.xfdm.feature.play.PlayRoute
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.ReportCommentUseCase
import usecase2.SearchUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommentRepositoryImplTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun readsRepliesPostsReactsReportsAndDeletesOwnComments() = runBlocking {
        val db = BrowseBackend.database()
        val client = BrowseBackend.client
        val parser = CommentResponseParser(AvatarPublicUrlResolver(client), UserBadgeResponseParser(BadgePublicUrlResolver(client)))
        val repository = CommentRepositoryImpl(SupabaseCommentRemoteDataSource(BrowseBackend.postgrest, parser), parser,
            BrowseBackend.snapshots(db), BrowseBackend.reporter)
        val post = PostCommentUseCase(repository)
        assertEquals(CommentErrorCode.NotSignedIn, (post.postComment(1, "你好", null) as CommentFetchResult.Failure).code)

        BrowseBackend.signIn()
        try {
            val mine = (post.postComment(animeId = 1, content = "片尾曲也很好听", parentId = null) as CommentFetchResult.Success).comment
            val reply = (post.postComment(animeId = 1, content = "同意", parentId = 3) as CommentFetchResult.Success).comment
            val page = CommentListUseCase(repository).listComments(1, CommentSort.Latest)
            assertEquals(mine.id, page.items.first().id)
            assertTrue(page.items.first().isMine && !page.isFromCache)
            assertTrue(SearchUseCase(repository).searchAnime(id = 3).items.any { it.id == reply.id && it.parentId == 3L })

            val like = DeleteCommentUseCase(repository)
            // a second toggle takes back the first
            val (once, twice) = List(2) { like.deleteComment(3) as CommentReactionResult.Success }
            assertEquals(setOf(CommentReaction.Like, null), setOf(once.reaction, twice.reaction))
            assertEquals(1, Math.abs(once.likeCount - twice.likeCount))

            val report = ReportCommentUseCase(repository)
            val first = report.reportComment(3, CommentReportReason.Spam)
            assertTrue(first is CommentReportResult.Success || first == CommentReportResult.AlreadyReported)
            assertEquals(CommentReportResult.AlreadyReported, report.reportComment(3, CommentReportReason.Spam))

            val delete = AnimeUseCase(repository)
            assertEquals(CommentActionResult.Success, delete.getAnime(mine.id))
            assertEquals(CommentActionResult.Success, delete.getAnime(reply.id))
            assertEquals(CommentActionResult.Failure(CommentErrorCode.NotFound), delete.getAnime(2))
            assertTrue(CommentListUseCase(repository).listComments(1, CommentSort.Latest).items.none { it.id == mine.id })
        } finally {
            BrowseBackend.signIn(false)
            db.close()
        }
    }

    /** B9 on the play page: signed in, its comment tab lists the anime's comments and posts one from the composer bar. */
    @Test
    @Config(qualifiers = "w360dp-h780dp") // at 470dp the resume and next-episode rows leave the comment bar no room
    fun playPageCommentTabReadsAndPosts() {
        BrowseBackend.signIn()
        val model = PlayEpisodeTest().playViewModel()
        val ads = com.obnetor.xfdm.feature.ad.AdJobsTest().playAdvertisingViewModel()
        val castModel = com.obnetor.xfdm.feature.play.PlayCastViewModelTest.castViewModel(BrowseBackend.client, compose.activity)
        val room = com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModelTest.let { it.viewModel(it.repository(BrowseBackend.client)) }
        compose.setContent {
            PlayRoute(animeId = 1, episodeId = 102, initialTitle = null, resumeMs = null, isFinished = false, onBack = {},
                onOpenDetail = {}, onDownloadEpisode = {}, onOpenExam = { _, _ -> }, onPlaybackStarted = {}, onPlaybackFailed = {},
                onOpenAdText = {}, operationalAdEnabled = false, onPageInstanceChange = { _, _ -> }, onRetry = {},
                onSubmitProductFeedback = {}, onEnterPictureInPicture = {}, pictureInPictureState = PlaybackPictureInPictureUiState(),
                onPictureInPictureSessionChange = {}, standalone = true, viewModel = model,
                advertisingViewModel = ads, castModel = castModel, watchTogether = room)
        }
        fun <T> await(read: () -> T, done: (T) -> Boolean) = BrowseBackend.await({ compose.mainClock.advanceTimeBy(100); read() }, 30_000, done)
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
        try {
            compose.onAllNodesWithText("评论").onFirst().performClick()
            await({ shown("第二集的配乐很棒。") }) { it == 1 }
            compose.onNode(hasSetTextAction()).performTextInput("  这一集的作画真好  ")
            compose.onNodeWithTag("comment-send").performClick()
            val state = await({ model.uiState.value }) { it.message == "评论已发送" }
            val posted = state.comments.items.first { it.content == "这一集的作画真好" }
            assertTrue(posted.isMine)
            await({ shown("这一集的作画真好") }) { it == 1 }
            model.deleteComment(posted.id)
            await({ model.uiState.value.comments.items }) { items -> items.none { it.id == posted.id } }
        } finally {
            BrowseBackend.signIn(false)
        }
    }
}

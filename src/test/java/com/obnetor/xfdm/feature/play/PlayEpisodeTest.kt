/*
 * Builds the play page's view model by hand from repositories over the test backend, then drives
 * it through a signed-in problem report and checks the resume rule on its own. playViewModel
 * creates the playback, comment, detail, preference and media-cache collaborators and passes them
 * positionally to PlayViewModel; PlayControlsTest reuses it to back a whole PlayRoute. The report
 * test signs the backend in, then the demo account, loads 小行星带, waits for a ready stream, then
 * fills and submits the report. Its finally block signs the backend out again whether the test
 * passes or fails. The resume test calls a companion function with plain numbers and needs no
 * backend.
 */
package com.obnetor.xfdm.feature.play

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import app.brasanex.StreamResult
import app.cast.usecase.RefreshAnimeDetailUseCase
import app.cast.usecase.ObserveAnimeDetailUseCase
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.ServerClock
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheModule
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDebugOverrides
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDiagnosticsCollector
import com.obnetor.xfdm.core.media.player.PlaybackFeedbackDiagnosticsCollector
import com.obnetor.xfdm.core.media.player.VideoEnhancementFailureState
import com.obnetor.xfdm.core.media.qoe.PlaybackQoeModule
import com.obnetor.xfdm.core.media.route.OkHttpPlaybackRouteProbeClient
import com.obnetor.xfdm.core.media.route.PlaybackRouteDiagnosticsCollector
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.repository.comment.CommentRepositoryImpl
import com.obnetor.xfdm.data.repository.play.DanmakuLocalFilterRepositoryImpl
import com.obnetor.xfdm.data.repository.play.PlaybackRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.BadgePublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import com.obnetor.xfdm.data.supabase.comment.CommentResponseParser
import com.obnetor.xfdm.data.supabase.comment.SupabaseCommentRemoteDataSource
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackRequestFactory
import com.obnetor.xfdm.data.supabase.play.PlaybackResponseParser
import com.obnetor.xfdm.data.supabase.play.SupabasePlaybackRemoteDataSource
import com.obnetor.xfdm.domain.usecase.play.GetPlaybackRecord
import com.obnetor.xfdm.domain.usecase.play.LoadPlaybackUseCase
import com.obnetor.xfdm.domain.usecase.play.ObservePlaybackHistory
import com.obnetor.xfdm.domain.usecase.play.ReadyStateFallback
import com.obnetor.xfdm.domain.usecase.play.RecordWatchProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.RemoveQueueItemUseCase
import com.obnetor.xfdm.domain.usecase.play.ReportCommentUseCase
import com.obnetor.xfdm.domain.usecase.play.LoadDanmakuUseCase
import com.obnetor.xfdm.domain.usecase.play.GetMyPlaybackReportsUseCase
import com.obnetor.xfdm.domain.usecase.play.SubmitPlaybackFeedbackUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackStateUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import app.clienttrust.ClientTrustState
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import app.session.LoginIdentifier
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateFavoriteUseCase
import com.obnetor.xfdm.feature.profile.AccountBackend
import com.obnetor.xfdm.feature.download.DownloadBackend
import com.obnetor.xfdm.domain.usecase.download.ResolveOfflinePlaybackUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.GetCommentRepliesUseCase

/**
 * The play page's view model joined by hand as its Hilt bindings join it, for the danmaku (P5) and problem-report (P8)
 * paths against the replacement server, and the resume rule. P1-P3, P6, P7 from the start: PlayShellTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayEpisodeTest {
    /**
     * The Robolectric application context, used by the view model, the QoE tracker and the media
     * cache group index.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so resumesOnlyPositionsWorthResuming, which never calls playViewModel, never builds
     * the account or download backends.
     */
    private val account by lazy { AccountBackend() }
    private val downloads by lazy { DownloadBackend() }

    /**
     * Internal so other tests in the module can call it. Each call builds fresh preferences,
     * repositories and clients, but the download cache comes from this instance's downloads
     * backend.
     */
    internal fun playViewModel(): PlayViewModel {
        val client = BrowseBackend.client
        val db = BrowseBackend.database()
        // A new temporary directory on each call, so every model starts from default settings and
        // switches flipped in one test don't carry over.
        val preferences = UserPreferencesRepository(Files.createTempDirectory("prefs").toFile().let { dir ->
            PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { File(dir, "p.preferences_pb") }
        })
        // Always reports NotEstablished, whatever forceRefresh is, so playback runs with no
        // established client trust.
        val noClientSession = object : StatusSource {
            override suspend fun fetchStatus(forceRefresh: Boolean) = ClientTrustState.NotEstablished
        }
        val http = OkHttpClient()
        // The Ktor client gets HttpTimeout installed here. The same OkHttp client also serves the
        // route probe and the media factory.
        val playback = PlaybackRepositoryImpl(
            SupabasePlaybackRemoteDataSource(client, BrowseBackend.postgrest, PlaybackResponseParser(), AndroidPlaybackRequestFactory(), HttpClient(OkHttp) { install(HttpTimeout) }),
            noClientSession, OkHttpPlaybackRouteProbeClient(http), PlaybackRouteDiagnosticsCollector(),
        )
        val commentParser = CommentResponseParser(AvatarPublicUrlResolver(client), UserBadgeResponseParser(BadgePublicUrlResolver(client)))
        // Remote comments are parsed with the same parser instance that the repository itself
        // holds, with local snapshots drawn from the same database as the detail repository.
        val comments = CommentRepositoryImpl(SupabaseCommentRemoteDataSource(BrowseBackend.postgrest, commentParser), commentParser,
            BrowseBackend.snapshots(db), BrowseBackend.reporter)
        val detail = BrowseBackend.detailRepository(db)
        // Both clock arguments read System.currentTimeMillis, so the authorization coordinator
        // sees no gap between the two times it is given.
        val media = MediaCacheModule.createReauthorizingFactory(http, MediaAuthorizationCoordinator(ServerClock(System::currentTimeMillis, System::currentTimeMillis)))
        val resolver = MediaCacheModule.createKeyResolver()
        val gate = MediaCacheModule.createWriteGate()
        val index = MediaCacheModule.createGroupIndex(context)
        // Playback and downloads share one cache object. resolver, gate and index are each created
        // once and handed to the janitor, the prefetcher and the view model alike.
        val cache = downloads.cache
        // Arguments are positional, so their order must follow PlayViewModel's constructor
        // exactly. The cache event listener is built twice, each time over its own new source
        // registry.
        return PlayViewModel(
            SavedStateHandle(), context, preferences, ObserveAnimeDetailUseCase(detail), RefreshAnimeDetailUseCase(detail),
            ObservePlaybackHistory(playback), GetPlaybackRecord(playback), UpdatePlaybackStateUseCase(playback),
            RecordWatchProgressUseCase(playback), ReadyStateFallback(), RemoveQueueItemUseCase(), LoadDanmakuUseCase(playback),
            UpdatePlaybackProgressUseCase(playback), ReportCommentUseCase(playback), DanmakuLocalFilterRepositoryImpl(preferences),
            SubmitPlaybackFeedbackUseCase(playback), GetMyPlaybackReportsUseCase(playback), LoadPlaybackUseCase(playback),
            PlaybackFeedbackDiagnosticsCollector(), PlaybackQoeModule.providePlaybackSessionTracker(context, BrowseBackend.reporter),
            CommentListUseCase(comments), GetCommentRepliesUseCase(comments), PostCommentUseCase(comments), AnimeUseCase(comments),
            DeleteCommentUseCase(comments), usecase2.ReportCommentUseCase(comments),
            media, VideoEnhancementFailureState(), VideoEnhancementDiagnosticsCollector(), VideoEnhancementDebugOverrides(),
            BrowseBackend.reporter, NetworkTransferCounter(),
            MediaCacheMaintenanceCoordinator(context, cache, MediaCacheModule.provideMediaCacheJanitor(index, resolver, gate), preferences,
                MediaCacheModule.provideCacheEventListener(MediaCacheModule.createSourceRegistry(), com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker)),
            ObserveSessionUseCase(account.users), UpdateFavoriteUseCase(account.profiles),
            ResolveOfflinePlaybackUseCase(downloads.repository), downloads.attachments, cache, resolver, index, gate,
            MediaCacheModule.provideCacheEventListener(MediaCacheModule.createSourceRegistry(), com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker),
            MediaCacheModule.createNextEpisodePrefetcher(cache, gate, resolver, index, http),
        )
    }
    /** P8: a signed-in user's playback problem report reaches the server's episode feedback (again the same day: recorded as affected). */
    @Test
    fun playbackProblemReportReachesTheServer() {
        // The backend sign-in comes first and the account sign-in runs inside try, so the finally
        // block undoes the backend sign-in even if the account sign-in fails.
        BrowseBackend.signIn()
        try {
            // runBlocking because the sign-in suspends; the model built next must observe an
            // already signed-in session.
            runBlocking { account.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234") }
            val model = playViewModel()
            model.load(animeId = 1, episodeId = 102, initialTitle = "", resumeMs = null, isFinished = false)
            // Submitting needs both a ready stream and a signed-in user. This waits up to 20 s for
            // both before opening the report sheet.
            BrowseBackend.await({ model.uiState.value }, 20_000) { it.playbackSource is StreamResult.Ready && it.isSignedIn }
            model.openBrasaNex()
            model.selectBrasaNexReason(BrasaNexReason.Slow)
            model.updateBrasaNexDescription("一直在缓冲")
            model.submitBrasaNex()
            // Either reply passes: the first report of the day gets 已收到, a repeat gets 已记录受影响情况.
            // This way the test holds whether or not the demo user already reported this episode
            // today.
            BrowseBackend.await({ model.uiState.value.message }, 20_000) { it == "已收到" || it == "已记录受影响情况" }
        } finally {
            // Restores the signed-out backend. PlayControlsTest relies on being signed out when it
            // expects 登录后才能反馈问题.
            BrowseBackend.signIn(false)
        }
    }

    /** P6's rule (the page's resume from the start: PlayShellTest). */
    @Test
    fun resumesOnlyPositionsWorthResuming() {
        // the rule: early positions, finished episodes and the watched share are not resumed
        assertNull(PlayViewModel.resumePositionFor(4_999, 600_000, finished = false))
        // A finished episode is never resumed, even at 42 s of a 600 s episode.
        assertNull(PlayViewModel.resumePositionFor(42_000, 600_000, finished = true))
        // 510_000 of 600_000 ms is 85 %; at that share the position counts as watched and returns
        // null.
        assertNull(PlayViewModel.resumePositionFor(510_000, 600_000, finished = false))
        // One millisecond earlier, 509_999 is returned unchanged, so for a 600 s episode the
        // cutoff falls exactly at 510 s.
        assertEquals(509_999L, PlayViewModel.resumePositionFor(509_999, 600_000, finished = false))
    }
}

package com.obnetor.xfdm.feature.play

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.obnetor.xfdm.data.repository.status.StatusRepositoryImpl
import com.obnetor.xfdm.data.status.LookglassStatusRemoteDataSource
import com.obnetor.xfdm.data.status.StatusClientConfig
import com.obnetor.xfdm.data.status.StatusResponseParser
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import okhttp3.OkHttpClient
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModelTest
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The play page PlayRoute builds: its fullscreen drawers (enhancement, settings, the problem report) reach the page's
 * state; it hands the activity its picture-in-picture session while it shows. (Pause, seek, speed and next: PlayShellTest.) */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayControlsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun player(): Player? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)?.player
    }

    /** Waits with the page's frames running: the compose clock drives recomposition and the player's ticks. */
    private fun <T> await(read: () -> T, done: (T) -> Boolean): T =
        BrowseBackend.await({ compose.mainClock.advanceTimeBy(100); read() }, 30_000, done)

    @Test
    fun controlsActOnThePlayer() {
        val model = PlayEpisodeTest().playViewModel()
        val sessions = mutableListOf<PlaybackPictureInPictureSession?>()
        val shown = mutableStateOf(true)
        val castModel = PlayCastViewModelTest.castViewModel(BrowseBackend.client, compose.activity)
        val room = WatchTogetherViewModelTest.viewModel(WatchTogetherViewModelTest.repository(BrowseBackend.client))
        compose.setContent {
            if (shown.value) PlayRoute(
                animeId = 1, episodeId = 102, initialTitle = null, resumeMs = null, isFinished = false,
                onBack = {}, onOpenDetail = {}, onDownloadEpisode = {}, onOpenExam = { _, _ -> },
                onPlaybackStarted = {}, onPlaybackFailed = {}, onOpenAdText = {}, operationalAdEnabled = false,
                onPageInstanceChange = { _, _ -> }, onRetry = {}, onSubmitProductFeedback = {}, onEnterPictureInPicture = {},
                pictureInPictureState = PlaybackPictureInPictureUiState(), onPictureInPictureSessionChange = { sessions += it }, standalone = true, viewModel = model,
                advertisingViewModel = com.obnetor.xfdm.feature.ad.AdJobsTest().playAdvertisingViewModel(),
                castModel = castModel, watchTogether = room,
                serviceStatusModel = PlayServiceStatusViewModel(GetServiceUpdatesUseCase(StatusRepositoryImpl(LookglassStatusRemoteDataSource(
                    StatusClientConfig.provideStatusClient(compose.activity, OkHttpClient()), StatusClientConfig.provideStatusKey(), StatusResponseParser()),
                    BrowseBackend.reporter))),
            )
        }
        await({ player()?.currentPosition ?: 0L }) { it > 1_500L }
        // while the page shows, the activity holds a picture-in-picture session titled with the episode
        val session = await({ sessions.lastOrNull() }) { it != null }!!
        assertEquals(model.uiState.value.title to model.uiState.value.currentEpisode?.title, session.title to session.subtitle)

        // fullscreen: the enhancement drawer's mode and the settings drawer's switches reach the page's player settings
        compose.onNodeWithContentDescription("全屏").performClick()
        compose.onNodeWithContentDescription("画质增强").performClick()
        compose.onNodeWithText("Anime4K").performClick()
        await({ model.uiState.value.videoEnhancementMode }) { it == XfdmVideoEnhancementMode.Anime4kFast }
        model.closePanel()
        compose.mainClock.advanceTimeBy(1_000) // the drawer's exit animation ends before the next tap
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithTag("play-settings-auto-next").performScrollTo().performClick()
        await({ model.uiState.value.autoNext }) { !it }
        compose.onNodeWithTag("play-settings-danmaku-hit").performScrollTo().performClick()
        await({ model.uiState.value.danmakuHitSelectEnabled }) { !it }
        compose.onNodeWithTag("play-settings-skip-head-tail").performScrollTo().performClick()
        await({ model.uiState.value.skipHeadTail }) { it }
        // P8: the settings drawer's report entry (requestReroute, which loads the user's earlier report): signed out, it asks
        // to sign in and the sheet stays closed
        compose.onNodeWithTag("play-settings-report").performScrollTo().performClick()
        await({ model.uiState.value.message }) { it == "登录后才能反馈问题" }
        assertFalse(model.uiState.value.brasaNex.visible)
        compose.mainClock.advanceTimeBy(1_000) // the drawer's exit animation ends before the next tap

        // leaving the page clears the session
        shown.value = false
        compose.waitForIdle()
        assertNull(sessions.last())
    }

    @Test
    fun theReportPanelCountsAsAShownPanel() {
        val panels = PlayPanelTransitions()
        panels.setPanelVisibility(true, PlayPanel.Report)
        assertTrue(panels.isAnyPanelVisible())
        panels.setPanelVisibility(false, PlayPanel.Report)
        assertFalse(panels.isAnyPanelVisible())
    }
}

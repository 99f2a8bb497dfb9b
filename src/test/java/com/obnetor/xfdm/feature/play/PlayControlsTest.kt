package com.obnetor.xfdm.feature.play

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.brasanex.StreamResult
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModelTest
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** P3: the play page's controls act on the Media3 player PlayRoute builds: pause, play, seek, the speed panel, the
 * fullscreen drawers (enhancement, settings, the problem report) and next episode; it hands
 * the activity its picture-in-picture session while it shows. */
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
            )
        }
        await({ player()?.currentPosition ?: 0L }) { it > 1_500L }
        // while the page shows, the activity holds a picture-in-picture session titled with the episode
        val session = await({ sessions.lastOrNull() }) { it != null }!!
        assertEquals(model.uiState.value.title to model.uiState.value.currentEpisode?.title, session.title to session.subtitle)

        // the chrome's transport: pause, drag the progress bar to 80% while paused, play again
        compose.onAllNodesWithContentDescription("暂停").onFirst().performClick()
        await({ player()!!.isPlaying }) { !it }
        compose.onNodeWithTag("player-chrome-progress").performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.8f, 0.5f)) }
        await({ player()!!.currentPosition }) { it >= 4_000L }
        compose.onAllNodesWithContentDescription("播放").onFirst().performClick()
        await({ player()!!.playWhenReady }) { it }

        // the speed target opens the speed panel; the speed chosen there reaches the player
        compose.onNodeWithContentDescription("播放速度", substring = true).performClick()
        compose.onNodeWithText("1.5x").performClick()
        await({ player()!!.playbackParameters.speed }) { it == 1.5f }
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
        // P8: the settings drawer's report entry opens the problem-report sheet; signed out, a submit asks to sign in
        compose.onNodeWithTag("play-settings-report").performScrollTo().performClick()
        compose.onNodeWithTag("episode-feedback-reason-slow").performClick()
        compose.onNodeWithText("提交反馈").performScrollTo().performClick()
        await({ model.uiState.value.message }) { it == "登录后才能反馈问题" }
        compose.onNode(hasText("取消") and hasAnyAncestor(hasTestTag("episode-feedback-panel"))).performScrollTo().performClick()
        assertFalse(model.uiState.value.brasaNex.visible)
        compose.mainClock.advanceTimeBy(1_000) // the drawer's exit animation ends before the next tap

        // next episode: the page moves on to episode 103, whose stream the server issues
        compose.onAllNodesWithContentDescription("下一集").onFirst().performClick()
        val next = BrowseBackend.await({ model.uiState.value }, 20_000) { it.episodeId == 103L && it.playbackSource is StreamResult.Ready }
        assertTrue(next.previousEpisode?.episodeId == 102L)

        // leaving the page clears the session
        shown.value = false
        compose.waitForIdle()
        assertNull(sessions.last())
    }
}

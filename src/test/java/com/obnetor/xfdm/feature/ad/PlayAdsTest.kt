package com.obnetor.xfdm.feature.ad

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.feature.play.PlayCastViewModelTest
import com.obnetor.xfdm.feature.play.PlayEpisodeTest
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModelTest
import com.obnetor.xfdm.feature.play.PlayRoute
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * X1-X3 on the play page: PlayRoute hosts its ad view model on the ad chain AdModule joins (coordinator, SDK stand-in,
 * server config and slots). The break before the episode shows the player interstitial; the below-player material
 * shows and opens; a pause past 30 s shows the pause ad, which opens and closes; the rewarded offer grants the lease.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w360dp-h780dp")
class PlayAdsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private fun <T> await(read: () -> T, done: (T) -> Boolean): T =
        BrowseBackend.await({ compose.mainClock.advanceTimeBy(100); read() }, 30_000, done)

    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun player(): Player? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)?.player
    }

    private fun opened(): String? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        .nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun playerAdsShowOnThePlayPage() {
        val ads = AdJobsTest()
        ads.onMain { ads.prefs.acceptPrivacyPolicy() }
        ads.startApp()
        ads.coordinator.onResume(compose.activity)
        val adModel = ads.playAdvertisingViewModel()
        val playModel = PlayEpisodeTest().playViewModel()
        val router = AdClickRouter(ApplicationProvider.getApplicationContext())
        compose.setContent {
            PlayRoute(
                animeId = 3, episodeId = 301, initialTitle = null, resumeMs = null, isFinished = false,
                onBack = {}, onOpenDetail = {}, onDownloadEpisode = {}, onOpenExam = { _, _ -> },
                onPlaybackStarted = {}, onPlaybackFailed = {}, onOpenAdText = { router.openAdClick(it.clickUrl) },
                operationalAdEnabled = true,
                onPageInstanceChange = { id, active -> ads.coordinator.setActivePageInstance(if (active) id else null) },
                onRetry = {}, onSubmitProductFeedback = {}, onEnterPictureInPicture = {},
                pictureInPictureState = PlaybackPictureInPictureUiState(), onPictureInPictureSessionChange = {}, standalone = true,
                viewModel = playModel, advertisingViewModel = adModel,
                castModel = PlayCastViewModelTest.castViewModel(BrowseBackend.client, compose.activity),
                watchTogether = WatchTogetherViewModelTest.viewModel(WatchTogetherViewModelTest.repository(BrowseBackend.client)),
            )
        }
        // the break before the episode: the player interstitial through the SDK stand-in
        await({ ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }) { it != null }!!.dismiss()

        await({ shows("player-below-ad") }) { it }
        compose.onNode(hasTestTag("player-below-ad")).performClick()
        assertEquals("https://comics.example/comic/1", opened())

        // past 30 s of the 48 s film, the user pauses: the pause ad shows over the player, opens and closes
        await({ player()?.currentPosition ?: 0L }) { it > 1_500L } // the chrome's progress bar knows the duration
        compose.onNode(hasTestTag("player-chrome-progress")).performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.9f, 0.5f)) }
        await({ player()!!.currentPosition }) { it >= 30_000L }
        await({ adModel.uiState.value.pauseAdEligible }) { it }
        compose.onAllNodesWithContentDescription("暂停").onFirst().performClick()
        await({ shows("pause-ad-material") }) { it }
        compose.onNode(hasTestTag("pause-ad-material")).performClick()
        assertEquals("https://site.example/schedule", opened())
        compose.onNode(hasTestTag("pause-ad-close")).performClick()
        await({ shows("pause-ad-material") }) { !it }

        // the rewarded offer: watched to the end, the page shows the ad-free lease and drops the below-player material
        await({ compose.onAllNodes(hasText("去观看")).fetchSemanticsNodes().isNotEmpty() }) { it }
        compose.onNode(hasTestTag("play_reward_row")).performClick()
        val rewarded = await({ ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }) { it != null }!!
        ads.findButton(rewarded.window!!.decorView)!!.performClick()
        await({ shows("play_ad_free_lease_row") && !shows("player-below-ad") }) { it }
    }
}

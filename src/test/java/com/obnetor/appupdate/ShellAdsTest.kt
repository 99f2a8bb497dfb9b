package com.obnetor.appupdate

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.datastore.preferences.core.edit
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.anythink.core.api.ATSDK
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.data.local.ad.DataStoreAdFrequencyLocalDataSource
import com.obnetor.xfdm.data.local.ad.DataStoreAdRuntimeConfigLocalDataSource
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.feature.BrowseBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * X1-X6 from the start. The application loads the ad runtime config and caches it; MainActivity applies the new
 * user's consent (personalised ads not agreed) to the SDK stand-in; the start-up screens (privacy notice, update
 * dialog) hold the home interstitial back; once the last is closed it shows (the stand-in's plain Dialog) and is
 * counted for the caps. With the interstitials' shared 180 s cooldown passed (test setup: the stored show times moved
 * back), the search page's (from home's search field), the profile tab's and the play page's break interstitials show
 * and are counted too; on the 48 s film's play page the below-player material and the pause ad (a pause past 30 s)
 * show and open; the rewarded ad grants the lease.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class ShellAdsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits with the main looper's clock and the page's frames running (the stand-in fills after a delay, the player ticks). */
    private fun <T> await(read: () -> T, done: (T) -> Boolean): T =
        BrowseBackend.await({ compose.mainClock.advanceTimeBy(100); read() }, 30_000, done)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun ad() = ShadowDialog.getShownDialogs().firstOrNull { it.javaClass == Dialog::class.java && it.isShowing }

    private fun opened(): String? = shadowOf(ApplicationProvider.getApplicationContext<Application>()).let { app ->
        generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = type.takeIf { it.isInstance(view) }?.cast(view)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    private fun player(): Player? = find(compose.activity.window.decorView, PlayerView::class.java)?.player

    private val store by lazy { DataStoreProvider.getDataStore(ApplicationProvider.getApplicationContext()) }

    /** The next interstitial shows; it is dismissed and counted for its placement's caps. */
    private fun shownAndCounted(placement: AdPlacementCode) {
        await({ ad() }) { it != null }!!.dismiss()
        await({ runBlocking { DataStoreAdFrequencyLocalDataSource(store).getPlacements() }.sessionShownCounts }) { it[placement] == 1 }
    }

    /** Test setup standing for time passing: every stored show time an hour back, past the shared cooldown. */
    private fun cooldownPassed() = runBlocking {
        store.edit { prefs ->
            AdPlacementCode.entries.map(DataStoreAdFrequencyLocalDataSource::lastShownAtKey)
                .forEach { key -> prefs[key]?.let { prefs[key] = it - 3_600_000L } }
        }
    }

    @Test
    fun adsFromTheStart() {
        await({ shows("同意并继续") }) { it }
        compose.onAllNodes(hasText("同意并继续"))[0].performClick()
        await({ shows("以后再说") }) { it }
        var ticks = 0
        await({ ticks++ }) { it >= 150 } // 3 s on the looper's clock: time enough for the stand-in to fill and show
        assertNull(ad())
        // the application's start fetches the ad config over the network and caches it: wait for it, not for the ticks
        assertTrue(await({ runBlocking { DataStoreAdRuntimeConfigLocalDataSource(store).loadAds() } }) { it != null }!!.rawJson.isNotBlank())
        assertEquals(2, ATSDK.personalizedAdStatus)
        compose.onAllNodes(hasText("以后再说"))[0].performClick()
        shownAndCounted(AdPlacementCode.HomeInterstitial)

        // the search page from home's search field (closed again by back), then the profile tab
        cooldownPassed()
        await({ tagged("home_search_entry") }) { it }
        compose.onNode(hasTestTag("home_search_entry")).performClick()
        shownAndCounted(AdPlacementCode.SearchInterstitial)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        await({ tagged("search-query-input") }) { !it }
        cooldownPassed()
        compose.onAllNodes(hasText("我的"))[0].performClick()
        shownAndCounted(AdPlacementCode.ProfileInterstitial)
        cooldownPassed()
        compose.onAllNodes(hasText("首页"))[0].performClick()

        // the film from the home feed: detail, then its episode on the play page
        await({ shows("纸飞机的夏天") }) { it }
        compose.onAllNodes(hasText("纸飞机的夏天"))[0].performClick()
        await({ tagged("anime-detail-list") }) { it }
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("正片"))
        compose.onAllNodes(hasText("正片"))[0].performClick()
        shownAndCounted(AdPlacementCode.PlayerInterstitialBreak)
        await({ tagged("player-below-ad") }) { it }
        compose.onNode(hasTestTag("player-below-ad")).performClick()
        assertEquals("https://comics.example/comic/1", opened())

        await({ player()?.currentPosition ?: 0L }) { it > 1_500L } // the chrome's progress bar knows the duration
        compose.onNode(hasTestTag("player-chrome-progress")).performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.9f, 0.5f)) }
        await({ player()!!.currentPosition }) { it >= 30_000L }
        compose.onAllNodesWithContentDescription("暂停").onFirst().performClick()
        await({ tagged("pause-ad-material") }) { it }
        compose.onNode(hasTestTag("pause-ad-material")).performClick()
        assertEquals("https://site.example/schedule", opened())
        compose.onNode(hasTestTag("pause-ad-close")).performClick()
        await({ tagged("pause-ad-material") }) { !it }

        // the rewarded offer, watched to the end: the lease shows and the below-player material goes
        await({ shows("去观看") }) { it }
        compose.onNode(hasTestTag("play_reward_row")).performClick()
        find(await({ ad() }) { it != null }!!.window!!.decorView, Button::class.java)!!.performClick()
        await({ tagged("play_ad_free_lease_row") && !tagged("player-below-ad") }) { it }
    }
}

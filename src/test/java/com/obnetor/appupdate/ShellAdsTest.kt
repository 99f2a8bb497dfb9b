package com.obnetor.appupdate

import android.app.Dialog
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.anythink.core.api.ATSDK
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.data.local.ad.DataStoreAdFrequencyLocalDataSource
import com.obnetor.xfdm.data.local.ad.DataStoreAdRuntimeConfigLocalDataSource
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * X1, X4, X5, X6 from the start: the application loads the ad runtime config and caches it; MainActivity applies the
 * new user's consent (personalised ads not agreed) to the SDK stand-in; the start-up screens (privacy notice, update
 * dialog) hold the home interstitial back; once the last is closed it shows (the stand-in's plain Dialog) and its
 * show is counted for the frequency caps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class ShellAdsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun ad() = ShadowDialog.getShownDialogs().firstOrNull { it.javaClass == Dialog::class.java && it.isShowing }

    /** Lets the main looper's clock run (the SDK stand-in fills its placements after a delay). */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun homeInterstitialWaitsForStartUpScreens() {
        compose.waitUntil(20_000) { shows("同意并继续") }
        compose.onAllNodes(hasText("同意并继续"))[0].performClick()
        compose.waitUntil(20_000) { tick(); shows("以后再说") }
        repeat(40) { tick() }
        assertFalse(ad() != null)
        val store = DataStoreProvider.getDataStore(ApplicationProvider.getApplicationContext())
        assertTrue(runBlocking { DataStoreAdRuntimeConfigLocalDataSource(store).loadAds() }!!.rawJson.isNotBlank())
        assertEquals(2, ATSDK.personalizedAdStatus)
        compose.onAllNodes(hasText("以后再说"))[0].performClick()
        compose.waitUntil(20_000) { tick(); ad() != null }
        ad()!!.dismiss()
        compose.waitUntil(10_000) {
            tick()
            runBlocking { DataStoreAdFrequencyLocalDataSource(store).getPlacements() }.sessionShownCounts[AdPlacementCode.HomeInterstitial] == 1
        }
    }
}

package com.obnetor.appupdate

import android.app.Dialog
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * X1 from the start: the start-up screens (privacy notice, update dialog) hold the home interstitial back; once the
 * last is closed, the home page's interstitial shows through the SDK stand-in (its plain Dialog), on the runtime
 * config the application loaded and the consent MainActivity applied.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class ShellAdsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun adShown() = ShadowDialog.getShownDialogs().any { it.javaClass == Dialog::class.java && it.isShowing }

    @Test
    fun homeInterstitialWaitsForStartUpScreens() {
        compose.waitUntil(20_000) { shows("同意并继续") }
        compose.onAllNodes(hasText("同意并继续"))[0].performClick()
        compose.waitUntil(20_000) { shows("以后再说") }
        repeat(8) {
            compose.mainClock.advanceTimeBy(500)
            Thread.sleep(250)
            compose.waitForIdle()
        }
        assertFalse(adShown())
        compose.onAllNodes(hasText("以后再说"))[0].performClick()
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); adShown() }
    }
}

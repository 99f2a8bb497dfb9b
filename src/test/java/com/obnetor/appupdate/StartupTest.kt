package com.obnetor.appupdate

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** S1/S2: XfdmApplication and MainActivity start on the Hilt graph; consent first, then the shell's tabs; declining ends the app. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the accepted privacy notice outlives a test in this JVM: decline runs first
class StartupTest {
    @get:Rule(order = 0)
    val processEnd = AppProcessEnd()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun settle() {
        repeat(6) {
            compose.mainClock.advanceTimeBy(500)
            compose.waitForIdle()
        }
    }

    @Test
    fun consentThenShellWithTabs() {
        // the notice follows the stored (absent) consent, read on a background thread: wait for it in real time
        compose.waitUntil(20_000) { shows("同意并继续") }
        assertTrue(!shows("排行"))
        compose.onAllNodes(hasText("同意并继续"))[0].performClick()
        settle()
        // the shell follows the stored consent, written on a background thread: wait for it in real time
        compose.waitUntil(20_000) { shows("首页") }
        listOf("首页", "排行", "发现", "时间表", "我的").forEach { assertTrue("tab $it", shows(it)) }
        assertTrue(!shows("同意并继续"))
    }

    @Test
    fun aDeclineLeavesWithoutConsent() {
        val activity = compose.activity
        compose.waitUntil(20_000) { shows("不同意并退出") }
        compose.onAllNodes(hasText("不同意并退出"))[0].performClick()
        // the withdrawal resumes on the main thread: run what the looper holds while waiting
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }
        assertNull(runBlocking { activity.userPreferencesRepository.privacyPolicyAcceptedVersionFlow.first() })
    }
}

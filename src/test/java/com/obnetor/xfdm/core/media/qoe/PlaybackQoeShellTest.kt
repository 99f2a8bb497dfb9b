/*
 * Runs MainActivity end to end under Robolectric on a 360x780 dp screen: stores privacy consent
 * and the Beta update channel, then reaches a title's detail page through the discover tab and
 * search with Compose test actions. It plays an episode, closes the page with system back, flushes
 * Sentry and searches ReplacementDb for a user_exit transaction, repeating for up to ten sessions
 * because the sampler keeps only some reports. The last check reads the kept report's episode id,
 * app channel and sample rate.
 */
package com.obnetor.xfdm.core.media.qoe

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.MainActivity
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.userPreferencesDataStore
import com.obnetor.xfdm.feature.BrowseBackend
import io.sentry.Sentry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * P9 from the start (consent given, the Beta update channel picked): 星海旅人's 小行星带 played and its page closed
 * ends the QoE session; its report (a Sentry transaction, end_reason user_exit) reaches the replacement backend's
 * /api/1/envelope (crash_reports), kept at the rate of the build's channel (release: 0.5 in the server's settings).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PlaybackQoeShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * True once any node with exactly this text is in the semantics tree.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the Compose main clock by 100 ms before reading, so animations and
     * delayed work progress while BrowseBackend.await waits, with 30_000 as its limit.
     */
    private fun <T> await(read: () -> T, done: (T) -> Boolean): T =
        BrowseBackend.await({ compose.mainClock.advanceTimeBy(100); read() }, 30_000, done)
    private fun waitFor(text: String) = await({ shows(text) }) { it }

    @Test
    fun closedSessionReportReachesTheServer() {
        // Written before the activity launches so the app starts with consent and the Beta channel
        // already stored.
        runBlocking {
            UserPreferencesRepository(context.userPreferencesDataStore).run {
                acceptPrivacyPolicy()
                setAppUpdateChannel(XfdmAppUpdateChannel.Beta)
            }
        }
        // Reports stored before this point are left out of the search in the loop.
        val since = ReplacementDb.lastCrashReportId()
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // Reads the position from the first PlayerView found depth-first under the decor view;
            // with no such view or no player attached it reads 0.
            fun position(): Long {
                fun find(view: View): PlayerView? = view as? PlayerView
                    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
                return find(activity.window.decorView)?.player?.currentPosition ?: 0L
            }
            waitFor("发现")
            // hasClickAction leaves out nodes with the same text that can't be clicked.
            compose.onAllNodes(hasText("发现") and hasClickAction())[0].performClick()
            waitFor("搜索你想看的动漫吧…")
            compose.onAllNodes(hasText("搜索你想看的动漫吧…"))[0].performClick()
            await({ compose.onAllNodes(hasTestTag("search-query-input")).fetchSemanticsNodes().isNotEmpty() }) { it }
            compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
            compose.onNode(hasTestTag("search-query-input")).performImeAction()
            waitFor("少女驾驶旧飞船穿越星海。")
            compose.onAllNodes(hasText("少女驾驶旧飞船穿越星海。"))[0].performClick()
            // each closed session's report is kept by the sampler at the release rate: play and close until one is sent
            var reports = emptyList<String>()
            var sessions = 0
            // Ten sessions at a 0.5 keep rate miss every report with odds of 0.5^10, about 1 in
            // 1024.
            while (reports.isEmpty() && sessions < 10) {
                sessions++
                await({ compose.onAllNodes(hasTestTag("anime-detail-list")).fetchSemanticsNodes().isNotEmpty() }) { it }
                compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("小行星带"))
                compose.onAllNodes(hasText("小行星带"))[0].performClick()
                // More than 2000 ms played shows playback really started before the page is
                // closed.
                await(::position) { it > 2_000L }
                activity.onBackPressedDispatcher.onBackPressed() // the system back closes the play page
                // A position of 0 is taken as the player being gone, that is, the session closed.
                await({ position() }) { it == 0L }
                Sentry.flush(5_000)
                // Only user_exit transactions count, so error events or other transactions don't
                // end the loop.
                reports = ReplacementDb.crashReports(since).filter { "\"type\":\"transaction\"" in it && "\"end_reason\":\"user_exit\"" in it }
            }
            println("P9: $sessions sessions played and closed, ${reports.size} report(s) sent")
            // the Beta update channel leaves the sampler on the build's channel: release, rate 0.5
            assertTrue(reports.any { "\"episode_id\":\"102\"" in it && "\"app_channel\":\"release\"" in it && "\"sample_rate\":\"0.5\"" in it })
        }
    }
}

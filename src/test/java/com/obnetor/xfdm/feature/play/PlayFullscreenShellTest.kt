package com.obnetor.xfdm.feature.play

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.ui.PlayerView
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import com.obnetor.xfdm.core.media.player.EnhancementPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The play page's fullscreen from the start (MainActivity, signed in as demo, 星海旅人 · 小行星带): the player's view
 * follows the page's size into the engine, and the top bar's 快进 skips through its drawer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PlayFullscreenShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher.description) { shows(matcher) }
        compose.onAllNodes(matcher)[0].performClick()
    }

    private fun waitFor(what: String, until: () -> Boolean) = try {
        compose.waitUntil(40_000) {
            compose.mainClock.advanceTimeBy(250)
            if (shows(hasText("以后再说"))) compose.onAllNodes(hasText("以后再说"))[0].performClick()
            // the 6 s clip may end while the test waits: auto-next's countdown is cancelled
            if (shows(hasTestTag("next-episode-cancel"))) compose.onNode(hasTestTag("next-episode-cancel")).performSemanticsAction(SemanticsActions.OnClick)
            until()
        }
    } catch (e: Throwable) {
        throw AssertionError("$what: not reached; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    private fun playerView(): PlayerView? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    /** The player's trace events (its log) from the [from]th on that contain all of [parts]. */
    private fun traced(from: Int, vararg parts: String) = ShadowLog.getLogs().drop(from).map { it.msg }.filter { msg -> parts.all { it in msg } }

    /**
     * The player's view is the engine's EnhancementPlayerView, and going fullscreen (the view's new size) re-plans the
     * enhancement for it; in fullscreen the top bar's 快进 opens its drawer, whose 60秒 seeks the player 60 s on.
     */
    @Test
    fun fullscreenReplansTheEnhancementAndSkipsForward() {
        XfdmStart.openStarSeaEpisode(compose, "小行星带", ::waitFor)
        waitFor("the episode playing") { (playerView()?.player?.currentPosition ?: 0L) > 500L }
        assertTrue(playerView() is EnhancementPlayerView)
        waitFor("the player paused") {
            if (shows(hasContentDescription("暂停"))) compose.onAllNodes(hasContentDescription("暂停"))[0].performSemanticsAction(SemanticsActions.OnClick)
            playerView()?.player?.playWhenReady == false
        }
        // the enhancement drawer's choice, as it hands it on; the engine applies it for the inline view
        val model = androidx.lifecycle.ViewModelProvider(compose.activity)[PlayViewModel::class.java]
        model.setVideoEnhancementMode(XfdmVideoEnhancementMode.Anime4kFast)
        waitFor("the enhancement applied") { traced(0, "event=enhance_apply", "reason=user").isNotEmpty() }
        val inline = ShadowLog.getLogs().size
        tap(hasContentDescription("全屏"))
        waitFor("the enhancement re-planned for the fullscreen view") { traced(inline, "event=enhance_apply", "reason=viewport").isNotEmpty() }

        val skipped = ShadowLog.getLogs().size
        tap(hasContentDescription("快进") and hasClickAction())
        waitFor("the skip drawer") { shows(hasTestTag("fullscreen-skip-forward-panel")) }
        tap(hasTestTag("play-skip-forward-60"))
        tap(hasTestTag("play-skip-forward-confirm"))
        waitFor("the 60 s seek") { traced(skipped, "event=command_seek").isNotEmpty() }
        val seek = traced(skipped, "event=command_seek").single()
        val (from, to) = listOf("from_ms", "to_ms").map { Regex("$it=(\\d+)").find(seek)!!.groupValues[1].toLong() }
        assertEquals(seek, 60_000L, to - from)
    }
}

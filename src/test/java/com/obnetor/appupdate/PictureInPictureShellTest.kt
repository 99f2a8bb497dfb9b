/*
 * Walks the app from first launch to a playing episode and then into picture-in-picture. Every
 * wait polls the Compose tree while moving the main clock forward. player() walks the activity's
 * views to reach the Media3 player. Once in picture-in-picture, the test looks up the remote
 * action's registered broadcast, then sends pause and play broadcasts and waits for the player's
 * playWhenReady to follow each one.
 */
package com.obnetor.appupdate

import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.obnetor.xfdm.feature.BrowseBackend
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * S7 from the start: the play page hands MainActivity its picture-in-picture session; entering PiP (what the system's
 * auto-enter and the leave hint ask of the activity) puts it in PiP with its remote action, the page drops its chrome,
 * and the broadcast the activity's receiver takes pauses and resumes the page's player.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class PictureInPictureShellTest {
    /**
     * The rule launches MainActivity on a fresh start, so the walk begins at the privacy notice.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll first moves the main clock on by 100 ms so animations and timed work advance, then
     * reads; 30_000 is passed to BrowseBackend.await as its limit.
     */
    private fun <T> await(read: () -> T, done: (T) -> Boolean): T =
        BrowseBackend.await({ compose.mainClock.advanceTimeBy(100); read() }, 30_000, done)
    /**
     * Matching on a click action as well as the text skips labels that show the same text but
     * can't be tapped.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    private fun player(): Player? {
        // Searches the view tree depth first and returns the first PlayerView it finds, or null
        // before the play page exists.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)?.player
    }

    @Test
    fun playPageEntersPictureInPictureAndItsActionReachesThePlayer() {
        await({ shows("同意并继续") }) { it }
        tap("同意并继续")
        await({ shows("发现") }) { it }
        tap("发现")
        await({ shows("搜索你想看的动漫吧…") }) { it }
        // The search field here is a placeholder; tapping it opens the search page, whose real
        // input carries the search-query-input tag.
        compose.onAllNodes(hasText("搜索你想看的动漫吧…"))[0].performClick()
        await({ compose.onAllNodes(hasTestTag("search-query-input")).fetchSemanticsNodes().isNotEmpty() }) { it }
        compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
        compose.onNode(hasTestTag("search-query-input")).performImeAction()
        await({ shows("少女驾驶旧飞船穿越星海。") }) { it }
        compose.onAllNodes(hasText("少女驾驶旧飞船穿越星海。"))[0].performClick()
        await({ compose.onAllNodes(hasTestTag("anime-detail-list")).fetchSemanticsNodes().isNotEmpty() }) { it }
        // The episode row can sit below the visible part of the detail list, so it is scrolled
        // into view before the tap.
        compose.onNode(hasTestTag("anime-detail-list")).performScrollToNode(hasText("小行星带"))
        compose.onAllNodes(hasText("小行星带"))[0].performClick()
        // Reads 0 while no player exists, so this waits until playback has passed 1 s before
        // entering picture-in-picture.
        await({ player()?.currentPosition ?: 0L }) { it > 1_000L }

        val activity = compose.activity
        activity.enterPip()
        assertTrue(activity.isInPictureInPictureMode)
        // Once the page drops its chrome, no node described as 暂停 is left.
        await({ compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isEmpty() }) { it }
        // the remote action's broadcast goes to the activity's receiver (its request code is the blanked action's hash)
        val control = Intent("com.example.xfdm.action.PICTURE_IN_PICTURE_CONTROL").setPackage(activity.packageName)
        // FLAG_NO_CREATE only looks up a PendingIntent that is already registered and creates
        // none.
        val action = PendingIntent.getBroadcast(activity, 0, control, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        assertTrue(shadowOf(action).savedIntent.hasExtra("picture_in_picture_action"))
        activity.sendBroadcast(Intent(control).putExtra("picture_in_picture_action", "pause"))
        // A pause broadcast should clear playWhenReady; the matching play broadcast below sets it
        // again.
        await({ player()!!.playWhenReady }) { !it }
        activity.sendBroadcast(Intent(control).putExtra("picture_in_picture_action", "play"))
        await({ player()!!.playWhenReady }) { it }
    }
}

package com.obnetor.appupdate

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs MainActivity under Robolectric against the replacement server,
 * prints what each screen shows and saves a screenshot of it under target/xfdm-start/.
 * -Dxfdm.start.link=<uri> opens a deep link; -Dxfdm.start.tap=<text> taps the first node with that
 * text once it shows (as a person would), e.g. the privacy consent's accept button.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone-sized screen: at the default 470dp height the floating bottom bar covers the last rows
class XfdmStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val link = System.getProperty("xfdm.start.link").orEmpty()
        val taps = System.getProperty("xfdm.start.tap").orEmpty().split(',').filter(String::isNotBlank).toMutableList()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        val outDir = File("target/xfdm-start").apply { mkdirs() }
        ActivityScenario.launch<MainActivity>(intent).use { it2 ->
            var last = ""
            var shot = 0
            repeat(STEPS) {
                compose.mainClock.advanceTimeBy(STEP_MS)
                compose.waitForIdle()
                val screen = screenText(compose)
                if (screen != last && screen.isNotBlank()) {
                    shot++
                    println("=== screen $shot (t=${(it + 1) * STEP_MS} ms)\n$screen")
                    val file = File(outDir, "screen-$shot.png")
                    it2.onActivity { activity -> save(activity.window.decorView, file) }
                    last = screen
                }
                val tap = taps.firstOrNull()
                if (tap != null && compose.onAllNodes(hasText(tap)).fetchSemanticsNodes().isNotEmpty()) {
                    compose.onAllNodes(hasText(tap))[0].performClick()
                    taps.removeAt(0)
                }
            }
        }
    }

    companion object {
        private const val STEPS = 16
        private const val STEP_MS = 500L

        /** The visible texts of every window, one line per node, indented by depth. */
        fun screenText(compose: ComposeTestRule): String = buildString {
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { append(nodeText(it, 0)) }
        }

        private fun nodeText(node: SemanticsNode, depth: Int): String = buildString {
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (texts.isNotEmpty()) append("  ".repeat(depth)).append(texts.joinToString(" | ")).append('\n')
            node.children.forEach { append(nodeText(it, if (texts.isNotEmpty()) depth + 1 else depth)) }
        }

        /**
         * From the start to the play page of 星海旅人's [episode], as a user goes: the privacy notice accepted (if not yet),
         * the demo user signed in from 我的, search 星海, the result, the detail's episode. [waitFor] moves the clock and waits:
         * the clock moves only there (the page's loading animations never let an auto-advancing clock go idle).
         */
        fun openStarSeaEpisode(compose: ComposeTestRule, episode: String, waitFor: (String, () -> Boolean) -> Unit) {
            fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
            fun showing(text: String) = waitFor(text) { shows(hasText(text, substring = true)) }
            fun tap(text: String) {
                waitFor(text) { shows(hasText(text)) }
                compose.onAllNodes(hasText(text))[0].performClick()
            }
            compose.mainClock.autoAdvance = false
            // an earlier test in this JVM has accepted the notice already: the preferences outlive a test, the session not
            waitFor("同意并继续") { shows(hasText("同意并继续")) || shows(hasText("我的")) }
            if (shows(hasText("同意并继续"))) tap("同意并继续")
            tap("我的")
            tap("登录 / 注册")
            showing("邮箱或用户名")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("demo@xfdm.local")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
            compose.onAllNodes(hasText("登录") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            waitFor("signed in") { shows(hasText("演示用户")) && !shows(hasText("邮箱或用户名")) }
            tap("发现")
            tap("搜索你想看的动漫吧…")
            waitFor("search field") { shows(hasTestTag("search-query-input")) }
            compose.onNode(hasTestTag("search-query-input")).performTextInput("星海")
            compose.mainClock.advanceTimeBy(500) // the field's query reaches the page before the keyboard's search
            compose.onNode(hasTestTag("search-query-input")).performImeAction()
            showing("找到 2 个结果")
            // the search page lies over the tabs: its result is the last 星海旅人 on the screen
            compose.onAllNodes(hasText("星海旅人")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            showing("Star Sea Traveller")
            // swiped by hand: the lazy list lays out only on the frames the manual clock gives
            waitFor("episode $episode") {
                shows(hasText(episode)) || false.also { compose.onNode(hasTestTag("anime-detail-list")).performTouchInput { swipeUp(centerY + height / 8, centerY - height / 8) } }
            }
            compose.mainClock.advanceTimeBy(1_000) // the fling ends: a tap during it only stops the list
            tap(episode)
        }

        /**
         * Draws the activity's window (dialogs are windows of their own and not in it). A Compose root hands what fails
         * while it draws to the test's handler, which throws it at the next step; without that handler it is thrown
         * here, and a screen the host can't draw (haze's blurred bars take the RenderScript path on this software
         * canvas, which gives them no input surface) gets no screenshot, and the run goes on.
         */
        fun save(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            composeRoots(view).forEach { it.setUncaughtExceptionHandler(null) }
            file.delete()
            try {
                view.draw(Canvas(bitmap))
            } catch (e: RuntimeException) {
                println("(no screenshot: the host can't draw this screen: $e)")
                return
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screenshot: $file)")
        }

        private fun composeRoots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

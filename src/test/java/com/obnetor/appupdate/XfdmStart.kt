package com.obnetor.appupdate

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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

        /** Draws the activity's window (dialogs are windows of their own and not in it). */
        fun save(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screenshot: $file)")
        }
    }
}

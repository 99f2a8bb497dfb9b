package com.obnetor.xfdm.core.media.danmaku

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import app.brasanex.DanmakuRow
import com.kuaishou.akdanmaku.ui.DanmakuView
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import com.obnetor.xfdm.feature.play.toMediaDanmaku
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * P5 (show): the play page's danmaku rows, mapped as the page maps them, reach the renderer through
 * the overlay: the rows of the position's minute window are handed to the engine (a row minutes away
 * is not), the engine is aligned to the video position (and stays there while the video is paused),
 * and the rows due there are drawn.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DanmakuOverlayTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun rowsOfTheWindowReachTheRendererAndTheDueOnesAreDrawn() {
        fun row(id: Long, atMs: Long, mode: DanmakuMode = DanmakuMode.Scroll) =
            DanmakuRow(id, atMs, "弹幕$id", "#FFFFFF", mode, DanmakuSource.Own)
        val rows = listOf(row(1, 1_000), row(2, 3_000), row(3, 4_000, DanmakuMode.Top), row(4, 6_000), row(5, 70_000), row(6, 200_000))
        compose.setContent {
            AkDanmakuOverlay(rows.toMediaDanmaku(), positionMs = 5_000, isPlaying = false, playbackSpeed = 1f, alpha = 1f,
                modifier = Modifier.size(640.dp, 360.dp))
        }
        compose.waitForIdle()
        val view = findView(compose.activity.window.decorView)!!
        val player = view.danmakuPlayer!!
        // aligned to the video position within a frame, and held there while the video is paused
        val aligned = player.currentTimeMs
        assertTrue(aligned - 5_000L in 0L..20L)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.waitForIdle()
        assertEquals(aligned, player.currentTimeMs)

        val engineItems = DanmakuEngineReflection.getSortedData(DanmakuEngineReflection.getDataSystem(player)!!)!!
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), engineItems.map { it.data.danmakuId })
        val drawn = linkedSetOf<String>()
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        assertEquals(setOf("弹幕1", "弹幕2", "弹幕3"), drawn)
    }

    private fun findView(view: View): DanmakuView? = view as? DanmakuView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it)) } }
}

// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Choreographer
import com.kuaishou.akdanmaku.DanmakuConfig
import com.kuaishou.akdanmaku.data.DanmakuItem
import com.kuaishou.akdanmaku.data.DanmakuItemData
import com.kuaishou.akdanmaku.ecs.DanmakuEngine
import com.kuaishou.akdanmaku.render.SimpleRenderer
import java.util.concurrent.Semaphore

/**
 * Keeps the danmaku on a clock that follows the video (start, pause, seek, speed) and draws the ones due
 * at the current time into the bound [DanmakuView]: rolling items cross the view from right to left in
 * [ROLLING_MS], top and bottom items stay centred for [FIXED_MS], each in its own lane.
 */
class DanmakuPlayer(private val renderer: SimpleRenderer) {
    private val engine = DanmakuEngine()
    private var started = false
    /** One permit while no frame is waiting to be drawn; each frame takes it and the draw gives it back. */
    private val drawSemaphore = Semaphore(1)
    private val actionThread by lazy { HandlerThread("AkDanmaku-Action").apply { start() } }
    private val actionHandler by lazy { Handler(actionThread.looper) }
    private val frameCallback by lazy { Choreographer.FrameCallback { onFrame() } }

    private var view: DanmakuView? = null
    private var config = DanmakuConfig()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var positionMs = 0L
    private var positionAtUptime = 0L
    private var speed = 1f
    private var heldItem: DanmakuItem? = null

    var isReleased: Boolean = false
        private set

    /** The danmaku clock, in ms on the video timeline. */
    val currentTimeMs: Long
        get() = if (started) positionMs + ((SystemClock.uptimeMillis() - positionAtUptime) * speed).toLong() else positionMs

    fun bindView(view: DanmakuView) {
        view.danmakuPlayer = this
        this.view = view
        view.postInvalidate()
    }

    fun start(config: DanmakuConfig) {
        if (isReleased) return
        this.config = config
        if (!started) {
            positionAtUptime = SystemClock.uptimeMillis()
            started = true
            actionHandler.post { Choreographer.getInstance().postFrameCallback(frameCallback) }
        }
    }

    fun pause() {
        positionMs = currentTimeMs
        started = false
        view?.postInvalidate()
    }

    fun seekTo(positionMs: Long) {
        this.positionMs = positionMs
        positionAtUptime = SystemClock.uptimeMillis()
        view?.postInvalidate()
    }

    fun updatePlaySpeed(speed: Float) {
        positionMs = currentTimeMs
        positionAtUptime = SystemClock.uptimeMillis()
        this.speed = speed
    }

    fun updateConfig(config: DanmakuConfig) {
        this.config = config
        view?.postInvalidate()
    }

    /** Adds items to the timeline, kept sorted by time. */
    fun updateData(items: List<DanmakuItemData>) {
        val sorted = engine.dataSystem.sortedData
        synchronized(sorted) {
            items.forEach { data ->
                val at = sorted.indexOfFirst { it.data.position > data.position }.let { if (it < 0) sorted.size else it }
                sorted.add(at, DanmakuItem(data))
            }
        }
    }

    fun releaseItem(item: DanmakuItem) {
        val sorted = engine.dataSystem.sortedData
        synchronized(sorted) { sorted.remove(item) }
        if (heldItem === item) heldItem = null
    }

    /** Holds [item] where it is (a touched danmaku stops moving); null lets it go. */
    fun hold(item: DanmakuItem?) {
        heldItem?.isHolding = false
        item?.isHolding = true
        heldItem = item
        view?.postInvalidate()
    }

    fun getDanmakusAtPoint(point: Point): List<DanmakuItem> =
        snapshot().filter { it.rect.contains(point.x.toFloat(), point.y.toFloat()) }

    fun release() {
        isReleased = true
        started = false
        view = null
        actionThread.quitSafely()
    }

    private fun snapshot(): List<DanmakuItem> {
        val sorted = engine.dataSystem.sortedData
        return synchronized(sorted) { sorted.toList() }
    }

    private fun onFrame() {
        if (!started || isReleased) return
        if (drawSemaphore.tryAcquire()) view?.postInvalidate()
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    internal fun drawFrame(canvas: Canvas, width: Int, height: Int) {
        try {
            if (isReleased || width <= 0 || height <= 0) return
            val now = currentTimeMs
            val items = snapshot()
            val window = engine.dataSystem.currentData
            window.startIndex = items.indexOfFirst { it.data.position > now - ROLLING_MS }.coerceAtLeast(0)
            window.endIndex = items.indexOfLast { it.data.position <= now }
            val scale = config.density / 160f * config.textSizeScale
            val area = height * config.screenPart
            var rolling = 0
            var top = 0
            var bottom = 0
            items.forEach { item ->
                val data = item.data
                val age = now - data.position
                val rollingMode = data.mode != DanmakuItemData.DANMAKU_MODE_CENTER_TOP &&
                    data.mode != DanmakuItemData.DANMAKU_MODE_CENTER_BOTTOM
                val due = age >= 0 && age < (if (rollingMode) ROLLING_MS else FIXED_MS)
                if (!due && !item.isHolding) {
                    item.rect.setEmpty()
                    return@forEach
                }
                paint.textSize = data.textSize * scale
                paint.isFakeBoldText = config.bold
                paint.color = data.color
                paint.alpha = (Color.alpha(data.color) * config.alpha.coerceIn(0f, 1f)).toInt()
                // a lane is at least the text size high (Robolectric's fonts report no spacing)
                val lineHeight = maxOf(paint.fontSpacing, paint.textSize)
                val lanes = (area / lineHeight).toInt().coerceAtLeast(1)
                val textWidth = paint.measureText(data.content)
                if (!item.isHolding) {
                    when {
                        rollingMode -> {
                            val x = width - age.toFloat() / ROLLING_MS * (width + textWidth)
                            val y = (rolling++ % lanes) * lineHeight
                            item.rect.set(x, y, x + textWidth, y + lineHeight)
                        }
                        data.mode == DanmakuItemData.DANMAKU_MODE_CENTER_TOP -> {
                            val y = (top++ % lanes) * lineHeight
                            item.rect.set((width - textWidth) / 2, y, (width + textWidth) / 2, y + lineHeight)
                        }
                        else -> {
                            val y = height - (1 + bottom++ % lanes) * lineHeight
                            item.rect.set((width - textWidth) / 2, y, (width + textWidth) / 2, y + lineHeight)
                        }
                    }
                }
                renderer.draw(canvas, item, paint)
            }
        } finally {
            if (drawSemaphore.availablePermits() == 0) drawSemaphore.release()
        }
    }

    private object Color {
        fun alpha(color: Int): Int = color ushr 24
    }

    companion object {
        const val ROLLING_MS = 8_000L
        const val FIXED_MS = 4_000L
    }
}

/*
 * Hit-tests the live player to pick a danmaku under a touch, then holds or clears it.
 * findTimestamp probes up to 25 points around the touch and remembers every item hit. It returns
 * the danmaku id whose rectangle centre lies nearest the touch. setPosition treats its argument as
 * one of those ids and holds that item; release clears the hold. Holds are posted to the player's
 * action handler, and every step is skipped once the player is released.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.graphics.Point
import android.graphics.RectF
import com.kuaishou.akdanmaku.data.DanmakuItem
import com.kuaishou.akdanmaku.ui.DanmakuPlayer

internal class DanmakuTouchResolver(
    private val player: DanmakuPlayer,
) : DanmakuSyncController {

    /** Last hit-test snapshot keyed by danmaku id, used to resolve [setPosition] without re-testing. */
    private var candidates: Map<Long, DanmakuItem> = emptyMap()

    override fun findTimestamp(x: Float, y: Float, halfWidth: Float, halfHeight: Float): Long? {
        if (player.isReleased) return null
        // Probe a grid of points around the touch and collect every danmaku hit.
        val horizontalRange = halfWidth.coerceAtLeast(0f)
        // Negative sizes clamp to zero, so that axis is probed at a single point; both zero gives
        // one probe.
        val verticalRange = halfHeight.coerceAtLeast(0f)
        val next = HashMap<Long, DanmakuItem>()
        for (px in spreadPositions(x, horizontalRange)) {
            for (py in spreadPositions(y, verticalRange)) {
                val hits = runCatching {
                    player.getDanmakusAtPoint(Point(px.toInt(), py.toInt()))
                }.getOrNull() ?: continue
                // Overlapping probes often hit the same item; putIfAbsent keeps the first instance
                // seen per id.
                hits.forEach { next.putIfAbsent(it.data.danmakuId, it) }
            }
        }
        // Replaced even when nothing was hit, so a later setPosition with an older id finds
        // nothing.
        candidates = next
        val rects = next.mapValues { (_, item) ->
            RectF(item.rect)
        }
        val id = rects.findNearestKey(x, y) ?: return null
        return id
    }

    override fun setPosition(timestampMs: Long) {
        if (player.isReleased) return
        // Only ids from the most recent findTimestamp resolve; anything else is ignored.
        val item = candidates[timestampMs] ?: return
        postSelection(item)
    }

    override fun release() {
        if (player.isReleased) return
        // hold(null) drops any current hold.
        postSelection(null)
    }

    /**
     * Missing handlers and posting errors are swallowed. isReleased is checked again inside the
     * task, since the player may be released before the task runs.
     */
    private fun postSelection(item: DanmakuItem?) {
        val handler = runCatching {
            DanmakuEngineReflection.getActionHandler(player)
        }.getOrNull() ?: return
        runCatching {
            handler.post {
                if (!player.isReleased) runCatching { player.hold(item) }
            }
        }
    }
}

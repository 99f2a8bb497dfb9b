/*
 * Tracks which danmaku have been handed to a DanmakuPlayer and trims the player's data around the
 * current window. syncWindow submits sampled window items, minus IDs already in submittedIds. It
 * does so when the window key moves, when nothing has been submitted yet, or when the last submit
 * failed. It may then post an eviction through DanmakuEvictor, whose callback drops evicted IDs
 * from submittedIds so they can be submitted again. The first eviction failure disables eviction
 * for this instance and is reported once through onEvictionDisabled.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.util.Log
import com.kuaishou.akdanmaku.ui.DanmakuPlayer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 引擎侧窗口状态封装，不持有任何 UI 状态。
 * 负责：已提交 ID 集合、采样提交、周期驱逐。
 */
internal class AkDanmakuEngineWindow(
    private val player: DanmakuPlayer,
    private val onEvictionDisabled: (AkDanmakuEvictionFailure, Throwable?) -> Unit
) {
    /**
     * Concurrent because the eviction callback removes IDs on the engine's handler thread while
     * syncWindow adds them on the calling thread.
     */
    private val submittedIds = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Atomic because disableEviction can run on the handler thread when a posted eviction fails;
     * once true it stays true.
     */
    private val evictionDisabled = AtomicBoolean(false)
    private var lastWindowStartMs = Long.MIN_VALUE
    private var lastSyncMs = Long.MIN_VALUE
    /** Set when updateData fails, so the next sync resubmits even if the window key is unchanged. */
    private var updateFailed = false

    fun syncWindow(
        window: DanmakuWindow,
        currentTimeMs: Long
    ): DanmakuWindowSyncResult {
        if (player.isReleased) return DanmakuWindowSyncResult.DEFAULT
        val previousWindowKey = lastWindowStartMs
        val replacedWindow = previousWindowKey == Long.MIN_VALUE
        val windowMoved = window.key != previousWindowKey
        var samplesToSubmit = 0
        var submittedSamples = 0
        if (windowMoved || submittedIds.isEmpty() || updateFailed) {
            updateFailed = false
            val sampledForSubmit = window.items.sampleRecent(window.startMs)
            samplesToSubmit = sampledForSubmit.size
            // Skips IDs the player already holds, so a window that overlaps the previous one does
            // not send duplicates.
            val pendingItems = sampledForSubmit.filterNot { submittedIds.contains(it.id) }
            if (pendingItems.isNotEmpty()) {
                val updateResult = runCatching {
                    player.updateData(pendingItems.map { it.toDanmakuItemData() })
                    // IDs are recorded only after updateData returns normally, so a throwing call
                    // leaves them eligible for the retry.
                    pendingItems.forEach { submittedIds.add(it.id) }
                    submittedSamples = pendingItems.size
                }
                if (updateResult.isFailure) {
                    updateFailed = true
                    Log.w("XfdmDanmakuTimeline", "AkDanmaku updateData failed", updateResult.exceptionOrNull())
                }
            }
            // The key advances even when updateData fails; updateFailed makes the next sync retry.
            lastWindowStartMs = window.key
        }
        // 窗口移动或距上次驱逐超过 15 秒时再次驱逐
        val shouldEvict = (windowMoved || currentTimeMs - lastSyncMs >= 15000L) &&
            !evictionDisabled.get()
        val evictionPosted = if (shouldEvict) {
            lastSyncMs = currentTimeMs
            // The keep range runs from 12 s before the window start to 60 s past its end: for a
            // window of 100000–130000 it keeps 88000 up to, but not including, 190000.
            DanmakuEvictor.postEviction(
                player = player,
                keepStartMs = window.startMs - 12000L,
                keepEndMs = window.endExclusiveMs + 60000L,
                onEvictedIds = { evictedIds -> evictedIds.forEach { submittedIds.remove(it) } },
                onFailure = { failureType, throwable -> disableEviction(failureType, throwable); }
            )
        } else {
            false
        }

        return DanmakuWindowSyncResult(
            firstWindow = replacedWindow,
            windowChanged = windowMoved,
            boundedCount = samplesToSubmit,
            submittedCount = submittedSamples,
            evictionPosted = evictionPosted,
            evictionDisabled = evictionDisabled.get()
        )
    }

    private fun disableEviction(failureType: AkDanmakuEvictionFailure, throwable: Throwable?) {
        if (player.isReleased) return
        // compareAndSet means the log and callback happen once even if failures race, and
        // runCatching stops a throwing callback from reaching the eviction path.
        if (evictionDisabled.compareAndSet(false, true)) {
            Log.w("XfdmDanmakuTimeline", "AkDanmaku window eviction disabled for engine: ${failureType.logValue}", throwable)
            runCatching {
                onEvictionDisabled(failureType, throwable)
            }
        }
    }
}

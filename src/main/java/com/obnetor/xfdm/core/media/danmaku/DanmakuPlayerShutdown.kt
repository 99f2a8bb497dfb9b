/*
 * Stops an AkDanmaku player's background work by reaching into its private state through
 * DanmakuEngineReflection. stopCacheThread walks player, engine, context and cache manager, then
 * invokes release. stopFrameLoop clears the started flag, frees a blocked draw permit, then
 * removes the frame callback on the player's action-handler thread. Both catch and log any
 * failure, so a caller's shutdown sequence continues.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.os.Handler
import android.util.Log
import android.view.Choreographer
import com.kuaishou.akdanmaku.ui.DanmakuPlayer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

internal object DanmakuPlayerShutdown {
    fun stopCacheThread(player: DanmakuPlayer) {
        runCatching {
            // A null at any link ends quietly, without a log entry.
            val engine = DanmakuEngineReflection.getEngineField().get(player) ?: return@runCatching
            val context = DanmakuEngineReflection.getContextField().get(engine) ?: return@runCatching
            val cacheManager = DanmakuEngineReflection.getCacheManagerField().get(context) ?: return@runCatching
            DanmakuEngineReflection.getReleaseMethod().invoke(cacheManager)
        }.onFailure { error ->
            Log.w("XfdmDanmakuTimeline", "Unable to stop AkDanmaku cache thread", error)
        }
    }

    fun stopFrameLoop(player: DanmakuPlayer) {
        runCatching {
            // Cleared before the permit below is released, so the flag already reads false when a
            // waiter wakes.
            DanmakuEngineReflection.getStartedField().setBoolean(player, false)
            val semaphore = DanmakuEngineReflection.getDrawSemaphoreField().get(player) as Semaphore
            // Releasing only at zero permits keeps repeated calls from piling up extra permits: 0
            // becomes 1, while 1 stays 1.
            if (semaphore.availablePermits() == 0) {
                semaphore.release()
            }

            val actionHandlerDelegate =
                DanmakuEngineReflection.getActionHandlerDelegateField().get(player) as Lazy<*>
            val actionHandler = actionHandlerDelegate.value as Handler
            val frameCallbackDelegate =
                DanmakuEngineReflection.getFrameCallbackDelegateField().get(player) as Lazy<*>
            val frameCallback = frameCallbackDelegate.value as Choreographer.FrameCallback
            val completed = CountDownLatch(1)
            // Choreographer.getInstance() is per thread, so the removal runs on the action
            // handler's looper instead of the calling thread. Front of queue lets it overtake
            // already-queued actions.
            val posted = actionHandler.postAtFrontOfQueue {
                Choreographer.getInstance().removeFrameCallback(frameCallback)
                completed.countDown()
            }
            // A failed post, e.g. a quitting looper, skips the wait entirely.
            if (posted) {
                // Blocks the caller at most 250 ms; on timeout it only logs, and the queued
                // removal may still run later.
                if (!completed.await(250L, TimeUnit.MILLISECONDS)) {
                    Log.w("XfdmDanmakuTimeline", "Timed out stopping AkDanmaku frame loop")
                }
            }
        }.onFailure { error ->
            Log.w("XfdmDanmakuTimeline", "Unable to finish AkDanmaku frame cleanup", error)
        }
    }
}

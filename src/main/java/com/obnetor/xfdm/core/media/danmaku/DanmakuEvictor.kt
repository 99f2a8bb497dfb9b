/*
 * Removes danmaku outside a keep range from the player's internal sorted list, reaching engine
 * internals through DanmakuEngineReflection. postEviction is the entry point. It queues
 * runEviction on the engine's action handler, so the list is changed on that handler's thread, and
 * it reports each failure kind to onFailure. runEviction calls evictOutsideWindow, which trims
 * items from both ends under the data locks and shifts the current window indices. It then
 * releases the removed items and their drawing caches. itemCount and collectCachedBitmaps read the
 * same structures.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.graphics.Bitmap
import android.util.Log
import com.kuaishou.akdanmaku.cache.CacheManager
import com.kuaishou.akdanmaku.cache.DrawingCache
import com.kuaishou.akdanmaku.data.DanmakuItem
import com.kuaishou.akdanmaku.ui.DanmakuPlayer

/**
 * 负责将过期弹幕从引擎中驱逐，并在 handler 线程上执行。
 * 通过反射操作 DanmakuEngine 内部数据系统。
 */
internal object DanmakuEvictor {

    /**
     * 通过 ActionHandler 线程驱逐窗口外弹幕。
     */
    private fun runEviction(
        player: DanmakuPlayer,
        keepStartMs: Long,
        keepEndMs: Long,
        onEvictedIds: (LongArray) -> Unit,
        onFailure: (AkDanmakuEvictionFailure, Throwable?) -> Unit
    ) = runCatching {
        // The player can be released between posting and running, so the check is repeated here on
        // the handler thread.
        if (player.isReleased) return@runCatching
        val evicted = evictOutsideWindow(player, keepStartMs, keepEndMs)
        if (evicted.isNotEmpty()) {
            // IDs are copied before releaseItems, so the callback gets them whatever releasing
            // does to the items.
            val evictedIds = LongArray(evicted.size) { evicted[it].data.danmakuId }
            releaseItems(player, evicted)
            onEvictedIds(evictedIds)
        }
    }.onFailure { throwable ->
        onFailure(AkDanmakuEvictionFailure.RunnableFailed, throwable)
    }.let { Unit }

    /**
     * 遍历引擎内部弹幕列表，移除保留窗口外的条目，并同步更新索引缓存。
     */
    fun evictOutsideWindow(
        player: DanmakuPlayer,
        keepStartMs: Long,
        keepEndMs: Long
    ): List<DanmakuItem> {
        // When either reflected structure is unavailable, nothing is removed and an empty list is
        // returned.
        val dataSystem = DanmakuEngineReflection.getDataSystem(player) ?: return emptyList()
        val sortedData = DanmakuEngineReflection.getSortedData(dataSystem) ?: return emptyList()
        val removed = mutableListOf<DanmakuItem>()

        // Locks are taken in the order dataSystem, then sortedData.
        synchronized(dataSystem) {
            synchronized(sortedData) {
                // The list is treated as time-ordered: the scan stops at the first item at or
                // after keepStartMs or marked holding, so only a contiguous prefix is removed and
                // a holding item protects everything behind it.
                val headCount = sortedData.takeWhile {
                    it.timePosition < keepStartMs && !it.isHolding
                }.size
                if (headCount > 0) {
                    // Elements are copied into removed before clear, because subList is a view
                    // that clear empties.
                    removed += sortedData.subList(0, headCount)
                    sortedData.subList(0, headCount).clear()
                }

                // Mirrors the head scan from the end: items at or after keepEndMs are dropped
                // until a holding or earlier item is reached, which makes keepEndMs exclusive.
                var tailCount = 0
                while (
                    tailCount < sortedData.size &&
                    sortedData[sortedData.size - 1 - tailCount].timePosition >= keepEndMs &&
                    !sortedData[sortedData.size - 1 - tailCount].isHolding
                ) {
                    tailCount++
                }
                if (tailCount > 0) {
                    removed += sortedData.subList(sortedData.size - tailCount, sortedData.size)
                    sortedData.subList(sortedData.size - tailCount, sortedData.size).clear()
                }

                // Only head removal shifts the window indices, since dropping items from the end
                // leaves earlier positions where they were.
                if (headCount > 0) {
                    shiftWindowIndices(dataSystem, -headCount)
                }
            }
        }

        if (removed.isNotEmpty()) {
            Log.d(
                "XfdmDanmakuTimeline",
                "event=window_evict evicted=${removed.size} remaining=${sortedData.size} " +
                    "keepStartMs=$keepStartMs keepEndMs=$keepEndMs"
            )
        }
        return removed
    }

    /**
     * Moves the current window's start and end indices by delta. Example: start 5, end 9, delta -3
     * gives 2 and 6; with delta -12, start clamps to 0 and end to -1. Returns unchanged when there
     * is no current window data.
     */
    fun shiftWindowIndices(dataSystem: Any, delta: Int) {
        val currentWindowData = DanmakuEngineReflection.getCurrentDataField().get(dataSystem) ?: return
        val startIndex = DanmakuEngineReflection.getStartIndexField().getInt(currentWindowData)
        val endIndex = DanmakuEngineReflection.getEndIndexField().getInt(currentWindowData)
        DanmakuEngineReflection.getStartIndexField().setInt(
            currentWindowData,
            (startIndex + delta).coerceAtLeast(0)
        )
        DanmakuEngineReflection.getEndIndexField().setInt(
            currentWindowData,
            (endIndex + delta).coerceAtLeast(-1)
        )
    }

    fun postEviction(
        player: DanmakuPlayer,
        keepStartMs: Long,
        keepEndMs: Long,
        onEvictedIds: (LongArray) -> Unit,
        onFailure: (AkDanmakuEvictionFailure, Throwable?) -> Unit
    ): Boolean {
        if (player.isReleased) return false
        // A throwing lookup and a null handler both count as ActionHandlerUnavailable and return
        // false without posting.
        val actionHandler = runCatching { DanmakuEngineReflection.getActionHandler(player) }
            .getOrElse {
                onFailure(AkDanmakuEvictionFailure.ActionHandlerUnavailable, it)
                return false
            }
            ?: run {
                onFailure(AkDanmakuEvictionFailure.ActionHandlerUnavailable, null)
                return false
            }

        // post throwing and post returning false both report PostRejected; a true result means
        // runEviction is queued, not that it has run.
        val posted = runCatching {
            actionHandler.post {
                runEviction(
                    player = player,
                    keepStartMs = keepStartMs,
                    keepEndMs = keepEndMs,
                    onEvictedIds = onEvictedIds,
                    onFailure = onFailure
                )
            }
        }.getOrElse {
            onFailure(AkDanmakuEvictionFailure.PostRejected, it)
            return false
        }

        if (!posted) {
            onFailure(AkDanmakuEvictionFailure.PostRejected, null)
        }
        return posted
    }

    /**
     * 返回引擎 sortedData 当前条目数（只读，不持有引用）。
     */
    fun itemCount(player: DanmakuPlayer): Int = runCatching {
        // -1 means the count is unavailable, whether from a missing structure or any exception;
        // this return exits itemCount because runCatching is inline.
        val dataSystem = DanmakuEngineReflection.getDataSystem(player) ?: return -1
        DanmakuEngineReflection.getSortedData(dataSystem)?.size ?: -1
    }.getOrDefault(-1)

    /**
     * 释放被移除的条目及其 DrawingCache。
     * 使用反射访问 CacheManager。
     */
    fun releaseItems(player: DanmakuPlayer, items: List<DanmakuItem>) {
        // A failed or null lookup leaves cacheManager null; drawing caches are then not destroyed,
        // but items are still released.
        val cacheManager = runCatching {
            val engine = DanmakuEngineReflection.getEngine(player) ?: return@runCatching null
            val context = DanmakuEngineReflection.getContextField().get(engine) ?: return@runCatching null
            DanmakuEngineReflection.getCacheManagerField().get(context) as? CacheManager
        }.getOrNull()

        // Each item gets its own runCatching, so one failing release does not stop the rest.
        items.forEach { item ->
            runCatching {
                DanmakuEngineReflection.getDrawingCache(item)?.let { cache ->
                    cacheManager?.destroyCache(cache)
                }
                player.releaseItem(item)
            }
        }
    }

    /**
     * 返回引擎持有的所有 DrawingCache 的 Bitmap（通过反射）：
     *   - 条目级 DrawingCache（sortedData 中的条目，收集后释放条目）
     *   - CacheManager 缓存池中的 DrawingCache
     */
    fun collectCachedBitmaps(player: DanmakuPlayer): List<Bitmap> {
        val result = mutableListOf<Bitmap>()

        // Pool 1: item-level DrawingCache（sortedData）
        runCatching {
            val dataSystem = DanmakuEngineReflection.getDataSystem(player)
            val sortedData = dataSystem?.let { DanmakuEngineReflection.getSortedData(it) }
            // The list is copied under its lock, then read and released outside it; a null
            // sortedData ends this pool early but pool 2 still runs.
            synchronized(sortedData ?: return@runCatching) {
                sortedData.toList()
            }.forEach { item ->
                runCatching {
                    val bitmap = DanmakuEngineReflection.getDrawingCache(item)?.get()?.bitmap
                    if (bitmap != null) result.add(bitmap)
                    // Each item is released after its bitmap is read, whether or not it had one.
                    player.releaseItem(item)
                }
            }
        }

        // Pool 2: CacheManager 缓存池中的 DrawingCache
        runCatching {
            // Any null link or failed cast in this chain skips the pool; bitmaps from both pools
            // are returned as found and are not recycled here.
            DanmakuEngineReflection.getEngine(player)
                ?.let { DanmakuEngineReflection.getContextField().get(it) }
                ?.let { DanmakuEngineReflection.getCacheManagerField().get(it) as? CacheManager }
                ?.cachePool
                ?.let { DanmakuEngineReflection.getCachesField().get(it) }
                ?.let { it as? Set<*> }
                ?.forEach { cache ->
                    (cache as? DrawingCache)?.get()?.bitmap?.let { result.add(it) }
                }
        }

        return result
    }
}

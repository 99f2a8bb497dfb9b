/*
 * Converts danmaku rows into media player items and picks the rows near a playback time. Both
 * paths key each row through danmakuKey, so a row's key only matches across them when the same
 * list, in the same order, is passed to each.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.media.danmaku.bucketIndexOf
import com.obnetor.xfdm.core.media.danmaku.MediaDanmakuItem
import com.obnetor.xfdm.core.media.danmaku.MediaDanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import app.brasanex.DanmakuRow

// 外部弹幕不用自身 id，而用固定负数基值加下标作键。
internal fun danmakuKey(row: DanmakuRow, index: Int): Long =
    if (row.source == DanmakuSource.External) -4611686018427387904L + index else row.id

/**
 * Copies the row's fields one-to-one, mapping each danmaku mode to the matching media mode.
 */
private fun DanmakuRow.toMediaDanmaku(id: Long): MediaDanmakuItem = MediaDanmakuItem(
    id = id,
    positionMs = timeMs,
    text = text,
    color = color,
    mode = when (mode) {
        DanmakuMode.Scroll -> MediaDanmakuMode.Scroll
        DanmakuMode.Top -> MediaDanmakuMode.Top
        DanmakuMode.Bottom -> MediaDanmakuMode.Bottom
    },
)

/**
 * The index is the row's position in this list, so an external row's key changes if the list is
 * reordered or filtered first.
 */
internal fun List<DanmakuRow>.toMediaDanmaku(): List<MediaDanmakuItem> =
    mapIndexed { index, row -> row.toMediaDanmaku(danmakuKey(row, index)) }

// 中心桶前后各取的 60s 桶数。
internal const val SEEK_WINDOW_BUCKETS: Long = 1

/** timeMs 所在 60s 桶前后各一桶内的弹幕，以 danmakuKey 为键。 */
internal fun List<DanmakuRow>.rowsAroundTime(timeMs: Long): Map<Long, DanmakuRow> {
    val centerBucket = bucketIndexOf(timeMs)
    // Clamped at zero so the first bucket has no negative neighbour.
    val loBucket = (centerBucket - SEEK_WINDOW_BUCKETS).coerceAtLeast(0L)
    // Exclusive upper bound. For example, center bucket 2 gives the window [60_000, 240_000).
    val hiMinute = (centerBucket + SEEK_WINDOW_BUCKETS + 1) * 60_000L
    val loMinute = loBucket * 60_000L
    return withIndex()
        .filter { it.value.timeMs in loMinute until hiMinute }
        .associate { (index, row) -> danmakuKey(row, index) to row }
}

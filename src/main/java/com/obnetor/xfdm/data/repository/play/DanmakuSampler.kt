/*
 * Orders danmaku rows by time, then Own source first, then id, and thins long lists to a bounded,
 * evenly spread subset.
 */
package com.obnetor.xfdm.data.repository.play

import com.obnetor.xfdm.domain.model.play.DanmakuSource
import app.brasanex.DanmakuRow

internal object DanmakuSampler {
    // Keeps at most maxCount rows, taken at evenly spaced positions of the sorted list.
    fun sample(items: List<DanmakuRow>, maxCount: Int = 8_000): List<DanmakuRow> {
        // Zero or negative limits throw IllegalArgumentException.
        require(maxCount > 0)
        val sorted = items.sortDanmakus()
        if (sorted.size <= maxCount) {
            return sorted
        }
        // A single row would make the denominator below zero.
        if (maxCount == 1) {
            return listOf(sorted.first())
        }

        val lastIndex = sorted.lastIndex.toLong()
        // Long math keeps position times lastIndex from overflowing Int; e.g. 10 rows with
        // maxCount 4 picks indices 0, 3, 6 and 9, so the first and last rows are always kept.
        val denominator = (maxCount - 1).toLong()
        return (0 until maxCount).map { position ->
            sorted[(position * lastIndex / denominator).toInt()]
        }
    }

    fun List<DanmakuRow>.sortDanmakus(): List<DanmakuRow> =
        sortedWith(
            compareBy<DanmakuRow> { it.timeMs }
                .thenComparator { a, b ->
                    val aRank = if (a.source == DanmakuSource.Own) 0 else 1
                    val bRank = if (b.source == DanmakuSource.Own) 0 else 1
                    compareValues(aRank, bRank)
                }
                .thenBy { it.id },
        )
}

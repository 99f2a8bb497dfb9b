/*
 * Builds a bucket map once from the displayable items. Each position lookup then returns the items
 * of its bucket and both neighbouring buckets, sorted by position and then id.
 */
package com.obnetor.xfdm.core.media.danmaku

/** Indexes displayable danmaku into time buckets (one minute by default). */
class DanmakuWindowIndex(
    items: List<MediaDanmakuItem>,
    private val bucketSizeMs: Long = 60_000L,
) {
    private val buckets = items
        .asSequence()
        .filter(::isDisplayable)
        .sortedWith(compareBy({ it.positionMs }, { it.id }))
        .groupBy { it.positionMs / bucketSizeMs }

    fun windowAt(positionMs: Long): DanmakuWindow {
        val key = bucketIndexOf(positionMs, bucketSizeMs)
        // Covers up to three buckets, so the window's items reach one bucket before startMs and
        // past endExclusiveMs.
        val merged = (key - 1..key + 1).flatMap { buckets[it].orEmpty() }
            .sortedWith(compareBy({ it.positionMs }, { it.id }))
        return DanmakuWindow(key, key * bucketSizeMs, (key + 1) * bucketSizeMs, merged)
    }

    private companion object {
        fun isDisplayable(item: MediaDanmakuItem) =
            item.text.isNotBlank() && item.positionMs >= 0L
    }
}

/*
 * Narrows a list of danmaku candidates in three stages. First it drops items older than a window
 * before the current media time. Then it caps each fixed-size time bucket by picking evenly spaced
 * items. Finally it picks evenly from what is left, down to a total cap. Both caps use the same
 * index-spreading downsample, so order within each bucket is kept.
 */
package com.obnetor.xfdm.core.media.danmaku

/* Media-time sampling helpers for danmaku candidates. */

const val DefaultWindowMs = 12_000L
const val DefaultMaxTotal = 2_000
const val DefaultBucketMs = 10_000L
const val DefaultPerBucket = 120

fun List<MediaDanmakuItem>.sampleRecent(
    nowMs: Long,
    windowMs: Long = DefaultWindowMs,
    maxTotal: Int = DefaultMaxTotal,
    bucketMs: Long = DefaultBucketMs,
    perBucket: Int = DefaultPerBucket,
): List<MediaDanmakuItem> {
    // Only a lower bound applies, so items after nowMs stay in.
    val inWindow = filter { it.positionMs >= nowMs - windowMs }
    val thinned = thinPerBucket(inWindow, bucketMs, perBucket)
    return evenlyDownsample(thinned, maxTotal)
}

fun bucketIndexOf(positionMs: Long, bucketSizeMs: Long = 60_000L): Long =
    positionMs.coerceAtLeast(0L) / bucketSizeMs

fun thinPerBucket(
    items: List<MediaDanmakuItem>,
    bucketMs: Long,
    perBucket: Int,
): List<MediaDanmakuItem> {
    if (items.size <= perBucket || perBucket <= 0) return items
    val buckets = LinkedHashMap<Long, MutableList<MediaDanmakuItem>>()
    for (item in items) buckets.getOrPut(item.positionMs / bucketMs) { ArrayList() }.add(item)
    val out = ArrayList<MediaDanmakuItem>()
    for (bucket in buckets.values) out.addAll(evenlyDownsample(bucket, perBucket))
    return out
}

fun evenlyDownsample(items: List<MediaDanmakuItem>, count: Int): List<MediaDanmakuItem> {
    if (items.size <= count) return items
    val lastIndex = items.lastIndex.toLong()
    // Example: downsampling 10 items to 3 picks indexes 0, 4 (9/2 rounded down) and 9; a count of
    // 1 uses divisor 1 and takes index 0.
    val divisor = (count - 1).coerceAtLeast(1).toLong()
    val sampled = ArrayList<MediaDanmakuItem>(count)
    for (position in 0 until count) {
        sampled.add(items[(position.toLong() * lastIndex / divisor).toInt()])
    }
    return sampled
}

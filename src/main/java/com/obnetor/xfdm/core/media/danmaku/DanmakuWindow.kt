package com.obnetor.xfdm.core.media.danmaku

/** A time-addressable snapshot window of danmaku items. */
data class DanmakuWindow(
    val key: Long,
    val startMs: Long,
    val endExclusiveMs: Long,
    val items: List<MediaDanmakuItem>,
)

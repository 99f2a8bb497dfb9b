package com.obnetor.xfdm.core.media.danmaku

/** A danmaku candidate; [positionMs] is its playback (media) time. */
data class MediaDanmakuItem(
    val id: Long,
    val positionMs: Long,
    val text: String,
    val color: String?,
    val mode: MediaDanmakuMode,
)

package com.obnetor.xfdm.core.media.route

/**
 * 探测目标：候选下标、远端 URL 与预期字节数。
 */
data class PlaybackRouteProbeTarget(
    val candidateIndex: Int,
    val url: String,
    val expectedBytes: Long?,
)

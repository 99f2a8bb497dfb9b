/*
 * Playback position, duration and buffered amount for one episode, in milliseconds.
 */
package com.obnetor.xfdm.core.media.player

data class PlaybackProgressSnapshot(
    val episodeId: Long,
    val positionMs: Long,
    val durationMs: Long,
    val playerCode: String?,
    val force: Boolean,
    val bufferedMs: Long = 0L,
)

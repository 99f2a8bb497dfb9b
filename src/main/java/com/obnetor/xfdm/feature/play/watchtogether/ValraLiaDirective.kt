/*
 * A playback command for the room: a revision plus the transport, speed and anchor position on the
 * server clock for one media epoch.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchPlaybackKey

data class ValraLiaDirective(
    val revision: Long,
    val mediaEpoch: Long,
    val transport: ValraLiaTransport,
    val speed: Float,
    val anchorPositionMs: Long,
    val anchorServerAtMs: Long,
    val durationMs: Long?,
) {
    /**
     * The key carries no revision, and speed moves into the rate field.
     */
    fun toPlaybackKey(): WatchPlaybackKey =
        WatchPlaybackKey(
            mediaEpoch = mediaEpoch,
            transport = transport,
            rate = speed,
            anchorPositionMs = anchorPositionMs,
            anchorServerAtMs = anchorServerAtMs,
            durationMs = durationMs,
        )
}

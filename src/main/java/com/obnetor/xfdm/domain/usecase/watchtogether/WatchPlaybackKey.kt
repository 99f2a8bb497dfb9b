/*
 * Immutable description of one playback directive, with a position anchored to a server time; as a
 * data class, keys are equal only when every field matches.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport

data class WatchPlaybackKey(
    val mediaEpoch: Long,
    val transport: ValraLiaTransport,
    val rate: Float,
    val anchorPositionMs: Long,
    val anchorServerAtMs: Long,
    val durationMs: Long?
)

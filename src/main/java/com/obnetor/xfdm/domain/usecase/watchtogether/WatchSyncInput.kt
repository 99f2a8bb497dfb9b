/*
 * Inputs for one sync tick: current time, the directive key and room state, a nullable target and
 * the local position, and readiness, seeking, buffering and host flags.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport

data class WatchSyncInput(
    val nowMs: Long,
    val directiveKey: WatchPlaybackKey,
    val mediaEpoch: Long,
    val transport: ValraLiaTransport,
    val roomRate: Float,
    val targetMs: Long?,
    val localMs: Long,
    val clockTrusted: Boolean,
    val ready: Boolean,
    val seekInProgress: Boolean,
    val buffering: Boolean,
    val host: Boolean
)

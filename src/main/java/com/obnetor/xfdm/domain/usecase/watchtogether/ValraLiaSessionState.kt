/*
 * Immutable state of one watch-together room session: the room snapshot plus link, clock,
 * preparation and command status, with counters and optional fields defaulting to neutral values.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.ValraLiaLiveness
import app.valralia.ValraLiaSelf
import app.valralia.ValraLiaState

/**
 * Updates go through copy, which keeps unchanged fields.
 */
data class ValraLiaSessionState(
    val snapshot: ValraLiaState,
    val liveness: ValraLiaLiveness?,
    val self: ValraLiaSelf?,
    val link: RoomLinkState,
    val revisionGapCount: Int = 0,
    val protocolAnomalyCount: Int = 0,
    val heldControlEpoch: Long? = null,
    val clock: PositionTrust = PositionTrust.Unknown,
    val clockCalibrating: Boolean = false,
    val preparation: SyncState = SyncState.NotApplicable,
    val command: ValraLiaCommandState = ValraLiaCommandState.Idle,
) {
    /** Room id taken from [snapshot]. */
    val snapshotKey: String get() = snapshot.roomId
}

package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.PositionTrust
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatus

/**
 * Snapshot the play screen draws for the room. As a data class, equality compares every field, so
 * a change to any one field counts as a new state.
 */
internal data class ValraLiaPresentation(
    val isHost: Boolean,
    val memberCount: Int,
    val maxMembers: Int,
    val connection: ValraLiaConnection,
    val takeoverRemainingSeconds: Long?,
    val preparing: Boolean,
    val mediaProblem: SyncState?,
    val episodeId: Long,
    val transport: com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport,
    val roomSpeed: Float,
    val roomPositionMs: Long?,
    val durationMs: Long?,
    val sync: WatchSyncStatus?,
    val driftMs: Long?,
    val clock: PositionTrust,
    val members: List<WatchMemberProfile>,
    val inviteCode: String?,
    val reconnectingSeconds: Long?,
    val reconnectHold: Boolean,
)

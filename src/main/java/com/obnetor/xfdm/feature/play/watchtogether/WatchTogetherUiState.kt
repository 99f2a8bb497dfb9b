/*
 * Holds a player screen's watch-together state and derives views from it. Status checks read the
 * session's link, clock and preparation. Three mappers unpack an open room snapshot into a player
 * directive, a media binding and a playback-intent room view. Each mapper returns null once the
 * link has ended or detached, or when the snapshot is not open.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.RoomLinkState
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentResolver
import com.obnetor.xfdm.domain.usecase.watchtogether.PositionTrust
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaAuthority
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSessionState
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatus
import app.brasanex.ValraLiaMediaBinding
import app.valralia.ValraLiaState

/**
 * Every property has a default, so a bare constructor call gives the no-room state, with epochMs
 * and memberCount at 0 and no known profiles.
 */
data class WatchTogetherUiState(
    val room: ValraLiaSessionState? = null,
    val inviteCode: String? = null,
    val control: ValraLiaAuthority? = null,
    val pending: WatchTogetherPendingAction? = null,
    val notice: ValraLiaEffect? = null,
    val targetPositionMs: Long? = null,
    val localPositionMs: Long? = null,
    val localDriftMs: Long? = null,
    val playerSync: WatchSyncStatus? = null,
    val playerDriftMs: Long? = null,
    val lastSyncMs: Long? = null,
    val roster: ValraLiaMemberProfile? = null,
    val serverPositionMs: Long? = null,
    val epochMs: Long = 0,
    val playbackSnapshot: ValraLiaChatState? = null,
    val memberCount: Int = 0,
    val localUser: WatchMemberProfile? = null,
    val knownMemberProfiles: Map<String, ValraLiaMemberProfile> = emptyMap(),
) {
    /**
     * With room null, isConnected, isRoomError and isRoomClosed all return false, and every mapper
     * below returns null.
     */
    fun hasRoom() = room != null

    /** True when this device holds control with a valid lease. */
    fun isLocalControl() = control is ValraLiaAuthority.Controlling && control.leaseValid

    /** True when the room link is live. */
    fun isConnected() = room?.link is RoomLinkState.Live

    /**
     * True when the session clock is PositionTrust.Trusted; canJoin needs this together with a
     * live link.
     */
    fun isRoomError() = room?.clock is PositionTrust.Trusted

    /** True when the room link has ended or was detached. */
    fun isRoomClosed() = room?.link == RoomLinkState.Ended || room?.link is RoomLinkState.Detached

    /** True when [serverPositionMs] reaches 30 s. */
    fun isDriftOverThreshold(): Boolean {
        // A missing server position counts as 0, so the check is false; 30_000 gives true and
        // 29_999 gives false.
        val drift = serverPositionMs ?: 0L
        return drift >= 30_000L
    }

    // The mappings below return null when the room is closed or its state is not open.
    fun toPlayerSnapshot(): ValraLiaDirective? {
        // The closed check runs first, so an ended or detached link yields null whatever the
        // snapshot holds.
        if (isRoomClosed()) return null
        // A null room or any snapshot that is not open also returns null through the safe cast;
        // below, the server anchor instant becomes epoch milliseconds.
        val open = room?.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
        return ValraLiaDirective(
            revision = open.revision,
            mediaEpoch = open.mediaEpoch,
            transport = open.transport,
            speed = open.playbackRate.value,
            anchorPositionMs = open.anchorPositionMs,
            anchorServerAtMs = open.anchorServerAt.toEpochMilli(),
            durationMs = open.durationMs,
        )
    }

    /**
     * Copies the snapshot's identity fields, from roomId to timelineRevision, under the same two
     * guards.
     */
    fun toPlayerState(): ValraLiaMediaBinding? {
        if (isRoomClosed()) return null
        val open = room?.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
        return ValraLiaMediaBinding(
            roomId = open.roomId,
            mediaEpoch = open.mediaEpoch,
            episodeId = open.episodeId,
            animeId = open.animeId,
            contentIdentity = open.contentIdentity,
            timelineRevision = open.timelineRevision,
        )
    }

    /**
     * mediaReady needs preparation Ready and a server position under 30 s, so Ready with
     * serverPositionMs 45_000 still reports not ready.
     */
    fun toChatState(): PlaybackIntentResolver.RoomView? {
        if (isRoomClosed()) return null
        val open = room?.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
        return PlaybackIntentResolver.RoomView(
            controlling = isLocalControl(),
            mediaReady = room?.preparation is SyncState.Ready && !isDriftOverThreshold(),
            transport = open.transport,
            durationMs = open.durationMs,
            connected = isConnected(),
        )
    }

    /** True when the room is connected and its clock is trusted. */
    val canJoin: Boolean get() = isConnected() && isRoomError()

    /**
     * Prints only the first ten properties, and shows the invite code as a placeholder when it is
     * set or as null otherwise.
     */
    override fun toString(): String =
        "WatchTogetherUiState(" +
            "room=$room, " +
            "inviteCode=${inviteCode?.let { "<redacted>" }}, " +
            "control=$control, " +
            "pending=$pending, " +
            "notice=$notice, " +
            "targetPositionMs=$targetPositionMs, " +
            "localPositionMs=$localPositionMs, " +
            "localDriftMs=$localDriftMs, " +
            "playerSync=$playerSync, " +
            "playerDriftMs=$playerDriftMs" +
            ")"

    /**
     * The empty companion gives extension functions a WatchTogetherUiState receiver.
     */
    companion object
}

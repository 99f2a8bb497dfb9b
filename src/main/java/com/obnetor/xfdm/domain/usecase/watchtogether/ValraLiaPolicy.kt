/*
 * Holds the watch-together rules for playback control, command checks, request assembly and
 * failure handling. resolveWatchReason compares server time with the host lease and a two-minute
 * takeover window, and yields either Controlling or a Watching reason. checkCommand takes that
 * authority and the session state and allows or rejects a PlaybackCommand. buildCommand stamps a
 * command with the open room's id, revision and epochs. mapFailure dispatches on the request kind
 * to error mappers that fall back to mapDefaultFailure.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.PlaybackCommand
import app.valralia.RoomAction
import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import java.time.Instant

object ValraLiaPolicy {
    fun resolveWatchReason(
        state: ValraLiaSessionState,
        serverNow: Instant,
    ): ValraLiaAuthority {
        // A terminal link or a snapshot that is not open reports Finished before any lease
        // arithmetic.
        if (state.link.isTerminal()) return ValraLiaAuthority.Watching(ValraLiaWatchReason.Finished)
        val room = state.snapshot as? ValraLiaState.ValraLiaOpen
            ?: return ValraLiaAuthority.Watching(ValraLiaWatchReason.Finished)
        val liveness = state.liveness
        val self = state.self
        // Missing liveness or self data cannot confirm control, so the result is Unconfirmed. The
        // same holds when liveness comes from an older control epoch than the snapshot.
        if (liveness == null || self == null || liveness.controlEpoch < room.controlEpoch) {
            return ValraLiaAuthority.Watching(ValraLiaWatchReason.Unconfirmed)
        }

        // hostLeaseUntil L gives three bands: before L the lease is valid, from L to just before
        // L+120,000 ms takeover is eligible, and from L+120,000 ms the window is closed. At L+30
        // s, leaseValid is false and takeoverEligible is true.
        val leaseExpiresAt = liveness.hostLeaseUntil
        val takeoverAt = leaseExpiresAt.plusMillis(HOST_TAKEOVER_GRACE_MS)
        val leaseValid = serverNow.isBefore(leaseExpiresAt)
        val takeoverEligible = !serverNow.isBefore(leaseExpiresAt) && serverNow.isBefore(takeoverAt)
        val heldEpoch = state.heldControlEpoch
        // Only a held epoch equal to the room's current epoch yields Controlling. In the takeover
        // band it carries leaseValid false, which checkCommand rejects as LeaseLapsed.
        if (heldEpoch != null && heldEpoch == room.controlEpoch) {
            if (leaseValid || takeoverEligible) return ValraLiaAuthority.Controlling(heldEpoch, leaseValid)
            return ValraLiaAuthority.Watching(ValraLiaWatchReason.TakeoverWindowClosed)
        }
        // This is reached only without a matching held epoch. Among these results, only
        // LeaseLapsed passes true as the second argument.
        if (takeoverEligible) {
            return ValraLiaAuthority.Watching(ValraLiaWatchReason.LeaseLapsed, true)
        }
        if (!serverNow.isBefore(takeoverAt)) {
            return ValraLiaAuthority.Watching(ValraLiaWatchReason.TakeoverWindowClosed)
        }
        // Past the checks above, the lease is still valid and held elsewhere. Comparing member ids
        // separates the same member on another instance from a different member.
        return if (self.memberId == room.hostMemberId) {
            ValraLiaAuthority.Watching(ValraLiaWatchReason.OtherInstanceHosts)
        } else {
            ValraLiaAuthority.Watching(ValraLiaWatchReason.OtherAccountHosts)
        }
    }

    fun buildCommand(
        state: ValraLiaSessionState,
        commandId: String,
        command: PlaybackCommand,
    ): RoomAction.CommandAction {
        // If the snapshot is not ValraLiaOpen, error() throws IllegalStateException. The revision
        // and both epochs come from this snapshot when the command is built.
        val room = state.snapshot as? ValraLiaState.ValraLiaOpen
            ?: error("终态房间不能组装命令")
        return RoomAction.CommandAction(
            roomId = room.roomId,
            commandId = commandId,
            expectedRevision = room.revision,
            mediaEpoch = room.mediaEpoch,
            controlEpoch = room.controlEpoch,
            command = command,
        )
    }

    fun checkCommand(
        state: ValraLiaSessionState,
        control: ValraLiaAuthority,
        command: PlaybackCommand,
    ): ValraLiaConfirmation {
        // Checks run in a fixed order, so the first failing rule is the reason returned: link and
        // snapshot, authority, lease, argument ranges, then media rules.
        if (state.link !is RoomLinkState.Live) return rejectCommand(ValraLiaCommandRejection.NotLive)
        val room = state.snapshot as? ValraLiaState.ValraLiaOpen
            ?: return rejectCommand(ValraLiaCommandRejection.NotLive)
        if (control is ValraLiaAuthority.Watching) return rejectCommand(ValraLiaCommandRejection.NotControlling)
        control as ValraLiaAuthority.Controlling
        if (!control.leaseValid) return rejectCommand(ValraLiaCommandRejection.LeaseLapsed)
        if (!isValidCommand(command)) return rejectCommand(ValraLiaCommandRejection.InvalidArgs)

        // SetMedia skips the duration requirement. Every other command except ConfirmMedia needs
        // room.hasDuration.
        when (command) {
            is PlaybackCommand.ConfirmMedia -> {
                // ConfirmMedia always returns inside this branch, so the Ended check below never
                // applies to it. With matching identity and revision, a room without a duration
                // allows it, an equal duration gives AlreadyConfirmed and a different one gives
                // DurationMismatch.
                if (command.contentIdentity != room.contentIdentity || command.timelineRevision != room.timelineRevision) {
                    return rejectCommand(ValraLiaCommandRejection.MediaMismatch)
                }
                val duration = room.durationMs
                    ?: return ValraLiaConfirmation.Allowed
                return if (duration == command.durationMs) {
                    ValraLiaConfirmation.AlreadyConfirmed
                } else {
                    rejectCommand(ValraLiaCommandRejection.DurationMismatch)
                }
            }
            is PlaybackCommand.SetMedia -> Unit
            else -> if (!room.hasDuration) return rejectCommand(ValraLiaCommandRejection.MediaNotReady)
        }

        if (command == PlaybackCommand.Play && room.transport == ValraLiaTransport.Ended) {
            return rejectCommand(ValraLiaCommandRejection.EndedNeedsSeek)
        }
        return ValraLiaConfirmation.Allowed
    }

    /**
     * Pause, Seek and Ended positions must lie in 0..43,200,000 ms inclusive, and ConfirmMedia
     * durations in 1..43,200,000. ConfirmMedia strings must be 1 to 200 characters. SetMedia needs
     * a positive episodeId, and Play and SetRate always pass.
     */
    fun isValidCommand(command: PlaybackCommand): Boolean = when (command) {
        PlaybackCommand.Play -> true
        is PlaybackCommand.Pause -> command.positionMs in 0..MAX_DURATION_MS
        is PlaybackCommand.Seek -> command.positionMs in 0..MAX_DURATION_MS
        is PlaybackCommand.Ended -> command.positionMs in 0..MAX_DURATION_MS
        is PlaybackCommand.SetRate -> true
        is PlaybackCommand.SetMedia -> command.episodeId > 0
        is PlaybackCommand.ConfirmMedia -> command.durationMs in 1..MAX_DURATION_MS &&
            command.contentIdentity.length in 1..200 &&
            command.timelineRevision.length in 1..200
    }

    /**
     * Request kinds not listed go to mapDefaultFailure, and become Rejected rather than
     * ClientDefect when it yields null.
     */
    fun mapFailure(request: RoomAction, error: WatchTogetherError): ValraLiaFailureAction =
        when (request) {
            is RoomAction.CreateAction -> mapCreateFailure(error)
            is RoomAction.CloseAction -> mapReadFailure(error)
            is RoomAction.ClaimHostAction -> mapSyncFailure(error)
            is RoomAction.RenewLeaseAction -> mapLeaseFailure(error)
            is RoomAction.CommandAction -> mapSendFailure(error)
            is RoomAction.ResetInviteAction -> mapPresenceFailure(error)
            else -> mapDefaultFailure(error) ?: ValraLiaFailureAction.Rejected
        }

    /**
     * Transport and InvalidResponse map to ResultUnknown here, whereas the read and sync mappers
     * map them to Reconcile.
     */
    fun mapCreateFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error) {
            WatchTogetherError.Transport,
            WatchTogetherError.InvalidResponse,
            -> ValraLiaFailureAction.ResultUnknown
            WatchTogetherError.RoomLimitReached,
            WatchTogetherError.RoomCapacityReached,
            WatchTogetherError.MediaPinningUnsupported,
            -> ValraLiaFailureAction.Rejected
            else -> mapDefaultFailure(error) ?: ValraLiaFailureAction.ClientDefect
        }

    /**
     * All other errors go through mapControlFailure, so read failures share its LostControl and
     * RenewLease cases.
     */
    fun mapReadFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error) {
            WatchTogetherError.Transport,
            WatchTogetherError.InvalidResponse,
            -> ValraLiaFailureAction.Reconcile
            else -> mapControlFailure(error)
        }

    /**
     * ControlEpochConflict and LeaseLost become Superseded here, but LostControl and RenewLease in
     * mapControlFailure.
     */
    fun mapSyncFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error) {
            WatchTogetherError.Transport,
            WatchTogetherError.InvalidResponse,
            -> ValraLiaFailureAction.Reconcile
            WatchTogetherError.ControlEpochConflict,
            WatchTogetherError.LeaseLost,
            WatchTogetherError.HostAlreadyClaimed,
            -> ValraLiaFailureAction.Superseded
            else -> mapDefaultFailure(error) ?: ValraLiaFailureAction.ClientDefect
        }

    // Keyed by WatchTogetherError ordinal.
    fun mapLeaseFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error.ordinal) {
            // Results follow the declaration order of WatchTogetherError, so inserting or
            // reordering constants changes which errors land in each branch.
            31 -> ValraLiaFailureAction.RetrySame
            15, 6, 7, 12,
            -> ValraLiaFailureAction.LostControl
            else -> mapDefaultFailure(error) ?: ValraLiaFailureAction.ClientDefect
        }

    // Keyed by WatchTogetherError ordinal.
    fun mapSendFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error.ordinal) {
            // Ordinals matched here take precedence over mapDefaultFailure. Anything that neither
            // matches becomes ClientDefect.
            31 -> ValraLiaFailureAction.RetrySame
            18, 19, 20,
            -> ValraLiaFailureAction.Rejected
            15, 6, 7,
            -> ValraLiaFailureAction.LostControl
            12 -> ValraLiaFailureAction.RenewLease
            13, 14,
            -> ValraLiaFailureAction.Superseded
            else -> mapDefaultFailure(error) ?: ValraLiaFailureAction.ClientDefect
        }

    /**
     * This has the same shape as mapReadFailure, except that Transport and InvalidResponse give
     * ResultUnknown instead of Reconcile.
     */
    fun mapPresenceFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error) {
            WatchTogetherError.Transport,
            WatchTogetherError.InvalidResponse,
            -> ValraLiaFailureAction.ResultUnknown
            else -> mapControlFailure(error)
        }

    fun mapControlFailure(error: WatchTogetherError): ValraLiaFailureAction =
        when (error) {
            WatchTogetherError.ControlEpochConflict,
            WatchTogetherError.NotHost,
            WatchTogetherError.HostDeviceMismatch,
            -> ValraLiaFailureAction.LostControl
            WatchTogetherError.LeaseLost -> ValraLiaFailureAction.RenewLease
            else -> mapDefaultFailure(error) ?: ValraLiaFailureAction.ClientDefect
        }

    // Shared handling keyed by WatchTogetherError ordinal; null leaves the choice to the caller.
    fun mapDefaultFailure(error: WatchTogetherError): ValraLiaFailureAction? =
        when (error.ordinal) {
            // The first matching branch wins. On null, the specific mappers fall back to
            // ClientDefect, while mapFailure's else branch falls back to Rejected.
            32 -> ValraLiaFailureAction.RetrySame
            21, 28,
            -> ValraLiaFailureAction.ClientDefect
            26, 29, 3, 4,
            -> ValraLiaFailureAction.RetrySame
            5, 10, 24, 23, 27,
            -> ValraLiaFailureAction.RoomUnavailable
            2, 25, 9, 8,
            -> ValraLiaFailureAction.Blocked
            0, 17, 1, 22, 11, 30,
            -> ValraLiaFailureAction.ClientDefect
            else -> null
        }

    private fun rejectCommand(reason: ValraLiaCommandRejection): ValraLiaConfirmation.Rejected =
        ValraLiaConfirmation.Rejected(reason)

    /**
     * Ended, Left and any Detached state count as terminal, which makes resolveWatchReason report
     * Finished.
     */
    private fun RoomLinkState.isTerminal(): Boolean =
        this == RoomLinkState.Ended || this is RoomLinkState.Detached || this == RoomLinkState.Left

    /**
     * This is 43,200,000 ms, the same bound clampPosition in PlaybackIntentResolver uses when the
     * duration is unknown.
     */
    private const val MAX_DURATION_MS = 12L * 60L * 60L * 1_000L
    /**
     * This is 120,000 ms after hostLeaseUntil, during which takeover stays eligible.
     */
    private const val HOST_TAKEOVER_GRACE_MS = 2L * 60L * 1_000L
}

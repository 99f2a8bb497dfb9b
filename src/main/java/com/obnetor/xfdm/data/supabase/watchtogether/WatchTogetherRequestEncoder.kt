/*
 * Builds the JSON request bodies for watch-together room actions, which the data source posts as a
 * string. Every body starts with the action's snake_case name, the protocol number and the device
 * instance id. It then adds only the fields that action type needs. Command actions nest a kind
 * and an args object from encodeCommandArgs. Context and leave actions may nest a sync summary
 * from encodeSyncSummary, which filters values by the range constants declared below. The class
 * holds no state, so one instance can serve any number of calls.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import app.valralia.PlaybackCommand
import app.valralia.RoomAction
import app.valralia.WatchSyncSummary
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject

class WatchTogetherRequestEncoder @Inject constructor() {
    fun encodeRequest(request: RoomAction, deviceInstanceId: String): JsonObject = buildJsonObject {
        // actionName and the when below both switch over the same RoomAction subtypes, so a new
        // subtype needs a wire name and its own fields.
        put("action", actionName(request))
        put("protocol", PROTOCOL_VERSION)
        put("device_instance_id", deviceInstanceId)
        // For example, JoinAction writes action "join", protocol 1, device_instance_id and
        // invite_code, and nothing else.
        when (request) {
            is RoomAction.CreateAction -> put("episode_id", request.episodeId)
            is RoomAction.JoinAction -> put("invite_code", request.inviteCode)
            is RoomAction.PreviewInviteAction -> put("invite_code", request.inviteCode)
            is RoomAction.ContextAction -> {
                put("room_id", request.roomId)
                // When the summary is null, no sync_summary key is written at all, not even a JSON
                // null.
                request.syncSummary?.let { put("sync_summary", encodeSyncSummary(it)) }
            }
            is RoomAction.LeaveAction -> {
                put("room_id", request.roomId)
                request.syncSummary?.let { put("sync_summary", encodeSyncSummary(it)) }
            }
            is RoomAction.ResetInviteAction -> put("room_id", request.roomId)
            is RoomAction.CloseAction -> put("room_id", request.roomId)
            is RoomAction.RenewLeaseAction -> {
                put("room_id", request.roomId)
                put("control_epoch", request.controlEpoch)
            }
            is RoomAction.ClaimHostAction -> {
                put("room_id", request.roomId)
                // Renewing a lease sends the current control_epoch, while claiming host sends the
                // epoch it expects under expected_control_epoch.
                put("expected_control_epoch", request.expectedControlEpoch)
            }
            is RoomAction.CommandAction -> {
                put("room_id", request.roomId)
                put("command_id", request.commandId)
                // A command carries the expected revision and both epochs alongside the command
                // itself.
                put("expected_revision", request.expectedRevision)
                put("media_epoch", request.mediaEpoch)
                put("control_epoch", request.controlEpoch)
                put("kind", request.command.commandKind())
                // args is always an object, even for commands that have no arguments.
                put("args", encodeCommandArgs(request.command))
            }
            is RoomAction.SendChatAction -> {
                put("room_id", request.roomId)
                put("message_id", request.messageId)
                put("text", request.text)
            }
        }
    }

    /**
     * Builds only the arguments; the kind is written separately via commandKind. SetRate's rate
     * goes through BigDecimal with trailing zeros stripped, so a rate of 1.0 is written as 1 and
     * 1.50 as 1.5.
     */
    fun encodeCommandArgs(command: PlaybackCommand): JsonObject = buildJsonObject {
        when (command) {
            is PlaybackCommand.ConfirmMedia -> {
                put("duration_ms", command.durationMs)
                put("content_identity", command.contentIdentity)
                put("timeline_revision", command.timelineRevision)
            }
            // Play takes no arguments, so its args object is empty.
            PlaybackCommand.Play -> Unit
            is PlaybackCommand.Pause -> put("position_ms", command.positionMs)
            is PlaybackCommand.Seek -> put("position_ms", command.positionMs)
            is PlaybackCommand.Ended -> put("position_ms", command.positionMs)
            is PlaybackCommand.SetRate -> put(
                "rate",
                command.rate.value.toBigDecimal().stripTrailingZeros(),
            )
            is PlaybackCommand.SetMedia -> put("episode_id", command.episodeId)
        }
    }

    /**
     * Writes only summary values that lie within their allowed ranges;
     * missing or out-of-range values are skipped.
     */
    fun encodeSyncSummary(summary: WatchSyncSummary): JsonObject = buildJsonObject {
        // Bounds are inclusive: a sampleCount of 100_000 is written, while 100_001 or -1 is
        // dropped.
        summary.sampleCount?.takeIf { it in 0..MAX_SYNC_WINDOW_COUNTER }?.let { put("sample_count", it) }
        // A non-null histogram always adds drift_abs_ms_histogram. It is an empty object if every
        // bucket is missing or out of range.
        summary.driftHistogram?.let { histogram ->
            put(
                "drift_abs_ms_histogram",
                buildJsonObject {
                    // Each bucket is checked on its own against 0..999_999, so one bad bucket
                    // doesn't drop the others.
                    histogram.le80?.takeIf { it in 0..MAX_SYNC_WINDOW_MS }?.let { put("le_80", it) }
                    histogram.le200?.takeIf { it in 0..MAX_SYNC_WINDOW_MS }?.let { put("le_200", it) }
                    histogram.le500?.takeIf { it in 0..MAX_SYNC_WINDOW_MS }?.let { put("le_500", it) }
                    histogram.le1000?.takeIf { it in 0..MAX_SYNC_WINDOW_MS }?.let { put("le_1000", it) }
                    histogram.gt1000?.takeIf { it in 0..MAX_SYNC_WINDOW_MS }?.let { put("gt_1000", it) }
                },
            )
        }
        summary.hardSeekCount?.takeIf { it in 0..MAX_SYNC_WINDOW_COUNTER }?.let { put("hard_seek_count", it) }
        // Timing fields use the 600_000 ms bound: joinReadyMs of 600_000 is kept, and 600_001 is
        // dropped.
        summary.joinReadyMs?.takeIf { it in 0..MAX_SYNC_FEEDBACK_MS }?.let { put("join_ready_ms", it) }
        summary.reconnectReadyMs?.takeIf { it in 0..MAX_SYNC_FEEDBACK_MS }?.let { put("reconnect_ready_ms", it) }
        summary.commandApplyMs?.takeIf { it in 0..MAX_SYNC_FEEDBACK_MS }?.let { put("command_apply_ms", it) }
        summary.durationMismatchCount?.takeIf { it in 0..MAX_SYNC_WINDOW_COUNTER }?.let { put("duration_mismatch_count", it) }
    }

    /**
     * An exhaustive when expression with no else, so adding a RoomAction subtype stops compilation
     * here until it is given a wire name.
     */
    private fun actionName(request: RoomAction): String = when (request) {
        is RoomAction.CreateAction -> "create"
        is RoomAction.JoinAction -> "join"
        is RoomAction.PreviewInviteAction -> "preview_invite"
        is RoomAction.ContextAction -> "context"
        is RoomAction.LeaveAction -> "leave"
        is RoomAction.ResetInviteAction -> "reset_invite"
        is RoomAction.CloseAction -> "close"
        is RoomAction.RenewLeaseAction -> "renew_lease"
        is RoomAction.ClaimHostAction -> "claim_host"
        is RoomAction.CommandAction -> "command"
        is RoomAction.SendChatAction -> "send_chat"
    }

    /**
     * Kinds are upper-case, unlike the snake_case action names. This is also exhaustive, so a new
     * PlaybackCommand needs an entry here, and its arguments go in encodeCommandArgs.
     */
    private fun PlaybackCommand.commandKind(): String = when (this) {
        is PlaybackCommand.ConfirmMedia -> "CONFIRM_MEDIA"
        PlaybackCommand.Play -> "PLAY"
        is PlaybackCommand.Pause -> "PAUSE"
        is PlaybackCommand.Seek -> "SEEK"
        is PlaybackCommand.SetRate -> "SET_RATE"
        is PlaybackCommand.SetMedia -> "SET_MEDIA"
        is PlaybackCommand.Ended -> "ENDED"
    }
}

/** Protocol version sent with every request. */
private const val PROTOCOL_VERSION: Int = 1

/** Upper bound for sync summary counters. */
private const val MAX_SYNC_WINDOW_COUNTER: Int = 100_000

/** Upper bound for sync summary timings in milliseconds. */
private const val MAX_SYNC_FEEDBACK_MS: Long = 600_000

/** Upper bound for each drift histogram bucket. */
private const val MAX_SYNC_WINDOW_MS: Int = 999_999

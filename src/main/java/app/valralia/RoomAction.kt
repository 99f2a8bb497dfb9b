/*
 * Models each room-level request as one case of a sealed interface, so a handler can switch
 * exhaustively over every kind of request. Each case is an immutable data class holding only the
 * identifiers its request needs, such as a room id, an invite code, or epoch and revision
 * counters. Every case overrides toString so that log lines show a short name and its fields, with
 * invite codes and chat text replaced by a redaction marker.
 */
package app.valralia

/**
 * 房间层显式动作。
 */
sealed interface RoomAction {
    data class CreateAction(
        val episodeId: Long,
    ) : RoomAction {
        override fun toString(): String {
            return "Create(episodeId=$episodeId)"
        }
    }

    /**
     * toString hides the invite code in logs, but data class equality, hashing and copy still use
     * the real value.
     */
    data class JoinAction(
        val inviteCode: String,
    ) : RoomAction {
        override fun toString(): String {
            return "Join(inviteCode=<redacted>)"
        }
    }

    data class RenewLeaseAction(
        val roomId: String,
        val controlEpoch: Long,
    ) : RoomAction {
        override fun toString(): String {
            return "RenewLease(roomId=$roomId, controlEpoch=$controlEpoch)"
        }
    }

    /**
     * Redacted the same way as JoinAction, since it carries the same kind of invite code.
     */
    data class PreviewInviteAction(
        val inviteCode: String,
    ) : RoomAction {
        override fun toString(): String {
            return "PreviewInvite(inviteCode=<redacted>)"
        }
    }

    data class ClaimHostAction(
        val roomId: String,
        val expectedControlEpoch: Long,
    ) : RoomAction {
        override fun toString(): String {
            return "ClaimHost(roomId=$roomId, expectedControlEpoch=$expectedControlEpoch)"
        }
    }

    data class ResetInviteAction(
        val roomId: String,
    ) : RoomAction {
        override fun toString(): String {
            return "ResetInvite(roomId=$roomId)"
        }
    }

    /**
     * syncSummary defaults to null here, while LeaveAction makes callers pass it explicitly, even
     * when it is null.
     */
    data class ContextAction(
        val roomId: String,
        val syncSummary: WatchSyncSummary? = null,
    ) : RoomAction {
        override fun toString(): String {
            return "Context(roomId=$roomId, syncSummary=$syncSummary)"
        }
    }

    /**
     * toString prints all three counters with the command, so a logged command shows every
     * revision and epoch value it was sent with.
     */
    data class CommandAction(
        val roomId: String,
        val commandId: String,
        val expectedRevision: Long,
        val mediaEpoch: Long,
        val controlEpoch: Long,
        val command: PlaybackCommand,
    ) : RoomAction {
        override fun toString(): String {
            return "Command(roomId=$roomId, commandId=$commandId, expectedRevision=$expectedRevision, mediaEpoch=$mediaEpoch, controlEpoch=$controlEpoch, command=$command)"
        }
    }

    /**
     * Only the message text is masked; roomId and messageId stay visible so a logged send can
     * still be matched to its room and message.
     */
    data class SendChatAction(
        val roomId: String,
        val messageId: String,
        val text: String,
    ) : RoomAction {
        override fun toString(): String {
            return "SendChat(roomId=$roomId, messageId=$messageId, text=<redacted>)"
        }
    }

    data class CloseAction(
        val roomId: String,
    ) : RoomAction {
        override fun toString(): String {
            return "Close(roomId=$roomId)"
        }
    }

    data class LeaveAction(
        val roomId: String,
        val syncSummary: WatchSyncSummary?,
    ) : RoomAction {
        override fun toString(): String {
            return "Leave(roomId=$roomId, syncSummary=$syncSummary)"
        }
    }
}

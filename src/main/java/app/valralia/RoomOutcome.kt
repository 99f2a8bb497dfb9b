/*
 * Narrows a room-level result to one of two cases. Success carries whatever the operation
 * produced: snapshot, liveness, self, invite code, invite preview or chat message, each nullable.
 * Failure carries the error plus an optional retry delay, open-room snapshot, salvaged room id and
 * invite preview. Both cases override toString for logging.
 */
package app.valralia

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

/**
 * 房间层结果收窄。
 *
 * - 成功时带回 snapshot、liveness、self、邀请码、邀请预览与聊天消息；
 * - 失败时带上 error / retryAfterSeconds / 可选 current snapshot / salvagedRoomId / invitePreview。
 */
sealed interface RoomOutcome {
    data class SuccessOutcome(
        val snapshot: ValraLiaState?,
        val liveness: ValraLiaLiveness?,
        val self: app.valralia.ValraLiaSelf?,
        val inviteCode: String?,
        val invitePreview: WatchInvitePreview? = null,
        val chatMessage: ValraLiaChatMessage? = null,
    ) : RoomOutcome {
        override fun toString(): String {
            // A missing code still prints as null and a present one as <redacted>, so logs show
            // whether a code came back without revealing it.
            val redactedInviteCode = inviteCode?.let { "<redacted>" }
            return "Success(snapshot=$snapshot, liveness=$liveness, self=$self, inviteCode=$redactedInviteCode, invitePreview=$invitePreview, chatMessage=$chatMessage)"
        }
    }

    /**
     * currentSnapshot is typed as ValraLiaOpen, so a failure can carry state only for an open
     * room.
     */
    data class FailureOutcome(
        val error: WatchTogetherError,
        val retryAfterSeconds: Int? = null,
        val currentSnapshot: ValraLiaState.ValraLiaOpen? = null,
        val salvagedRoomId: String? = null,
        val invitePreview: WatchInvitePreview? = null,
    ) : RoomOutcome {
        /**
         * Prints every field unmasked, because a failure holds no raw invite code, only the
         * optional preview.
         */
        override fun toString(): String {
            return "Failure(error=$error, retryAfterSeconds=$retryAfterSeconds, currentSnapshot=$currentSnapshot, salvagedRoomId=$salvagedRoomId, invitePreview=$invitePreview)"
        }
    }
}

/*
 * Maps server error codes onto enum entries and flags the conflict errors that come with a room
 * snapshot. Entries that have a code are indexed in a companion map built once. Lookup falls back
 * to Unknown for any null or unmatched code.
 */
package com.obnetor.xfdm.domain.model.watchtogether

/**
 * Closed Watch Together error vocabulary.
 *
 * Entries with a null [wireCode] are local results and are never matched from the wire.
 */
enum class WatchTogetherError(val wireCode: String?) {
    InvalidRequest("invalid_request"),
    InviteInvalid("invite_invalid"),
    Unauthorized("unauthorized"),
    ClientSessionRequired("client_session_required"),
    ClientSessionExpired("client_session_expired"),
    NotAMember("not_a_member"),
    NotHost("not_host"),
    HostDeviceMismatch("host_device_mismatch"),
    NotInCohort("not_in_cohort"),
    IntegrityRequired("integrity_required"),
    RoomNotFound("room_not_found"),
    RoomFull("room_full"),
    LeaseLost("lease_lost"),
    RevisionConflict("revision_conflict"),
    MediaEpochConflict("media_epoch_conflict"),
    ControlEpochConflict("control_epoch_conflict"),
    HostAlreadyClaimed("host_already_claimed"),
    DuplicateCommandMismatch("duplicate_command_mismatch"),
    MediaPinningUnsupported("media_pinning_unsupported"),

    MediaNotReady("media_not_ready"),

    DurationMismatch("duration_mismatch"),
    RoomLimitReached("room_limit_reached"),
    InviteExpired("invite_expired"),
    RoomExpired("room_expired"),
    RoomClosed("room_closed"),
    UpdateRequired("update_required"),
    RateLimited("rate_limited"),
    WatchTogetherDisabled("watch_together_disabled"),
    RoomCapacityReached("room_capacity_reached"),
    TrustServiceUnavailable("trust_service_unavailable"),

    /** Fallback for unrecognized wire codes. */
    Unknown(null),

    InvalidResponse(null),

    Transport(null);

    /** Conflict errors that carry a room snapshot. */
    val carriesSnapshot: Boolean
        get() = when (this) {
            // Exactly these four entries return true; any new error that carries a snapshot must
            // be listed here, or it reports false.
            RevisionConflict, MediaEpochConflict, ControlEpochConflict, HostAlreadyClaimed -> true
            else -> false
        }

    companion object {
        /**
         * Each code appears on one entry only, so no key collides. If a code were duplicated,
         * associateBy would keep the last entry.
         */
        private val byWire: Map<String?, WatchTogetherError> =
            entries.filter { it.wireCode != null }.associateBy { it.wireCode }

        /**
         * A null code or an unlisted code such as "foo" yields Unknown, while "room_full" yields
         * RoomFull.
         */
        fun fromWireCode(value: String?): WatchTogetherError =
            byWire[value] ?: Unknown
    }
}

/*
 * Turns raw JSON text from watch-together room calls into a RoomOutcome, and turns anything that
 * breaks the expected shape into an InvalidResponse failure. parse reads a boolean success flag,
 * then sends success bodies to parseEnvelope and error bodies to parseError. A success body holds
 * either a chat message, an invite preview, or some mix of room snapshot, liveness, self and
 * invite code. Nested readers return null on any bad field, and parseEnvelope turns that null into
 * invalidResponse. The companion's typed getters treat JSON null as absent and refuse quoted
 * numbers or booleans, and avatar references go to the injected AvatarPublicUrlResolver.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import app.timestamps.IsoTimestampParser
import app.valralia.RoomOutcome
import app.valralia.WatchInvitePreview
import app.valralia.ValraLiaChatMessage
import app.valralia.ValraLiaLiveness
import app.valralia.ValraLiaMember
import app.valralia.ValraLiaMemberPublicProfile
import app.valralia.ValraLiaSelf
import app.valralia.ValraLiaState
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.avatar.AvatarRefDto
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaMemberRole
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalReason
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalStatus
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.util.Locale
import javax.inject.Inject

/**
 * Holds no mutable state, only the Json instance and the injected resolver, so one parser can
 * serve many responses.
 */
class WatchTogetherResponseParser @Inject constructor(
    private val avatarResolver: AvatarPublicUrlResolver,
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(rawJson: String): RoomOutcome {
        // runCatching absorbs the parse exception, so malformed text and well-formed JSON that is
        // not an object, such as an array, both end as invalidResponse.
        val obj = runCatching { json.parseToJsonElement(rawJson) }.getOrNull() as? JsonObject
            ?: return invalidResponse()
        // A missing, null or quoted success flag fails getBoolean and is treated as an invalid
        // response, not as an error body.
        val success = obj.getBoolean("") ?: return invalidResponse()
        // Only success bodies get the room-id fallback; error bodies go straight to parseError.
        return if (success) parseEnvelope(obj).applyRoomIdFallback(obj) else parseError(obj)
    }

    /**
     * If the success envelope failed validation but still carries a snapshot object with a valid
     * room_id, the InvalidResponse failure keeps that id as salvagedRoomId. Success outcomes and
     * other errors pass through unchanged.
     */
    private fun RoomOutcome.applyRoomIdFallback(obj: JsonObject): RoomOutcome {
        if (this !is RoomOutcome.FailureOutcome || error != WatchTogetherError.InvalidResponse) return this
        val snapshot = obj.getElement("snapshot") as? JsonObject
        val roomId = snapshot?.getIdString("room_id") ?: return this
        return copy(salvagedRoomId = roomId)
    }

    private fun parseEnvelope(obj: JsonObject): RoomOutcome {
        val protocol = obj.getLong("protocol")
        // A missing protocol reads as null and is rejected too; only exactly 1 passes.
        if (protocol != 1L) return invalidResponse()
        val message = obj.getElement("message")
        // A message must come alone: any state key or a preview next to it rejects the whole
        // response. parseMessage also demands its own protocol of 1 inside the message row.
        if (message != null) {
            val hasForbiddenState = stateKeys.any { obj.getElement(it) != null }
            if (hasForbiddenState || obj.getElement("preview") != null) return invalidResponse()
            val chatMessage = (message as? JsonObject)?.let { row -> parseMessage(row) } ?: return invalidResponse()
            return RoomOutcome.SuccessOutcome(
                snapshot = null,
                liveness = null,
                self = null,
                inviteCode = null,
                chatMessage = chatMessage,
            )
        }
        val preview = obj.getElement("preview")
        // Reached only when message is absent; a preview may not sit beside any state key.
        if (preview != null) {
            val hasForbiddenState = stateKeys.any { obj.getElement(it) != null }
            if (hasForbiddenState) return invalidResponse()
            val invitePreview = (preview as? JsonObject)?.parsePreview() ?: return invalidResponse()
            return RoomOutcome.SuccessOutcome(
                snapshot = null,
                liveness = null,
                self = null,
                inviteCode = null,
                invitePreview = invitePreview,
            )
        }
        // An absent key gives null, but a present value that is not an object or fails to parse
        // returns invalidResponse from parseEnvelope itself through the non-local return inside
        // let.
        val snapshot = obj.getElement("snapshot")?.let {
            (it as? JsonObject)?.let { row -> parseSnapshot(row) } ?: return invalidResponse()
        }
        val liveness = obj.getElement("liveness")?.let {
            (it as? JsonObject)?.let { row -> parseLiveness(row) } ?: return invalidResponse()
        }
        val self = obj.getElement("self")?.let {
            (it as? JsonObject)?.let { row -> parseSelf(row) } ?: return invalidResponse()
        }
        // liveness and self must come together: liveness without self, or self without liveness,
        // is rejected.
        if ((liveness == null) != (self == null)) return invalidResponse()
        // Liveness is accepted only alongside an open room snapshot; a terminal or missing
        // snapshot with liveness is rejected.
        if (liveness != null && snapshot !is ValraLiaState.ValraLiaOpen) return invalidResponse()
        // A present invite_code that is not a string or fails inviteCodePattern rejects the
        // response, while an absent one gives null.
        val inviteCode = if (obj.getElement("invite_code") != null) {
            obj.getString("invite_code")?.takeIf { inviteCodePattern.matches(it) }
                ?: return invalidResponse()
        } else {
            null
        }
        return RoomOutcome.SuccessOutcome(
            snapshot = snapshot,
            liveness = liveness,
            self = self,
            inviteCode = inviteCode,
        )
    }

    /**
     * Also called by parseError for current_snapshot. Needs a valid room_id and a revision of at
     * least 1, then dispatches on status; a missing or unlisted status gives null.
     */
    fun parseSnapshot(row: JsonObject): ValraLiaState? {
        val roomId = row.getIdString("room_id") ?: return null
        val revision = row.getPositiveLong("revision") ?: return null
        return when (row.getString("status")) {
            "open" -> row.parseOpenRoom(roomId, revision)
            "expired" -> row.parseTerminalRoom(roomId, revision, ValraLiaTerminalStatus.Expired)
            "closed" -> row.parseTerminalRoom(roomId, revision, ValraLiaTerminalStatus.Closed)
            else -> null
        }
    }

    private fun JsonObject.parseOpenRoom(roomId: String, revision: Long): ValraLiaState.ValraLiaOpen? {
        // An open room may not carry either terminal field.
        if (getElement("terminal_at") != null || getElement("terminal_reason") != null) return null
        // source_kind must be a string equal to the fixed expected value; absent or any other
        // value rejects the room.
        if (getString("source_kind") != "") return null
        // duration_ms is optional, but when present it must be a whole number from 1 to 43,200,000
        // ms (12 hours). A present out-of-range or quoted value rejects the room rather than
        // counting as absent.
        val durationMs = getElement("duration_ms")?.let {
            getLong("duration_ms")
                ?.takeIf { value -> value in 1L..43_200_000L }
                ?: return null
        }
        val transport = parseTransport() ?: return null
        val anchorPositionMs = getLong("anchor_position_ms")?.takeIf { it >= 0L } ?: return null
        // Without a duration the room must be paused at position 0. With one, the anchor may not
        // pass it: duration 60000 allows anchor 60000 but rejects 60001.
        when {
            durationMs == null ->
                if (transport != ValraLiaTransport.Paused || anchorPositionMs != 0L) return null
            anchorPositionMs > durationMs -> return null
        }
        // A null from ValraLiaPlaybackRate.fromValue rejects the room.
        val playbackRate = getDouble("playback_rate")
            ?.let(ValraLiaPlaybackRate.Companion::fromValue)
            ?: return null
        // An empty array is accepted, but one malformed member entry rejects the whole room rather
        // than being skipped.
        val membersArray = getElement("members") as? JsonArray ?: return null
        val members = membersArray.map { element ->
            (element as? JsonObject)?.parseMember() ?: return null
        }
        // Members are sorted by memberId, already lower-cased by getIdString, so the result does
        // not depend on server order.
        return ValraLiaState.ValraLiaOpen(
            roomId = roomId,
            revision = revision,
            episodeId = getPositiveLong("episode_id") ?: return null,
            animeId = getPositiveLong("anime_id") ?: return null,
            contentIdentity = getShortString("content_identity") ?: return null,
            timelineRevision = getShortString("timeline_revision") ?: return null,
            durationMs = durationMs,
            transport = transport,
            anchorPositionMs = anchorPositionMs,
            anchorServerAt = getInstant("anchor_server_at") ?: return null,
            playbackRate = playbackRate,
            mediaEpoch = getPositiveLong("media_epoch") ?: return null,
            controlEpoch = getPositiveLong("control_epoch") ?: return null,
            hostMemberId = getIdString("host_member_id") ?: return null,
            hardExpiresAt = getInstant("hard_expires_at") ?: return null,
            members = members.sortedWith(compareBy(ValraLiaMember::memberId)),
        )
    }

    private fun JsonObject.parseTerminalRoom(
        roomId: String,
        revision: Long,
        status: ValraLiaTerminalStatus,
    ): ValraLiaState.ValraLiaTerminal? {
        // A missing or non-string reason rejects the row, while an unrecognized string is kept as
        // Unknown rather than rejected.
        val terminalReason = when (getString("terminal_reason")) {
            "empty_timeout" -> ValraLiaTerminalReason.EmptyTimeout
            "idle_timeout" -> ValraLiaTerminalReason.IdleTimeout
            "hard_ttl" -> ValraLiaTerminalReason.HardTtl
            "host_lease_expired" -> ValraLiaTerminalReason.HostLeaseExpired
            "host_closed" -> ValraLiaTerminalReason.HostClosed
            "feature_disabled" -> ValraLiaTerminalReason.FeatureDisabled
            null -> return null
            else -> ValraLiaTerminalReason.Unknown
        }
        // Unlike parseOpenRoom, other fields in a terminal row are not checked for absence.
        return ValraLiaState.ValraLiaTerminal(
            roomId = roomId,
            revision = revision,
            status = status,
            terminalAt = getInstant("terminal_at") ?: return null,
            reason = terminalReason,
        )
    }

    /**
     * A missing or unlisted transport gives null, and every caller treats that as invalid.
     */
    private fun JsonObject.parseTransport(): ValraLiaTransport? = when (getString("transport")) {
        "paused" -> ValraLiaTransport.Paused
        "playing" -> ValraLiaTransport.Playing
        "ended" -> ValraLiaTransport.Ended
        else -> null
    }

    /**
     * member_id, role and joined_at are required; the profile is optional and never causes
     * rejection.
     */
    private fun JsonObject.parseMember(): ValraLiaMember? {
        val memberId = getIdString("member_id") ?: return null
        val role = when (getString("role")) {
            "host" -> ValraLiaMemberRole.Host
            "member" -> ValraLiaMemberRole.Member
            else -> return null
        }
        return ValraLiaMember(
            memberId = memberId,
            role = role,
            joinedAt = getInstant("joined_at") ?: return null,
            profile = parseProfile(),
        )
    }

    /**
     * A whitespace-only name counts as missing, so "  " with no resolvable avatar gives a null
     * profile. A profile needs at least one of the two.
     */
    private fun JsonObject.parseProfile(): ValraLiaMemberPublicProfile? {
        val displayName = getString("display_name")?.trim()?.takeIf { it.isNotEmpty() }
        val avatarUrl = (getElement("avatar") as? JsonObject)?.resolveAvatarUrl()
        if (displayName == null && avatarUrl == null) return null
        return ValraLiaMemberPublicProfile(displayName = displayName, avatarUrl = avatarUrl)
    }

    private fun JsonObject.parsePreview(): WatchInvitePreview? {
        // Unlike max_members, a missing or out-of-range member_count rejects the preview; 0 to 8
        // is accepted.
        val memberCount = getLong("member_count")
            ?.takeIf { it in 0L..8L } ?: return null
        // Out-of-range or missing values fall back to four members
        val maxMembers = getLong("max_members")
            ?.takeIf { it in 2L..8L }
            ?: 4L
        // host and memberAvatarUrls are optional and cannot reject the preview.
        return WatchInvitePreview(
            animeId = getPositiveLong("anime_id") ?: return null,
            episodeId = getPositiveLong("episode_id") ?: return null,
            transport = parseTransport() ?: return null,
            memberCount = memberCount.toInt(),
            maxMembers = maxMembers.toInt(),
            inviteExpiresAt = getInstant("invite_expires_at") ?: return null,
            selfIsMember = getBoolean("self_is_member") ?: return null,
            host = (getElement("host") as? JsonObject)?.parseProfile(),
            memberAvatarUrls = parseMemberAvatars(),
        )
    }

    /**
     * A missing array gives an empty list and at most the first 8 entries are kept. An entry
     * without an object or avatar maps to null, so list positions still line up with members.
     */
    private fun JsonObject.parseMemberAvatars(): List<String?> {
        val members = getElement("members") as? JsonArray ?: return emptyList()
        return members.take(8).map { memberEl ->
            (memberEl as? JsonObject)?.let { memberObj ->
                (memberObj.getElement("avatar") as? JsonObject)?.resolveAvatarUrl()
            }
        }
    }

    /**
     * Public so chat rows can be parsed outside an envelope. Text length counts code points, so a
     * character outside the Basic Multilingual Plane counts once; empty text and text over 200
     * code points give null.
     */
    fun parseMessage(row: JsonObject): ValraLiaChatMessage? {
        if (row.getLong("protocol") != 1L) return null
        val text = row.getString("text")?.takeIf { it.codePointCount(0, it.length) in 1..200 }
            ?: return null
        return ValraLiaChatMessage(
            roomId = row.getIdString("room_id") ?: return null,
            messageId = row.getIdString("message_id") ?: return null,
            memberId = row.getIdString("member_id") ?: return null,
            text = text,
            sentAt = row.getInstant("sent_at") ?: return null,
        )
    }

    /**
     * Both fields are required; either missing gives null, which parseEnvelope turns into
     * invalidResponse.
     */
    private fun parseSelf(obj: JsonObject): ValraLiaSelf? {
        return ValraLiaSelf(
            memberId = obj.getIdString("member_id") ?: return null,
            canControl = obj.getBoolean("can_control") ?: return null,
        )
    }

    /**
     * All three fields are required, and control_epoch must be at least 1.
     */
    private fun parseLiveness(obj: JsonObject): ValraLiaLiveness? {
        return ValraLiaLiveness(
            serverNow = obj.getInstant("server_now") ?: return null,
            hostLeaseUntil = obj.getInstant("host_lease_until") ?: return null,
            controlEpoch = obj.getPositiveLong("control_epoch") ?: return null,
        )
    }

    /**
     * The error kind comes from fromWireCode on the error string, which may be null. retry_after
     * is kept only for RateLimited, as an unquoted integer of at least 1: "5" as a string or 0
     * both end as null.
     */
    private fun parseError(obj: JsonObject): RoomOutcome.FailureOutcome {
        val error = WatchTogetherError.fromWireCode(obj.getString("error"))
        val retryAfter = obj.getElement("retry_after")?.let { element ->
            (element as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull?.takeIf { seconds ->
                error == WatchTogetherError.RateLimited && seconds >= 1
            }
        }
        // Only error kinds with carriesSnapshot read current_snapshot, and only an open room is
        // kept. A terminal or unparsable snapshot becomes null instead of making the failure
        // invalid.
        val snapshot = if (error.carriesSnapshot) (obj.getElement("current_snapshot") as? JsonObject)?.let { row -> parseSnapshot(row) } as? ValraLiaState.ValraLiaOpen else null
        // Only RoomFull carries a preview; a malformed one becomes null rather than changing the
        // error.
        val preview = if (error == WatchTogetherError.RoomFull) {
            (obj.getElement("preview") as? JsonObject)?.parsePreview()
        } else {
            null
        }
        return RoomOutcome.FailureOutcome(
            error = error,
            retryAfterSeconds = retryAfter,
            currentSnapshot = snapshot,
            invitePreview = preview,
        )
    }

    /**
     * Passes the four string fields, any of which may be null, and the resolver decides the URL.
     */
    private fun JsonObject.resolveAvatarUrl(): String? = avatarResolver.resolveAvatarUrl(
        AvatarRefDto(
            kind = getString("kind"),
            bucket = getString("bucket"),
            path = getString("path"),
            url = getString("url"),
        ),
    )

    /**
     * Other FailureOutcome fields keep their defaults.
     */
    private fun invalidResponse(): RoomOutcome.FailureOutcome = RoomOutcome.FailureOutcome(
        error = WatchTogetherError.InvalidResponse,
    )

    private companion object {
        // Keys that must be absent when a message or preview is present; snapshot also drives the
        // room-id fallback.
        val stateKeys = listOf("snapshot", "liveness", "self", "invite_code")
        val idPattern = Regex("")
        val inviteCodePattern = Regex("")

        // JSON null counts as absent
        fun JsonObject.getElement(key: String): JsonElement? =
            this[key]?.takeIf { it !is JsonNull }

        // Only string primitives yield a value
        fun JsonObject.getString(key: String): String? =
            (getElement(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

        // Length is counted in UTF-16 units, unlike the code-point count in parseMessage.
        fun JsonObject.getShortString(key: String): String? =
            getString(key)?.takeIf { it.length in 1..200 }

        // Matching ids are normalized to lower case
        fun JsonObject.getIdString(key: String): String? =
            getString(key)?.takeIf { idPattern.matches(it) }?.lowercase(Locale.ROOT)

        // Numeric and boolean readers reject quoted values
        fun JsonObject.getBoolean(key: String): Boolean? =
            (getElement(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

        fun JsonObject.getDouble(key: String): Double? =
            (getElement(key) as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

        // longOrNull parses the content as a whole number, so a fractional value such as 1.5 gives
        // null.
        fun JsonObject.getLong(key: String): Long? =
            (getElement(key) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

        // Zero and negative values give null, so callers reject them the same way as missing ones.
        fun JsonObject.getPositiveLong(key: String): Long? =
            getLong(key)?.takeIf { it >= 1L }

        // A missing key passes null to IsoTimestampParser, and any null result makes the caller
        // reject the row.
        fun JsonObject.getInstant(key: String): Instant? =
            IsoTimestampParser.parseOrNull(getString(key))
    }
}

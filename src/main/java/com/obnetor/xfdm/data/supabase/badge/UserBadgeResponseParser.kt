/*
 * Turns the JSON bodies of two badge operations into result types, and writes a snapshot back to
 * JSON in the same shape. Each parse first decodes a DTO with the lenient Json instance. If
 * decoding throws, it returns Failure(InvalidResponse). If ok is false, it returns a Failure
 * mapped from the error string. Otherwise it maps the DTOs to models and drops any badge,
 * selection or primary badge whose required fields fail validation. Icon URLs come from the
 * injected BadgePublicUrlResolver. encodeSnapshot reverses the mapping with the same enum strings
 * that the parsing helpers accept.
 */
package com.obnetor.xfdm.data.supabase.badge

import app.badge.model.BadgeSnapshotResult
import app.badge.model.MyBadgesSnapshot
import app.badge.model.PrimaryBadgeResult
import app.badge.model.UserBadgeDisplay
import app.badge.model.UserBadgeItem
import app.badge.model.UserBadgeSelection
import com.obnetor.xfdm.domain.model.badge.BadgeEligibilityKind
import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason
import com.obnetor.xfdm.domain.model.badge.UserBadgeItemStatus
import com.obnetor.xfdm.domain.model.badge.UserBadgeSelectionState
import javax.inject.Inject
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class UserBadgeResponseParser @Inject constructor(
    private val badgeUrlResolver: BadgePublicUrlResolver,
) {
    /**
     * Unknown keys are ignored, so extra response fields don't break decoding. explicitNulls =
     * false leaves null properties out of the encoded output. isLenient accepts non-strict JSON
     * such as unquoted strings.
     */
    private val json: Json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            isLenient = true
        }

    /**
     * Malformed JSON and an ok=false response both end as Failure. On success, badges that fail
     * validation are dropped one by one instead of failing the whole snapshot, so the list can be
     * shorter than the response.
     */
    fun parseMyBadges(rawJson: String): BadgeSnapshotResult {
        val response =
            runCatching {
                json.decodeFromString<GetMyBadgesResponseDto>(rawJson)
            }.getOrElse {
                return BadgeSnapshotResult.Failure(UserBadgeFailureReason.InvalidResponse)
            }
        // This check runs before any mapping, so an error response never yields partial data.
        if (!response.ok) {
            return BadgeSnapshotResult.Failure(response.error.toUserBadgeFailureReason())
        }

        val badges = response.badges.mapNotNull { it.toBadgeItem() }
        val selection = response.selection.toSelectionState()
        val primaryBadge = response.primaryBadge.toPrimaryBadge()
        return BadgeSnapshotResult.Success(MyBadgesSnapshot(badges, selection, primaryBadge))
    }

    /**
     * Same decode-then-check-ok flow as parseMyBadges. A primary badge that fails validation
     * becomes null inside Success rather than a Failure.
     */
    fun parseSetPrimaryBadge(rawJson: String): PrimaryBadgeResult {
        val response =
            runCatching {
                json.decodeFromString<SetPrimaryBadgeResponseDto>(rawJson)
            }.getOrElse {
                return PrimaryBadgeResult.Failure(UserBadgeFailureReason.InvalidResponse)
            }

        if (!response.ok) {
            return PrimaryBadgeResult.Failure(response.error.toUserBadgeFailureReason())
        }

        return PrimaryBadgeResult.Success(
            primaryBadge = response.primaryBadge.toPrimaryBadge(),
            unchanged = response.unchanged,
        )
    }

    /**
     * Writes ok = true with no error field. Enums become lowercase strings, and UUIDs and Instants
     * become their toString text; for Instant that is ISO-8601.
     */
    fun encodeSnapshot(snapshot: MyBadgesSnapshot): String {
        val response =
            GetMyBadgesResponseDto(
                ok = true,
                badges =
                    snapshot.badges.map { badge ->
                        UserBadgeItemDto(
                            id = badge.id.toString(),
                            code = badge.code,
                            name = badge.name,
                            description = badge.description,
                            iconPath = badge.iconPath,
                            eligibilityKind =
                                when (badge.eligibilityKind) {
                                    BadgeEligibilityKind.PermanentVip -> "permanent_vip"
                                    BadgeEligibilityKind.Manual -> "manual"
                                },
                            status =
                                when (badge.status) {
                                    UserBadgeItemStatus.Active -> "active"
                                    UserBadgeItemStatus.Expired -> "expired"
                                },
                            expiresAt = badge.expiresAt?.toString(),
                            selected = badge.selected,
                        )
                    },
                selection =
                    snapshot.selection?.let { selection ->
                        UserBadgeSelectionDto(
                            slot = selection.slot,
                            badgeId = selection.badgeId.toString(),
                            state =
                                when (selection.state) {
                                    UserBadgeSelectionState.Active -> "active"
                                    UserBadgeSelectionState.Expired -> "expired"
                                    UserBadgeSelectionState.Unavailable -> "unavailable"
                                },
                        )
                    },
                primaryBadge =
                    snapshot.primaryBadge?.let { badge ->
                        UserBadgeDisplayDto(
                            id = badge.id.toString(),
                            code = badge.code,
                            name = badge.name,
                            description = badge.description,
                            iconPath = badge.iconPath,
                            expiresAt = badge.expiresAt?.toString(),
                        )
                    },
            )
        return json.encodeToString(GetMyBadgesResponseDto.serializer(), response)
    }

    /**
     * A missing or invalid id, or a blank code or name, drops the item. Other fields fall back
     * instead: description to empty text, and an unknown status to Expired.
     */
    private fun UserBadgeItemDto.toBadgeItem(): UserBadgeItem? {
        val parsedId = id.toUuidOrNull() ?: return null
        val parsedCode = code.optionalText() ?: return null
        val parsedName = name.optionalText() ?: return null
        return UserBadgeItem(
            id = parsedId,
            code = parsedCode,
            name = parsedName,
            description = description?.trim().orEmpty(),
            iconPath = iconPath?.trim()?.takeIf { it.isNotEmpty() },
            iconUrl = badgeUrlResolver.resolveUrl(iconPath),
            eligibilityKind = eligibilityKind.toBadgeEligibilityKind(),
            status = status.toUserBadgeItemStatus(),
            expiresAt = expiresAt.toOptionalInstant(),
            selected = selected,
        )
    }

    private fun UserBadgeSelectionDto?.toSelectionState(): UserBadgeSelection? {
        val raw = this ?: return null
        val parsedSlot = raw.slot
        // Only slot 1 is accepted. For example, slot 2 or a missing slot discards the whole
        // selection.
        if (parsedSlot == null || parsedSlot != 1) return null
        val parsedBadgeId = raw.badgeId.toUuidOrNull() ?: return null
        return UserBadgeSelection(
            slot = 1,
            badgeId = parsedBadgeId,
            state = raw.state.toUserBadgeSelectionState(),
        )
    }

    /**
     * Unlike badge items, an expiry that is present but unparsable drops the whole display badge,
     * while a blank expiry means no expiry.
     */
    fun UserBadgeDisplayDto?.toPrimaryBadge(): UserBadgeDisplay? {
        val raw = this ?: return null
        val parsedId = raw.id.toUuidOrNull() ?: return null
        val parsedCode = raw.code.optionalText() ?: return null
        val parsedName = raw.name.optionalText() ?: return null
        val expiresAt =
            when (val expiry = raw.expiresAt.toExpiryDisplayState()) {
                // This return exits toPrimaryBadge with null, not just the when expression.
                ChromeState.Invalid -> return null
                ChromeState.NoExpiry -> null
                is ChromeState.Expires -> expiry.expiresAt
            }
        return UserBadgeDisplay(
            id = parsedId,
            code = parsedCode,
            name = parsedName,
            description = raw.description?.trim().orEmpty(),
            iconPath = raw.iconPath?.trim()?.takeIf { it.isNotEmpty() },
            iconUrl = badgeUrlResolver.resolveUrl(raw.iconPath),
            expiresAt = expiresAt,
        )
    }
}

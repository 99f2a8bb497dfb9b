/*
 * Converts raw, possibly null strings from badge responses into trimmed text, UUIDs, timestamps
 * and domain enums, using a fixed fallback when a value is missing or not recognized.
 */
package com.obnetor.xfdm.data.supabase.badge

import com.obnetor.xfdm.domain.model.badge.BadgeEligibilityKind
import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason
import com.obnetor.xfdm.domain.model.badge.UserBadgeItemStatus
import com.obnetor.xfdm.domain.model.badge.UserBadgeSelectionState
import java.time.Instant
import java.util.UUID
import app.timestamps.IsoTimestampParser

/**
 * Whitespace-only input counts as absent, so both "  " and null give null.
 */
internal fun String?.optionalText(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Three outcomes let a caller reject a malformed expiry instead of treating it as none: blank
 * gives NoExpiry, a parsable value gives Expires, and anything else gives Invalid.
 */
internal fun String?.toExpiryDisplayState(): ChromeState =
    when {
        isNullOrBlank() -> ChromeState.NoExpiry
        else ->
            IsoTimestampParser.parseOrNull(this.trim())?.let(ChromeState::Expires) ?: ChromeState.Invalid
    }

// A non-blank timestamp that cannot be parsed maps to Instant.EPOCH.
internal fun String?.toOptionalInstant(): Instant? =
    if (isNullOrBlank()) {
        null
    } else {
        IsoTimestampParser.parseOrNull(trim()) ?: Instant.EPOCH
    }

/**
 * Null and any value other than "permanent_vip", including "manual", give Manual.
 */
internal fun String?.toBadgeEligibilityKind(): BadgeEligibilityKind =
    when (this) {
        "permanent_vip" -> BadgeEligibilityKind.PermanentVip
        else -> BadgeEligibilityKind.Manual
    }

/**
 * A null or unrecognized error code gives InvalidResponse.
 */
internal fun String?.toUserBadgeFailureReason(): UserBadgeFailureReason =
    when (this) {
        "unauthenticated" -> UserBadgeFailureReason.Unauthenticated
        "community_profile_required" -> UserBadgeFailureReason.CommunityProfileRequired
        "badge_unavailable" -> UserBadgeFailureReason.BadgeUnavailable
        "badge_not_eligible" -> UserBadgeFailureReason.BadgeNotEligible
        else -> UserBadgeFailureReason.InvalidResponse
    }

/**
 * Any value other than exactly "active", including null, is treated as Expired.
 */
internal fun String?.toUserBadgeItemStatus(): UserBadgeItemStatus =
    when (this) {
        "active" -> UserBadgeItemStatus.Active
        else -> UserBadgeItemStatus.Expired
    }

internal fun String?.toUserBadgeSelectionState(): UserBadgeSelectionState =
    when (this) {
        "active" -> UserBadgeSelectionState.Active
        "expired" -> UserBadgeSelectionState.Expired
        else -> UserBadgeSelectionState.Unavailable
    }

/**
 * Malformed input such as "abc" gives null, because runCatching catches the exception from
 * UUID.fromString.
 */
internal fun String?.toUuidOrNull(): UUID? =
    this
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { UUID.fromString(it) }.getOrNull() }

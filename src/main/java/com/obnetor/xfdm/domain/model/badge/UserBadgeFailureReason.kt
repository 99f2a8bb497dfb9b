/*
 * Enumerates the six reasons a user badge operation can fail.
 */
package com.obnetor.xfdm.domain.model.badge

enum class UserBadgeFailureReason {
    Unauthenticated,
    CommunityProfileRequired,
    BadgeUnavailable,
    BadgeNotEligible,
    Network,
    InvalidResponse
}

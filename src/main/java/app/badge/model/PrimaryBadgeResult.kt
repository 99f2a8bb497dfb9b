/*
 * Result of changing the primary badge: the badge (possibly null) with an unchanged flag, or a
 * failure reason.
 */
package app.badge.model

import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason

sealed interface PrimaryBadgeResult {
    data class Success(val primaryBadge: UserBadgeDisplay?, val unchanged: Boolean) : PrimaryBadgeResult
    data class Failure(val reason: UserBadgeFailureReason) : PrimaryBadgeResult
}

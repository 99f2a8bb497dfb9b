/*
 * Result of loading a badge snapshot: either the snapshot or a failure reason.
 */
package app.badge.model

import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason

sealed interface BadgeSnapshotResult {
    data class Success(val snapshot: MyBadgesSnapshot) : BadgeSnapshotResult
    data class Failure(val reason: UserBadgeFailureReason) : BadgeSnapshotResult
}

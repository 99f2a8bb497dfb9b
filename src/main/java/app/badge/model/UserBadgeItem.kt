/*
 * Holds one badge as a user sees it: text, optional icon path and URL, eligibility kind, status,
 * optional expiry and whether it is selected.
 */
package app.badge.model

import com.obnetor.xfdm.domain.model.badge.BadgeEligibilityKind
import com.obnetor.xfdm.domain.model.badge.UserBadgeItemStatus
import java.time.Instant
import java.util.UUID

data class UserBadgeItem(
    val id: UUID,
    val code: String,
    val name: String,
    val description: String,
    val iconPath: String?,
    val iconUrl: String?,
    val eligibilityKind: BadgeEligibilityKind,
    val status: UserBadgeItemStatus,
    val expiresAt: Instant?,
    val selected: Boolean,
) {
    /**
     * True only for the Active status; expiresAt is not checked here.
     */
    val isActive: Boolean get() = status == UserBadgeItemStatus.Active
}

/*
 * Holds a user's badge list, current selection and primary badge. selectBadge returns a new
 * snapshot and leaves this one as it was.
 */
package app.badge.model

import com.obnetor.xfdm.domain.model.badge.UserBadgeItemStatus
import com.obnetor.xfdm.domain.model.badge.UserBadgeSelectionState
import java.util.UUID

data class MyBadgesSnapshot(
    val badges: List<UserBadgeItem>,
    val selection: UserBadgeSelection?,
    val primaryBadge: UserBadgeDisplay?,
) {
    /**
     * Sets selected on every badge, true only for the one whose id matches, so at most one badge
     * per id ends up marked. A null badgeId clears the selection and leaves nothing marked.
     */
    fun selectBadge(primaryBadge: UserBadgeDisplay?, badgeId: UUID?): MyBadgesSnapshot {
        val selectedList = badges.map { badge ->
            badge.copy(selected = badgeId != null && badge.id == badgeId)
        }
        val newSelection = badgeId?.let {
            val selectedBadge = selectedList.firstOrNull { badge -> badge.id == it }
            UserBadgeSelection(
                slot = 1,
                badgeId = it,
                state = when (selectedBadge?.status) {
                    UserBadgeItemStatus.Expired -> UserBadgeSelectionState.Expired
                    null -> UserBadgeSelectionState.Unavailable
                    UserBadgeItemStatus.Active -> UserBadgeSelectionState.Active
                },
            )
        }

        return copy(badges = selectedList, selection = newSelection, primaryBadge = primaryBadge)
    }
}

/*
 * Pairs a slot number with a badge id and that selection's state.
 */
package app.badge.model

import com.obnetor.xfdm.domain.model.badge.UserBadgeSelectionState
import java.util.UUID

data class UserBadgeSelection(
    val slot: Int,
    val badgeId: UUID,
    val state: UserBadgeSelectionState,
)

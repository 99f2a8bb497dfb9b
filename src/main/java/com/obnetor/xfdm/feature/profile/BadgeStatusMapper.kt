/*
 * Turns badge failure reasons into user-facing messages and builds the worn-badge card state for
 * the profile. badgeDisplayFor checks three sources in order: the snapshot's primary badge after
 * filterActive, then the first selected item in the list, then a bare selection record. If none
 * applies it shows the empty "not wearing" card.
 */
package com.obnetor.xfdm.feature.profile

import app.badge.model.MyBadgesSnapshot
import app.badge.model.UserBadgeItem
import app.badge.model.filterActive
import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason
import com.obnetor.xfdm.domain.model.badge.UserBadgeSelectionState
import java.time.Instant

/**
 * The when has no else branch, so it must name every reason; a new reason will not compile until
 * it gets a message here.
 */
fun UserBadgeFailureReason.failureMessage(): String =
    when (this) {
        UserBadgeFailureReason.Unauthenticated -> "请先登录后再管理徽章"
        UserBadgeFailureReason.CommunityProfileRequired -> "需要完善社区资料后再管理徽章"
        UserBadgeFailureReason.BadgeUnavailable -> "该徽章当前不可用，已刷新列表"
        UserBadgeFailureReason.BadgeNotEligible -> "当前没有该徽章的有效资格"
        UserBadgeFailureReason.Network -> "网络异常，请稍后重试"
        UserBadgeFailureReason.InvalidResponse -> "徽章数据异常，请稍后重试"
    }

fun badgeDisplayFor(
    badges: List<UserBadgeItem>,
    snapshot: MyBadgesSnapshot?,
    now: Instant,
): WornBadgeUiState {
    // If several items are flagged selected, only the first one counts.
    val activeSelectedBadge = badges.firstOrNull { it.selected }
    val selectedDisplay = snapshot?.primaryBadge
    // The first branch needs a non-null result here; a null snapshot or a null primaryBadge skips
    // it.
    val activeSelectedDisplay = selectedDisplay?.let { filterActive(it, now) }
    val selectionState = snapshot?.selection?.state
    // The same text serves the Expired selection state and a selected list item that is no longer
    // active.
    val expiredMessage = "资格已到期，暂时停止展示"
    // Only the third branch reads this, when a selection exists but nothing shows it; a null or
    // any other state gives the generic text.
    val fallbackMessage =
        when (selectionState) {
            UserBadgeSelectionState.Expired -> expiredMessage
            UserBadgeSelectionState.Unavailable -> "该徽章当前不可用，暂时停止展示"
            else -> "暂时无法展示"
        }

    // Branch order sets priority. For example, with no usable primary display and a selected item
    // whose isActive is false, the card keeps that item's icon and name, shows the expired text
    // and sets isWearing to false.
    return when {
        activeSelectedDisplay != null ->
            WornBadgeUiState(
                iconUrl = activeSelectedDisplay.iconUrl,
                name = activeSelectedDisplay.name,
                description = activeSelectedDisplay.description,
                isWearing = true,
                canUnwear = true,
            )
        activeSelectedBadge != null ->
            WornBadgeUiState(
                iconUrl = activeSelectedBadge.iconUrl,
                name = activeSelectedBadge.name,
                description =
                    if (activeSelectedBadge.isActive) {
                        activeSelectedBadge.description
                    } else {
                        expiredMessage
                    },
                isWearing = activeSelectedBadge.isActive,
                canUnwear = true,
            )
        // canUnwear stays true so a selection that cannot be shown can still be cleared; only the
        // final case, with nothing selected, turns it off.
        snapshot?.selection != null ->
            WornBadgeUiState(
                iconUrl = null,
                name = "已选择的徽章",
                description = fallbackMessage,
                isWearing = false,
                canUnwear = true,
            )
        else ->
            WornBadgeUiState(
                iconUrl = null,
                name = "尚未佩戴徽章",
                description = "从下方选择一枚徽章，展示在昵称旁",
                isWearing = false,
                canUnwear = false,
            )
    }
}

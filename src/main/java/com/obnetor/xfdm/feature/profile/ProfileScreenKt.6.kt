package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.badge.model.UserBadgeDisplay
import app.profile.MembershipCatalog
import app.profile.ProfileMembershipPlan
import app.profile.ProfilePageData
import app.session.UserProfile
import dravovex.OperationalAdMaterial
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

// Profile screen composables: the entry grid and entry item,
// plus the animated content switch that picks the hub, badges, or section view.
@Composable
fun ProfileEntryGrid(
    onNavigate: (ProfileSection) -> Unit,
    onDownloads: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The list is rebuilt on every recomposition. The first two entries route through onNavigate
    // with a section, and the last two call their own callbacks directly. All are currently
    // enabled.
    val entries = listOf(
        ProfileEntrySpec("我的订单", AppIcons.ordersIcon(), true) { onNavigate(ProfileSection.Orders) },
        ProfileEntrySpec("账号验证", AppIcons.verificationIcon(), true) { onNavigate(ProfileSection.Verification) },
        ProfileEntrySpec("下载管理", AppIcons.downloadsIcon(), true, onDownloads),
        ProfileEntrySpec("帮助反馈", AppIcons.helpIcon(), true, onHelp)
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = SpacingTokens.groupPadding()),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        horizontalAlignment = Alignment.Start
    ) {
        // Entries are split into rows of four, so the current four fit in one row and a fifth
        // would start a second row. Each item takes weight 1f, so items in a shorter row widen to
        // share the row's width.
        entries.chunked(4).forEach { rowEntries ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
                verticalAlignment = Alignment.Top
            ) {
                rowEntries.forEach { entry ->
                    ProfileEntryItem(
                        entry = entry,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
fun ProfileEntryItem(
    entry: ProfileEntrySpec,
    modifier: Modifier = Modifier
) {
    val extendedColors = AppTheme.extendedColors
    // One color drives both the icon tint and the label, so a disabled entry dims as a whole.
    val contentColor = if (entry.enabled) extendedColors.text2 else extendedColors.text4

    Column(
        modifier = modifier
            .padding(horizontal = 0.dp, vertical = SpacingTokens.itemSpacing())
            .debouncedClickable(enabled = entry.enabled, onClick = entry.onClick),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 44dp tile with a 22dp icon keeps icons aligned regardless of the label width.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(entry.icon),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = contentColor
            )
        }
        // The label is kept to one unwrapped line, ellipsized when too long, so every item in a
        // row keeps the same height.
        Text(
            text = entry.label,
            style = MaterialTheme.typography.labelSmall,
            color = contentColor,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * Chooses the profile view for one AnimatedContent target: the account hub, the badges page, or a
 * scrollable section.
 */
@Composable
private fun AnimatedContentScope.ProfileAnimatedContent(
    user: UserProfile,
    badge: UserBadgeDisplay,
    pageData: ProfilePageData,
    showMembership: Boolean,
    showFavorites: Boolean,
    title: String,
    showHeader: Boolean,
    topPadding: Dp,
    localPageState: MutableState<ProfileLocalPage>,
    onSectionNavigate: (ProfileSection) -> Unit,
    onVerifyNavigate: (ProfileSection) -> Unit,
    onSignOut: () -> Unit,
    onEditProfile: () -> Unit,
    localPanelVisible: MutableState<Boolean>,
    onAvatarChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onVipClick: () -> Unit,
    onDownloadsOpen: () -> Unit,
    onHelp: () -> Unit,
    adBanner: OperationalAdMaterial,
    onAdClick: (String) -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    favorites: ProfileFavoritesUiState,
    onFavoritesMore: () -> Unit,
    showEmptyState: Boolean,
    onContinueWatchingClick: (String) -> Unit,
    onFavoriteToggle: (String, String) -> Unit,
    onRetry: () -> Unit,
    onFavoriteSelect: (String) -> Unit,
    onFilterSelect: (String) -> Unit,
    onOrderAction: (String) -> Unit,
    membershipCatalog: MembershipCatalog,
    membershipExpanded: MutableState<Boolean>,
    membershipPlan: ProfileMembershipPlan,
    planSelection: MutableState<String>,
    ordersState: ProfileOrdersState,
    onOrderSelect: (String) -> Unit,
    onOrderCancel: (String, String) -> Unit,
    ordersCancelConfirm: MutableState<Boolean>,
    onOrderDetail: (String) -> Unit,
    onCouponApply: (String) -> Unit,
    onCouponChange: (String, String) -> Unit,
    onCouponClear: () -> Unit,
    couponOpen: MutableState<Boolean>,
    couponText: MutableState<String>,
    onBadgeSelect: (String) -> Unit,
    onBadgeClear: () -> Unit,
    onBadgeChange: (String, String) -> Unit,
    onVisitLink: (String) -> Unit,
    onBack: () -> Unit,
    target: ProfileContentTarget
) {
    // The view is chosen from target, not from localPageState.value, so outgoing content keeps
    // rendering its own target during a transition.
    val section = target.section
    // Order matters here. Only Account with the Hub or MyBadges local page gets a dedicated view.
    // Every other combination, including Account with AccountDetail, falls through to the section
    // branch.
    when {
        section == ProfileSection.Account &&
            target.localPage == ProfileLocalPage.Hub -> {
            ProfileHubList(
                user = user,
                badge = badge,
                pageData = pageData,
                showMembership = showMembership,
                showFavorites = showFavorites,
                title = title,
                showHeader = showHeader,
                topPadding = topPadding,
                onShowAccount = { localPageState.value = ProfileLocalPage.AccountDetail },
                onSectionNavigate = onSectionNavigate,
                onVerifyNavigate = onVerifyNavigate,
                onSignOut = onSignOut,
                onEditProfile = onEditProfile,
                onOpenPanel = { localPanelVisible.value = true },
                onAvatarChange = onAvatarChange,
                onNicknameChange = onNicknameChange,
                onVipClick = onVipClick,
                onDownloadsOpen = onDownloadsOpen,
                onHelp = onHelp,
                adBanner = adBanner,
                onAdClick = onAdClick
            )
        }
        section == ProfileSection.Account &&
            target.localPage == ProfileLocalPage.MyBadges -> {
            // Leaving badges returns to AccountDetail, not to Hub.
            MyBadgesRoute(
                onBack = { localPageState.value = ProfileLocalPage.AccountDetail }
            )
        }
        else -> {
            // History and Order start flush with no top padding. Every other section gets
            // sectionPadding.
            val sectionTopPadding = when (target.section) {
                ProfileSection.History -> 0.dp
                ProfileSection.Order -> 0.dp
                else -> SpacingTokens.sectionPadding()
            }
            // Only History and Favorites support pull-to-refresh. Favorites takes its refreshing
            // flag from its own state and refreshes through onFavoritesMore. A null value means
            // the container offers no pull-to-refresh.
            val pullToRefresh = when (target.section) {
                ProfileSection.History -> ProfileSectionPullToRefresh(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh
                )
                ProfileSection.Favorites -> ProfileSectionPullToRefresh(
                    isRefreshing = favorites.isRefreshing,
                    onRefresh = onFavoritesMore
                )
                else -> null
            }
            ProfileSectionScrollContainer(
                pullToRefresh = pullToRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                ProfileSectionContent(
                    target = target,
                    user = user,
                    badge = badge,
                    showMembership = showMembership,
                    membershipPlan = membershipPlan,
                    pageData = pageData,
                    favorites = favorites,
                    showEmptyState = showEmptyState,
                    ordersState = ordersState,
                    membershipExpanded = membershipExpanded,
                    planSelection = planSelection,
                    ordersCancelConfirm = ordersCancelConfirm,
                    couponOpen = couponOpen,
                    couponText = couponText,
                    membershipCatalog = membershipCatalog,
                    onContinueWatchingClick = onContinueWatchingClick,
                    onFavoriteToggle = onFavoriteToggle,
                    onRetry = onRetry,
                    onOrderAction = onOrderAction,
                    onFilterSelect = onFilterSelect,
                    onFavoriteSelect = onFavoriteSelect,
                    onOrderSelect = onOrderSelect,
                    onOrderCancel = onOrderCancel,
                    onOrderDetail = onOrderDetail,
                    onSectionNavigate = onSectionNavigate,
                    onBadgeSelect = onBadgeSelect,
                    onBadgeClear = onBadgeClear,
                    onCouponApply = onCouponApply,
                    onCouponChange = onCouponChange,
                    onCouponClear = onCouponClear,
                    onAvatarChange = onAvatarChange,
                    onBadgeChange = onBadgeChange,
                    onVisitLink = onVisitLink,
                    onBack = onBack,
                    onNicknameChange = onNicknameChange,
                    topPadding = topPadding,
                    sectionTopPadding = sectionTopPadding,
                    localPageState = localPageState
                )
            }
        }
    }
}
